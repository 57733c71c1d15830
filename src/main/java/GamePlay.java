/*
 * Runs one deal of the game in the current slot as a mode machine. setState enters a mode and does
 * that mode's entry work, such as preparing a deal, stamping a timer or building a menu. tick
 * calls advanceState, which moves at most one mode per call, walking the deal setup modes and then
 * watching for the stuck prompt and the game-over delay. onKey routes each key by mode to the
 * screen or the open menu. The slot's GameState is snapshotted into a ring buffer for undo, and
 * recordScore passes each finished deal to the model once.
 */
import javax.microedition.lcdui.Graphics;

public class GamePlay {
    private static final int MODE_NEW_DEAL    = 0;
    private static final int MODE_LAYOUT_DEAL  = 1;
    private static final int MODE_COPY_GAME    = 2;
    private static final int MODE_RESET_FLAGS  = 3;
    private static final int MODE_PLAYING      = 4;
    private static final int MODE_STUCK_DELAY  = 5;
    private static final int MODE_STUCK_MENU   = 6;
    private static final int MODE_GAME_OVER    = 7;
    private static final int MODE_RESULT       = 8;
    private static final int MODE_SCORES       = 9;

    public SolitaireGame2 screen;
    private MenuPanel menu;
    /**
     * Holds one of the MODE_ constants, and only setState changes it.
     */
    private int state;
    /**
     * Holds System.currentTimeMillis cut to int, stamped on entry to MODE_STUCK_DELAY and
     * MODE_GAME_OVER.
     */
    public int stateTime;
    /**
     * While false, tick neither rebuilds nor animates the board.
     */
    private boolean running;
    /**
     * Set by the first rebuild in tick; paint draws the board only after that.
     */
    private boolean prepared;
    /**
     * Set by almost every change; the next tick rebuilds the display and clears it.
     */
    private boolean dirty;
    /**
     * Indexes model.states, startStates and highScores and picks the screen, so setSlot must be
     * called before reset or resume.
     */
    private int slot;
    private int lastRank;
    /**
     * capacity, head and count form the undo ring: head is the next write index and count is the
     * number of valid snapshots, at most capacity.
     */
    private int capacity;
    private int head;
    private int count;
    /**
     * Cleared when a deal is set up; the first key afterwards runs the auto moves and hint setup
     * once.
     */
    private boolean initialized;
    private long lastKeyTime;
    private int lastKey;

    public GameState[] history;
    public Sol4p game;
    public GameSave model;

    public GamePlay(Sol4p g) {
        game = g;
        screen = null;
        slot = -1;
        count = 0;
        head = 0;
        stateTime = 0;
        running = false;
        dirty = true;
        prepared = false;
        initialized = false;
        history = null;
        capacity = 0;
        lastRank = 0;
        model = game.gameData;
    }

    /**
     * Marks the board as not ready, so tick skips drawing until MODE_RESET_FLAGS sets running
     * again.
     */
    public void reset() {
        clearHistory();
        running = false;
        dirty = true;
        prepared = false;
        // Clears ended and scoreRecorded before redealing, so recordScore can record the next deal.
        model.states[slot].ended = false;
        model.states[slot].scoreRecorded = false;
        screen = SceneManager.select(slot);
        screen.setState(model.states[slot]);
        setState(MODE_NEW_DEAL);
    }

    public void resume() {
        screen = SceneManager.select(slot);
        screen.setState(model.states[slot]);
        // isInProgress is true only for a started, unended deal. Any other slot is scored and redealt.
        if (!isInProgress()) {
            recordScore();
            reset();
            return;
        }
        prepared = false;
        dirty = true;
        running = true;
        count = 0;
        head = 0;
        screen.stuckPromptOn = true;
        // Entering MODE_NEW_DEAL runs only its setState work, and switching to MODE_PLAYING before
        // any tick skips startNewGame and dealCards, so the saved cards are kept.
        setState(MODE_NEW_DEAL);
        setState(MODE_PLAYING);
    }

