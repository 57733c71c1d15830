/*
 * Contract for a game host: takes the MIDlet and a displayed flag, adds and removes icon commands,
 * maps key codes to game actions.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface GameHost {
    void setMidlet(GameMIDlet midlet);
    void setDisplayed(boolean displayed);
    void setCommand(Command cmd, Image icon);
    void removeCommand(Command cmd);
    int getGameAction(int keyCode);
}
