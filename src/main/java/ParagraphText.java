import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ParagraphText {
   private Font   _font      = null;
   private int    _anchor    = Graphics.TOP;
   private short  _spare     = 0;
   private short  _width     = -1;
   
   private short  _maxLineWidth;
   private short  _textHeight;
   private String _text      = "";
   private String[] _lines;
   private boolean _layoutDirty = true;
   
   /**
    * Leaves the text empty and the layout dirty, so only the public constructor is usable from
    * outside.
    */
   private ParagraphText() {
      // No operation
   }
   
   public ParagraphText( String text, short width, Font font, int anchor ) {
      _text = text;
      // setFont throws on null, so a null font stops construction here. Layout is lazy, so setting
      // width afterwards is harmless.
      this.setFont( font );
      _width = width;
      this.setAnchor( anchor );
   }
   
   public void setFont( Font font ) {
      if (font == null)
         throw new IllegalArgumentException( "ParagraphText.setFont( Font font ) called with font == null" );
      
      if (font != _font) {
         // Only a different font marks the layout dirty; text and width are set only in the
         // constructor.
         _font = font;
         _layoutDirty = true;
      }
   }
   
   /**
    * Keeps only the horizontal anchor bits and forces TOP, because paint steps y down by one font
    * height per line. For example, HCENTER|BOTTOM becomes HCENTER|TOP.
    */
   public void setAnchor( int anchor ) {
   int hMask = Graphics.RIGHT|Graphics.HCENTER|Graphics.LEFT;
   
      _anchor = (hMask //only use horizontal bits...
                 & anchor
                 | Graphics.TOP) 
                 // forcing top as vAnchor value
                 ;
   }
   
   public short getTextHeight() {
      if (_layoutDirty)
         layoutLines();
      
      return _textHeight;
   }
   
   /**
    * Does not trigger layout. Until getTextHeight or paint runs, this returns 0 or a stale width.
    */
   public short getMaxLineWidth() {
      return _maxLineWidth;
   }
   
   public void paint( Graphics g, short x, short y ) {
   short pos = y;
   
      if (_layoutDirty)
         layoutLines();
      
      g.setFont( _font );
      
      for (int i = 0; i < _lines.length; i ++) {
         g.drawString( _lines[i], x, pos, _anchor );
         pos += _font.getHeight();
      }
   }
   
   private void layoutLines() {
      _lines = ListMenu.wrapText( _text, _width, _font );
      _maxLineWidth = 0;
      
      for (int i = 0; i < _lines.length; i ++) {
      short lw = (short) _font.stringWidth( _lines[i] );
      
         if (lw > _maxLineWidth)
            _maxLineWidth = lw;
      }
      
      _textHeight = (short) (_lines.length * this._font.getHeight());
      _layoutDirty = false;
   }
}
