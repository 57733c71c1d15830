/*
 * Plays Klondike (slot 0) through canvas keys on layouts the tests write straight into GameState.
 * start() enters the game once, records the first deal for the deal test, then sets options 10 and
 * 11. Each test calls deal() under the MoveSolver's lock to build its own piles, then sends keys
 * and reads piles back as text with pile(). Pile 0 is the stock, 1 the waste, 2..5 the foundations
 * and 6..12 the columns, as the tests use them. Single presses of 5 are spaced by fire() so that
 * they are not taken as a double press.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Klondike (slot 0) played through the canvas keys on deals the tests lay out. */
public class KlondikeTest {
    /**
     * A card c is named by rank c % 13 and suit c / 13. For example, 14 gives "2h" and 51 gives
     * "Kd".
     */
    static final String RANKS = "A23456789TJQK", SUITS = "shcd";
    static Sol4p m;
    static MoveSolver g;
    static String[] dealt = new String[13];
    static short dealtScore;

    /** Enters the game, keeps its first deal, then sets options 10 and 11 to 1. */
    static void start(int slot) {
        m = Emulator.playGame(Emulator.toMainMenu(), slot);
        g = (MoveSolver) m.board.screen;
        for (int p = 0; p < 13; p++)
            dealt[p] = pile(p);
        dealtScore = g.getScore();
        // The first key of a deal runs its automatic moves, so key 57 is pressed only after the
        // options are set.
        options(1, 1);
        Emulator.press(57);
    }

    @BeforeClass
    public static void enterKlondike() {
        start(0);
    }

    static void options(int autoMoves, int jump) {
        SaveStore.setOption(10, autoMoves);
        SaveStore.setOption(11, jump);
    }

    static String name(int c) {
        return RANKS.charAt(c % 13) + "" + SUITS.charAt(c / 13);
    }

    /** Pile p from bottom to top, "-" before a face-down card. */
    static String pile(int p) {
        // The lock keeps the game loop from moving cards while the pile is walked.
        synchronized (g) {
            String s = "";
            LinkWalker w = g.state.piles[p].iterator(g.state.cards);
            for (byte c = w.advance(); c != -1; c = w.advance())
                s += (g.state.cards[c].faceUp ? " " : " -") + name(c);
            return s.trim();
        }
    }

    /** The n lowest cards of suit s. */
    static String suit(int s, int n) {
        String r = "";
        for (int i = 0; i < n; i++)
            r += " " + name(13 * s + i);
        return r;
    }

    /** Lays out piles 0, 1, 2...; the cards not named go face down under the stock. Cursor on 6. */
    static void deal(int score, String... piles) {
        synchronized (g) {
            GameState s = g.state;
            for (int i = 0; i < 32; i++)
                s.piles[i].clear();
            // The trailing space lets contains(name + " ") match whole names only. A face-down
            // "-Ts" also matches, so it is kept out of the stock.
            String all = String.join(" ", piles) + " ";
            for (byte c = 0; c < 52; c++)
                if (!all.contains(name(c) + " "))
                    put(s, 0, c, false);
            for (int p = 0; p < piles.length; p++)
                for (String c : piles[p].trim().split(" +"))
                    for (byte i = 0; i < 52 && !c.isEmpty(); i++)
                        if (c.endsWith(name(i)))
                            put(s, p, i, !c.startsWith("-"));
            m.board.clearHistory();
            g.autoMovesPaused = false;
            g.cursorPile = 6;
            g.clearSelection();
            g.placeCursor();
            g.clearTargets();
            s.initDefaults();
            // The score is written after initDefaults, then the hint is computed for the new
            // layout.
            s.score = (short) score;
            g.computeHint();
        }
    }

    static void put(GameState s, int p, byte c, boolean up) {
        s.piles[p].pushHead(s.cards, c);
        s.cards[c].faceUp = up;
    }

    static void cursor(int p) {
        synchronized (g) {
            // Moves the cursor directly, without a key or the cursor's skipping rules.
            g.cursorPile = (byte) p;
        }
    }

