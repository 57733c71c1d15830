import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Logging and assertion hooks. Every body shown is empty, so calls have no effect at run time, but
 * callers still evaluate their arguments.
 */
public final class DebugLog implements GameView {
    private static DebugLog instance = null;
    private static boolean enabled = false;
    private static int maxDepth = 10;
    private static int minLevel = 1;
    private static GameHost menu = null;
    private static String[][] menuLabels = new String[][]{{"Show verbose", "Show enter/exit", "Show exception", "Show free memory"}, {"On", "On", "On", "On"}};
    private static int selectedMenu = -1;
    private static boolean verboseMode = false;
    private static boolean freeMemoryOn = false;
    private static int counter = 0;
    private static int stackLimit = 6;
    private static boolean traceOn = true;
    private static boolean exitTraced = false;
    private static boolean exceptionShown = false;
    private static Command okCommand = null;
    private static Command cancelCommand = null;
    private static boolean[] optionStates = new boolean[]{true, true, true, true};
    private static Throwable lastException = null;
    private static boolean flagOn = true;

    private DebugLog() {
    }

    public static void log(String entry) {
    }

    /**
     * Never throws on a false condition, so callers cannot rely on it to stop execution.
     */
    public static void assertCondition(boolean expression, String message) {
    }

    public void applySceneChange() {
    }

    public void onEnter() {
    }

    public void update(int frameDelta, int totalTime) {
    }

    public void render(Graphics g, boolean skipPaint) {
    }

    public void handleKeyPress(int keyCode, int gameAction) {
    }

    public void handleKeyRelease(int keyCode, int gameAction) {
    }

    public void handleKeyRepeat(int keyCode, int gameAction) {
    }

    public void handleCommand(Command c) {
    }
}
