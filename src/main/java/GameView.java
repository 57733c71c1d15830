import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Common interface for all screens.
 */
public interface GameView {
    /**
     * Every screen gets these calls. Key callbacks take the key code and its game action.
     */
    void applySceneChange ();
    void onEnter ();
    
    void update           (int frameDelta, int totalTime);
    void handleKeyPress   (int keyCode, int gameAction);
    void handleKeyRelease (int keyCode, int gameAction);
    void handleKeyRepeat  (int keyCode, int gameAction);   
    
    void render(Graphics g, boolean skipPaint);
    
    void handleCommand (Command cmd);
}