    /**
     * Returns -1 to stay on this screen, otherwise 0, 1 or 2 for the caller to act on.
     */
    public int onKey(int key, long timestamp) {
        long prevTimestamp = lastKeyTime;
        long prevKey = lastKey;
        lastKeyTime = timestamp;
        // On the first key lastKeyTime is still 0, so delta is large and no double press can be
        // detected.
        long delta = timestamp - prevTimestamp;
        lastKey = key;
        dirty = true;
        screen.updateScoreLabel();

        if (!initialized) {
            initialized = true;
            screen.playAutoMoves();
            screen.updateEnabledPiles();
            screen.placeCursor();
            screen.computeHint();
        }

        DebugLog.log("key: " + key);

        switch (state) {
            case MODE_PLAYING:
                switch (key) {
                    case 0:
                        screen.clearTargets();
                        screen.moveCursorUp();
                        break;
                    case 1:
                        screen.clearTargets();
                        screen.moveCursorDown();
                        break;
                    case 2:
                        screen.clearTargets();
                        screen.moveCursorLeft();
                        break;
                    case 3:
                        screen.clearTargets();
                        screen.moveCursorRight();
                        break;
                    case 4:
                        if (screen.hasSelection()) {
                            screen.clearTargets();
                        }
                        // the same key pressed again within 500 ms counts as a double press
                        if (delta < 500 && prevKey == key) {
                            screen.onHintRequested();
                            // Resetting lastKey means a third quick press compares against 0 and
                            // counts as a plain select.
                            lastKey = 0;
                        } else {
                            screen.onSelect();
                        }
                        break;
                    case 5:
                        screen.clearTargets();
                        screen.playStock();
                        break;
                    case 6:
                        screen.showHint();
                        break;
                    case 7:
                        rewind();
                        break;
                    case 8:
                        if (screen.hasSelection()) {
                            screen.clearTargets();
                            screen.clearSelection();
                        } else {
                            // With nothing selected, key 8 is passed out to the caller as 0.
                            return 0;
                        }
                        break;
                }
                break;

            case MODE_STUCK_MENU:
                switch (key) {
                    // Key 8 leaves through the caller before the menu sees it.
                    case 8:
                        return 0;
                }
                // menu is always set on entry to MODE_STUCK_MENU and MODE_SCORES, so it is non-null
                // here.
                switch (menu.onAction(key)) {
                    case 0:
                        // Marks the deal as ended and lost, so isInProgress turns false and the
                        // next resume scores and redeals it.
                        screen.state.ended = true;
                        screen.state.won = false;
                        menu.reset();
                        menu = null;
                        setState(MODE_PLAYING);
                        break;
                    case 1:
                        menu.reset();
                        menu = null;
                        setState(MODE_PLAYING);
                        break;
                    case 2:
                        screen.stuckPromptOn = false;
                        menu.reset();
                        menu = null;
                        setState(MODE_PLAYING);
                        break;
                }
                break;

            case MODE_RESULT:
                switch (key) {
                    case 8:
                        return 0;
                    case 7:
                        rewind();
                        setState(MODE_PLAYING);
                        break;
                    // Any key other than 8 or 7 records the score before the scores table is
                    // built, because that table reads lastRank.
                    default:
                        recordScore();
                        setState(MODE_SCORES);
                        break;
                }
                break;

            case MODE_SCORES:
                switch (key) {
                    case 8:
                        // Key 8 returns 1, the same as menu option 1.
                        return 1;
                }
                switch (menu.onAction(key)) {
                    case 0:
                        menu.reset();
                        menu = null;
                        // Option 0 starts a new deal in the same slot.
                        reset();
                        break;
                    case 1:
                        menu.reset();
                        menu = null;
                        return 1;
                    case 2:
                        menu.reset();
                        menu = null;
                        return 2;
                }
                break;
        }
        return -1;
    }

    /**
     * Always returns -1, since advanceState does. Locking on screen keeps paint from drawing while
     * the display is being rebuilt.
     */
    public int tick(int dt) {
        int result = -1;
        if (!game.shouldKeepRunning()) {
            return result;
        }

        synchronized (screen) {
            result = advanceState();
            if (running) {
                if (dirty) {
                    // Setting prepared here lets paint draw from the next frame on.
                    prepared = true;
                    screen.countPileCards();
                    screen.rebuildDisplay();
                    screen.resetMoveRecords();
                    dirty = false;
                }
                screen.advanceCards(dt);
            }
        }
        return result;
    }

    public void setSlot(int i) {
        slot = i;
    }

    public boolean isInProgress() {
        return model.states[slot].started && !model.states[slot].ended;
    }

    /**
     * A second call returns 0 and keeps the buffer. With requested 0 or less the loop never runs,
     * so history stays null and capacity is 0.
     */
    public int allocHistory(int requested) {
        if (history != null) {
            return 0;
        }
        int size = requested;
        while (history == null && size > 0) {
            history = new GameState[size];
            capacity = size;
            size--;
        }
        if (history == null) {
            capacity = 0;
        }
        // Empties the ring whatever its size.
        clearHistory();
        return capacity;
    }

