/*
 * Holds one move as a source pile, a target pile, a card count and a face flag, and copies, stores
 * or compares it. writeTo and readFrom use the same field order, three bytes then one boolean, so
 * each move takes four bytes in a stream and must be read back in that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 *  Little class for storing move info
 */
public class Move {
   public byte fromPile;
   public byte toPile;
   public byte cardCount;
   public boolean faceUp;

   /**
    * No source or target (-1), zero cards, and faceUp true.
    */
   public Move () {
      this( (byte) -1, (byte) -1, (byte) 0, true );
   }

   public Move( byte fromPile, byte toPile, byte cardCount, boolean faceUp ) {
      this.fromPile = fromPile;
      this.toPile = toPile;
      this.cardCount = cardCount;
      this.faceUp = faceUp;
   }

   public void copyFrom( Move other ) {
      fromPile = other.fromPile;
      toPile = other.toPile;
      cardCount = other.cardCount;
      faceUp = other.faceUp;
   }

   public void readFrom( DataInputStream dis ) throws IOException {
      fromPile = dis.readByte();
      toPile = dis.readByte();
      cardCount = dis.readByte();
      faceUp = dis.readBoolean();
   }

   public void writeTo( DataOutputStream dos ) throws IOException {
      dos.writeByte( fromPile );
      dos.writeByte( toPile );
      dos.writeByte( cardCount );
      dos.writeBoolean( faceUp );
   }

   // true if that move goes the opposite way with the same card count
   public boolean isReverseOf( Move that ) {
      // faceUp plays no part here: a move of two cards from pile 3 to pile 5 is the reverse of a
      // move of two cards from pile 5 to pile 3, whatever the face flags.
      return (fromPile == that.toPile) && (toPile == that.fromPile) && (cardCount == that.cardCount);
   }

   public String toString() {
      return "Move " + cardCount + " from pile " + fromPile + " to pile " + toPile + ", face " + faceUp;
   }
}
