import java.io.File;
import java.lang.reflect.Field;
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
        Sol4p midlet = start();
        waitFor(() -> midlet.menuState == 1 && PackedResources.getLocales().length > 0);
        press(LEFT_SOFT);
        waitFor(() -> midlet.menuState == 2);
        press(RIGHT_SOFT);
        waitFor(() -> midlet.menuState == 3);
        press(FIRE);
        press(FIRE);
        waitFor(() -> SaveStore.getMaxUndo() == 0 && SaveStore.getCurrentGame() == 1);
        pause(100);
        return midlet;
    }

    /** From the main menu, chooses game slot 0..3 and waits until its deal is laid out. */
    public static Sol4p playGame(Sol4p midlet, int slot) {
        press(DOWN, FIRE);
        waitFor(() -> SaveStore.getCurrentGame() == 2);
        for (int row = 0; row < slot; row++)
            press(DOWN);
        press(FIRE);
        waitFor(() -> SaveStore.getMaxUndo() == 1 && ImageBank.loadedCount == ImageBank.totalImages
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
        try {
            Field index = GameMIDlet.class.getDeclaredField("frameIndex");
            index.setAccessible(true);
            Object midlet = GameMIDlet.getInstance();
            int last = index.getInt(midlet);
            long end = System.currentTimeMillis() + 1000;
            while (n > 0 && System.currentTimeMillis() < end) {
                int now = index.getInt(midlet);
                if (now != last) {
                    n--;
                    last = now;
                }
                Thread.onSpinWait();
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 10 s");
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
