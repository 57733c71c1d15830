/*
 * Holds one game's state: 32 piles and 52 cards, where each card links to its neighbours through
 * prev and next indices and records its pile in location. dealCards chains every card into pile 0
 * and shuffles it, swapCards relinks two cards while keeping pile ends consistent, and moveCards
 * moves or turns groups of cards. readState and writeState share one fixed field order, and
 * copyFrom copies into objects the constructor already allocated.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GameState
{
	public int gameId;
	public boolean started;
	public boolean ended;
	public boolean won;
	public boolean scoreRecorded;
	IndexRing[] piles = new IndexRing[32];
	Card[] cards = new Card[52];
	short score;
	byte drawsLeft;
	byte savedCursorPile;
	byte moveLimit;
	byte round;
	byte streak;
	byte stuckCount;
	byte hintSource;
	byte hintTarget;
	boolean goodMoveThisPass;
	boolean hintFound;
	boolean hasSnapshot;
	boolean goodMoveFound;
	boolean stuckOnEmptyStock;
	byte bestStreak;
	short bonus;

	Move lastMove = new Move();

	/**
	 * Calls copyFrom on this state's own piles, cards and lastMove instead of taking other's
	 * references, so the arrays keep holding this state's objects.
	 */
	public void copyFrom(GameState other)
	{
		gameId = other.gameId;
		started = other.started;
		ended = other.ended;
		won = other.won;
		scoreRecorded = other.scoreRecorded;
		int i;
		for (i = 0; i < 32; i++)
		{
			piles[i].copyFrom(other.piles[i]);
		}
		for (i = 0; i < 52; i++)
		{
			cards[i].copyFrom(other.cards[i]);
		}
		score = other.score;
		drawsLeft = other.drawsLeft;
		savedCursorPile = other.savedCursorPile;
		moveLimit = other.moveLimit;
		round = other.round;
		streak = other.streak;
		stuckCount = other.stuckCount;
		hintSource = other.hintSource;
		hintTarget = other.hintTarget;
		goodMoveThisPass = other.goodMoveThisPass;
		hintFound = other.hintFound;
		hasSnapshot = other.hasSnapshot;
		goodMoveFound = other.goodMoveFound;
		stuckOnEmptyStock = other.stuckOnEmptyStock;
		bestStreak = other.bestStreak;
		bonus = other.bonus;
		lastMove.copyFrom(other.lastMove);
	}

	/**
	 * resetCards clears the cards and retags the piles, then initDefaults restores the per-game
	 * counters.
	 */
	public void startNewGame()
	{
		resetCards();
		score = 0;
		started = true;
		scoreRecorded = false;
		
		initDefaults();
	}

	/**
	 * Fills every pile and card slot, which copyFrom, readState, writeState and dealCards all use
	 * without null checks.
	 */
	public GameState()
	{
		started = false;
		ended = false;
		won = false;
		bonus = 0;
		round = 0;
		for (byte i = 0; i < 32; i = (byte)(i + 1))
		{
			piles[i] = new IndexRing();
		}
		for (byte j = 0; j < 52; j = (byte)(j + 1))
		{
			cards[j] = new Card();
		}
	}

	/**
	 * Reads in exactly writeState's order: id, four flags, 32 piles, 52 cards, score, eight bytes,
	 * five flags, bestStreak, bonus, lastMove; a change must be made to both methods.
	 */
	public void readState(DataInputStream stream)
		throws IOException
	{
		gameId = stream.readInt();
		started = stream.readBoolean();
		ended = stream.readBoolean();
		won = stream.readBoolean();
		scoreRecorded = stream.readBoolean();
		int i;
		for (i = 0; i < 32; i++)
		{
			piles[i].readFrom(stream);
		}
		for (i = 0; i < 52; i++)
		{
			cards[i].load(stream);
		}
		score = stream.readShort();
		drawsLeft = stream.readByte();
		savedCursorPile = stream.readByte();
		moveLimit = stream.readByte();
		round = stream.readByte();
		streak = stream.readByte();
		stuckCount = stream.readByte();
		hintSource = stream.readByte();
		hintTarget = stream.readByte();
		goodMoveThisPass = stream.readBoolean();
		hintFound = stream.readBoolean();
		hasSnapshot = stream.readBoolean();
		goodMoveFound = stream.readBoolean();
		stuckOnEmptyStock = stream.readBoolean();
		bestStreak = stream.readByte();
		bonus = stream.readShort();
		lastMove.readFrom(stream);
	}

	public void writeState(DataOutputStream stream)
		throws IOException
	{
		stream.writeInt(gameId);
		stream.writeBoolean(started);
		stream.writeBoolean(ended);
		stream.writeBoolean(won);
		stream.writeBoolean(scoreRecorded);
		int i;
		for (i = 0; i < 32; i++)
		{
			piles[i].writeTo(stream);
		}
		for (i = 0; i < 52; i++)
		{
			cards[i].save(stream);
		}
		stream.writeShort(score);
		stream.writeByte(drawsLeft);
		stream.writeByte(savedCursorPile);
		stream.writeByte(moveLimit);
		stream.writeByte(round);
		stream.writeByte(streak);
		stream.writeByte(stuckCount);
		stream.writeByte(hintSource);
		stream.writeByte(hintTarget);
		stream.writeBoolean(goodMoveThisPass);
		stream.writeBoolean(hintFound);
		stream.writeBoolean(hasSnapshot);
		stream.writeBoolean(goodMoveFound);
		stream.writeBoolean(stuckOnEmptyStock);
		stream.writeByte(bestStreak);
		stream.writeShort(bonus);
		lastMove.writeTo(stream);
	}

	public void dealCards(final Sol4p app)
	{
		for (byte i = 0; i < 32; i = (byte)(i + 1))
		{
			piles[i].clear();
		}
		for (byte j = 0; j < 52; j = (byte)(j + 1))
		{
			// Puts all 52 cards into pile 0 as one chain. next links card j to j+1 and prev links
			// it to j-1, with -1 at both ends.
			cards[j].prev = (byte)(j - 1);
			cards[j].next = (byte)(j + 1);
			cards[j].location = 0;
		}
		// Card 51, whose next becomes -1, is the end swapCards would pass to setHead, and card 0,
		// with prev -1, the end it would pass to setTail.
		piles[0].setTailHead((byte)0, (byte)51);
		// The loop gives card 51 a next of 52, past the last index, so both chain ends are set to
		// -1 here.
		cards[0].prev = -1;
		cards[51].next = -1;
		// Four passes, each swapping every card with one picked by Sol4p.randomInt(52); swapCards
		// keeps pile 0's links and ends right.
		for (byte k = 0; k < 4; k = (byte)(k + 1))
		{
			for (byte m = 0; m < 52; m = (byte)(m + 1))
			{
				byte n = (byte)Sol4p.randomInt(52);
				swapCards(m, n);
			}
		}
	}

	/**
	 * The pile's card indices are gathered into an array before any swap, so relinking the chain
	 * cannot change the walk.
	 */
	public void shufflePile(final Sol4p app, final int pileIndex)
	{
		final IndexRing pile = piles[pileIndex];
		final byte cardCount = pile.countUpTo(cards, (byte)(-1));
		final byte[] indices = new byte[cardCount];
		final LinkWalker it = pile.iterator(cards);
		byte n = 0;
		byte index = it.advance();
		while (index != -1)
		{
			indices[n++] = index;
			index = it.advance();
		}
		// Same four passes as dealCards, but partners come from the gathered indices, so every
		// swap stays inside this pile.
		for (byte k = 0; k < 4; ++k)
		{
			for (byte l = 0; l < cardCount; ++l)
			{
				final byte m = (byte)Sol4p.randomInt(cardCount);
				swapCards(indices[l], indices[m]);
			}
		}
		System.gc();
	}

	/**
	 * The sign of count picks the mode: positive cuts count cards as one chain and leaves faceUp
	 * alone, negative moves -count cards one at a time and sets each to faceUp, and zero between
	 * different piles does nothing. With one pile for both, up to |count| cards are turned
	 * instead.
	 */
	public void moveCards(byte fromPile, byte toPile, byte count, boolean faceUp)
	{
		IndexRing src = piles[fromPile];
		IndexRing dst = piles[toPile];

		if (fromPile == toPile)
		{
			PileCursor it = piles[fromPile].reverseIterator(cards);
			byte card = it.advance();
			byte moved = count > 0 ? count : (byte)(-count);
			while ((card != -1) && (moved > 0))
			{
				cards[card].faceUp = faceUp;
				moved = (byte)(moved - 1);
				card = it.advance();
			}
		}
		else if (count > 0)
		{
			// One-element arrays act as out parameters for cutChain; outCount[0] is checked
			// afterwards so nothing is spliced when it is not positive.
			byte[] bottom = new byte[1];
			byte[] top = new byte[1];
			byte[] outCount = new byte[1];
			outCount[0] = count;
			bottom[0] = 0;
			top[0] = 0;
			src.cutChain(cards, outCount, bottom, top);
			if (outCount[0] > 0)
			{
				dst.spliceAfter(cards, bottom[0], top[0]);
			}
		}
		else if (count < 0)
		{
			byte remaining = (byte)(-count);
			// Stops early once src is empty, so fewer than -count cards may move.
			while ((remaining > 0) && (!src.isEmpty()))
			{
				byte card = src.popHead(cards);
				dst.pushHead(cards, card);
				cards[card].faceUp = faceUp;
				remaining = (byte)(remaining - 1);
			}
		}
	}

	public void initDefaults()
	{
		drawsLeft = 1;
		savedCursorPile = 25;
		moveLimit = 0;
		streak = 0;
		stuckCount = 0;
		hintSource = -1;
		hintTarget = -1;
		goodMoveThisPass = true;
		goodMoveFound = false;
		hasSnapshot = false;
		hintFound = false;
		// lastMove gets a fresh Move, so anything still holding the old one no longer shares this
		// state's lastMove.
		lastMove = new Move();
	}

	public void resetCards()
	{
		int i;
		for (i = 0; i < 52; i++)
		{
			cards[i].reset(false);
		}
		for (i = 0; i < 32; i++)
		{
			// Each pile is tagged with its own index, matching the Card.location values swapCards
			// uses to pick piles[location].
			piles[i].setTag((byte)i);
		}
	}

	/**
	 * Swaps where two cards sit: each takes the other's neighbours, pile and face-up flag, so the
	 * face-up state stays with the spot rather than the card.
	 */
	public void swapCards(byte aIndex, byte bIndex)
	{
		byte aNext = cards[aIndex].next;
		byte aPrev = cards[aIndex].prev;
		byte bNext = cards[bIndex].next;
		byte bPrev = cards[bIndex].prev;
		byte aPile = cards[aIndex].location;
		byte bPile = cards[bIndex].location;
		boolean aFlip = cards[aIndex].faceUp;
		boolean bFlip = cards[bIndex].faceUp;

		// Adjacent cards need their own case, or the plain swap would link a card to itself. Here
		// b links to a through next, so afterwards a links to b.
		if (aIndex == bNext)
		{
			DebugLog.assertCondition(aPile == bPile, "swap card inconsistency");
			cards[aIndex].next = bIndex;
			cards[aIndex].prev = bPrev;
			cards[bIndex].next = aNext;
			cards[bIndex].prev = aIndex;
		}
		else if (aIndex == bPrev)
		{
			DebugLog.assertCondition(aPile == bPile, "swap card inconsistency");
			cards[aIndex].next = bNext;
			cards[aIndex].prev = bIndex;
			cards[bIndex].next = aIndex;
			cards[bIndex].prev = aPrev;
		}
		else
		{
			cards[aIndex].next = bNext;
			cards[aIndex].prev = bPrev;
			cards[bIndex].next = aNext;
			cards[bIndex].prev = aPrev;
		}
		// Each outside neighbour, or the pile end when the link is -1, is pointed at the card now
		// in that spot; a neighbour that is the other swapped card is skipped, since its links
		// were set above. For example, a chain P, 7, 3, N by next with a = 3 and b = 7 becomes P,
		// 3, 7, N.
		if (bNext == -1)
		{
			piles[bPile].setHead(aIndex);
		}
		else if (aIndex != bNext)
		{
			cards[bNext].prev = aIndex;
		}
		if (bPrev == -1)
		{
			piles[bPile].setTail(aIndex);
		}
		else if (aIndex != bPrev)
		{
			cards[bPrev].next = aIndex;
		}
		if (aNext == -1)
		{
			piles[aPile].setHead(bIndex);
		}
		else if (bIndex != aNext)
		{
			cards[aNext].prev = bIndex;
		}
		if (aPrev == -1)
		{
			piles[aPile].setTail(bIndex);
		}
		else if (bIndex != aPrev)
		{
			cards[aPrev].next = bIndex;
		}
		cards[aIndex].location = bPile;
		cards[bIndex].location = aPile;
		cards[aIndex].faceUp = bFlip;
		cards[bIndex].faceUp = aFlip;
	}
}
