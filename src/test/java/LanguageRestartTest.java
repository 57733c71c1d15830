/*
 * Drives a first start through the intro and main menu to the language list and picks row 1. It
 * then checks that the strings stay unchanged during that run. A second start on the same
 * file-backed store must read the stored choice back, skip the list and load the chosen strings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageRestartTest {

    @Test
    public void languageChosenInTheMenuIsUsedAfterARestart() {
        Sol4p first = Emulator.start("--rms", "file");
        Emulator.waitFor(() -> first.introState == 1);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> first.introState == 2);
        // RIGHT_SOFT answers the sound prompt, and the two FIREs step past the splash screens to
        // the main menu, view mode 0.
        Emulator.press(Emulator.RIGHT_SOFT, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 0);
        // Three DOWNs from row 0 reach row 3, Language, which opens scene 18. DOWN, FIRE there
        // picks row 1 and brings up the message box, scene 6.
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor(() -> SaveStore.getCurrentScene() == 18);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitFor(() -> SaveStore.getCurrentScene() == 6);
        // the strings change only at the next start
        assertEquals("Yes", PackedResources.getString(18));
        // FIRE closes the box and RIGHT_SOFT exits. The pause leaves time for the exit to finish
        // before the next start.
        Emulator.press(Emulator.FIRE, Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 4);
        Emulator.pause(500);

        // Resetting the in-memory option to 0 means the later assert of 1 can only pass if the
        // value is read back from the store.
        SaveStore.setOption(2, 0);
        Sol4p second = Emulator.start("--rms", "file");
        // the stored choice skips the language list
        Emulator.waitFor(() -> second.introState == 2);
        assertEquals(1, SaveStore.getOption(2));
        assertEquals("Ja", PackedResources.getString(18));
    }
}
