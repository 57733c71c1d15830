import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** FreeCell (slot 2): cells 1..4, foundations 5..8, columns 9..16; card = 13 * suit + rank. */
public class FreeCellTest {
    static final int S = 0, H = 13, C = 26, D = 39;
    static final int U = Emulator.UP, DN = Emulator.DOWN, L = Emulator.LEFT, R = Emulator.RIGHT, F = Emulator.FIRE;
    static SpiderBoard board;
    static String dealt = "";

    @BeforeClass
    public static void enterGame() {
        board = (SpiderBoard) Emulator.playGame(Emulator.toMainMenu(), 2).board.screen;
        for (int p = 1; p < 17; p++)
            dealt += pile(p).replace(" ", "").length() / 2 + " ";
        dealt += board.getScore();
        keys(57); // a deal's first key runs its automatic moves: before any lay
    }

    static Sol4p game() {
        return (Sol4p) GameMIDlet.getInstance();
    }

    static int[] of(int... cards) {
        return cards;
    }

    /** Lays piles[p] (bottom first, face up) on pile p > 0 and the other cards face down on 0. */
    static void lay(SolitaireGame2 board, int cursor, int[]... piles) {
        synchronized (board) {
            GameState s = board.state;
            s.resetCards();
            for (int p = 0; p < 32; p++)
                s.piles[p].clear();
            for (int p = 1; p < piles.length; p++)
                for (int c : piles[p] == null ? of() : piles[p]) {
                    s.piles[p].pushHead(s.cards, (byte) c);
                    s.cards[c].faceUp = true;
                }
            for (byte c = 0; c < 52; c++)
                if (s.cards[c].location == -1)
                    s.piles[0].pushHead(s.cards, c);
            board.cursorPile = (byte) cursor;
            board.clearSelection();
            board.clearTargets();
            board.computeHint();
        }
        Emulator.pause(550);
    }

    /** A pile bottom first, e.g. "KS 8S*" ('*' = face down). */
    static String pile(int p) {
        GameState s = game().board.screen.state;
        String out = "";
        LinkWalker w = s.piles[p].iterator(s.cards);
        for (byte c = w.advance(); c != -1; c = w.advance())
            out += " " + "A23456789TJQK".charAt(Card.rankOf(c)) + "SHCD".charAt(Card.suitOf(c)) + (s.cards[c].faceUp ? "" : "*");
        return out.trim();
    }

    /** Each key once the loop has taken the one before; '5's are single presses. */
    static void keys(int... codes) {
        for (int code : codes) {
            Emulator.press(code);
            Emulator.waitFor(() -> game().keyQueue.isEmpty());
            if (code == F)
                Emulator.pause(450);
        }
    }

    /** Columns 9..11 as given, 12..16: 5C 4H, 5S, 8C, 9S, TC. */
    static int[][] table(int[] c9, int[] c10, int[] c11) {
        return new int[][] {null, of(), of(), of(), of(), of(), of(), of(), of(), c9, c10, c11,
            of(C + 4, H + 3), of(S + 4), of(C + 7), of(S + 8), of(C + 9)};
    }

    /** Foundation 5 + suit holding the count[suit] lowest cards of the suit. */
    static int[][] home(int... count) {
        int[][] t = new int[17][];
        for (int suit = 0; suit < 4; suit++) {
            t[5 + suit] = new int[count[suit]];
            for (int rank = 0; rank < count[suit]; rank++)
                t[5 + suit][rank] = 13 * suit + rank;
        }
        return t;
    }

    @Test
    public void dealsAll52CardsFaceUpOnTheColumns() {
        assertEquals("0 0 0 0 0 0 0 0 7 7 7 7 6 6 6 6 0", dealt); // cells, foundations, columns; score
    }

    @Test
    public void keysMoveByTheRules() {
        int[][] t = table(of(S + 12, S + 7), of(D + 12, H + 6), of(H + 12, C + 8));
        t[6] = of(H, H + 1, H + 2);
        lay(board, 10, t);
        int score = board.getScore();
        keys(F, L, F); // 7H onto the black 8S
        assertEquals("KS 8S 7H", pile(9));
        keys(R, R, F, L); // 9C: no column takes it, the cursor skips them to a free cell
        assertEquals(2, board.cursorPile);
        keys(F);
        assertEquals("9C", pile(2));
        keys(DN, R, R, F, U, R, F); // 4H past the spade foundation onto the hearts
        assertEquals("AH 2H 3H 4H", pile(6));
        assertEquals(score + 8, board.getScore()); // 4, doubled under the move limit
    }

