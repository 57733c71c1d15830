/*
 * Deletes the emulator's store directory so the run begins as a first start. It sets options 10 to
 * 12, plays a game in slot 2, makes moves and exits. It then waits for GAME_DATA to be written. A
 * second start must restore the options from the store and resume the same deal on the same board
 * type.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class SaveResumeTest {

    /**
     * Deletes depth first; listFiles returns null for a plain file or a missing path.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    @Test
    public void quitSavesAndTheNextStartResumesTheDeal() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Sol4p first = Emulator.toMainMenu(Emulator.start("--rms", "file"), Emulator.RIGHT_SOFT);
        SaveStore.setOption(10, 1);
        SaveStore.setOption(11, 1);
        SaveStore.setOption(12, 1);
        Emulator.playGame(first, 2);
        Emulator.press(Emulator.RIGHT, Emulator.FIRE, Emulator.DOWN);
        byte[] deal = EndOfGameTest.bytes(first.board);
        EndOfGameTest.backToMainMenu(3);
        Emulator.pressSoftKey(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> SaveStore.openForRead("GAME_DATA") != null);
        // Zeroing options 9 to 12 in memory means the "6111" check can only pass on values read
        // back from the stored settings.
        for (int f = 9; f <= 12; f++)
            SaveStore.setOption(f, 0);

        Sol4p second = Emulator.start("--rms", "file");
        Emulator.waitFor(() -> second.introState == 2);
        assertNull(second.itemNames);
        assertEquals("6111", "" + SaveStore.getOption(9) + SaveStore.getOption(10)
                + SaveStore.getOption(11) + SaveStore.getOption(12));
        Emulator.pressSoftKey(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.FIRE, Emulator.FIRE);
        Emulator.waitForMenu(1);
        // Drops queued keys so only the next FIRE, Continue, is handled.
        second.keyQueue.removeAllElements();
        Emulator.press(Emulator.FIRE);
        // Waits until the board exists and every image is loaded before comparing the deal bytes.
        Emulator.waitFor(() -> SaveStore.getViewMode() == 1 && second.board.screen != null
                && ImageBank.loadedCount == ImageBank.totalImages);
        assertTrue(second.board.screen instanceof SpiderBoard);
        assertArrayEquals(deal, EndOfGameTest.bytes(second.board));
    }
}
