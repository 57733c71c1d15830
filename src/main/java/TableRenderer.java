/*
 * Draws a table of strings in one font, one row per font line, each column placed at a fraction of
 * the given width and aligned left, centered or right, with one optional highlighted row. Setters
 * that change layout inputs mark it dirty, so getHeight and paint recompute column count and
 * height lazily.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TableRenderer
{
   private byte[] columnOffsets;
   private byte[] columnAlign;
   private String[][] cells;

   private short totalHeight;
   private Font font;

   private byte selectedRow = -1;
   private boolean dirty=true;
   private int columnCount;


   private TableRenderer()
   {
   }


   public TableRenderer(Font aFont, byte[] offsets, byte[] alignments, String[][] aTable, byte aSelectedRow)
   {
      setColumnOffsets(offsets);
      setColumnAlign(alignments);
      setCells(aTable);
      setFont(aFont);
      setSelectedRow(aSelectedRow);
   }


   public void setFont(Font aFont)
   {
      if(aFont != font)
      {
         font = aFont;
         dirty = true;
      }
   }
  
  
   /**
    * Selection does not affect measurement, so the layout stays clean.
    */
   public void setSelectedRow(byte aSelectedRow)
   {
      selectedRow = aSelectedRow;
   }



   public void setColumnOffsets(byte[] offsets)
   {
      columnOffsets = offsets;
      dirty = true;
   }



   public void setColumnAlign(byte[] alignments)
   {
      columnAlign = alignments;
      dirty = true;
   }



   public void setCells(String[][] strings)
   {
      cells = strings;
      dirty = true;
   }



   private void measure()
   {
      // columnCount is the smallest of the offset, alignment and every row length, so no column
      // index runs past any array.
      columnCount = columnOffsets.length;
      if(columnAlign.length < columnCount)
         columnCount = columnAlign.length;
      for(int i=0; i<cells.length; i++)
         if(cells[i].length < columnCount)
            columnCount = cells[i].length;
      // E.g. 5 rows with a 12-pixel font give 60.
      totalHeight = (short)(cells.length * font.getHeight());
      dirty = false;
   }



   public short getHeight()
   {
      if(dirty)
         measure();
      return totalHeight;
   }



   public void paint(Graphics g, short x, short y, short w)
   {
      int cellX, cellY;
      short rowHeight;
      int anchor;

      if(dirty)
         measure();
      g.setFont(font);
      rowHeight = (short)font.getHeight();
      // The selected row gets a filled band here, and its text is later drawn in a different
      // colour.
      if((selectedRow >= 0) && (selectedRow < cells.length))
      {
         g.setColor(0xffffffff);
         g.fillRect(x, y + selectedRow * rowHeight, w, rowHeight);
      }
      for(int col=0; col<columnCount; col++)
      {
         // determine x position and anchor for text
         cellY = y;
         // Offsets are sixteenths of the width: w 160 and offset 8 give x plus 80.
         cellX = x + ((w * columnOffsets[col]) >> 4);
         switch(columnAlign[col])
         {
            case 0:
               anchor = Graphics.TOP | Graphics.LEFT;
               break;
            case 1:
               anchor = (Graphics.TOP | Graphics.HCENTER);
               break;
            case 2:
               anchor = Graphics.TOP | Graphics.RIGHT;
               break;
            // Unknown alignment values fall back to left.
            default:
               anchor = Graphics.TOP | Graphics.LEFT;
         }
         // paint all cells of this column
         for(int row=0; row<cells.length; row++)
         {
            if(row == selectedRow)
               g.setColor(0xff00007f);
            else
               g.setColor(0xffffffff);
            g.drawString(cells[row][col], cellX, cellY, anchor);
            cellY += rowHeight;
         }
      }
   }

}