    @Test
    public void acesGoUpByThemselvesOnlyWhileOption10Allows() {
        int[][] t = table(of(S, H + 4), of(C + 5), of(H + 12));
        lay(board, 9, t);
        keys(F, R, F); // 5H onto 6C uncovers AS
        assertEquals("AS", pile(5));
        SaveStore.setOption(10, 1);
        try {
            lay(board, 9, t);
            keys(F, R, F);
            assertEquals("AS", pile(9));
        } finally {
            SaveStore.setOption(10, 0);
        }
    }

    /** In-game menu: Resume, New deal, Move limit, Main menu. */
    static void toggleMoveLimitAndDeal(boolean noLimit) {
        keys(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 0);
        for (int key : of(DN, DN, R, U, F))
            Emulator.press(key);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 1 && game().board.getState() == 4
                && board.state.hasSnapshot == noLimit);
        keys(57);
    }

    /** Cells 1, 2: 6H, 4D; 9: KH QS JH TS, 10: KD, 11: 7S; then 4H to cell 4, one cell left. */
    static void layRunOfThree() {
        int[][] t = table(of(H + 12, S + 11, H + 10, S + 9), of(D + 12), of(S + 6));
        t[1] = of(H + 5);
        t[2] = of(D + 3);
        lay(board, 12, t);
        keys(F, U, F);
        assertEquals("4H", pile(4));
    }

    @Test
    public void moveLimitOptionHoldsFromTheNextDeal() {
        toggleMoveLimitAndDeal(true);
        try {
            layRunOfThree();
            keys(DN, L, L, L, F, R, F); // three cards onto KD with one free cell
            assertEquals("KD QS JH TS", pile(10));
        } finally {
            toggleMoveLimitAndDeal(false);
        }
    }

    @Test
    public void runLengthGrowsWithFreeCellsAndEmptyColumns() {
        layRunOfThree();
        keys(DN, L, L, L, F, R); // one cell moves two cards: KD refuses QS JH TS
        assertEquals(3, board.cursorPile);
        keys(DN, F, U, F, DN, F); // drop them; 6H from cell 1 onto 7S: two cells
        assertEquals("7S 6H", pile(11));
        keys(L, L, F, R, F);
        assertEquals("KD QS JH TS", pile(10));
        int[][] t = home(10, 12, 13, 10); // four cells and six empty columns: 5 << 5 cards
        t[9] = of(S + 10, S + 11, S + 12);
        t[10] = of(D + 10, D + 11, D + 12);
        t[11] = of(H + 12);
        lay(board, 11, t);
        keys(F, U, R, R, F, L); // KH home: the game goes on, KD to a cell
        assertFalse(board.state.ended);
        keys(F, U, F);
        assertEquals("JD QD", pile(10));
    }

    @Test
    public void fiveMarksTheTargetDoubleFivePlaysItNineShowsTheBestMove() {
        lay(board, 10, table(of(S + 12, S + 7), of(D + 12, H + 6), of(H + 12, C + 8)));
        keys(F); // picks up 7H and shows where it goes
        assertEquals(9, board.hintTargetPile);
        keys(F);
        Emulator.press(F, F);
        Emulator.waitFor(() -> game().keyQueue.isEmpty());
        assertEquals("KS 8S 7H", pile(9));
        keys(57);
        synchronized (board) {
            assertEquals(board.state.hintTarget, board.hintTargetPile);
            assertTrue(board.findMoveLength(board.cursorPile, board.hintTargetPile) > 0);
        }
    }

    @Test
    public void poundUndoes() {
        int[][] t = table(of(S + 12), of(D + 12), of(H + 12));
        t[6] = of(H, H + 1, H + 2);
        lay(board, 12, t);
        int score = board.getScore();
        keys(F, U, R, F);
        assertEquals("AH 2H 3H 4H", pile(6));
        keys(Emulator.POUND);
        assertEquals("AH 2H 3H", pile(6));
        assertEquals("5C 4H", pile(12));
        assertEquals(score, board.getScore());
    }

    @Test
    public void kingsHomeWinTheGame() {
        int[][] t = home(12, 12, 12, 12);
        for (int suit = 0; suit < 4; suit++)
            t[9 + suit] = of(13 * suit + 12);
        lay(board, 9, t);
        keys(F, U, F); // KS to a cell; the kings go up by themselves
        Emulator.waitFor(() -> game().board.getState() == 8);
        assertTrue(board.state.won);
        assertTrue(board.getTitle().startsWith(PackedResources.getString(78)));
        keys(Emulator.POUND); // back to play
        assertEquals(4, game().board.getState());
    }
}
