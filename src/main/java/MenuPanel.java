import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Centred pop-up panel: a wrapped paragraph, an optional table below it, and an optional list of
 * selectable items. Coordinates are shorts in screen pixels, and screen size comes from Sol4p.
 */
public class MenuPanel {

    //{{{  Public Methods

    //{{{  Constructor
    /**
     * Create a Menu Panel.
     *
     * This method takes the text content and constructs a <code>ParagraphText</code>.
     *
     * @param textContent a referece to the Menu Text Content.
     * @param maximumWidth the maximum width it can have.
     * @param leadingFlags flags indicating text alighment and orientation.
     * @param trailingFlags flags indicating item text orientation.
     * @param adjustToContent specifies whether the panel width is taken from the text content.
     */
    public MenuPanel(final String textContent, final short maximumWidth, final int leadingFlags, final int trailingFlags, final boolean adjustToContent) {
        // Leading flags control the paragraph alignment; trailing flags decide whether the item
        // list is anchored left or at screen centre.
        layoutFlags = trailingFlags;
        textFlags = leadingFlags;
        // Create a Font.

        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final short fontSize = (short) font.getHeight();
        // The gap is half the font height, e.g. a 14 px font gives a 7 px gap. The height below is
        // one gap above the paragraph plus two gaps below it.
        gapSize = (short) (fontSize >> 1);
        // Create a Paragraph Of Text from the Content.
        paragraph = new ParagraphText(textContent, (short) (maximumWidth - fontSize), font, leadingFlags);
        // Compute the vertical Size.
        height = (short) (3 * gapSize + paragraph.getTextHeight());
        // Compute the vertical Location.
        topEdge = (short) ((Sol4p.screenHeight - height) >> 1);
        // If we are adjusting to content.
        if (adjustToContent) {
            // Set the dimensions.
            width = (short) (paragraph.getMaxLineWidth() + fontSize);
        } else {
            // Set fixed width assuming paragraph fits.
            width = maximumWidth;
        }
        // Compute horizontal position.
        leftEdge = (short) ((Sol4p.screenWidth - width) >> 1);
    }
    //}}}

    //{{{  addItem
    public void addItem(final int eventCode, final String itemContent) {
        if (items == null) {
            // The Vector is created on the first add, so items stays null for a panel without
            // items; onAction and layout test for that.
            items = new Vector<>();
        }
        items.addElement(new IdLabel(eventCode, itemContent)); // Add item to Vector.
    }
    //}}}

    //{{{  onAction
    /**
     * Take an user action as a parameter.
     *
     * Actions 0 and 1 move the selection up and down; action 4 returns the id of the selected item.
     *
     * @param action an integers describing the user action.
     */
    public int onAction(final int action) {
        switch (action) {
        case 0:
            if (items != null) {
                // Adding size before subtracting 1 keeps the operand non-negative, so 0 wraps to
                // the last item: 0 of 3 gives (0+3-1)%3 = 2. items is non-null only after an add,
                // so size is at least 1 here.
                selected = (byte) ((selected + items.size() - 1) % items.size());
                // textBlock is built by layout, so actions 0 and 1 rely on layout having run after
                // the items were added.
                textBlock.setHighlight(selected);
            }
            break;
        case 1:
            if (items != null) {
                // This wraps from the last item back to the first: 2 of 3 gives 0.
                selected = (byte) ((selected + 1) % items.size());
                textBlock.setHighlight(selected);
            }
            break;
        case 4:
            if (items != null) {
                // Any other action, or no items, returns -1, so an item with event code -1 can't
                // be told apart from no result.
                return ((IdLabel) items.elementAt(selected)).id;
            }
            break;
        default:
            break;
        }
        return -1;
    }
    //}}}

    //{{{  paint
    /**
     * Paint the Menu onto a Graphics Object.
     */
    public void paint(final Graphics graphics) {
        // Set the background colour.
        graphics.setColor(0xFF00007F);
        // Paint the background.
        graphics.fillRect(leftEdge, topEdge, width, height);
        // Set the border colour.
        graphics.setColor(0xFFFFFFFF);
        // Paint the border.
        graphics.drawRect(leftEdge, topEdge, width, height);
        // Set the text colour.
        graphics.setColor(0xFFFFFFFF);
        // Compute the horizontal offset for the text paragraph.
        short horizontalOffset;
        // For left-aligned text, the anchor is where the widest line starts when centred on
        // screen; otherwise it is the screen centre.
        if ((textFlags & Graphics.LEFT) != 0) {
            horizontalOffset = (short) ((Sol4p.screenWidth - paragraph.getMaxLineWidth()) >> 1);
        } else {
            horizontalOffset = (short) (Sol4p.screenWidth >> 1);
        }
        // Paint the paragraph.
        paragraph.paint(graphics, horizontalOffset, (short) (topEdge + gapSize));
        // if there's a table.
        if (table != null) {
            // Paint Table.
            table.paint(graphics, (short) (leftEdge + gapSize), (short) (topEdge + 2 * gapSize + paragraph.getTextHeight()), (short) (width - 2 * gapSize));
        }
        // textBlock exists only after layout has run with items.
        if (textBlock != null) {
            textBlock.paint(graphics);
        }
    }
    //}}}

