/*
 * Full-screen canvas that passes painting, keys and visibility changes to the midlet, and draws up
 * to two soft-key labels on top of the frame. Key codes -6 and -7 are kept for a left and a right
 * command, which are queued on the midlet rather than run at once. Each command goes to a side by
 * its type, one command per side. setDisplayed arms one-shot flags so the show or hide notice
 * caused by the midlet's own screen switch does not trigger resumeGame or pauseApp.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView2 extends GameCanvas implements GameHost, CommandListener {
    protected GameMIDlet midlet = null;

    /**
     * Set by setDisplayed(true) so the next showNotify only clears it instead of calling
     * resumeGame.
     */
    private boolean ignoreShow = false;

    /**
     * Set by setDisplayed(false) so the next hideNotify only clears it instead of calling
     * pauseApp.
     */
    private boolean ignoreHide = false;

    /**
     * Holds a command of type SCREEN, OK, HELP or ITEM, drawn at the bottom left and fired by key
     * -6.
     */
    private Command leftCommand = null;

    /**
     * Holds a command of type BACK, CANCEL, STOP or EXIT, drawn at the bottom right and fired by
     * key -7.
     */
    private Command rightCommand = null;

    private Image leftImage = null;

    private Image rightImage = null;

    private Font font;

    public GameView2() {
        super(false);
        this.setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public void paint(Graphics graphics) {
        try {
            // Any Throwable is swallowed here and in the key and visibility callbacks. If
            // paintGame throws, the soft keys are not drawn for that frame.
            this.midlet.paintGame(graphics);
            this.drawSoftKeys(graphics);
        } catch (Throwable e) {
        }

    }

    protected void keyPressed(int keyCode) {
        try {
            // A soft key with no command assigned is dropped and never reaches onKeyPressed.
            if (keyCode == -6) {
                if (this.leftCommand != null) {
                    this.midlet.queueCommand(this.leftCommand);
                }
            } else if (keyCode == -7) {
                if (this.rightCommand != null) {
                    this.midlet.queueCommand(this.rightCommand);
                }
            } else {
                this.midlet.onKeyPressed(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    protected void keyRepeated(int keyCode) {
        try {
            // Repeats and releases of keys -6 and -7 are dropped, so the midlet only sees other
            // keys.
            if (keyCode != -6 && keyCode != -7) {
                this.midlet.onKeyRepeated(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    protected void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                this.midlet.onKeyReleased(keyCode);
            }
        } catch (Throwable e) {
        }

    }

    protected void hideNotify() {
        try {
            if (this.ignoreHide) {
                this.ignoreHide = false;
            } else {
                this.midlet.pauseApp();
            }
        } catch (Throwable e) {
        }

    }

    protected void showNotify() {
        try {
            if (this.ignoreShow) {
                this.ignoreShow = false;
            } else {
                this.midlet.resumeGame();
            }
        } catch (Throwable e) {
        }

    }

    /**
     * Only showing calls setCurrent; hiding just arms the flag for the hideNotify expected from
     * another screen being set.
     */
    public void setDisplayed(boolean displayed) {
        if (displayed) {
            this.ignoreShow = true;
            Display.getDisplay(this.midlet).setCurrent(this);
        } else {
            this.ignoreHide = true;
        }

    }

    /**
     * A new command replaces the one already on its side; types outside both groups are ignored.
     */
    public void setCommand(Command command, Image image) {
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                this.leftCommand = command;
                this.leftImage = image;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                this.rightCommand = command;
                this.rightImage = image;
                break;
            default:
                break;
        }

    }

    /**
     * The side is cleared by the command's type alone, even when the given command is not the one
     * currently held.
     */
    public void removeCommand(Command command) {
        switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                this.leftCommand = null;
                this.leftImage = null;
                break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                this.rightCommand = null;
                this.rightImage = null;
                break;
            default:
                break;
        }

    }

    private void drawSoftKeys(Graphics graphics) {
        // Both labels sit on a baseline 2 pixels above the bottom edge.
        int baseline = GameMIDlet.screenHeight - 2;
        // The strip is the font height plus 6 pixels. With a 12-pixel font on a 320-pixel-high
        // screen, top is 302, so the clip covers rows 302 to 319. The clip stays set to this strip
        // after drawing.
        int top = GameMIDlet.screenHeight
                - (this.font.getHeight() + 2 + 4);
        graphics.setClip(0, top, GameMIDlet.screenWidth,
                this.font.getHeight() + 2 + 4);
        graphics.setFont(this.font);
        int x;
        int y;
        if (this.leftCommand != null) {
            if (this.leftImage != null) {
                graphics.drawImage(this.leftImage, 2, baseline, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // label with a black outline
                x = 3;
                y = baseline - 1;
                // Four copies in colour 0, each offset by one pixel, form a black outline; the
                // label is then drawn in white (0xFFFFFF) on top.
                graphics.setColor(0);
                graphics.drawString(this.leftCommand.getLabel(), x - 1, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(this.leftCommand.getLabel(), x, y - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(this.leftCommand.getLabel(), x + 1, y, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(this.leftCommand.getLabel(), x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(this.leftCommand.getLabel(), x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        if (this.rightCommand != null) {
            if (this.rightImage != null) {
                graphics.drawImage(this.rightImage, GameMIDlet.screenWidth - 2, baseline,
                        Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                // The right label mirrors the left, anchored by its right edge 2 pixels in from
                // the screen edge.
                x = GameMIDlet.screenWidth - 2;
                y = baseline - 1;
                graphics.setColor(0);
                graphics.drawString(this.rightCommand.getLabel(), x - 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(this.rightCommand.getLabel(), x, y - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(this.rightCommand.getLabel(), x + 1, y, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(this.rightCommand.getLabel(), x, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(16777215);
                graphics.drawString(this.rightCommand.getLabel(), x, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

    }

    /**
     * Commands from the platform go through the same queue as soft-key presses.
     */
    public void commandAction(Command command, Displayable displayable) {
        this.midlet.queueCommand(command);
    }
}
