import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts Sol4p in MicroEmulator's headless host, as the device does, and sends key
 * codes to its canvas.
 */
public class Emulator {

    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, POUND = 35;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet (record stores in memory unless extra says otherwise) and waits for it. */
    public static Sol4p start(String... extra) {
        String[] args = new String[extra.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[args.length - 1] = "Sol4p";
        GameMIDlet before = GameMIDlet.getInstance();
        Headless.main(args);
        waitFor(() -> GameMIDlet.getInstance() != before && GameMIDlet.getInstance() != null);
        return (Sol4p) GameMIDlet.getInstance();
    }

    /** Presses and releases a key on the canvas, then gives the game loop time to act on it. */
    public static void press(int... keyCodes) {
        GameView2 canvas = (GameView2) GameMIDlet.getInstance().canvas;
        for (int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            pause(60);
        }
        pause(100);
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in 10 s");
            pause(10);
        }
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
