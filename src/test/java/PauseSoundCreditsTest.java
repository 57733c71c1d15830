/*
 * Wraps the real MidiPlayer in a Playable that logs every play index and a -1 for every stop, then
 * delegates. The tests can therefore see what was requested even when sound is off and the player
 * stays silent. The wrapper is installed before the intro runs, so the intro's requests are kept
 * in askedAtStart. Games are entered and left through EndOfGameTest's helpers. Between tests the
 * app is back on the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Host pause and resume, sound, and the credits key sequence; sound is answered Yes. */
public class PauseSoundCreditsTest {
    static Sol4p midlet;
    static MidiPlayer player;
    // blob indexes asked for, -1 for stop
    static final List<Integer> asked = new Vector<>();
    static List<Integer> askedAtStart;

    @BeforeClass
    public static void start() {
        midlet = Emulator.start();
        player = (MidiPlayer) midlet.soundManager;
        // Swapped in before the intro runs, so the intro's requests are recorded too.
        midlet.soundManager = new Playable() {
            public void load(int index) {
                player.load(index);
            }

            public void setEnabled(boolean enable) {
                player.setEnabled(enable);
            }

            public void play(int index, int count) {
                asked.add(index);
                player.play(index, count);
            }

            public void stop() {
                asked.add(-1);
                player.stop();
            }
        };
        Emulator.toMainMenu(midlet, Emulator.LEFT_SOFT);
        askedAtStart = new Vector<>(asked);
    }

    static boolean playing() {
        // Reads the player's private flag by reflection.
        return (Boolean) Emulator.field(MidiPlayer.class, player, "playing");
    }

    static void drawFromStock(GamePlay board) {
        // Moves the cursor to pile 0 while holding the screen's lock, then clears the log so it
        // holds only what the FIRE draw requests.
        synchronized (board.screen) {
            board.screen.cursorPile = 0;
        }
        asked.clear();
        Emulator.press(Emulator.FIRE);
        Emulator.pause(300);
    }

    static void toOptions() {
        EndOfGameTest.backToMainMenu(2);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitForMenu(3);
    }

    @Test
    public void soundPlaysMusicAndEffectBlobsOnlyWhenOn() {
        assertTrue(askedAtStart.contains(0x49));
        GamePlay board = EndOfGameTest.play(0);
        drawFromStock(board);
        // With sound on, the draw effect is both requested and actually playing.
        assertTrue(asked.contains(MessageIds.SOUND_DRAW) && playing());
        // Options, Sound: LEFT turns it off
        toOptions();
        // LEFT on Sound disables the player and stores option 3 as 1.
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor(() -> !(Boolean) Emulator.field(MidiPlayer.class, player, "enabled"));
        assertEquals(1, SaveStore.getOption(3));
        Emulator.pressSoftKey(Emulator.RIGHT_SOFT);
        Emulator.waitForMenu(1);
        board = EndOfGameTest.play(0);
        drawFromStock(board);
        // The draw effect is still requested while sound is off; only the player stays silent.
        assertTrue(asked.contains(MessageIds.SOUND_DRAW) && !playing());
        EndOfGameTest.backToMainMenu(2);
    }

    @Test
    public void hostPauseStopsTheMusicAndResumesThroughAMenu() {
        GamePlay board = EndOfGameTest.play(0);
        byte[] deal = EndOfGameTest.bytes(board);
        asked.clear();
        ((GameView2) midlet.canvas).hideNotify();
        assertTrue(asked.contains(-1) && !playing());
        Emulator.pause(300);
        ((GameView2) midlet.canvas).showNotify();
        Emulator.waitForMenu(20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 1);
        Emulator.pause(300);
        assertArrayEquals(deal, EndOfGameTest.bytes(board));
        // a pause and resume while the game thread waits inside a frame leave one game loop
        synchronized (board.screen) {
            while (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED
                    && Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().equals("GamePlay"))))
                Emulator.pause(10);
            midlet.pauseApp();
            midlet.startApp();
        }
        Emulator.waitForMenu(20);
        assertEquals(1, Emulator.gameThreads());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> SaveStore.getViewMode() == 1);
        // in the menus (here Options) the host's pauseApp and startApp lead to the main menu
        toOptions();
        // In the menus, a host pause and resume lead back to the main menu, scene 1.
        midlet.pauseApp();
        Emulator.pause(300);
        midlet.startApp();
        Emulator.waitForMenu(1);
    }

    @Test
    public void keySequenceShowsTheCreditsUntilTheNextKey() {
        EndOfGameTest.play(0);
        for (int key : new int[] { '1', '2', '3', '6', '9', '8', '7', '4', '5', '5', '#' })
            Emulator.press(key);
        Object banner = Emulator.field(Sol4p.class, null, "aboutText");
        // compared, never printed
        assertTrue(new String(SolitaireGame2.aboutBytes).equals(
                Emulator.field(ParagraphText.class, banner, "text")));
        // Any next key, here LEFT, clears the credits text.
        Emulator.press(Emulator.LEFT);
        assertNull(Emulator.field(Sol4p.class, null, "aboutText"));
        EndOfGameTest.backToMainMenu(2);
    }
}
