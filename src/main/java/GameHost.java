import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Operations a game needs from the object that hosts it.
 */
public interface GameHost {
    void setMidlet(GameMIDlet midlet);
    void setPaused(boolean paused);
    void addCommandWithIcon(Command cmd, Image icon);
    void addCommand(Command cmd);
    int getGameAction(int keyCode);
}
