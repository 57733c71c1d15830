import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 *  Little class for storing move info
 */
public class Move {
   public byte source;
   public byte target;
   public byte cards;
   public boolean deal;

   /**
    * No source or target (-1), zero cards, and deal true.
    */
   public Move () {
      this( (byte) -1, (byte) -1, (byte) 0, true );
   }

   public Move( byte source, byte target, byte cards, boolean deal ) {
      this.source = source;
      this.target = target;
      this.cards = cards;
      this.deal = deal;
   }

   public void copyFrom( Move other ) {
      source = other.source;
      target = other.target;
      cards = other.cards;
      deal = other.deal;
   }

   /**
    * Reads must follow writeTo's order: three bytes, then a boolean.
    */
   public void readFrom( DataInputStream dis ) throws IOException {
      source = dis.readByte();
      target = dis.readByte();
      cards = dis.readByte();
      deal = dis.readBoolean();
   }

   public void writeTo( DataOutputStream dos ) throws IOException {
      dos.writeByte( source );
      dos.writeByte( target );
      dos.writeByte( cards );
      dos.writeBoolean( deal );
   }

   // true if that move goes the opposite way with the same card count
   public boolean sameAs( Move that ) {
      return (source == that.target) && (target == that.source) && (cards == that.cards);
   }

   public String toString() {
      return "Move " + cards + " from pile " + source + " to pile " + target + ", face " + deal;
   }
}
