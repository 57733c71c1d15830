import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void packLocalesAndSceneScriptReadBackThroughTheProgramsReaders() throws Exception {
        Sol4p midlet = Emulator.toMainMenu();
        for (int id = 0; id < 73; id++)
            assertNotNull("image " + id, PackedResources.loadImage(id));
        assertNotNull(PackedResources.readBytes(80));
        assertArrayEquals(new String[] { "English", "Deutsch" }, PackedResources.getLocales());
        PackedResources.loadLocale(1);
        assertEquals("W\u00e4hlen", PackedResources.getString(13));
        PackedResources.loadLocale(0);
        assertEquals("Select", PackedResources.getString(13));
        assertEquals(9, midlet.menuScene.getSettings().length);

        Field labels = ListMenu.class.getDeclaredField("labels");
        labels.setAccessible(true);
        String[] rows = (String[]) labels.get(null);
        assertArrayEquals(new String[] { "Continue", "Choose game", "Options", "Language", "Help",
                "Quit" }, rows);
    }
}
