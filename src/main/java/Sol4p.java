/*
 * Implements the game on top of GameMIDlet, acting as both the MIDlet and the in-game scene (view
 * mode 1). Key presses and soft commands are queued as small codes with timestamps and passed to
 * GamePlay on the next update; those results and the tick results set nextScreen, which
 * applySceneChange turns into a switch to the menu or another screen. The game choice and the
 * hint, animation and move-limit flags pass between GameSave and SaveStore options 9 to 12, and
 * GameSave is kept in the "GAME_DATA" record. It also supplies the timed two-stage splash, the
 * banner, sound refresh and a key sequence that shows the about text.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sol4p extends GameMIDlet implements GameView {

    /**
     * Game choice and flags, read from and written to the "GAME_DATA" record.
     */
    public GameSave gameData = new GameSave();
    public GamePlay board = new GamePlay(this);
    /**
     * -1 before or after the splash, 0 first image, 1 loading image; it also decides whether a key
     * goes to the game or skips a splash stage.
     */
    private int splashState = -1;
    private int splashDeadline = -1;
    private boolean skipSplash = false;
    private Image splashImage = null;
    private Image loadingImage = null;
    private Image footerImage;
    /**
     * Set when the splash should be drawn; paintSplash clears it after drawing.
     */
    private boolean splashDirty = false;
    /**
     * Cleared by onPause outside play and set again when applySceneChange goes to screen 3; it
     * gates the music start in updateSplash.
     */
    private boolean musicAllowed = true;
    /**
     * Pending screen change for applySceneChange or updateScene, 0 meaning none.
     */
    private int nextScreen = 0;
    private Command leftCommand = null;
    private Command rightCommand = null;
    private Image menuIcon = null;
    /**
     * Sound state seen by the previous refreshSound, used to spot an off-to-on change.
     */
    private boolean musicOn = true;
    /**
     * Filled on the event thread by handleKeyPress and handleCommand, and drained in order by
     * update on the game thread.
     */
    Vector keyQueue = new Vector();
    private static Random random = new Random(System.currentTimeMillis());
    // key sequence that shows the about text
    private static int[] aboutKeys = {'1', '2', '3', '6', '9', '8', '7', '4', '5', '5', '#'};
    /**
     * Number of aboutKeys matched so far; any other key resets it to 0.
     */
    private static int aboutKeyIndex = 0;
    /**
     * Non-null while the about text is shown; render draws it in place of the board.
     */
    private static ParagraphText aboutText = null;

    /**
     * The superclass constructor has already initialised PackedResources, so image 2 can be loaded
     * here.
     */
    public Sol4p() {
        menuIcon = PackedResources.loadImage(2);
    }

    protected void onShutdown() {
    }

    protected void onStart() {
        SaveStore.setEntryState(6, 1);
    }

    protected void onResume() {
    }

    /**
     * Leaving during play (selector 1) sends applySceneChange to screen 4; otherwise it goes to screen 3,
     * with music stopped until screen 3 allows it again.
     */
    protected void onPause() {
        switch (SaveStore.getViewMode()) {
            case 1:
                nextScreen = 4;
                break;
            case 0:
            default:
                nextScreen = 3;
                musicAllowed = false;
                // Sound stops at once; music cannot restart from the splash until musicAllowed is
                // set again.
                soundManager.stop();
                break;
        }
    }

    protected void onQuit() {
    }

    /**
     * Copies gameData into options: game 0..3 becomes 4..7, defaulting to 4 for any
     * other value. Options 10 and 11 store 0 when the option is on.
     */
    private void saveSettings() {
        int value = 4;
        switch (gameData.currentGame) {
            case 0:
                value = 4;
                break;
            case 1:
                value = 5;
                break;
            case 2:
                value = 6;
                break;
            case 3:
                value = 7;
                break;
        }
        SaveStore.setOption(9, value);
        SaveStore.setOption(10, gameData.hintsEnabled ? 0 : 1);
        SaveStore.setOption(11, gameData.animationEnabled ? 0 : 1);
        // Option 12 stores 1 when noMoveLimit is on, the reverse of options 10 and 11.
        SaveStore.setOption(12, gameData.noMoveLimit ? 1 : 0);
    }

    /**
     * Reverse of saveSettings; an option 9 value outside 4..7 leaves the game unchanged.
     */
    private void loadSettings() {
        switch (SaveStore.getOption(9)) {
            case 4:
                gameData.currentGame = 0;
                break;
            case 5:
                gameData.currentGame = 1;
                break;
            case 6:
                gameData.currentGame = 2;
                break;
            case 7:
                gameData.currentGame = 3;
                break;
        }
        // An option other than 0 turns the flag off, so a missing or unknown value means off.
        gameData.hintsEnabled = SaveStore.getOption(10) == 0;
        gameData.animationEnabled = SaveStore.getOption(11) == 0;
        gameData.noMoveLimit = SaveStore.getOption(12) == 1;
    }

    /**
     * Called once before the loop starts. The return inside try still runs finally, so the stream
     * is closed on every path.
     */
    protected void loadState() {
        DataInputStream stream = null;
        DebugLog.log("Loading state...");
        try {
            stream = SaveStore.openForRead("GAME_DATA");
            if (stream != null) {
                gameData.load(stream);
                DebugLog.log("Load game data success");
                // Fills the options from loaded data; with no record, gameData keeps its
                // defaults.
                saveSettings();
            } else {
                DebugLog.log("DataStorage.getRecordInputStream returned null");
            }
            return;
        } catch (IOException e) {
            DebugLog.log("Failed to load game data");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    stream = null;
                } catch (IOException e) {
                    DebugLog.log("Sol4p.loadState() failed to close DataInputStream");
                    stream = null;
                }
            }
        }
    }

    /**
     * Called from the quit branch of run, after the "settings" record is written.
     */
    protected void saveState() {
        // Pulls the option values back into gameData so the file holds the current options.
        loadSettings();
        DataOutputStream stream = null;
        DebugLog.log("Saving state...");
        try {
            stream = SaveStore.openForWrite("GAME_DATA");
            if (stream != null) {
                gameData.save(stream);
                SaveStore.closeStreams();
                DebugLog.log("Save game data success");
            } else {
                DebugLog.log("DataStorage.getRecordOutputStream returned null");
            }
        } catch (IOException e) {
            DebugLog.log("Failed to save game data");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    stream = null;
                } catch (IOException e) {
                    DebugLog.log("Sol4p.saveState() failed to close DataOutputStream");
                    stream = null;
                }
            }
        }
    }

    /**
     * Images 3 and 4 serve the two splash stages; sound 0x49 starts as soon as the intro begins.
     */
    protected void loadAssets() {
        splashImage = PackedResources.loadImage(3);
        loadingImage = PackedResources.loadImage(4);
        soundManager.play(0x49, 1);
    }

    protected void unloadAssets() {
        splashImage = null;
        loadingImage = null;
    }

    /**
     * Example: first called at totalTime 1000, the first image stays until totalTime passes 3000,
     * then the loading image until it passes 8000, unless a key skips a stage; the call that ends
     * stage 1 returns false.
     */
    protected boolean updateSplash(int frameDelta, int totalTime) {
        boolean result = true;
        if (splashState == -1) {
            splashDeadline = totalTime + 2000;
            splashState = 0;
            splashDirty = true;
        }
        if (splashState == 0) {
            if (splashDeadline < totalTime || skipSplash) {
                splashDeadline = totalTime + 5000;
                splashState = 1;
                skipSplash = false;
                // Music starts only if sound was turned on (option 3 = 0) and onPause hasn't
                // blocked it.
                if (SaveStore.getOption(3) == 0 && musicAllowed)
                    soundManager.play(0x49, 1);
            }
            splashDirty = true;
        }
        // skipSplash was cleared when stage 1 began and its deadline is 5000 ms ahead, so stage 1
        // cannot end on the same call that started it.
        if (splashState == 1 && (splashDeadline < totalTime || skipSplash)) {
            splashState = -1;
            result = false;
            skipSplash = false;
            MessageIds.loadSounds();
        }
        return result;
    }

    /**
     * Stage 0 draws a white screen with the centred splash image, and stage 1 a black screen with
     * the centred loading image; nothing is drawn while splashDirty is clear.
     */
    protected void paintSplash(Graphics g) {
        if (splashDirty) {
            if (splashState == 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null)
                    g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                if (splashState == 1) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (loadingImage != null)
                        g.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            splashDirty = false;
        }
    }

    /**
     * While ImageBank is still loading, each call loads one image and does nothing else, so queued
     * keys wait. Keys then go to board.onKey in arrival order; results 1, 0 and 2 set nextScreen
     * to 3, 4 and 5 and return at once, leaving later keys for the next update. board.tick runs
     * only if no key ended play, and its results 1 and 0 map to screens 3 and 4.
     */
    public void update(int frameDelta, int totalTime) {
        if (ImageBank.loadedCount < ImageBank.totalImages) {
            ImageBank.loadNextImage();
            return;
        }
        int result = -1;
        int idx = 0;
        while (!keyQueue.isEmpty()) {
            TimedKey timedKey = (TimedKey) keyQueue.elementAt(idx);
            result = board.onKey(timedKey.key, timedKey.timestamp);
            keyQueue.removeElementAt(idx);
            switch (result) {
                case 1:
                    nextScreen = 3;
                    return;
                case 0:
                    nextScreen = 4;
                    return;
                case 2:
                    nextScreen = 5;
                    return;
            }
        }
        result = board.tick(frameDelta);
        switch (result) {
            case 1:
                nextScreen = 3;
                return;
            case 0:
                nextScreen = 4;
                return;
        }
    }

    /**
     * Called on every pass while the menu is shown; music is restarted only on an off-to-on
     * change, not on every frame.
     */
    protected void refreshSound() {
        boolean wasOn = musicOn;
        if (SaveStore.getOption(3) == 0)
            musicOn = true;
        else
            musicOn = false;
        soundManager.setEnabled(musicOn);
        if (!wasOn && musicOn)
            soundManager.play(0x49, 1);
    }

    /**
     * Runs when this scene becomes current. Entry states 17..21 are set to 1, then the ones tied to
     * the current game are cleared.
     */
    public void onEnter() {
        SaveStore.setEntryState(17, 1);
        SaveStore.setEntryState(18, 1);
        SaveStore.setEntryState(19, 1);
        SaveStore.setEntryState(20, 1);
        SaveStore.setEntryState(21, 1);
        int slot;
        // Option 9 holds the game as 4..7, so slot becomes 0..3, or -1 for any other value;
        // gameData and ImageBank both receive that slot.
        switch (SaveStore.getOption(9)) {
            case 4:
                slot = 0;
                SaveStore.setEntryState(17, 0);
                SaveStore.setEntryState(18, 0);
                break;
            case 5:
                slot = 1;
                SaveStore.setEntryState(19, 0);
                break;
            case 6:
                slot = 2;
                SaveStore.setEntryState(20, 0);
                break;
            case 7:
                slot = 3;
                SaveStore.setEntryState(21, 0);
                break;
            default:
                slot = -1;
                break;
        }
        gameData.currentGame = (byte)slot;
        board.allocHistory(10);
        ImageBank.setLevel((byte)slot);
        // Option 7 picks how the board starts: 3 calls setSlot and then resume, 9 calls reset, 10
        // calls redeal, and other values leave the board as it is.
        switch (SaveStore.getOption(7)) {
            case 3:
                board.setSlot(slot);
                board.resume();
                break;
            case 9:
                board.reset();
                break;
            case 10:
                board.redeal();
                break;
        }
        // Option 7 is set to 8 so the resume, reset or redeal above runs only once per entry.
        SaveStore.setOption(7, 8);
        nextScreen = 0;
        // Both commands have empty labels; the BACK one carries menuIcon, and handleCommand turns
        // them into codes 8 and 4.
        leftCommand = new Command("", Command.BACK, 1);
        canvas.setCommand(leftCommand, menuIcon);
        rightCommand = new Command("", Command.OK, 1);
        canvas.setCommand(rightCommand, null);
    }

    /**
     * Called by the loop before each update. Screens 1 and 2 keep the OK command and navigate the
     * menu; 3 loads menu scene 1 and allows music again; 4 clears selectedRows[19] and loads menu
     * scene 20; 5 switches to view mode 2 with current scene 17. View mode 0 makes the loop's
     * second selectScene pick menuScene on this same pass.
     */
    public void applySceneChange() {
        switch (nextScreen) {
            case 1:
                canvas.removeCommand(leftCommand);
                menuScene.navigate(1);
                break;
            case 2:
                canvas.removeCommand(leftCommand);
                menuScene.navigate(2);
                break;
            case 3:
                canvas.removeCommand(leftCommand);
                canvas.removeCommand(rightCommand);
                menuScene.loadScene(1);
                SaveStore.setViewMode(0);
                musicAllowed = true;
                break;
            case 4:
                canvas.removeCommand(leftCommand);
                canvas.removeCommand(rightCommand);
                SaveStore.selectedRows[19] = 0;
                SaveStore.setViewMode(0);
                menuScene.loadScene(20);
                ListMenu.scroll(0);
                break;
            case 5:
                canvas.removeCommand(leftCommand);
                canvas.removeCommand(rightCommand);
                SaveStore.setViewMode(2);
                SaveStore.setCurrentScene(17);
                break;
        }
        nextScreen = 0;
    }

    /**
     * While images load, draws progress: the top barHeight rows in the board background colour,
     * the rest black, and string 10 centred. Example: 3 of 12 images on a 320-pixel screen gives 3
     * * 320 / 12 = 80 rows. After that it draws the about text if one is set, otherwise the board.
     */
    public void render(Graphics g, boolean skipPaint) {
        if (!skipPaint) {
            if (ImageBank.loadedCount < ImageBank.totalImages) {
                int barHeight = (ImageBank.loadedCount * screenHeight) / ImageBank.totalImages;
                g.setColor(board.screen.backgroundColor);
                g.fillRect(0, 0, screenWidth, barHeight);
                g.setColor(0);
                g.fillRect(0, barHeight, screenWidth, screenHeight - barHeight);
                g.setColor(0xffffff);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString(PackedResources.getString(10), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            } else if (aboutText != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                aboutText.paint(g, (short)(screenWidth >> 1), (short)0);
            } else {
                board.paint(g);
            }
        }
    }

    /**
     * The about sequence is tracked on every key, splash included; matching all eleven keys
     * creates the text, and the next key, matching or not, clears it.
     */
    public void handleKeyPress(int key, int gameAction) {
        if (aboutKeyIndex < aboutKeys.length && key == aboutKeys[aboutKeyIndex]) {
            aboutKeyIndex++;
        } else {
            aboutKeyIndex = 0;
        }
        if (aboutKeyIndex == aboutKeys.length) {
            aboutText = new ParagraphText(new String(SolitaireGame2.aboutBytes), (short)screenWidth,
                    Font.getDefaultFont(), Graphics.HCENTER);
        } else {
            aboutText = null;
        }
        // Keys are queued for update only once the splash is over; during the splash a key just
        // skips the current phase.
        if (splashState == -1) {
            mapKey(key, gameAction);
            // An unmapped key is still queued, as code -1, with the time of the press.
            keyQueue.addElement(new TimedKey(mapKey(key, gameAction), System.currentTimeMillis()));
        } else {
            skipSplash = true;
        }
    }

    public void handleKeyRelease(int key, int gameAction) {
    }

    public void handleKeyRepeat(int key, int gameAction) {
        mapKey(key, gameAction);
    }

    /**
     * BACK is queued as code 8 and OK as 4, the same code that 5 or FIRE gives; other commands are
     * ignored.
     */
    public void handleCommand(Command cmd) {
        if (cmd == leftCommand)
            keyQueue.addElement(new TimedKey(8, System.currentTimeMillis()));
        else if (cmd == rightCommand)
            keyQueue.addElement(new TimedKey(4, System.currentTimeMillis()));
    }

    /**
     * Number keys are checked before game actions, so a digit key is mapped by its code first.
     * Codes 5, 6 and 7 come only from keys 7, 9 and #, and any unmatched key gives -1.
     */
    private int mapKey(int key, int gameAction) {
        switch (key) {
            case Canvas.KEY_NUM2:
                return 0;
            case Canvas.KEY_NUM8:
                return 1;
            case Canvas.KEY_NUM4:
                return 2;
            case Canvas.KEY_NUM6:
                return 3;
            case Canvas.KEY_NUM5:
                return 4;
            case Canvas.KEY_NUM7:
                return 5;
            case Canvas.KEY_NUM9:
                return 6;
            case Canvas.KEY_POUND:
                return 7;
        }
        switch (gameAction) {
        case Canvas.UP:
            return 0;
        case Canvas.DOWN:
            return 1;
        case Canvas.LEFT:
            return 2;
        case Canvas.FIRE:
            return 4;
        case Canvas.RIGHT:
            return 3;
        }
        return -1;
    }

    /**
     * Called on passes where another scene, such as the menu, is current.
     */
    protected void updateScene(int frameDelta, int totalTime) {
        // Screen 3 asked for by onPause in the menus, where applySceneChange is not called.
        if (nextScreen == 3) {
            nextScreen = 0;
            menuScene.loadScene(1);
        }
    }

    /**
     * Clears the whole screen to black and draws image 16 centred along the bottom edge; the scene
     * draws over it afterwards.
     */
    protected void paintBanner(Graphics g) {
        footerImage=PackedResources.loadImage(16);
        int width = footerImage.getWidth();
        int x = (screenWidth - width) >> 1;
        int h = screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(footerImage, x, h, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * For a positive max the result is in 0..max-1; for example, nextInt -7 with max 5 gives -7 %
     * 5 = -2, then 2. A max of 0 throws ArithmeticException.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    public boolean shouldKeepRunning() {
        return true;
    }

    public void onGameRecorded(int game, boolean won, int points) {
    }
}
