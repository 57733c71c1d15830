import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** TriPeaks (slot 3): 0 stock, 1 waste, 2..29 the slots (2..4 peak tops, 20..29 bottom row). */
public class TriPeaksTest {
    static final int S = 0, H = 13, C = 26, D = 39;
    static final int U = Emulator.UP, R = Emulator.RIGHT, F = Emulator.FIRE;
    static PyramidGame board;
    static String dealt = "";

    @BeforeClass
    public static void enterGame() {
        board = (PyramidGame) Emulator.playGame(Emulator.toMainMenu(), 3).board.screen;
        for (int p = 0; p < 30; p++)
            dealt += pile(p).split(" ").length + (pile(p).contains("*") ? "* " : " ");
        dealt += board.getScore();
        keys(57); // a deal's first key places the cursor: before any lay
    }

    static String pile(int p) {
        return FreeCellTest.pile(p);
    }

    static void keys(int... codes) {
        FreeCellTest.keys(codes);
    }

    /** Lays the waste card and pairs of slot pile and card; the other cards go to the stock. */
    static void lay(int cursor, int waste, int... pileCard) {
        int[][] t = new int[30][];
        t[1] = new int[] {waste};
        for (int i = 0; i < pileCard.length; i += 2)
            t[pileCard[i]] = new int[] {pileCard[i + 1]};
        FreeCellTest.lay(board, cursor, t);
    }

    @Test
    public void dealsThreePeaksAWasteCardAndTheStock() {
        // stock, waste, 18 covered slots face down, the bottom row face up; score
        assertEquals("23* 1 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1* 1 1 1 1 1 1 1 1 1 1 0", dealt);
    }

    @Test
    public void onlyUncoveredCardsNextInRankGoAndTheStockDraws() {
        lay(21, H + 4, 20, S + 5, 21, C + 8, 11, D + 6); // waste 5H; 6S, 9C, 7D under both
        keys(F); // 9C
        assertEquals("5H", pile(1));
        keys(Emulator.LEFT, F); // 6S
        assertEquals("5H 6S", pile(1));
        assertEquals(21, board.cursorPile); // past the covered 7D
        String stock = pile(0);
        keys(U, F); // to the stock, draw
        assertEquals(stock, pile(0) + " " + pile(1).substring(6) + "*");
    }

    @Test
    public void nineShowsTheHint() {
        lay(22, H + 4, 20, S + 5, 22, C + 8);
        keys(57);
        assertEquals(20, board.hintTargetPile); // 6S on 5H
    }

    @Test
    public void poundUndoes() {
        lay(20, H + 4, 20, S + 5, 21, C + 8);
        int score = board.getScore();
        keys(F);
        assertEquals("5H 6S", pile(1));
        keys(Emulator.POUND);
        assertEquals("5H", pile(1));
        assertEquals("6S", pile(20));
        assertEquals(score, board.getScore());
    }

    @Test
    public void streakTimesRoundScoresAndClearedPeaksStartTheNextRound() {
        lay(2, H + 5, 2, S + 6, 3, C + 5, 4, D + 6); // waste 6H; peak tops 7S, 6C, 7D
        synchronized (board) {
            board.state.score = 0;
            board.state.round = 1; // round
            board.state.streak = 0; // streak
            board.state.bestStreak = 0; // best streak
        }
        keys(F, F, F); // the cursor goes from peak to peak
        assertEquals(1 + 2 + 3, board.getScore());
        assertEquals(2, board.state.round);
        assertEquals(3, board.state.bestStreak);
        assertEquals(0, board.state.streak);
        assertEquals(23, pile(0).split(" ").length);
        assertEquals(2, pile(29).length());
        assertTrue(board.getTitle().contains(" = 1\\n"));
        lay(20, H + 4, 20, S + 5, 21, H + 6);
        keys(F);
        assertEquals(6 + 2, board.getScore()); // streak 1 in round 2
        keys(U, F); // a draw ends the streak
        assertEquals(0, board.state.streak);
    }

    @Test
    public void kingAndAceAreNeighbours() {
        lay(20, S + 12, 20, H, 21, D + 12, 22, C + 10, 23, C + 11); // waste KS; AH, KD, JC, QC
        keys(F, F, F, R, F);
        assertEquals("KS AH KD QC", pile(1));
        assertEquals("JC", pile(22));
    }

    @Test
    public void gameEndsWithTheStockEmptyAndNothingToPlay() {
        int[][] t = new int[30][];
        t[1] = new int[50];
        for (int c = 1, i = 0; c < 52; c++)
            if (c != S + 5 && c != H + 9)
                t[1][i++] = c;
        t[20] = new int[] {S + 5}; // 6S; the waste ends with AS, TH is the last stock card
        FreeCellTest.lay(board, 20, t);
        keys(U, F);
        Emulator.waitFor(() -> board.controller.getState() == 8);
        assertFalse(board.state.won);
        assertTrue(board.getTitle().startsWith(PackedResources.getString(77)));
        keys(Emulator.POUND); // back to play
        assertEquals(4, board.controller.getState());
    }
}
