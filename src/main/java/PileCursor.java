class PileCursor {
   private byte next;
   private byte prev;
   private boolean pending;
   private Card[] pack;

   public PileCursor( Card[] pack, byte head ) {
      this.pack = pack;
      this.next = head;
      this.prev = (byte) -1;
      pending = false;
   }

   /**
    * Follows next links. At the end it returns -1 and sets pending.
    */
   public byte advance() {
      if (next == -1) {
         pending = true;
         return -1;
      }
      
      prev = next;
      next = pack[ next ].prev;
      
      return prev;
   }
   
   /**
    * Right after the end was reached, this returns the last card without moving. Otherwise it
    * steps back one link and returns the card before the one last returned.
    */
   public byte retreat() {
      if (pending) {
         pending = false;
         return prev;
      }
      else
      if (prev == -1)
         return -1;
      
      next = prev;
      prev = pack[ prev ].next;
      
      return prev;
   }
}
