import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one list and text widget: a selectable list, a scrollable text page or a framed text box.
 * All of it is static. The highlighted row is SaveStore.selectedRow, which the callers move and keep in
 * range; this class only reads it.
 */
public class ListMenu {

    private static final int NONE = 0;
    private static final int LIST = 1;
    private static final int TEXT = 2;
    private static final int BOX = 3;

    /**
     * The nine values of the scene file header: panel, text, highlight bar, highlighted text,
     * inactive text, title and box frame colours (0xRRGGBB); the last two are not used.
     */
    private static int[] colours = new int[9];

    private static int kind = NONE;
    private static Image background;
    private static int title;
    private static int style;
    private static int left;
    private static int top;
    private static int width;
    private static int height;

    private static String[] labels;
    private static Image[] icons;
    private static int[] states;
    private static int rowCount;

    private static String[] lines = new String[0];
    // first visible row of a list, or first visible line of a text
    private static int firstLine;

    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM);

    public static void setColours(int[] values) {
        if (values != null)
            colours = values;
    }

    /**
     * Starts a list of up to count rows; -1 for the width or height takes the screen above the
     * soft-key strip.
     */
    public static void initList(int count, Image image, int titleId, int listStyle, int x, int y,
            int w, int h, int[] extra) {
        open(LIST, image, titleId, listStyle, x, y, w, h);
        labels = new String[count];
        icons = new Image[count];
        states = new int[count];
    }

    public static void initText(Image image, int titleId, int textStyle, int x, int y, int w,
            int h, int[] extra) {
        open(TEXT, image, titleId, textStyle, x, y, w, h);
    }

    public static void openBox(int x, int y, int w, int h, int alpha, int boxStyle, int[] extra) {
        open(BOX, null, -1, boxStyle, x, y, w, h);
    }

    private static void open(int newKind, Image image, int titleId, int newStyle, int x, int y,
            int w, int h) {
        kind = newKind;
        background = image;
        title = titleId;
        style = newStyle;
        left = x;
        top = y;
        width = w == -1 ? GameMIDlet.screenWidth - x : w;
        height = h == -1 ? contentBottom() - y : h;
        rowCount = 0;
        lines = new String[0];
        firstLine = 0;
    }

    /**
     * Sets row index, or replaces it. A state other than 0 shows the row as inactive.
     */
    public static void setItem(int index, Image icon, String label, int state) {
        labels[index] = label;
        icons[index] = icon;
        states[index] = state;
        rowCount = Math.max(rowCount, index + 1);
    }

    public static void setText(String text) {
        lines = wrapText(text, (short) (width - 8), font);
    }

    /**
     * A list brings SaveStore.selectedRow into view; a text moves by delta lines within its length.
     */
    public static void scroll(int delta) {
        if (kind == LIST) {
            int visible = visibleLines();
            if (SaveStore.selectedRow < firstLine)
                firstLine = SaveStore.selectedRow;
            if (SaveStore.selectedRow >= firstLine + visible)
                firstLine = SaveStore.selectedRow - visible + 1;
        } else if (kind != NONE) {
            firstLine = Math.max(0, Math.min(firstLine + delta, lines.length - visibleLines()));
        }
    }

    public static boolean isAtEnd() {
        return firstLine + visibleLines() >= lines.length;
    }

    public static void close() {
        kind = NONE;
        background = null;
        labels = null;
        icons = null;
        lines = new String[0];
    }

    public static void paint(Graphics g) {
        if (kind == NONE)
            return;
        g.setClip(left, top, width, height);
        int lineHeight = font.getHeight() + 4;
        g.setColor(colours[0]);
        g.fillRect(left, top, width, height);
        if (kind == BOX) {
            g.setColor(colours[6]);
            g.drawRect(left, top, width - 1, height - 1);
        } else if (background != null) {
            g.drawImage(background, left + width / 2, top + height / 2, Graphics.HCENTER
                    | Graphics.VCENTER);
        }
        int y = textTop();
        if (title >= 0) {
            g.setFont(titleFont);
            g.setColor(colours[5]);
            g.drawString(PackedResources.getString(title), left + width / 2, top + 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(font);
        int anchor = style == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        int x = style == 1 ? left + width / 2 : left + 4;
        int end = Math.min(firstLine + visibleLines(), kind == LIST ? rowCount : lines.length);
        for (int index = firstLine; index < end; index++, y += lineHeight) {
            if (kind != LIST) {
                g.setColor(colours[1]);
                g.drawString(lines[index], x, y + 2, anchor);
                continue;
            }
            if (labels[index] == null)
                continue;
            int colour = states[index] != 0 ? colours[4] : colours[1];
            if (index == SaveStore.selectedRow) {
                g.setColor(colours[2]);
                g.fillRect(left + 2, y, width - 4, lineHeight);
                colour = colours[3];
            }
            int textX = x;
            if (icons[index] != null) {
                g.drawImage(icons[index], left + 4, y + lineHeight / 2, Graphics.LEFT
                        | Graphics.VCENTER);
                if (style != 1)
                    textX += icons[index].getWidth() + 4;
            }
            g.setColor(colour);
            g.drawString(labels[index], textX, y + 2, anchor);
        }
    }

    private static int textTop() {
        return top + (title >= 0 ? titleFont.getHeight() + 6 : 4);
    }

    private static int visibleLines() {
        return Math.max(1, (Math.min(top + height, contentBottom()) - textTop())
                / (font.getHeight() + 4));
    }

    // the soft-key strip at the bottom stays free for GameView2
    private static int contentBottom() {
        return GameMIDlet.screenHeight - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                Font.SIZE_SMALL).getHeight() - 6;
    }

    /**
     * Breaks at every backslash-n pair, then at spaces so that no line is wider than width; a
     * word that is wider on its own is broken between characters. No text gives no lines.
     */
    public static String[] wrapText(String text, short width, Font textFont) {
        Vector result = new Vector();
        int start = 0;
        while (text != null && text.length() > 0) {
            int breakAt = text.indexOf("\\n", start);
            String paragraph = text.substring(start, breakAt == -1 ? text.length() : breakAt);
            String line = "";
            int pos = 0;
            while (pos < paragraph.length()) {
                int wordEnd = paragraph.indexOf(' ', pos);
                String word = paragraph.substring(pos, wordEnd == -1 ? paragraph.length() : wordEnd);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (textFont.stringWidth(joined) <= width) {
                    line = joined;
                    pos += word.length() + 1;
                } else if (line.length() > 0) {
                    result.addElement(line);
                    line = "";
                } else {
                    int cut = 1;
                    while (cut < word.length()
                            && textFont.stringWidth(word.substring(0, cut + 1)) <= width)
                        cut++;
                    result.addElement(word.substring(0, cut));
                    pos += cut;
                }
            }
            result.addElement(line);
            if (breakAt == -1)
                break;
            start = breakAt + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