    /** A single '5', kept apart from the one before. */
    static void fire() {
        // The 550 ms gap keeps two 5s from counting as the double press that plays a hint, which
        // must come within 500 ms.
        Emulator.pause(550);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void dealIsLaidOutUnderTheTopRow() {
        assertEquals(ImageBank.totalImages, ImageBank.loadedCount);
        // The stock holds 24 face-down cards, and column i holds i face-down cards under one
        // face-up card.
        assertTrue(dealt[0].matches("(-.. ){23}-.."));
        assertEquals("", dealt[1] + dealt[2] + dealt[3] + dealt[4] + dealt[5]);
        for (int i = 0; i < 7; i++)
            assertTrue(dealt[6 + i], dealt[6 + i].matches("(-.. ){" + i + "}[^-]."));
        assertEquals(0, dealtScore);
        // The first card of pile 6 lies below the top row of cards.
        assertTrue(g.getCardPosition((byte) 6, (byte) 0).yCoord > g.topRowY + g.cardHeight);
    }

    @Test
    public void cursorAndFiveMoveCardsByTheRules() {
        options(1, 1);
        deal(0, "", "", "", "", "", "", "9h", "8s", "Kc", "-5c Ts", "", "Qd", "2s");
        fire();
        Emulator.press(Emulator.RIGHT); // skips 7 and 8: 9h goes only on Ts
        assertEquals(9, g.cursorPile);
        fire();
        assertEquals("-5c Ts 9h", pile(9));
        Emulator.press(Emulator.LEFT);
        fire();
        Emulator.press(Emulator.RIGHT); // the king goes to an empty pile
        assertEquals(10, g.cursorPile);
        fire();
        assertEquals("Kc", pile(10));
        cursor(11);
        fire();
        cursor(12); // Qd on 2s is refused
        fire();
        assertEquals("Qd", pile(11));
        assertEquals(-1, g.selectedPile);
    }

    @Test
    public void whatMayGoWhere() {
        deal(0, "", "Ah", "As", "", "", "", "-4c 9h 8s", "Ts", "Jc", "", "Kd", "Qc", "-3d 2s");
        // Each row is from, to and the card count findMove must give. Its sign is ignored. For
        // example, 6 to 7 moves 9h 8s onto Ts, 0 to 1 draws three, and 2s may go onto As.
        byte[][] moves = { { 6, 7, 2 }, { 6, 11, 0 }, { 7, 8, 0 }, { 10, 9, 1 }, { 11, 9, 0 }, { 11, 10, 1 },
            { 12, 2, 1 }, { 12, 3, 0 }, { 7, 2, 0 }, { 1, 3, 1 }, { 1, 4, 0 }, { 0, 1, 3 }, { 7, 1, 0 },
            { 1, 0, 0 }, { 2, 12, 0 } }; // from, to, cards
        for (byte[] mv : moves)
            assertEquals(mv[0] + "->" + mv[1], mv[2], Math.abs(g.findMove(mv[0], mv[1])));
    }

    @Test
    public void drawsThreeAndRecyclesTheWaste() {
        options(1, 1);
        // The foundations hold A..J of spades and A..Q of the other suits, so only Qs, Ks, Kh, Kc
        // and Kd are left for the stock.
        deal(0, "", "", suit(0, 11), suit(1, 12), suit(2, 12), suit(3, 12));
        assertEquals("-Qs -Ks -Kh -Kc -Kd", pile(0));
        Emulator.press(55);
        assertEquals("Kd Kc Kh", pile(1));
        assertEquals(3, g.state.drawsLeft);
        Emulator.pause(2000); // the drawn cards land with no further key
        assertEquals(0, Emulator.field(SolitaireGame2.class, g, "pendingAnimations"));
        assertTrue(g.getCardPosition((byte) 1, (byte) 0).xCoord >= g.getPileX((byte) 0) + g.cardWidth);
        // The second draw takes the last two cards, and the third turns the whole waste back into
        // the stock.
        Emulator.press(55);
        assertEquals("Kd Kc Kh Ks Qs", pile(1));
        Emulator.press(55);
        assertEquals("", pile(1));
        assertEquals("-Qs -Ks -Kh -Kc -Kd", pile(0));
    }

    @Test
    public void autoMovesOnlyWhenOption10Is0() {
        for (int option = 1; option >= 0; option--) {
            options(option, 1);
            // Moving 5h onto 6s uncovers As. With option 10 at 0 the ace goes to foundation 2 by
            // itself; with 1 it stays.
            deal(0, "", "", "", "", "", "", "-As 5h", "6s");
            fire();
            Emulator.press(Emulator.RIGHT);
            fire();
            assertEquals("6s 5h", pile(7));
            assertEquals(option == 0 ? "As" : "", pile(2));
            assertEquals(option == 0 ? "" : "-As", pile(6));
        }
    }

    @Test
    public void hintShowsALegalMoveAndDoubleFivePlaysIt() {
        options(0, 1);
        // 9h fits only on Tc, so the hint runs from pile 6 to pile 8.
        deal(0, "", "", "", "", "", "", "9h", "Qd", "Tc");
        fire();
        assertEquals(6, g.hintSourcePile);
        assertEquals(8, g.hintTargetPile);
        Emulator.press(Emulator.FIRE); // within 500 ms
        assertEquals("Tc 9h", pile(8));
        Emulator.press(57);
        assertNotEquals(-1, g.hintTargetPile);
        assertNotEquals(0, g.findMove(g.hintSourcePile, g.hintTargetPile));
        stuckDeal();
        Emulator.press(57); // the only move: the waste back to the stock
        assertEquals(0, g.hintSourcePile);
        assertEquals(0, g.hintTargetPile);
    }

    /** Nothing can move but the waste and the stock. */
    static void stuckDeal() {
        // Every card is named, so the stock starts empty and no card can move between the columns.
        deal(0, "", "Qd Jd", suit(0, 9), suit(1, 9), suit(2, 9), suit(3, 9), "-Ts Ks", "-Th Kh", "-Tc Kc",
            "-Td Kd", "-Qs Js", "-Qh Jh", "-Qc Jc");
    }

    @Test
    public void stuckPromptAfterTwoPassesWithoutProgress() {
        options(1, 1);
        stuckDeal();
        // Two recycles leave streak 1 and play going on. The third opens the stuck prompt, state
        // 6.
        Emulator.press(55, 55);
        assertEquals(1, g.state.streak);
        assertEquals(4, m.board.getState());
        Emulator.press(55);
        Emulator.waitFor(() -> m.board.getState() == 6);
        Emulator.press(Emulator.FIRE); // keep playing
        Emulator.waitFor(() -> m.board.getState() == 4);
        // 600 ms later play must still be on, so FIRE does not bring the prompt straight back.
        Emulator.pause(600);
        assertEquals(4, m.board.getState());
    }

    @Test
    public void undoTakesBackSeveralMoves() {
        options(1, 1);
        // Two draws, 2s home with UP and 9h onto Ts are four steps. Four POUNDs must undo all of
        // them, the score and the stock included.
        deal(0, "", "", "As", "", "", "", "9h", "Ts", "2s");
        String stock = pile(0);
        Emulator.press(55, 55);
        cursor(8);
        fire();
        Emulator.press(Emulator.UP);
        fire();
        assertEquals(10, g.getScore());
        cursor(6);
        fire();
        Emulator.press(Emulator.RIGHT);
        fire();
        assertEquals("Ts 9h", pile(7));
        Emulator.press(Emulator.POUND);
        assertEquals("9h", pile(6));
        Emulator.press(Emulator.POUND, Emulator.POUND, Emulator.POUND);
        assertEquals(0, g.getScore());
        assertEquals("2s", pile(8));
        assertEquals(stock, pile(0));
    }

    @Test
    public void cardsGlideWhenOption11Is0AndJumpWhenItIs1() {
        for (int jump = 0; jump < 2; jump++) {
            options(1, jump);
            deal(0, "", "", "", "", "", "", "9h", "Ts");
            fire();
            Emulator.press(Emulator.RIGHT, Emulator.FIRE);
            Emulator.waitFor(() -> moving() != 0);
            // With option 11 at 0 a moving card is seen between places; with 1 it already sits at
            // its target.
            assertEquals(jump == 0 ? 1 : -1, moving());
            Emulator.pause(600);
        }
    }

    /** 1 if a card is on its way, -1 if the moving cards already sit at their target, else 0. */
    static int moving() {
        synchronized (g) {
            int r = 0;
            // A slot on its way makes the result 1. If moving slots exist but all are at their
            // targets, the result is -1, and with none it is 0.
            for (int i = 0; i < 128; i++)
                if (DisplayCard.moving[i])
                    r = Math.max(r == 0 ? -1 : r, DisplayCard.posX[i] != DisplayCard.toX[i] || DisplayCard.posY[i] != DisplayCard.toY[i] ? 1 : -1);
            return r;
        }
    }

    /** Moves 2s to its foundation and back by the keys: returns the two scores. */
    static int[] foundationAndBack(int score) {
        options(1, 1);
        // 2s goes up onto As and then back down onto 3h. Two values are returned: the score after
        // the move up and the score after the move back.
        deal(score, "", "", "As", "", "", "", "2s", "3h");
        fire();
        Emulator.press(Emulator.UP);
        assertEquals(2, g.cursorPile);
        fire();
        int up = g.getScore();
        fire();
        Emulator.press(Emulator.DOWN);
        fire();
        assertEquals("3h 2s", pile(7));
        return new int[] { up, g.getScore() };
    }

    @Test
    public void scoresTenPerCardOnAFoundation() {
        // Starting from 0, the card on the foundation gives 10, and taking it back returns the
        // score to 0.
        assertArrayEquals(new int[] { 10, 0 }, foundationAndBack(0));
    }
}