    /**
     * Each call makes at most one mode change, so a new deal takes three ticks to go from
     * MODE_NEW_DEAL to MODE_PLAYING.
     */
    private int advanceState() {
        int current = state;
        int next;

        switch (current) {
            case MODE_NEW_DEAL:
                screen.state.startNewGame();
                next = MODE_LAYOUT_DEAL;
                break;

            case MODE_LAYOUT_DEAL:
                screen.state.dealCards(game);
                next = MODE_COPY_GAME;
                break;

            case MODE_COPY_GAME:
                // Array assignment stores the same GameState object in startStates; it is not a copy.
                model.startStates[slot] = model.states[slot];
                next = MODE_RESET_FLAGS;
                break;

            case MODE_RESET_FLAGS:
                screen.stuckPromptOn = true;
                screen.dealTableau();
                screen.resetMoveRecords();
                screen.updateScoreLabel();
                // The deal is now laid out, so running lets tick build and animate the board.
                dirty = true;
                running = true;
                next = MODE_PLAYING;
                initialized = false;
                break;

            case MODE_PLAYING:
                // The stuck prompt fires only while stuckPromptOn is set. Choosing menu option 2 clears
                // stuckPromptOn, which stops this from firing again.
                if (screen.shouldPromptStuck() && screen.stuckPromptOn) {
                    screen.state.stuckCount = 0;
                    screen.state.streak = 0;
                    // Replaces the last move with a fresh Move object.
                    screen.state.lastMove = new Move();
                    next = MODE_STUCK_DELAY;
                } else {
                    next = current;
                }
                break;

            case MODE_STUCK_DELAY: {
                int elapsed = (int) System.currentTimeMillis() - stateTime;
                // The wait ends once the gap reaches 500 ms either way: stateTime 1000 and now
                // 1400 gives 400 and waits, while now 1500 gives 500 and moves on to the menu.
                if (elapsed >= 500 || elapsed <= -500) {
                    next = MODE_STUCK_MENU;
                } else {
                    next = current;
                }
                break;
            }

            // Uses the same 500 ms wait as MODE_STUCK_DELAY before the result panel is shown.
            case MODE_GAME_OVER: {
                int elapsed = (int) System.currentTimeMillis() - stateTime;
                if (elapsed >= 500 || elapsed <= -500) {
                    next = MODE_RESULT;
                } else {
                    next = current;
                }
                break;
            }

            default:
                next = current;
                break;
        }

        if (next != current) {
            setState(next);
        }
        return -1;
    }

    /**
     * The board is drawn first and the menu on top of it. menu is built on entry to each of the
     * three menu modes.
     */
    public void paint(Graphics g) {
        if (!((Sol4p) Sol4p.getInstance()).shouldKeepRunning()) {
            return;
        }
        if (running && prepared) {
            synchronized (screen) {
                screen.paint(g);
            }
        }
        if (state == MODE_STUCK_MENU || state == MODE_RESULT || state == MODE_SCORES) {
            menu.paint(g);
        }
    }

