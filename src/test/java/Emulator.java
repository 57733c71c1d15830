import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts Sol4p in MicroEmulator's headless host, as the device does, and sends key
 * codes to its canvas.
 */
public class Emulator {

    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, POUND = 35;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Starts the MIDlet and waits for it. Record stores are kept in memory unless extra holds
     * "--rms", "file"; the first start in a JVM begins with no stored files.
     */
    public static Sol4p start(String... extra) {
        String[] args = new String[extra.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[args.length - 1] = "Sol4p";
        GameMIDlet before = GameMIDlet.getInstance();
        if (before == null)
            deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        Headless.main(args);
        waitFor(() -> GameMIDlet.getInstance() != before && GameMIDlet.getInstance() != null);
        return (Sol4p) GameMIDlet.getInstance();
    }

    /**
     * First start: takes the highlighted language, answers the sound prompt with No, skips the
     * two splash images and waits for the main menu.
     */
    public static Sol4p toMainMenu() {
        return toMainMenu(start(), RIGHT_SOFT);
    }

    /** As toMainMenu() for a started MIDlet, answering the sound prompt with soundKey (LEFT_SOFT: Yes). */
    public static Sol4p toMainMenu(Sol4p midlet, int soundKey) {
        waitFor(() -> midlet.introState == 1 && PackedResources.getLocales().length > 0);
        pressSoftKey(LEFT_SOFT);
        waitFor(() -> midlet.introState == 2);
        pressSoftKey(soundKey);
        waitFor(() -> midlet.introState == 3);
        press(FIRE);
        press(FIRE);
        waitForMenu(1);
        // a splash key pressed before the splash began is queued for the game: drop it
        midlet.keyQueue.removeAllElements();
        return midlet;
    }

    /** From the main menu, chooses game slot 0..3 and waits until its deal is laid out. */
    public static Sol4p playGame(Sol4p midlet, int slot) {
        press(DOWN, FIRE);
        waitForMenu(2);
        for (int row = 0; row < slot; row++)
            press(DOWN);
        press(FIRE);
        waitFor(() -> SaveStore.getViewMode() == 1 && ImageBank.loadedCount == ImageBank.totalImages
                && midlet.board.screen != null && midlet.board.screen.state.started);
        pause(300);
        return midlet;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    /** Waits until menu scene `scene` is current and built, so that its keys take effect. */
    public static void waitForMenu(int scene) {
        waitFor(() -> SaveStore.getViewMode() == 0 && SaveStore.getCurrentScene() == scene
                && !(Boolean) field(SceneScreen.class, null, "needsBuild"));
        pause(100);
    }

    /** Waits until the canvas shows a command on that soft key (-6 or -7), then presses it. */
    public static void pressSoftKey(int keyCode) {
        Object canvas = GameMIDlet.getInstance().canvas;
        waitFor(() -> field(GameView2.class, canvas, keyCode == LEFT_SOFT ? "leftCommand" : "rightCommand") != null);
        press(keyCode);
    }

    /** Reads a private field of the program (obj null for a static one). */
    public static Object field(Class<?> cls, Object obj, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(obj);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key on the canvas, then gives the game loop time to act on it. */
    public static void press(int... keyCodes) {
        GameView2 canvas = (GameView2) GameMIDlet.getInstance().canvas;
        for (int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            frames(4);
        }
    }

    /** Waits until the game loop has run n more passes (at most a second). */
    public static void frames(int n) {
        Object midlet = GameMIDlet.getInstance();
        Object last = field(GameMIDlet.class, midlet, "frameIndex");
        long end = System.currentTimeMillis() + 1000;
        while (n > 0 && System.currentTimeMillis() < end) {
            Object now = field(GameMIDlet.class, midlet, "frameIndex");
            if (!now.equals(last)) {
                n--;
                last = now;
            }
            Thread.onSpinWait();
        }
    }

    /** The threads now running the game loop, GameMIDlet.run. */
    public static long gameThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(e -> e.getClassName().equals("GameMIDlet") && e.getMethodName().equals("run"))).count();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 30 s");
            pause(10);
        }
        // let the loop finish the pass that met the condition
        if (GameMIDlet.getInstance() != null)
            frames(2);
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
