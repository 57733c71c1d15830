/*
 * Holds one card's link bytes (next, prev, location) and face-up flag, with copy, reset and a
 * binary load/save that use the same four-field order. The static helpers treat a card byte as 13
 * * suit + rank, so values 0 to 51 cover four suits of thirteen ranks.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Card {
	public byte next;

	public byte prev;

	public byte location;

	public boolean faceUp;

	public Card() {
		this.reset(true);
	}

	public void copyFrom(Card other) {
		this.faceUp = other.faceUp;
		this.next = other.next;
		this.prev = other.prev;
		this.location = other.location;
	}

	public void reset(boolean faceUp) {
		this.faceUp = faceUp;
		// -1 in next, prev and location marks an unset card.
		this.next = -1;
		this.prev = -1;
		this.location = -1;
	}

	public void load(DataInputStream stream) throws IOException {
		this.faceUp = stream.readBoolean();
		this.next = stream.readByte();
		this.prev = stream.readByte();
		this.location = stream.readByte();
	}

	public void save(DataOutputStream stream) throws IOException {
		stream.writeBoolean(this.faceUp);
		stream.writeByte(this.next);
		stream.writeByte(this.prev);
		stream.writeByte(this.location);
	}

	/**
	 * Suits 0 and 2 count as black and suits 1 and 3 as red; any other suit value, such as that of
	 * a reset card, is neither.
	 */
	public static boolean isBlack(byte card) {
		byte suit = suitOf(card);
		return suit == 0 || suit == 2;
	}

	public static boolean isRed(byte card) {
		byte suit = suitOf(card);
		return suit == 1 || suit == 3;
	}

	/**
	 * True for a red card of even rank or a black card of odd rank. For example, card 14 is suit 1
	 * and rank 1, so it is red with an odd rank and gives false.
	 */
	public static boolean isRedEvenOrBlackOdd(byte card) {
		boolean red = isRed(card);
		boolean evenRank = rankOf(card) % 2 == 0;
		return red && evenRank || !red && !evenRank;
	}

	/**
	 * Java remainder keeps the sign, so card 27 gives rank 1 but an unset card of -1 gives rank -1
	 * and suit 0.
	 */
	public static byte rankOf(byte card) {
		return (byte) (card % 13);
	}

	public static byte suitOf(byte card) {
		return (byte) (card / 13);
	}

	/**
	 * Inverse of rankOf and suitOf: rank 1 in suit 2 encodes to 27.
	 */
	public static byte encode(byte rank, byte suit) {
		return (byte) (13 * suit + rank);
	}
}
