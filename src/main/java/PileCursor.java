/**
 * Walks a pile's cards by index from the head along prev links, and steps back along next links.
 * previous holds the last index returned; atEnd, set when advance runs past the end, makes the
 * next retreat return that index again without moving.
 */
class PileCursor {
   private byte current;
   private byte previous;
   private boolean atEnd;
   private Card[] cards;

   public PileCursor( Card[] cards, byte head ) {
      this.cards = cards;
      this.current = head;
      this.previous = -1;
      atEnd = false;
   }

   /**
    * Follows prev links. At the end it returns -1 and sets atEnd.
    */
   public byte advance() {
      if (current == -1) {
         atEnd = true;
         return -1;
      }
      
      previous = current;
      current = cards[ current ].prev;
      
      return previous;
   }
   
   public byte retreat() {
      if (atEnd) {
         atEnd = false;
         return previous;
      }
      else
      if (previous == -1)
         return -1;
      
      current = previous;
      previous = cards[ previous ].next;
      
      return previous;
   }
}
