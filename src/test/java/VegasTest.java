/*
 * Checks where Vegas Klondike differs from Klondike: the stock is drawn one card at a time and
 * never recycled, and scoring starts at -52 with 5 per card sent to a foundation. It reuses
 * KlondikeTest's board, deal and pile helpers.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Vegas Klondike (slot 1) where it differs from Klondike, with KlondikeTest's helpers. */
public class VegasTest {

    @BeforeClass
    public static void enterVegas() {
        KlondikeTest.start(1);
    }

    @Test
    public void drawsOneAndNeverRecycles() {
        KlondikeTest.options(1, 1);
        // The deal starts at score -52 with four kings in the stock.
        KlondikeTest.deal(-52, "", "", KlondikeTest.suit(0, 12), KlondikeTest.suit(1, 12), KlondikeTest.suit(2, 12),
            KlondikeTest.suit(3, 12));
        // Key 55 draws one card, Kd, to the waste.
        Emulator.press(55);
        assertEquals("Kd", KlondikeTest.pile(1));
        assertEquals("-Ks -Kh -Kc", KlondikeTest.pile(0));
        MoveSolver g = KlondikeTest.g;
        // The drawn card lies at least one card width right of the stock pile.
        assertTrue(g.getCardPosition((byte) 1, (byte) 0).xCoord >= g.getPileX((byte) 0) + g.cardWidth);
        Emulator.press(55, 55, 55, 55);
        assertEquals("", KlondikeTest.pile(0));
        assertEquals("Kd Kc Kh Ks", KlondikeTest.pile(1));
        // Once the stock is empty, no move leads from the waste back to it.
        assertEquals(0, g.findMove((byte) 1, (byte) 0));
    }

    @Test
    public void scoresFivePerCardOnAFoundationFromMinus52() {
        assertEquals(-52, KlondikeTest.dealtScore);
        // A card to a foundation scores -52 + 5 = -47, and moving it back returns the score to
        // -52.
        assertArrayEquals(new int[] { -47, -52 }, KlondikeTest.foundationAndBack(-52));
    }
}
