/*
 * Runs one first start through the intro and every menu scene, with the key presses a user would
 * make. The tests share the static midlet and rely on name order: each test begins in the scene
 * the previous one left, mostly the main menu. The checks read the highlighted row, options, entry
 * states and input text from SaveStore and the help position from ListMenu. A single method run on
 * its own lacks that starting state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One first start, driven through the intro and every menu scene as a user drives it; the
 * methods run in name order, each one job.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Set by a_languageListOnFirstStart and used by every later method.
     */
    private static Sol4p midlet;

    /**
     * Waits for the scene id, then pauses briefly before the next key is sent.
     */
    private static void scene(int id) {
        Emulator.waitFor(() -> SaveStore.getCurrentScene() == id);
        Emulator.pause(100);
    }

    /** Moves the highlight to row and selects it. */
    private static void select(int row) {
        // Presses at most 8 keys, choosing UP or DOWN by comparing rows; from row 5 to row 2 that
        // is three UPs. If the row cannot be reached, the assert fails rather than selecting the
        // wrong entry.
        for (int step = 0; step < 8 && SaveStore.selectedRow != row; step++)
            Emulator.press(SaveStore.selectedRow > row ? Emulator.UP : Emulator.DOWN);
        assertEquals(row, SaveStore.selectedRow);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void a_languageListOnFirstStart() {
        midlet = Emulator.start();
        Emulator.waitFor(() -> midlet.introState == 1 && PackedResources.getLocales().length == 2);
        // Two DOWNs from row 0 leave row 1, the last of two, so the list stops at its end instead
        // of wrapping.
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        assertEquals(1, SaveStore.selectedRow);
        // On a first start the choice takes effect at once. Option 2 becomes 1 and the strings
        // switch without a restart.
        Emulator.press(Emulator.UP, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor(() -> midlet.introState == 2);
        assertEquals(1, SaveStore.getOption(2));
        assertEquals("Ja", PackedResources.getString(18));
    }

    @Test
    public void b_soundPromptThenSplashToMainMenu() {
        // FIRE alone leaves the prompt in place; RIGHT_SOFT answers it and stores option 3 as 1.
        Emulator.press(Emulator.FIRE);
        assertEquals(2, midlet.introState);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> midlet.introState == 3);
        assertEquals(1, SaveStore.getOption(3));
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 0);
        scene(1);
    }

    @Test
    public void c_mainMenuMovesSelectsGoesBackAndHidesEntries() {
        // UP on row 0 stays on row 0, and seven DOWNs stop at row 5, the last of six entries.
        Emulator.press(Emulator.UP);
        assertEquals(0, SaveStore.selectedRow);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN,
                Emulator.DOWN, Emulator.DOWN);
        assertEquals(5, SaveStore.selectedRow);
        select(2);
        scene(3);
        Emulator.press(Emulator.RIGHT_SOFT);
        scene(1);
        // Coming back from Options restores the highlight on the row that opened it.
        assertEquals(2, SaveStore.selectedRow);
        // with one locale the Language entry (entry state 2) is hidden: Help follows Options
        SaveStore.setEntryState(2, 1);
        Emulator.press(Emulator.FIRE, Emulator.RIGHT_SOFT);
        scene(1);
        select(3);
        scene(4);
        SaveStore.setEntryState(2, 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        scene(1);
    }

    @Test
    public void d_optionsCycleWithLeftRightAndSelect() {
        select(2);
        scene(3);
        // RIGHT on Sound turns option 3 from 1 to 0. FIRE on Auto moves sets option 10 to 1. On
        // Animation, two LEFTs leave 0 and a third gives 1, so the two labels alternate.
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, SaveStore.getOption(3));
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, SaveStore.getOption(10));
        Emulator.press(Emulator.DOWN, Emulator.LEFT, Emulator.LEFT);
        assertEquals(0, SaveStore.getOption(11));
        Emulator.press(Emulator.LEFT);
        assertEquals(1, SaveStore.getOption(11));
        Emulator.press(Emulator.RIGHT_SOFT);
        scene(1);
    }

    @Test
    public void e_helpTextAndMessageBoxClose() {
        select(4);
        scene(4);
        assertFalse(ListMenu.isAtEnd());
        // At most 30 DOWNs reach the end of the help text. The UP after it proves the end flag
        // clears again.
        for (int line = 0; line < 30 && !ListMenu.isAtEnd(); line++)
            Emulator.press(Emulator.DOWN);
        assertTrue(ListMenu.isAtEnd());
        Emulator.press(Emulator.UP);
        assertFalse(ListMenu.isAtEnd());
        Emulator.press(Emulator.FIRE);
        scene(1);
        // the language list opens on the current language; choosing one shows the message box
        select(3);
        scene(18);
        assertEquals(1, SaveStore.selectedRow);
        Emulator.press(Emulator.FIRE);
        scene(6);
        Emulator.press(Emulator.DOWN);
        scene(1);
    }

    @Test
    public void f_textEntryMultiTapClearAndOk() {
        select(2);
        scene(3);
        select(3);
        scene(5);
        // Multi-tap: two taps of 2 cycle A to B, three taps of 3 cycle D, E, F.
        Emulator.press('2', '2', '3', '3', '3');
        assertEquals("BF", SaveStore.getInputText(0));
        Emulator.pause(1500); // after the multi-tap timeout the same key types a second letter
        Emulator.press('3');
        assertEquals("BFD", SaveStore.getInputText(0));
        // after Clear the same key at once types a new letter
        Emulator.press(Emulator.RIGHT_SOFT, '3');
        assertEquals("BFD", SaveStore.getInputText(0));
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
        assertEquals("B", SaveStore.getInputText(0));
        Emulator.press(Emulator.LEFT_SOFT);
        scene(3);
        assertEquals("B", SaveStore.getInputText(0));
        Emulator.press(Emulator.RIGHT_SOFT);
        scene(1);
    }

    @Test
    public void g_exitWritesTheStoresAndEnds() {
        // RIGHT_SOFT on the main menu is Exit. Both record stores must exist afterwards and no
        // game thread may remain.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 4);
        Emulator.pause(300);
        assertNotNull(SaveStore.openForRead("GAME_DATA"));
        assertNotNull(SaveStore.openForRead("settings"));
        assertEquals(0, Emulator.gameThreads());
    }
}
