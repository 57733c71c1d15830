/*
 * Loads every pack entry, locale and scene-script value through the program's own readers and
 * checks what comes back. It includes a pack stream that returns one byte per read, so readBytes
 * must loop until an entry is complete. It also switches locales both ways and reads the main menu
 * labels by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void packLocalesAndSceneScriptReadBackThroughTheProgramsReaders() throws Exception {
        Sol4p midlet = Emulator.toMainMenu();
        // Image ids 0 to 72 must all decode, and blob 80 must be readable.
        for (int id = 0; id < 73; id++)
            assertNotNull("image " + id, PackedResources.loadImage(id));
        assertNotNull(PackedResources.readBytes(80));
        // an entry comes whole from a pack stream that hands over one byte a read
        byte[] splash = PackedResources.readBytes(3);
        set("currentStream", new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/r0")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        set("currentResourceName", "r0");
        set("streamPosition", 0);
        // The entry read one byte at a time must match the one read normally.
        assertArrayEquals(splash, PackedResources.readBytes(3));
        assertArrayEquals(new String[] { "English", "Deutsch" }, PackedResources.getLocales());
        PackedResources.loadLocale(1);
        assertEquals("W\u00e4hlen", PackedResources.getString(13));
        PackedResources.loadLocale(0);
        assertEquals("Select", PackedResources.getString(13));
        // The scene script carries 9 colours.
        assertEquals(9, midlet.menuScene.getColours().length);

        Field labels = ListMenu.class.getDeclaredField("labels");
        labels.setAccessible(true);
        String[] rows = (String[]) labels.get(null);
        assertArrayEquals(new String[] { "Continue", "Choose game", "Options", "Language", "Help",
                "Quit" }, rows);
    }

    /**
     * Writes a private static field of PackedResources by reflection.
     */
    static void set(String name, Object value) throws Exception {
        Field f = PackedResources.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
