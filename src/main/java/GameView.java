import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Common interface for all screens.
 */
public interface GameView {
    /**
     * Every screen gets these calls. Pointer callbacks take screen x and y.
     */
    void onShow ();
    void onHide ();
    
    void onPress    (int x, int y);
    void onDrag     (int x, int y);
    void onRelease  (int x, int y);
    void onMove     (int x, int y);   
    
    void render(Graphics g, boolean fullUpdate);
    
    void handleCommand (Command cmd);
}
