import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void hostCreatesSol4pAndItsGameThreadRuns() {
        Sol4p midlet = Emulator.start();
        assertTrue(midlet.canvas instanceof GameView2);
        // only the game thread moves the intro on: to the language list of a first start
        Emulator.waitFor(() -> midlet.introState == 1);
        assertEquals(2, PackedResources.getLocales().length);
    }
}