    public void setState(int newState) {
        // Passing -1 re-enters the current mode and runs its entry work again.
        if (newState == -1) {
            newState = state;
        }
        DebugLog.log("Play.setState( " + newState + " )");
        state = newState;
        dirty = true;

        switch (newState) {
            case MODE_NEW_DEAL:
                prepared = false;
                initialized = false;
                // Hands the screen this controller and the display size as shorts.
                screen.startGame(this, (short) Sol4p.screenWidth, (short) Sol4p.screenHeight);
                count = 0;
                head = 0;
                break;

            case MODE_STUCK_DELAY:
            case MODE_GAME_OVER:
                stateTime = (int) System.currentTimeMillis();
                break;

            case MODE_STUCK_MENU:
                // A two-item prompt, with item ids 1 and 0.
                menu = new MenuPanel(
                    PackedResources.getString(88),
                    (short) 168,
                    Graphics.LEFT, Graphics.HCENTER, true);
                menu.addItem(1, PackedResources.getString(90));
                menu.addItem(0, PackedResources.getString(89));
                menu.layout();
                break;

            case MODE_RESULT:
                // The result panel shows only the screen's title and has no items.
                menu = new MenuPanel(
                    screen.getTitle(),
                    (short) 168,
                    Graphics.HCENTER, Graphics.HCENTER, true);
                menu.layout();
                break;

            // Builds a three-row rank and score table around the rank just recorded, so
            // recordScore must run before this mode is entered.
            case MODE_SCORES: {
                int[] scores = new int[3];
                int[] ranks = new int[3];
                int labelType = 0;

                // This local value hides the lastRank field inside this block.
                int lastRank = getLastRank();
                // lastRank comes from addHighScore. -1 shows stored entries 8 and 9 with the
                // current score below them unranked. 0 shows the top three.
                switch (lastRank) {
                    case -1:
                        scores[0] = model.highScores[slot][8];
                        scores[1] = model.highScores[slot][9];
                        scores[2] = screen.getScore();
                        ranks[0] = 9;
                        ranks[1] = 0xa;
                        ranks[2] = -1;
                        labelType = 2;
                        break;
                    case 0:
                        scores[0] = model.highScores[slot][0];
                        scores[1] = model.highScores[slot][1];
                        scores[2] = model.highScores[slot][2];
                        ranks[0] = 1;
                        ranks[1] = 2;
                        ranks[2] = 3;
                        labelType = 0;
                        break;
                    case 9:
                        // The last entry has no entry below it: entries 7, 8 and 9 as ranks 8 to 10.
                        scores[0] = model.highScores[slot][7];
                        scores[1] = model.highScores[slot][8];
                        scores[2] = model.highScores[slot][9];
                        ranks[0] = 8;
                        ranks[1] = 9;
                        ranks[2] = 10;
                        labelType = 2;
                        break;
                    default:
                        // Shows the entries around lastRank, labelled one higher than their index.
                        // For example, lastRank 4 shows entries 3, 4 and 5 as ranks 4, 5 and 6.
                        scores[0] = model.highScores[slot][lastRank - 1];
                        scores[1] = model.highScores[slot][lastRank];
                        scores[2] = model.highScores[slot][lastRank + 1];
                        ranks[0] = lastRank;
                        ranks[1] = lastRank + 1;
                        ranks[2] = lastRank + 2;
                        labelType = 1;
                        break;
                }

                menu = new MenuPanel(
                    PackedResources.getString(92),
                    (short) 168,
                    Graphics.HCENTER, Graphics.HCENTER, false);

                byte[] columns = {0, 16};
                byte[] spans = {0, 2};
                String[][] rows = new String[3][2];

                for (int i = 0; i < 3; i++) {
                    // A negative rank marks the current unranked score and prints as "--".
                    if (ranks[i] >= 0) {
                        rows[i][0] = Integer.toString(ranks[i]);
                    } else {
                        rows[i][0] = new String("--");
                    }
                    // Negative scores are shown as 0.
                    int score = scores[i] > 0 ? scores[i] : 0;
                    rows[i][1] = Integer.toString(score);
                }

                menu.setTable(columns, spans, rows, (byte) labelType);
                menu.addItem(0, PackedResources.getString(93));
                menu.addItem(1, PackedResources.getString(94));
                menu.layout();
            }
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Copies the live state into history[head], creating the GameState only the first time that
     * index is used. When the ring is full, the oldest snapshot is overwritten. For example, with
     * capacity 3 the fourth push writes index 0 and leaves head 1 and count 3.
     */
    public void pushSnapshot() {
        if (count < capacity) {
            count++;
        }
        if (history[head] == null) {
            history[head] = new GameState();
        }
        history[head].copyFrom(model.states[slot]);
        head = (head + 1) % capacity;
    }

    public void popSnapshot() {
        if (count > 0) {
            count--;
            // Adding capacity before the modulo keeps the index from going negative. Following the
            // example above, head 1 becomes 0, which restores the fourth snapshot.
            head = (head + capacity - 1) % capacity;
            model.states[slot].copyFrom(history[head]);
        }
    }

    /**
     * With no snapshots the state is unchanged, and only the screen refresh runs.
     */
    public void rewind() {
        dirty = true;
        popSnapshot();
        screen.updateEnabledPiles();
        screen.placeCursor();
        screen.updateScoreLabel();
        screen.clearSelection();
        screen.clearTargets();
    }

    /**
     * Lets the screen redeal its cards, then refreshes the enabled piles and cursor and marks the
     * display for a rebuild.
     */
    public void redeal() {
        screen.redeal();
        screen.updateEnabledPiles();
        screen.placeCursor();
        dirty = true;
    }

    public void recordScore() {
        GameState state = model.states[slot];
        // Records each deal only once. scoreRecorded is set afterwards and is cleared only by reset.
        if (state.started && !state.scoreRecorded) {
            int score = screen.getPositiveScore();
            // The model's game count, the high-score table and the game's callback are all updated
            // before the flag is set. When nothing is recorded, lastRank keeps its previous value.
            model.recordGame(slot, state.won, score);
            lastRank = model.addHighScore(slot, score);
            game.onGameRecorded(slot, state.won, score);
            state.scoreRecorded = true;
        }
    }

    public int getLastRank() {
        return lastRank;
    }

    /**
     * Only the indexes are reset. The GameState objects in history stay allocated and are reused
     * by pushSnapshot.
     */
    public void clearHistory() {
        head = 0;
        count = 0;
    }
}
