/*
 * Runs the application lifecycle and one game thread that, on each pass, measures a smoothed frame
 * time, lets the current scene apply any pending change, updates it once the previous frame has
 * been painted, and then repaints synchronously. The view mode in SaveStore chooses the scene,
 * except while the intro runs. During the intro the loop steps through its own states: assets load
 * in state -1, then the language list (1), the sound prompt (2) and the splash (3). Key presses
 * and commands go to the current scene, or to the intro when no scene is selected. On quit the
 * loop writes the locale option to the "settings" record and lets the subclass save its state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that runs one game thread, picks the active scene from SaveStore.getViewMode() and,
 * while introRunning is true, drives the intro sequence instead: language list, sound prompt, then
 * splash.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, GameView {

    /**
     * Milliseconds summed from the uncapped frame deltas since the last resetTiming; it is passed
     * to every update as totalTime.
     */
    private int totalTime = -1;
    /**
     * Time of the previous computeFrameDelta call; resumeGame moves it to the current time so the
     * paused interval is not counted.
     */
    private long lastFrameTime = -1L;
    private int frameIndex = -1;
    /**
     * Ring of the last eight clamped deltas; frameIndex is the next slot to overwrite and
     * frameTimeSum is their running total.
     */
    private int[] frameTimes = null;
    private int frameTimeSum = -1;
    /**
     * Scene chosen on the last loop pass; it is null during the intro or after view mode 4, and
     * then input and painting go to the intro.
     */
    private GameView currentScene = null;
    protected GameHost canvas = null;
    protected Playable soundManager = null;
    protected SumeaVibra vibra = null;
    protected SceneScreen menuScene = null;
    protected SumeaHighScoreManager highScoreManager = null;
    /**
     * Set by destroyApp or by view mode 4; the loop then exits and only on this flag runs the
     * save-and-exit branch.
     */
    private boolean quitRequested = false;
    private boolean started = false;
    /**
     * True while the platform is destroying the MIDlet, so the quit branch does not also call
     * notifyDestroyed.
     */
    private boolean destroying = false;
    private boolean paused = false;
    private boolean released = false;
    private boolean skipScenePaint = false;
    /**
     * True only inside repaintNow, so paintGame ignores paints the platform asks for by itself.
     */
    private boolean repainting = false;
    /**
     * Set by paintGame and cleared after each scene update, so at most one update runs per painted
     * frame.
     */
    private boolean framePainted = false;
    /**
     * False when no "settings" record was found; it decides whether intro state 1 shows the
     * language list.
     */
    private boolean hasSettings = true;
    private boolean introRunning = false;
    /**
     * Intro step: -1 not started or finished, 1 language list, 2 sound prompt, 3 splash;
     * resumeGame calls onResume only when it is -1.
     */
    public int introState = -1;
    /**
     * Command chosen during the intro, or the OK command queued by 5/FIRE, waiting for updateIntro
     * to act on it on the game thread.
     */
    private Command pendingCommand = null;
    private boolean soundPromptShown = false;
    private Command primaryCommand = null;
    private Command secondaryCommand = null;
    /**
     * Row highlighted in the language list, kept within 0..itemCount-1.
     */
    private int selectedIndex;
    private int itemCount;
    String[] itemNames = null;
    private boolean listLoaded = false;
    /**
     * The loop thread; run checks this reference on every pass, so clearing or replacing it ends
     * the older loop.
     */
    private Thread thread = null;
    /**
     * Canvas size, read once in the constructor.
     */
    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;

    public GameMIDlet() {
        // Set first, so getInstance works even if a later step throws; any Throwable here is
        // swallowed and leaves the remaining fields at their defaults.
        instance = this;
        try {
            // Eight slots, matching the & 7 wrap and the >> 3 average in computeFrameDelta;
            // resetTiming needs the array to exist.
            frameTimes = new int[8];
            resetTiming();
            canvas = GameFactory.createHost();
            // The host must be a Canvas subclass; otherwise the cast fails and the rest of the
            // constructor is skipped.
            screenWidth = ((Canvas) canvas).getWidth();
            screenHeight = ((Canvas) canvas).getHeight();
            soundManager = GameFactory.createPlayer();
            menuScene = new SceneScreen(canvas);
            // A stored "settings" record holds only the chosen locale index, kept in option 2;
            // with no record, hasSettings is false and the language list is shown.
            DataInputStream stream = SaveStore.openForRead("settings");
            if (stream != null) {
                SaveStore.setOption(2, stream.readInt());
                stream.close();
            }
            else
                hasSettings = false;
            SaveStore.closeStreams();
            // PackedResources must be initialised before getLocales, and before the subclass
            // constructor loads images from it.
            PackedResources.init();
            if (PackedResources.getLocales().length == 1)
                SaveStore.setEntryState(2, 1);
            ListMenu.setColours(menuScene.getColours());
            SaveStore.setEntryState(4, 1);
            SaveStore.setEntryState(5, 1);
        }
        catch (Throwable ignored) {
        }
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    /**
     * The released flag makes onShutdown and the stream close run at most once.
     */
    private void releaseResources() {
        if (!released) {
            onShutdown();
            PackedResources.closeStreams();
            released = true;
        }
    }

    /**
     * The first call starts the intro and the loop thread; later calls, after a pause, go to
     * resumeGame. Since started is set last, a start that throws is attempted again in full on the
     * next call.
     */
    protected void startApp() {
        try {
            if (started) {
                resumeGame();
            }
            else {
                // Set before the thread starts, so the first selectScene returns null and the loop
                // runs the intro.
                introRunning = true;
                SaveStore.showBanner = true;
                onStart();
                // Subclass state is loaded before the loop starts, so the first updates see it.
                loadState();
                canvas.setMidlet(this);
                canvas.setDisplayed(true);
                thread = new Thread(this);
                thread.start();
                started = true;
            }
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Setting paused and clearing thread both end the loop at its next check; because
     * quitRequested stays false, nothing is saved on a pause.
     */
    protected void pauseApp() {
        try {
            soundManager.stop();
            paused = true;
            thread = null;
            onPause();
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Resets lastFrameTime so the first delta after the pause does not include the time spent
     * paused. A new thread starts only when pauseApp has cleared the old one.
     */
    protected void resumeGame() {
        try {
            if (introState == -1)
                onResume();
            SaveStore.showBanner = true;
            lastFrameTime = System.currentTimeMillis();
            paused = false;
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
            if (introState != -1)
                ListMenu.scroll(0);
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Requests quit and waits for the loop to finish its quit branch before returning. If the app
     * was paused, thread is already null, so no join happens and the quit branch does not run
     * here.
     */
    protected void destroyApp(boolean unconditional) {
        try {
            destroying = true;
            quitRequested = true;
            if (thread != null) {
                thread.join();
                thread = null;
            }
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * Game loop: it runs until a quit or pause, or until a resume has started another thread, then,
     * on quit only, saves settings and state before exiting.
     */
    public void run() {
        try {
            // Comparing with the current thread lets pauseApp, destroyApp or a resume stop this
            // loop without two loops ever updating together.
            while (!quitRequested && !paused && thread == Thread.currentThread()) {
                // Computed on every pass, the intro included, so splash timers that rely on
                // totalTime keep advancing.
                int frameDelta = computeFrameDelta();
                currentScene = selectScene();
                if (currentScene != null) {
                    // applySceneChange may change the scene selector, so the scene is selected again right
                    // after it.
                    currentScene.applySceneChange();
                    GameView nextScene = selectScene();
                    if (currentScene != nextScene) {
                        if (nextScene != null) {
                            // A newly selected scene gets onEnter, and timing is reset so its first
                            // delta starts from zero.
                            nextScene.onEnter();
                            resetTiming();
                        }
                        currentScene = nextScene;
                    }
                    else {
                        // When the menu stays selected, refreshSound brings sound in line with
                        // option 3 on every pass.
                        if (currentScene == menuScene) {
                            refreshSound();
                        }
                    }
                    if (!quitRequested && !paused) {
                        // updateScene is the hook for scenes other than this one; the game scene
                        // itself advances only through update below.
                        if (currentScene != this) {
                            updateScene(frameDelta, totalTime);
                        }
                        // only advance the scene once the previous frame has been painted
                        if (framePainted) {
                            currentScene.update(frameDelta, totalTime);
                            framePainted = false;
                        }
                        repaintNow();
                    }
                }
                else {
                    if (introRunning) {
                        // updateIntro returns false on the pass where the intro ends, and that
                        // pass is not repainted.
                        boolean needsRepaint = updateIntro(frameDelta, totalTime);
                        if (!quitRequested && !paused && needsRepaint) {
                            repaintNow();
                        }
                    }
                }
                try {
                    // A pass gives up 10 ms, so the whole-millisecond frame average cannot floor to 0.
                    Thread.sleep(10);
                }
                catch (Exception ignored) {
                }
            }
            // Quit order: stop sound, write the locale option to "settings", save subclass state,
            // call the quit hook, then release resources.
            if (quitRequested) {
                soundManager.stop();
                DataOutputStream stream = SaveStore.openForWrite("settings");
                stream.writeInt(SaveStore.getOption(2));
                stream.close();
                SaveStore.closeStreams();
                saveState();
                onQuit();
                releaseResources();
                // When destroyApp started the quit, the platform is already destroying the MIDlet.
                if (!destroying)
                    notifyDestroyed();
            }
        }
        catch (Throwable ignored) {
        }
    }

    /**
     * serviceRepaints blocks until the paint finishes, so repainting is true for the whole
     * paintGame call it triggers.
     */
    public void repaintNow() {
        repainting = true;
        Canvas view = (Canvas) canvas;
        view.repaint();
        view.serviceRepaints();
        repainting = false;
    }

    /**
     * Draws the banner under every scene except the game scene when SaveStore.showBanner is set,
     * and the scene then draws over it.
     */
    public void paintGame(Graphics graphics) {
        if (!repainting)
            return;
        if (currentScene != null) {
            if (currentScene != this && SaveStore.showBanner)
                paintBanner(graphics);
            currentScene.render(graphics, skipScenePaint);
        }
        else {
            if (introRunning)
                paintIntro(graphics);
        }
        // Tells the loop a frame has been shown, so the next update may run.
        framePainted = true;
    }

    /**
     * getGameAction may throw for some key codes, so the game action falls back to 0.
     */
    public void onKeyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        }
        catch (Exception ignored) {
        }
        if (currentScene != null) {
            currentScene.handleKeyPress(keyCode, gameAction);
        }
        else {
            if (introRunning)
                handleIntroKey(keyCode, gameAction);
        }
    }

    /**
     * Unlike presses, releases and repeats are ignored while no scene is selected, including
     * during the intro.
     */
    public void onKeyReleased(int keyCode) {
        if (currentScene != null) {
            currentScene.handleKeyRelease(keyCode, canvas.getGameAction(keyCode));
        }
    }

    public void onKeyRepeated(int keyCode) {
        if (currentScene != null) {
            currentScene.handleKeyRepeat(keyCode, canvas.getGameAction(keyCode));
        }
    }

    /**
     * During the intro the command is stored for updateIntro to read on the next pass; a second
     * command before that pass replaces it.
     */
    public void queueCommand(Command command) {
        if (currentScene != null) {
            currentScene.handleCommand(command);
        }
        else {
            if (introRunning)
                pendingCommand = command;
        }
    }

    /**
     * Runs once, from releaseResources at quit.
     */
    protected abstract void onShutdown();

    protected abstract void onStart();

    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void onQuit();

    /**
     * Called once from startApp, before the loop thread starts.
     */
    protected abstract void loadState();

    /**
     * Called from the quit branch of run, after the "settings" record is written.
     */
    protected abstract void saveState();

    /**
     * Called by initAssets when the intro begins; unloadAssets follows when the splash ends.
     */
    protected abstract void loadAssets();

    protected abstract void unloadAssets();

    /**
     * Returns false when the splash is done, which ends the intro.
     */
    protected abstract boolean updateSplash(int frameDelta, int totalTime);

    protected abstract void paintSplash(Graphics graphics);

    protected abstract void paintBanner(Graphics graphics);

    /**
     * Called on every pass where a scene other than this one is current.
     */
    protected abstract void updateScene(int frameDelta, int totalTime);

    protected abstract void refreshSound();

    public abstract void handleKeyPress(int keyCode, int gameAction);

    private void initAssets() {
        loadAssets();
    }

    private void freeAssets() {
        unloadAssets();
    }

    /**
     * Runs on the key event thread. In the language list, 8/DOWN and 2/UP move the selection
     * within bounds and relabel the OK command with the new locale's name, and 5/FIRE queues that
     * command as if it were chosen. Splash keys go to handleKeyPress; the sound prompt ignores
     * keys, so only a command moves it on.
     */
    private void handleIntroKey(int keyCode, int gameAction) {
        switch (introState) {
        case 1:
            if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                if (selectedIndex < itemCount - 1) {
                    // SaveStore.selectedRow is kept equal to selectedIndex, starting from the value set
                    // when the list is built.
                    SaveStore.selectedRow++;
                    ListMenu.scroll(1);
                    selectedIndex++;
                    // The old command is removed first, so only one OK command is on the canvas.
                    canvas.removeCommand(primaryCommand);
                    primaryCommand = new Command(itemNames[selectedIndex], Command.OK, 1);
                    canvas.setCommand(primaryCommand, null);
                }
            }
            else {
                if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    if (selectedIndex > 0) {
                        SaveStore.selectedRow--;
                        ListMenu.scroll(-1);
                        selectedIndex--;
                        canvas.removeCommand(primaryCommand);
                        primaryCommand = new Command(itemNames[selectedIndex], Command.OK, 1);
                        canvas.setCommand(primaryCommand, null);
                    }
                }
                else {
                    if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE)
                        pendingCommand = primaryCommand;
                }
            }
            break;

        case 3:
            handleKeyPress(keyCode, gameAction);
            break;

        default:
            break;
        }
    }

    /**
     * Advances the intro at most one step per call, except that state -1 loads assets and recurses
     * straight into state 1. Returns whether the frame needs repainting; only the end of the
     * splash returns false.
     */
    private boolean updateIntro(int frameDelta, int totalTime) {
        boolean result = true;
        switch (introState) {
        case -1:
            initAssets();
            introState = 1;
            result = updateIntro(frameDelta, totalTime);
            break;

        case 1:
            // A stored locale skips the list and goes straight to the sound prompt.
            if (hasSettings) {
                introState = 2;
            }
            else {
                // The first pass builds the list; later passes only wait for a command.
                if (!listLoaded) {
                    String[] locales = PackedResources.getLocales();
                    itemCount = locales.length;
                    itemNames = new String[itemCount];
                    for (int idx = 0; idx < itemCount; idx++) {
                        // Each locale is loaded in turn to read string 13 from it; the locale
                        // loaded last stays active until a choice reloads one.
                        PackedResources.loadLocale(idx);
                        itemNames[idx] = PackedResources.getString(13);
                    }
                    // -1 from findLocaleIndex falls back to the first entry.
                    selectedIndex = PackedResources.findLocaleIndex();
                    if (selectedIndex == -1)
                        selectedIndex = 0;
                    primaryCommand = new Command(itemNames[selectedIndex], Command.OK, 1);
                    canvas.setCommand(primaryCommand, null);
                    ListMenu.initList(locales.length, null, -1, 1, 0, 0, screenWidth, screenHeight, null);
                    for (int idx = 0; idx < locales.length; idx++)
                        ListMenu.setItem(idx, null, locales[idx], 0);
                    SaveStore.selectedRow = selectedIndex;
                    ListMenu.scroll(0);
                    listLoaded = true;
                }
                else {
                    // Any command other than the OK command is dropped, and the list stays up.
                    if (pendingCommand != null) {
                        if (pendingCommand == primaryCommand) {
                            ListMenu.close();
                            canvas.removeCommand(primaryCommand);
                            primaryCommand = null;
                            PackedResources.loadLocale(selectedIndex);
                            // Stored in option 2, which the quit branch of run writes to
                            // "settings", so the list is skipped on the next start.
                            SaveStore.setOption(2, selectedIndex);
                            introState = 2;
                        }
                        pendingCommand = null;
                    }
                }
            }
            break;

        case 2:
            // The first pass shows the prompt text with OK and CANCEL commands; later passes wait
            // for a command.
            if (!soundPromptShown) {
                primaryCommand = new Command(PackedResources.getString(18), Command.OK, 1);
                secondaryCommand = new Command(PackedResources.getString(19), Command.CANCEL, 1);
                canvas.setCommand(primaryCommand, null);
                canvas.setCommand(secondaryCommand, null);
                ListMenu.initText(PackedResources.loadImage(0), -1, 1, 0, 0, screenWidth, screenHeight, null);
                ListMenu.setText(PackedResources.getString(20));
                soundPromptShown = true;
            }
            else {
                if (pendingCommand != null) {
                    // The OK command turns sound on (option 3 = 0) and CANCEL turns it off
                    // (1); any other command still moves on to the splash.
                    if (pendingCommand == primaryCommand) {
                        SaveStore.setOption(3, 0);
                        if (soundManager != null)
                            soundManager.setEnabled(true);
                    }
                    else {
                        if (pendingCommand == secondaryCommand) {
                            SaveStore.setOption(3, 1);
                            if (soundManager != null)
                                soundManager.setEnabled(false);
                        }
                    }
                    ListMenu.close();
                    canvas.removeCommand(primaryCommand);
                    canvas.removeCommand(secondaryCommand);
                    primaryCommand = null;
                    secondaryCommand = null;
                    introState = 3;
                }
            }
            break;

        case 3:
            // A false return from the subclass ends the intro.
            if (!updateSplash(frameDelta, totalTime)) {
                // With introRunning false and selector 0, the next loop pass shows menuScene.
                freeAssets();
                // Back to -1, so resumeGame calls onResume again and a later intro would reload
                // assets.
                introState = -1;
                introRunning = false;
                result = false;
                SaveStore.setViewMode(0);
            }
            break;

        default:
            break;
        }
        return result;
    }

    private void paintIntro(Graphics graphics) {
        switch (introState) {
        case 1:
            ListMenu.paint(graphics);
            break;

        case 2:
            ListMenu.paint(graphics);
            break;

        case 3:
            paintSplash(graphics);
            break;

        default:
            break;
        }
    }

    /**
     * Fills the ring with eight 40 ms frames (sum 320), so early averages start at 40 ms instead
     * of being pulled toward zero.
     */
    protected void resetTiming() {
        totalTime = 0;
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int idx = 0; idx < 8; idx++)
            frameTimes[idx] = 40;
        frameTimeSum = 320;
    }

    // returns the average frame time over the last 8 frames, each capped at 500 ms
    private int computeFrameDelta() {
        // Example: right after a reset, a 100 ms frame makes the sum 320 - 40 + 100 = 380 and
        // returns 380 >> 3 = 47. A 2000 ms stall adds 2000 to totalTime but only 500 to the ring.
        long currentTimeMillis = System.currentTimeMillis();
        int delta = (int) (currentTimeMillis - lastFrameTime);
        totalTime += delta;
        lastFrameTime = currentTimeMillis;
        if (delta > 500)
            delta = 500;
        frameTimeSum -= frameTimes[frameIndex];
        frameTimeSum += delta;
        frameTimes[frameIndex] = delta;
        // By precedence this is (frameIndex + 1) & 7, which wraps 7 back to 0.
        frameIndex = frameIndex + 1 & 7;
        return frameTimeSum >> 3;
    }

    /**
     * Modes 0 and 1 pick the menu or this game scene; 2, 3 and unknown modes keep the current
     * scene; mode 4 requests quit and yields null, so nothing is updated on that pass.
     */
    private GameView selectScene() {
        if (introRunning)
            return null;
        switch (SaveStore.getViewMode()) {
        case 0:
            return menuScene;
        case 1:
            return this;
        case 2:
            return currentScene;
        case 3:
            return currentScene;
        case 4:
            quitRequested = true;
            return null;
        default:
            return currentScene;
        }
    }
}
