/*
 * Writes the MIDlet's resource files into src/main/resources: the pack r0 (plain placeholder PNG
 * images and short MIDI files), the locale files l0 (English) and l1 (German), and the scene
 * script, whose name is read from SceneScreen.RESOURCE_NAME by reflection.
 *
 * Run from the repository root after compiling:
 *     mvn -q compile && java -cp target/classes tools/ResourceGenerator.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ResourceGenerator {

    private static final Path OUT = Paths.get("src", "main", "resources");

    // r0 holds 73 images, then 8 MIDI blobs
    private static final int IMAGES = 73;
    private static final int ENTRIES = 81;

    private static final int FACE = 0xFFFFFF;
    private static final int DIMMED = 0xC8C8C8;
    private static final int BACK = 0x2050D0;
    private static final int EMPTY = 0x606060;

    // scene script: scene count, Command types, options
    private static final int SCENES = 21;
    private static final int OK = 4;
    private static final int BACK_CMD = 2;
    private static final int EXIT = 7;
    private static final int SOUND = 3;
    private static final int ENTRY = 7;
    private static final int GAME = 9;
    private static final int AUTO = 10;
    private static final int ANIMATION = 11;
    private static final int MOVE_LIMIT = 12;

    private static final String[] KEY_CHARS = {
        " 0", ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    private static final Object[] ENGLISH = {
        0, "Continue", 1, "Choose game", 2, "Options", 3, "Language", 4, "Help", 5, "Quit",
        6, "Select", 7, "Back", 8, "Exit", 9, "Solitaire", 10, "Loading...", 11, "OK",
        12, "Clear", 13, "Select", 14, "Klondike", 15, "Vegas Klondike", 16, "FreeCell",
        17, "TriPeaks", 18, "Yes", 19, "No", 20, "Enable sound?", 21, "Sound",
        22, "Auto moves", 23, "Animation", 24, "On", 25, "Off", 26, "Player name",
        27, "Move the cursor with 2, 4, 6 and 8 or the joystick.\\n"
            + "5 or Fire picks up cards and puts them down. Press 5 twice quickly for a hint.\\n"
            + "# takes back a move.\\n"
            + "The right soft key opens the menu with New deal and the options.\\n\\n"
            + "Klondike: build the foundations up by suit from the ace; on the table, build down "
            + "in alternating colours. Only a king goes to an empty pile.\\n"
            + "Vegas: one pass through the stock, each deal costs 52, each card home pays 5.\\n"
            + "FreeCell: all cards face up; four free cells hold one card each.\\n"
            + "TriPeaks: take a card one higher or lower than the waste card.",
        28, "The new language is used after a restart.", 29, "Resume", 30, "New deal",
        31, "Move limit", 32, "Paused", 77, "Game over", 78, "You won!",
        79, "Peaks cleared", 80, "Best streak", 83, "Score",
        88, "No more progress. End game?", 89, "End game", 90, "Keep playing",
        92, "High scores", 93, "Play again", 94, "Main menu"
    };

    private static final Object[] GERMAN = {
        0, "Weiter", 1, "Spiel w\u00e4hlen", 2, "Optionen", 3, "Sprache", 4, "Hilfe",
        5, "Beenden", 6, "W\u00e4hlen", 7, "Zur\u00fcck", 8, "Ende", 9, "Patience",
        10, "Lade...", 11, "OK", 12, "L\u00f6schen", 13, "W\u00e4hlen", 14, "Klondike",
        15, "Vegas Klondike", 16, "FreeCell", 17, "TriPeaks", 18, "Ja", 19, "Nein",
        20, "Ton einschalten?", 21, "Ton", 22, "Autom. Z\u00fcge", 23, "Animation",
        24, "An", 25, "Aus", 26, "Spielername",
        27, "Den Cursor mit 2, 4, 6 und 8 oder dem Joystick bewegen.\\n"
            + "5 oder Fire nimmt Karten auf und legt sie ab. Zweimal schnell 5 zeigt einen "
            + "Tipp.\\n"
            + "# nimmt einen Zug zur\u00fcck.\\n"
            + "Die rechte Softtaste \u00f6ffnet das Men\u00fc mit Neues Spiel und den Optionen.\\n\\n"
            + "Klondike: Ablagen nach Farbe ab dem Ass aufbauen; auf dem Tisch absteigend in "
            + "wechselnden Farben. Nur ein K\u00f6nig auf einen leeren Stapel.\\n"
            + "Vegas: ein Durchgang durch den Stock, jedes Spiel kostet 52, jede abgelegte Karte "
            + "bringt 5.\\n"
            + "FreeCell: alle Karten offen; vier freie Zellen nehmen je eine Karte.\\n"
            + "TriPeaks: eine Karte um eins h\u00f6her oder niedriger als die Ablage nehmen.",
        28, "Die neue Sprache gilt nach einem Neustart.", 29, "Fortsetzen",
        30, "Neues Spiel", 31, "Zuglimit", 32, "Pause", 77, "Spiel vorbei",
        78, "Gewonnen!", 79, "Gipfel geschafft", 80, "Beste Serie", 83, "Punkte",
        88, "Kein Fortschritt mehr. Spiel beenden?", 89, "Spiel beenden",
        90, "Weiterspielen", 92, "Bestenliste", 93, "Nochmal", 94, "Hauptmen\u00fc"
    };

    public static void main(String[] args) throws Throwable {
        Files.createDirectories(OUT);
        write("r0", pack());
        write("l0", locale("en-GB", "English", ENGLISH));
        write("l1", locale("de-DE", "Deutsch", GERMAN));
        write(sceneResourceName(), sceneScript());
    }

    private static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println(OUT.resolve(name) + ": " + data.length + " bytes");
    }

    /**
     * The script's name is kept only in the compiled SceneScreen, so it is read from there. A
     * private lookup of that one field is used: getDeclaredField would resolve the types of all
     * fields, and the MIDP classes are not on this class path.
     */
    private static String sceneResourceName() throws Throwable {
        Class<?> scenes = Class.forName("SceneScreen");
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(scenes, MethodHandles.lookup());
        return (String) lookup.findStaticGetter(scenes, "RESOURCE_NAME", String.class).invoke();
    }

    // ---------------------------------------------------------------------------------------
    //  r0: 82 offsets, then the entries back to back
    // ---------------------------------------------------------------------------------------

    private static byte[] pack() throws IOException {
        byte[][] entries = new byte[ENTRIES][];
        for (int id = 0; id < IMAGES; id++)
            entries[id] = image(id);
        // music first, then one note per sound effect
        int[] notes = { 60, 64, 67, 72, 62, 65, 69, 71 };
        for (int id = IMAGES; id < ENTRIES; id++)
            entries[id] = midi(notes[id - IMAGES]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int offset = (ENTRIES + 1) * 4;
        for (byte[] entry : entries) {
            out.writeInt(offset);
            offset += entry.length;
        }
        // the length of the last entry, which has no next offset
        out.writeInt(entries[ENTRIES - 1].length);
        for (byte[] entry : entries)
            out.write(entry);
        return bytes.toByteArray();
    }

    /**
     * A one-colour PNG of the size the code draws or clips for this id; 1x1 for unused ids.
     */
    private static byte[] image(int id) throws IOException {
        int width = 1;
        int height = 1;
        int rgb = 0;
        switch (id) {
            case 0:                         // sound prompt, behind its text
                width = 64; height = 64; rgb = 0x006000; break;
            case 2:                         // soft-key icon of the in-game menu command
                width = 16; height = 12; rgb = 0xC0C0C0; break;
            case 3:                         // splash 1, on white
                width = 96; height = 48; rgb = 0x008000; break;
            case 4:                         // splash 2, on black
                width = 96; height = 48; rgb = BACK; break;
            case 12: case 13: case 14: case 15: // table watermarks
                width = 24; height = 24; rgb = 0x303030; break;
            case 16:                        // menu footer, bottom-centred
                width = 176; height = 24; rgb = 0x002000; break;
            case 25: case 26: case 27: case 28: // bottom bar tiles
                width = 8; height = 16; rgb = 0x202020; break;
            case 29: case 30: case 31: case 32: // stock and card backs
            case 37: case 38: case 39: case 40:
            case 33: case 34: case 41: case 42: // flip frames 0 and 1
                width = 19; height = 30; rgb = BACK; break;
            case 35: case 36: case 43: case 44: // flip frames 2 and 3
                width = 19; height = 30; rgb = DIMMED; break;
            case 45: case 46:               // TriPeaks back, flip frame 1
                width = 17; height = 27; rgb = BACK; break;
            case 47: case 48:               // TriPeaks flip frames 2 and 3
                width = 17; height = 27; rgb = DIMMED; break;
            case 49: case 50: case 51:      // empty foundations, 4 frames
                width = 4 * 19; height = 30; rgb = EMPTY; break;
            case 52: case 53: case 54:      // empty pile and empty stock, 2 frames
                width = 2 * 19; height = 30; rgb = EMPTY; break;
            case 55: case 57: case 59: case 61: // faces, 13 frames
                width = 13 * 19; height = 30; rgb = FACE; break;
            case 56: case 58: case 60: case 62: // dimmed faces
                width = 13 * 19; height = 30; rgb = DIMMED; break;
            case 63: case 65: case 67: case 69: // TriPeaks faces
                width = 13 * 17; height = 27; rgb = FACE; break;
            case 71:                        // cursor
                width = 12; height = 12; rgb = 0xFFFF00; break;
            case 72:                        // target marker
                width = 10; height = 10; rgb = 0x00FF00; break;
            default:
                break;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /**
     * A format 0 Standard MIDI file with one track: one quarter note, then end of track.
     */
    private static byte[] midi(int note) throws IOException {
        byte[] track = {
            0, (byte) 0x90, (byte) note, 100,       // note on
            96, (byte) 0x80, (byte) note, 64,       // note off one quarter later
            0, (byte) 0xFF, 0x2F, 0                 // end of track
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);                          // format 0
        out.writeShort(1);                          // one track
        out.writeShort(96);                         // ticks per quarter note
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    //  Locale files: code, name, 96 absolute string offsets, 96 strings
    // ---------------------------------------------------------------------------------------

    private static byte[] locale(String code, String name, Object[] texts) throws IOException {
        String[] strings = new String[96];
        Arrays.fill(strings, "");
        for (int i = 0; i < texts.length; i += 2)
            strings[(Integer) texts[i]] = (String) texts[i + 1];

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream headOut = new DataOutputStream(head);
        headOut.writeUTF(code);
        headOut.writeUTF(name);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        int base = head.size() + strings.length * 4;
        for (String string : strings) {
            // each offset points at the string's 2-byte UTF length
            headOut.writeInt(base + body.size());
            bodyOut.writeUTF(string);
        }
        head.write(body.toByteArray());
        return head.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    //  Scene script, read by SceneScreen
    // ---------------------------------------------------------------------------------------

    private static ByteArrayOutputStream records;
    private static DataOutputStream out;

    private static byte[] sceneScript() throws IOException {
        records = new ByteArrayOutputStream();
        out = new DataOutputStream(records);
        // scene count, the offset table, 9 colours and the record length come first
        int recordBase = 1 + 2 * SCENES + 9 * 4 + 2;
        int[] start = new int[SCENES + 1];

        // 1: main menu
        start[1] = recordBase + records.size();
        menu(0, 0, 9, 6, 0, 2, 6, OK, 8, EXIT);
        entry(0, 0, 0, 7, 33, -1, null, ENTRY, 3);      // Continue: redirect on the game
        entry(0, 0, 1, 2, 1, -1, null);                 // Choose game
        entry(0, 0, 2, 3, 1, -1, null);                 // Options
        entry(2, 1, 3, 18, 1, -1, null);                // Language, hidden with one locale
        entry(0, 0, 4, 4, 1, -1, null);                 // Help
        entry(0, 0, 5, 21, 1, -1, null);                // Quit

        // 2: choose game; each sets the game and asks for setSlot and resume
        start[2] = recordBase + records.size();
        menu(0, 1, 1, 4, 0, 16, 6, OK, 7, BACK_CMD);
        for (int game = 0; game < 4; game++)
            entry(0, 0, 14 + game, 19, 33, -1, null, GAME, 4 + game, ENTRY, 3);

        // 3: options
        int[] onOff = { 24, 25 };
        start[3] = recordBase + records.size();
        menu(0, 1, 2, 4, 6, 0, 6, OK, 7, BACK_CMD);
        entry(0, 0, 21, 0, 4, SOUND, onOff);
        entry(0, 0, 22, 0, 4, AUTO, onOff);
        entry(0, 0, 23, 0, 4, ANIMATION, onOff);
        entry(0, 0, 26, 5, 1, -1, null);                // Player name

        // 4: help text; select goes to next
        start[4] = recordBase + records.size();
        scene(1, 1, 1, 0, 4, 7, BACK_CMD);
        out.writeShort(27);
        out.writeByte(1);
        out.writeByte(0);

        // 5: player name entry into text slot 0, multi-tap
        start[5] = recordBase + records.size();
        scene(3, 3, 3, 0, 26, 11, OK, 7, BACK_CMD);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);

        // 6: message box after a language choice; closes to prev
        start[6] = recordBase + records.size();
        out.writeByte(2);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(1);
        out.writeShort(28);

        // 7: redirect on option 9: no game yet (0..3) -> choose game, 4..7 -> start the game
        start[7] = recordBase + records.size();
        out.write(new byte[] { 7, 0, GAME, 2, 2, 2, 2, 19, 19, 19, 19 });

        // 18: language list; select sets option 2, then shows the message box
        start[18] = recordBase + records.size();
        scene(0, 6, 1, 0, 3, 6, OK, 7, BACK_CMD);

        // 19: starts the game (Sol4p reads options 9 and 7)
        start[19] = recordBase + records.size();
        out.write(new byte[] { 4, 0, 0 });

        // 20: in-game menu; back resumes as the game was (option 7 is 8 by then)
        start[20] = recordBase + records.size();
        menu(0, 19, 32, 4, 2, 4, 6, OK, 7, BACK_CMD);
        entry(0, 0, 29, 19, 33, -1, null, ENTRY, 8);    // Resume: as back (10 reshuffles a Klondike stock)
        entry(0, 0, 30, 19, 33, -1, null, ENTRY, 9);    // New deal: reset
        entry(20, 1, 31, 0, 4, MOVE_LIMIT, onOff);      // shown in FreeCell only
        entry(0, 0, 94, 1, 1, -1, null);                // Main menu

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream script = new DataOutputStream(bytes);
        script.writeByte(SCENES);
        for (int s = 1; s <= SCENES; s++) {
            // a record starts (2s + 1) + rel bytes in; unused scenes share scene 1's record
            int at = start[s] != 0 ? start[s] : start[1];
            script.writeShort(at - (2 * s + 1));
        }
        int[] colours = { 0x004000, 0xFFFFFF, 0xFFFF00, 0x000000, 0x808080, 0xFFFF00, 0xFFFFFF, 0, 0 };
        for (int colour : colours)
            script.writeInt(colour);
        script.writeShort(records.size());
        script.write(records.toByteArray());
        for (String keys : KEY_CHARS) {
            script.writeByte(keys.length());
            script.writeBytes(keys);
        }
        if (bytes.size() > 883)
            throw new IllegalStateException("scene script is " + bytes.size() + " bytes, over 883");
        return bytes.toByteArray();
    }

    /**
     * Start of a built record of type 0, 1 or 3: style 0 unless given, no background, title
     * shown, then the commands as (label string, Command type) pairs.
     */
    private static void scene(int type, int next, int prev, int style, int title, int... commands)
            throws IOException {
        out.writeByte(type);
        out.writeByte(next);
        out.writeByte(prev);
        out.writeByte(style);
        out.writeShort(title);
        out.writeInt(-1);
        out.writeByte(0);
        out.writeByte(commands.length / 2);
        for (int i = 0; i < commands.length; i += 2) {
            out.writeShort(commands[i]);
            out.writeByte(commands[i + 1]);
        }
    }

    /**
     * Menu record up to its entries: entry count, option label count and param count.
     */
    private static void menu(int next, int prev, int title, int entries, int optionLabels,
            int params, int... commands) throws IOException {
        scene(0, next, prev, 0, title, commands);
        out.writeByte(entries);
        out.writeByte(optionLabels);
        out.writeByte(params);
    }

    /**
     * One menu entry; options cycle option f through the given labels, and params are
     * (option, value) pairs set by mask 32.
     */
    private static void entry(int itemId, int flag, int label, int target, int mask, int f,
            int[] options, int... params) throws IOException {
        out.writeByte(itemId);
        out.writeByte(flag);
        out.writeShort(label);
        out.writeInt(-1);
        out.writeByte(target);
        out.writeByte(mask);
        if (options == null) {
            out.writeByte(0);
        } else {
            out.writeByte(options.length);
            out.writeByte(f);
            for (int option : options)
                out.writeShort(option);
        }
        out.writeByte(params.length);
        for (int param : params)
            out.writeByte(param);
    }
}
