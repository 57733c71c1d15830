/*
 * Drives one running MIDlet through its canvas keys to check what happens when a deal ends: the
 * stuck prompt, the end panel, the high-score table and the in-game menu. The MIDlet is started
 * once for the whole class, so each test must return to main menu scene 1 before it finishes,
 * because play() starts from there. A test usually runs play(), then end() to force a finished
 * deal, then tableToMainMenu(). The helpers mostly wait on GamePlay.getState() values: 4 is play,
 * 6 the stuck prompt, 8 the end panel and 9 the score table. Private state is read through
 * Emulator.field.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs around play: stuck prompt, end panel, high-score table and the in-game menu. */
public class EndOfGameTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE;

    /**
     * All tests share this one start, so each relies on the one before it having left the main
     * menu showing.
     */
    @BeforeClass
    public static void start() {
        Emulator.toMainMenu();
    }

    /** From the main menu into a new deal of the game slot; one key is pressed first. */
    static GamePlay play(int slot) {
        Emulator.press(UP, UP);
        GamePlay board = Emulator.playGame((Sol4p) GameMIDlet.getInstance(), slot).board;
        // The first key of a deal runs its automatic moves, so this press lets them happen before
        // a test changes the deal.
        Emulator.press(UP);
        return board;
    }

    static void waitMode(GamePlay board, int mode) {
        // After the state is reached, the extra 200 ms gives the loop time to finish the pass
        // before the next key.
        Emulator.waitFor(() -> board.getState() == mode);
        Emulator.pause(200);
    }

    static Object panel(GamePlay board, String part) {
        // Two reflective reads: first GamePlay's private menu, then the named private field of
        // that MenuPanel.
        return Emulator.field(MenuPanel.class, Emulator.field(GamePlay.class, board, "menu"), part);
    }

    static byte[] bytes(GamePlay board) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Holding the screen's lock stops the game loop from changing the deal mid-write, so two
        // equal arrays mean the deal itself is unchanged.
        synchronized (board.screen) {
            try {
                board.screen.state.writeState(new DataOutputStream(out));
            } catch (IOException e) {
                // A ByteArrayOutputStream does not fail, so the checked exception is only rethrown
                // as unchecked.
                throw new RuntimeException(e);
            }
        }
        return out.toByteArray();
    }

    /** Opens the in-game menu with BACK (a first press may only drop a selection). */
    static String[] inGameMenu() {
        Emulator.press(Emulator.RIGHT_SOFT);
        if (SaveStore.getViewMode() == 1)
            Emulator.press(Emulator.RIGHT_SOFT);
        // Scene 20 is the in-game menu; its rows are the static labels of ListMenu's current list.
        Emulator.waitForMenu(20);
        return (String[]) Emulator.field(ListMenu.class, null, "labels");
    }

    /** Ends the deal (won in slots 0..2, lost in TriPeaks) and waits for the end panel. */
    static void end(GamePlay board, int slot, int score) {
        synchronized (board.screen) {
            GameState state = board.screen.state;
            state.dealCards((Sol4p) GameMIDlet.getInstance());
            for (int k = 0; k < 4; k++)
                state.moveCards((byte) 0, (byte) (slot == 3 ? 1 : (slot == 2 ? 5 : 2) + k), (byte) -13, true);
            // The score is set last, so the end panel shows exactly this value.
            state.score = (short) score;
        }
        // A key press gives the loop a pass over the changed deal.
        Emulator.press(UP);
        waitMode(board, 8);
    }

    /** In-game menu, then its last entry, Main menu (row 2, or 3 in FreeCell). */
    static void backToMainMenu(int row) {
        inGameMenu();
        for (int i = 0; i < row; i++)
            Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.waitForMenu(1);
    }

    static void tableToMainMenu(GamePlay board) {
        Emulator.press(FIRE);
        // FIRE on the end panel opens the score table, and its second entry, reached with DOWN,
        // goes back to the main menu.
        waitMode(board, 9);
        Emulator.press(DOWN, FIRE);
        Emulator.waitForMenu(1);
    }

    @Test
    public void stuckPromptKeepsPlayingOrEndsTheGame() {
        GamePlay board = play(2);
        for (int answer = 0; answer < 2; answer++) {
            synchronized (board.screen) {
                // Clearing goodMoveFound and setting stuckCount to 3 forces the stuck prompt. The
                // first pass answers with FIRE and keeps playing; the second answers with DOWN,
                // FIRE and ends the deal as lost.
                board.screen.state.goodMoveFound = false;
                board.screen.state.stuckCount = 3;
            }
            waitMode(board, 6);
            if (answer == 0) {
                Emulator.press(FIRE);
                waitMode(board, 4);
                assertFalse(board.screen.state.ended);
            }
        }
        Emulator.press(DOWN, FIRE);
        waitMode(board, 8);
        assertTrue(board.screen.state.ended && !board.screen.state.won);
        tableToMainMenu(board);
    }

    @Test
    public void endPanelShowsTheTitleAndScoreOfEachGame() {
        // Only slot 3 loses in end(), so it alone shows the loss title. The title is followed by
        // an empty line, and the last line ends with the score 3.
        String[] titles = { "You won!", "You won!", "You won!", "Game over" };
        for (int slot = 0; slot < 4; slot++) {
            GamePlay board = play(slot);
            end(board, slot, 3);
            String[] lines = (String[]) Emulator.field(ParagraphText.class, panel(board, "paragraph"), "lines");
            assertEquals(titles[slot], lines[0]);
            assertEquals("", lines[1]);
            assertTrue(lines[lines.length - 1].endsWith("3"));
            tableToMainMenu(board);
        }
    }

    @Test
    public void highScoreTableRecordsTheGameAndOffersPlayAgain() {
        GamePlay board = play(0);
        GameSave save = ((Sol4p) GameMIDlet.getInstance()).gameData;
        int played = save.gamesPlayed[0], won = save.gamesWon[0];
        // Seeding the table with 100, 90 … 10 means the score of 15 ranks between 20 and 10.
        for (int i = 0; i < 10; i++)
            save.highScores[0][i] = 100 - 10 * i;
        end(board, 0, 15);
        Emulator.press(FIRE);
        waitMode(board, 9);
        assertEquals(played + 1, save.gamesPlayed[0]);
        assertEquals(won + 1, save.gamesWon[0]);
        // rank 9, the tenth entry: the table shows ranks 8 to 10
        Object table = panel(board, "table");
        assertEquals("[[8, 30], [9, 20], [10, 15]]",
                Arrays.deepToString((Object[]) Emulator.field(TableRenderer.class, table, "cells")));
        // Row 2 of the three shown rows is the new entry.
        assertEquals((byte) 2, Emulator.field(TableRenderer.class, table, "selectedRow"));
        // The table's first entry plays again, which leads to state 4 with a fresh, unfinished
        // deal.
        Emulator.press(FIRE);
        waitMode(board, 4);
        assertTrue(board.screen.state.started && !board.screen.state.ended);
        // A score of 5 is below every entry, so this end only returns to the menu.
        end(board, 0, 5);
        tableToMainMenu(board);
    }

    @Test
    public void backSoftKeyOpensTheInGameMenu() {
        GamePlay board = play(0);
        // The right soft key during play shows resource image 2.
        assertSame(PackedResources.loadImage(2),
                Emulator.field(GameView2.class, GameMIDlet.getInstance().canvas, "rightImage"));
        byte[] deal = bytes(board);
        assertEquals("Main menu", inGameMenu()[2]);
        // Row 0 resumes play, and the deal bytes must be unchanged.
        Emulator.press(FIRE);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 1);
        Emulator.pause(300);
        assertArrayEquals(deal, bytes(board));
        inGameMenu();
        // Row 1 starts a new deal, which is awaited as play state with bytes that differ from the
        // old deal.
        Emulator.press(DOWN, FIRE);
        Emulator.waitFor(() -> board.getState() == 4 && !Arrays.equals(deal, bytes(board)));
        assertTrue(board.screen instanceof SolitaireGame && board.screen.state.started);
        backToMainMenu(2);
        play(2);
        // FreeCell's menu has the move-limit row at index 2, so Main menu is the fourth row,
        // reached with three DOWNs.
        assertEquals("Move limit [On]", inGameMenu()[2]);
        Emulator.press(DOWN, DOWN, DOWN, FIRE);
        Emulator.waitForMenu(1);
    }
}
