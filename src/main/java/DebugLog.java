/*
 * Gives a logging call and an assertion call that do nothing, plus a GameView whose lifecycle,
 * update, render, key and command methods all have empty bodies; the private constructor allows no
 * outside instances.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class DebugLog implements GameView {

    private DebugLog() {
    }

    public static void log(String entry) {
    }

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
