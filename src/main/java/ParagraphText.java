/*
 * Breaks a string into lines with ListMenu.wrapText at a fixed width and draws them one under
 * another in a given font. The lines, the widest line and the total height are cached; setFont
 * marks them stale, and getTextHeight or paint rebuild them before use.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ParagraphText {
   private Font   font       = null;
   private int    anchor     = Graphics.TOP;
   private short  wrapWidth  = -1;
   
   private short  maxLineWidth;
   private short  textHeight;
   private String text       = "";
   private String[] lines;
   /**
    * Starts true so the first getTextHeight or paint lays the text out.
    */
   private boolean layoutDirty = true;
   
   private ParagraphText() {
      // No operation
   }
   
   public ParagraphText( String text, short width, Font font, int anchor ) {
      this.text = text;
      this.setFont( font );
      wrapWidth = width;
      this.setAnchor( anchor );
   }
   
   public void setFont( Font font ) {
      if (font == null)
         throw new IllegalArgumentException( "ParagraphText.setFont( Font font ) called with font == null" );
      
      // Only a different Font object marks the layout stale; setting the same one again keeps the
      // cached lines.
      if (font != this.font) {
         this.font = font;
         layoutDirty = true;
      }
   }
   
   public void setAnchor( int anchor ) {
   int hMask = Graphics.RIGHT|Graphics.HCENTER|Graphics.LEFT;
   
      // Drops any vertical bits and adds TOP, so each line is drawn with its top edge at the
      // current y.
      this.anchor = (hMask //only use horizontal bits...
                 & anchor
                 | Graphics.TOP) 
                 // forcing top as vAnchor value
                 ;
   }
   
   public short getTextHeight() {
      if (layoutDirty)
         layoutLines();
      
      return textHeight;
   }
   
   public short getMaxLineWidth() {
      // Does not lay out: it returns 0 until the first layout and otherwise the width from the
      // last one.
      return maxLineWidth;
   }
   
   public void paint( Graphics g, short x, short y ) {
   short pos = y;
   
      if (layoutDirty)
         layoutLines();
      
      g.setFont( font );
      
      for (int i = 0; i < lines.length; i ++) {
         g.drawString( lines[i], x, pos, anchor );
         // With a font height of 12, three lines are drawn at y, y + 12 and y + 24.
         pos += font.getHeight();
      }
   }
   
   private void layoutLines() {
      lines = ListMenu.wrapText( text, wrapWidth, font );
      maxLineWidth = 0;
      
      for (int i = 0; i < lines.length; i ++) {
      short lw = (short) font.stringWidth( lines[i] );
      
         if (lw > maxLineWidth)
            maxLineWidth = lw;
      }
      
      textHeight = (short) (lines.length * this.font.getHeight());
      layoutDirty = false;
   }
}