    //{{{  layout
    /**
     * Computes the dimensions of the Menu.
     *
     * This should be called once all the items have been added to it.
     */
    public void layout() {
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        final short fontSize = (short) font.getHeight();
        // Compute height of paragraph.
        final short textHeight = paragraph.getTextHeight();
        // Compute height of table.
        short tableHeight = 0;
        if (table != null) {
            tableHeight = (short) (gapSize + table.getHeight());
        }
        // Add text height and optional table height to Base height.
        height = (short) (textHeight + fontSize + tableHeight);
        // If not empty.
        if (items != null) {
            // Add height of items and gap between them.
            height += (short) (gapSize + fontSize * items.size());
        }
        // Vertical position is recomputed from the new height. leftEdge changes only if the labels
        // widen the panel.
        topEdge = (short) ((Sol4p.screenHeight - height) >> 1);
        // Compute line-anchor for menu text.
        final short yCoord = (short) (topEdge + 2 * gapSize + textHeight + tableHeight);
        // If there are items.
        if (items != null) {
            // Compute the horizontal position of the items.
            final short newX;
            if ((layoutFlags & Graphics.LEFT) != 0) {
                newX = (short) (leftEdge + gapSize);
            } else {
                newX = (short) (Sol4p.screenWidth >> 1);
            }
            // Construct text block for item labels in correct orientation.
            textBlock = new TextBlock(newX, yCoord, Graphics.HCENTER, font, (byte) 0);
            // Loop over items.
            for (final Enumeration e = items.elements(); e.hasMoreElements();) {
                // Get next item e.
                final IdLabel item = (IdLabel) e.nextElement();
                // Add string to text block.
                textBlock.addLine(item.label);
            }
            // Get width of item labels.
            final short labelWidth = textBlock.getWidth();
            // Compute menu width to include labels.
            final short menuWidth = (short) (labelWidth + fontSize);
            // If we need to make Menu wider.
            if (menuWidth > width) {
                // Calculate new width.
                width = menuWidth;
                // Compute new horizontal location.
                leftEdge = (short) ((Sol4p.screenWidth - width) >> 1);
                // If we are on the left-hand-side.
                if ((layoutFlags & Graphics.LEFT) != 0) {
                    // Set menu text on left-hand-side.
                    textBlock.setX((short) (leftEdge + gapSize));
                }
            }
        }
    }
    //}}}

    //{{{  reset
    /**
     * Discards all previous content.
     */
    public void reset() {
        // Items, selection and dimensions are kept.
        paragraph = null;
        textBlock = null;
        table = null;
    }
    //}}}

    //{{{  setTable
    /**
     * Sets the Table.
     *
     * @param columnOffsets the position of each column, in sixteenths of the table width.
     * @param alignments the text alignment in each cell.
     * @param contents the contents of each cell.
     */
    public void setTable(final byte[] columnOffsets, final byte[] alignments, final String[][] contents, final byte selectedRow) {
        // Get the suitable Font for the Table.
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Create the Table.
        table = new TableRenderer(font, columnOffsets, alignments, contents, selectedRow);
    }
    //}}}

    //}}}

    //{{{  Members

    //{{{  State
    private short leftEdge = 0;
    private short topEdge = 0;
    private short width = 0;
    private short height = 0;
    private short gapSize = 0;
    private byte selected = 0;
    private int textFlags;
    private int layoutFlags;
    //}}}

    //{{{  Components
    private ParagraphText paragraph = null;
    private TextBlock textBlock = null;
    private TableRenderer table = null;
    //}}}

    //{{{  Content
    private Vector items = null;
    //}}}

    //}}}

    //{{{  Constructor
    /**
     * We do not allow an instance of <code>MenuPanel</code> to be constructed without content.
     */
    private MenuPanel() {}
    //}}}

}
