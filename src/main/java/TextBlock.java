/*
 * Holds lines of text and paints them one under another from (x, y), each a font height apart. The
 * line whose index matches highlightLine gets a filled bar behind it. addLine measures each line
 * with the current font to keep maxWidth, the width of that bar, so widths taken before a later
 * setFont are not recomputed. The alignment flags drive both drawString and where the bar sits.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock
{
    private short x;
    private short y;
    private int flags;
    /**
     * A value that matches no line, such as -1, leaves every line unhighlighted.
     */
    private byte highlightLine;

private Vector lines;
    private Font font;
    private short maxWidth;

    private TextBlock()
    {
    }

    public TextBlock(short xPos, short yPos, int alignment, Font paintFont,
        byte line)
    {
        x = xPos;
        y = yPos;
        setAlignment(alignment);
        setFont(paintFont);
        setHighlight(line);
        maxWidth = 0;
        lines = new Vector();
    }

    public void setX(short xPos)
    {
        x = xPos;
    }

    public void paint(Graphics g)
    {
        byte lineNumber = 0;
        short yPos = y;
        short lineHeight = (short) font.getHeight();

        g.setFont(font);
        Enumeration line = lines.elements();

        while (line.hasMoreElements())
        {
            // Colors are set per line, so a highlighted line draws its text in a different color
            // from the rest.
            if (lineNumber == highlightLine)
            {
                g.setColor(0xFF7F7F00);
                // The bar is as wide as the widest line and centred on the anchor for HCENTER.
                if ((flags & Graphics.HCENTER) != 0)
                {
                    g.fillRect(x - (maxWidth >> 1), yPos, maxWidth,
                        lineHeight);
                }
                else if ((flags & Graphics.LEFT) != 0)
                {
                    g.fillRect(x, yPos, maxWidth, lineHeight);
                }
                else if ((flags & Graphics.RIGHT) != 0)
                {
                    g.fillRect(x - maxWidth, yPos, maxWidth, lineHeight);
                }
                g.setColor(0xFF000000);
            }
            else
            {
                g.setColor(0xFFFFFFFF);
            }
            g.drawString((String) line.nextElement(), x, yPos, flags);
            yPos += lineHeight;
            lineNumber++;
        }
    }

    public void setHighlight(byte line)
    {
        highlightLine = line;
    }

    public void addLine(String line)
    {
        lines.addElement(line);
        short lineWidth = (short) font.stringWidth(line);
        if (lineWidth > maxWidth)
        {
            maxWidth = lineWidth;
        }
    }

    public void setFont(Font nFont)
    {
        if (nFont == null)
        {
            throw new IllegalArgumentException("ParagraphText.setFont( Font font ) called with font == null");
        }
        font = nFont;
    }

    public void setAlignment(int alignment)
    {
        int LEGAL_FLAGS;

        LEGAL_FLAGS = Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT;
        // Only the horizontal bits are kept and TOP is added, so each line is anchored at its top
        // edge. With none of the three bits set, paint draws no bar.
        flags = Graphics.TOP | (LEGAL_FLAGS & alignment);
    }

    public short getWidth()
    {
        return maxWidth;
    }
}
