/*
 * Checks GameSave without the emulator. addHighScore must return the insertion index or -1 and
 * keep each table at ten entries. save followed by load must reproduce the same bytes, and load
 * must reject bytes with a flipped bit.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The record the quit path writes and the next start reads, and the high-score ranking. */
public class GameSaveTest {

    static byte[] write(GameSave save) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes written here are what load() reads back.
        save.save(new DataOutputStream(out));
        return out.toByteArray();
    }

    static void load(GameSave save, byte[] data) throws IOException {
        save.load(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void addHighScoreRanksBelowTiesAndDropsTheLast() {
        GameSave save = new GameSave();
        for (int i = 0; i < 10; i++)
            save.highScores[1][i] = 100 - 10 * i;
        // A 10 ties the last entry and ranks below it, outside the ten places, so -1. A 15 takes
        // index 9 and drops the 10. A 70 ties index 3 and goes to 4. A 120 goes to 0.
        assertEquals(-1, save.addHighScore(1, 10));
        assertEquals(9, save.addHighScore(1, 15));
        assertEquals(4, save.addHighScore(1, 70));
        assertEquals(0, save.addHighScore(1, 120));
        assertArrayEquals(new int[] { 120, 100, 90, 80, 70, 70, 60, 50, 40, 30 }, save.highScores[1]);
        // Only table 1 was used, so table 0 stays all zero.
        assertArrayEquals(new int[10], save.highScores[0]);
    }

    @Test
    public void saveAndLoadRoundTripBetweenTheirCodes() throws IOException {
        GameSave save = new GameSave();
        save.currentGame = 3;
        save.highScores[2][4] = 55;
        save.gamesPlayed[1] = 7;
        save.animationEnabled = false;
        save.states[0].startNewGame();
        save.states[0].dealCards(null);
        save.states[0].score = 42;
        byte[] data = write(save);
        GameSave copy = new GameSave();
        load(copy, data);
        // Writing the loaded copy must give the same bytes, so every field round-trips.
        assertArrayEquals(data, write(copy));
        for (int at : new int[] { 1, data.length - 1 }) {
            byte[] bad = data.clone();
            // Flips the low bit of byte 1 and of the last byte. load must throw an IOException for
            // each.
            bad[at] ^= 1;
            try {
                load(new GameSave(), bad);
                fail("code at byte " + at + " not checked");
            } catch (IOException expected) {
            }
        }
    }
}
