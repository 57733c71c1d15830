/**
 * Runs a solitaire game with 28 tableau slots in four overlapping rows under three peaks, a stock
 * at pile 0 and a waste at pile 1, where slot s is pile s+2. An uncovered slot card moves to the
 * waste when its rank is one above or below the waste card's, wrapping modulo 13. startGame lays
 * out the slots on 19 half-step columns using the static tables, and deal later recomputes the
 * vertical spacing and the anchor height. Every move goes through playMove, which applies it,
 * redeals when the tableau is cleared, can flip newly uncovered face-down cards, and refreshes the
 * hint. Cursor methods walk the columns through columnSlots and stop only on playable piles, and
 * the score multiplies the streak of tableau-to-waste moves by the round number.
 */
public class PyramidGame extends SolitaireGame2 {
// for each of the 19 columns: the slot(s) whose card sits in that column, -1 for none
public static final byte columnSlots[][] = {
				{18, -1}, { 9, -1}, {19,  3}, {10,  0},
	{20,  4}, {11, -1}, {21, -1}, {12, -1}, {22,  5},
	{13,  1}, {23,  6}, {14, -1}, {24, -1}, {15, -1},
	{25,  7}, {16,  2}, {26,  8}, {17, -1}, {27, -1}
};
// for each slot: the two slots that cover it, -1 when nothing covers it
public static final byte coveringSlots[][] = {
	{ 3, 4 }, { 5, 6 }, { 7, 8 }, { 9, 10 }, {10,11 }, 
	{12,13 }, { 13,14}, { 15, 16 }, {16, 17}, {18, 19},
	{19, 20}, {20, 21}, {21, 22}, {22, 23}, {23, 24},
	{24, 25}, {25, 26}, {26, 27}, {-1, -1}, {-1, -1}, 
	{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
	{-1, -1}, {-1, -1}, {-1, -1}
};
// column of each slot
public static final byte columnOfSlot[] = new byte[] {
	3, 9, 15, 
	2, 4, 8, 10, 14, 16, 
	1, 3, 5, 7, 9, 11, 13, 15, 17,
	0, 2, 4, 6, 8, 10, 12, 14, 16, 18
};
// row of each slot
public static final byte rowOfSlot[] = new byte[] {
	0, 0, 0,
	1, 1, 1, 1, 1, 1,
	2, 2, 2, 2, 2, 2, 2, 2, 2,
	3, 3, 3, 3, 3, 3, 3, 3, 3, 3
};

/**
 * Top-left point of the stock fan, with the waste drawn at a fixed offset to its right; startGame
 * sets it and deal revises only its yCoord.
 */
public Point anchor;

/**
 * Top-left point of each tableau slot, indexed by pile minus 2; the constructor creates the Points
 * once, and startGame and deal then overwrite their coordinates in place.
 */
public Point slots[];
	
public PyramidGame() {
	super();
	slots = new Point[28];
	for(int i = 0; i < 28; i++) {
		slots[i] = new Point();
	}
}

public void startGame(GamePlay controller, short width, short height) {
	pileCount = 30;
	gameMode = 3;
	// Pile 25 is slot 23, in column 10 of 0 to 18, so the cursor starts in the middle of the
	// bottom row.
	cursorPile = 25;
	
	super.startGame(controller, width, height);
	backgroundColor = 0x2B99;
	
	cardWidth = 17;
	cardHeight = 27;
	highlightMarginX = 3;
	highlightMarginY = 3;
	
	short startY = 5;
	// For cardHeight 27 this is 10, two fifths of a card.
	cursorOffsetY = (byte)((cardHeight * 2) / 5);
	
	short maxGap = (short)(cardWidth / 3);
	short pyramidWidth = (short)(cardWidth * 10);
	short restWidth = (short)(screenWidth - pyramidWidth);
	short intervalX;
	// The room beside ten cards is split into 11 gaps. With cardWidth 17 on a 240 screen,
	// restWidth is 70 and quotient 6 is at least 5, so the gap is 5 and firstEvenX = (70-45)>>1 = 12.
	short quotient = (short)(restWidth / 11);
	short modulo = (short)(restWidth % 11);
	short firstEvenX;
	if(quotient >= maxGap) {
		intervalX = maxGap;
		firstEvenX = (short)((restWidth - intervalX * 9) >> 1);
	}
	else {
		// Example on a 215 screen: restWidth 45, quotient 4, modulo 1, so the gap is 4 and
		// firstEvenX = 4 + 1/2 = 4.
		if(modulo < 5) {
			intervalX = quotient;
			firstEvenX = (short)(intervalX + modulo / 2);
		}
		else {
			intervalX = (short)(quotient + 1);
			// Example on a 220 screen: restWidth 50, quotient 4, modulo 6, so the gap is 5 and firstEvenX
			// = 5 + (50-55)/2 = 3, because the division truncates toward zero.
			firstEvenX = (short)(intervalX + (short)((restWidth - 11 * intervalX) / 2));
		}
	}
	
	short columnStep = (short)(cardWidth + intervalX);
	short columnX[] = new short[19];
	for(byte i = 0; i < 10; i++) columnX[i * 2] = (short)(firstEvenX + columnStep * i);
	// The odd columns hold nine cards and eight gaps, 9*columnStep - intervalX wide, and are centered
	// on their own.
	short firstOddX = (short)(((screenWidth - (9 * columnStep - intervalX)) >> 1));
	// In the 240 example columnStep is 22 and firstOddX = (240-193)>>1 = 23, half a step right of
	// column 0 at 12, so each odd column sits midway between two even ones.
	for(byte i = 0; i < 9; i++)  columnX[i * 2 + 1] = (short)(firstOddX + columnStep * i);
	
	for(byte i = 0; i < 28; i++) {
		slots[i].xCoord = columnX[columnOfSlot[i]];
		slots[i].yCoord = startY;
		// Slots 2, 8 and 17 end rows 0 to 2, so each row starts 21 pixels lower for cardHeight 27
		// and the rows overlap: y is 5, 26, 47 and 68.
		if(i == 2 || i == 8 || i == 17) startY += (cardHeight * 4) / 5;
	}
	
	// With those numbers startY ends at 68, and the anchor lands at 68 + 54 + 2 = 124.
	short anchorY = (short)(startY + (cardHeight * 2) + 2);
	anchor = new Point(columnX[1], anchorY);
}

/**
 * Returns -1 when the move is allowed and 0 otherwise. From the stock it only needs a card; from
 * any other pile the head ranks must differ by one modulo 13, so ranks 12 and 0 pair because
 * (12+1)%13 = 0.
 */
public byte canPairUp(byte from, byte to) {
	if(from == 0) {
		if(getPile(from).isEmpty()) return 0;
		else return -1;
	}
	byte toRank = Card.rankOf(getPile(to).getHead());
	byte fromRank = Card.rankOf(getPile(from).getHead());
	if((toRank != (fromRank + 1) % 13) 
	&& (toRank != (fromRank + 12) % 13)) return 0;
	return -1;
}

public void playMove(byte from, byte to, byte count, boolean faceUp) {
	super.applyMove(new Move(from, to, count, faceUp), true);
	// playAutoMoves runs before computeHint so that the selection reflects a new round and any forced
	// moves.
	playAutoMoves();
	computeHint();
}

/**
 * These kinds drive the switches in isPlayable, addPileElements and getCardPosition: 4 for the
 * stock, 5 for the waste, 2 for slots.
 */
public byte getPileKind(byte pileIndex) {
	if(pileIndex == 0) return 4;
	if(pileIndex == 1) return 5;
	return 2;
}

public void addForcedMoves() {
	// Each uncovered slot whose head is face down is flipped by a move onto its own pile; unlike
	// playMove, this passes false to applyMove.
	for(byte pile = 2; pile < 30; pile++) {
		byte card = getPile(pile).getHead();
		if(card == -1) continue;
		Card c = getCard(card);
		if(c.faceUp) continue;
		if(isPlayable(pile)) super.applyMove(new Move(pile, pile, (byte)1, true), false);
	}
}

public void playAutoMoves() {
	// A cleared board is reset and redealt, and startRound raises the round number, so play
	// continues into a new round.
	if(isCleared()) {
		state.resetCards();
		state.dealCards(controller.game);
		startRound();
	}
	
	// When option 10 is 1, face-down heads stay down until onSelect flips them.
	if(SaveStore.getOption(10) == 1) return;
	addForcedMoves();
}

public void dealTableau() {
	state.won = false;
	state.ended = false;
	state.round = 0;
	state.bestStreak = 0;
	
	startRound();
}

public void startRound() {
	state.round++;
	// Slots are dealt in index order, and true is passed only for slots 18 to 27, the bottom row.
	for(byte i = 0; i < 28; i++) state.moveCards((byte)0, (byte)(2 + i), (byte)-1, i >= 18);
	// A stock-to-waste move then opens the waste face up, giving canPairUp a card to compare
	// against.
	state.moveCards((byte)0, (byte)1, (byte)-1, true);
	controller.clearHistory();
	updateEnabledPiles();
	placeCursor();
	state.initDefaults();
	computeHint();
}

public boolean isCleared() {
	for(int i = 0; i < 28; i++) {
		if(!state.piles[2 + i].isEmpty()) return false;
	}
	return true;
}

public boolean isStuck() {
	// The game is never stuck while the stock has cards. Otherwise it is stuck only when no
	// playable slot head is one rank from the waste card; for example, waste rank 0 accepts ranks
	// 1 and 12.
	if(state.piles[0].isEmpty()) {
		byte rank = Card.rankOf(getPile((byte)1).getHead());
		int higherRank = (rank + 1) % 13;
		int lowerRank = (rank + 12) % 13;
		for(byte i = 0; i < 28; i++) {
			if(isPlayable((byte)(2 + i))) {
				byte r = Card.rankOf(getPile((byte)(2 + i)).getHead());
				if(r == higherRank || r == lowerRank) return false;
			}
		}
		return true;
	}
	return false;
}

public boolean shouldPromptStuck() {
	return false;
}

public void moveCursorUp() {
	// Up and down both toggle between the stock and state.savedCursorPile, and they jump to the
	// stock only while it has cards.
	if(cursorPile == 0) cursorPile = state.savedCursorPile;
	else if(!getPile((byte)0).isEmpty()) {
		state.savedCursorPile = cursorPile;
		cursorPile = 0;
	}
}

public void moveCursorDown() {
	if(cursorPile == 0) cursorPile = state.savedCursorPile;
	else if(!getPile((byte)0).isEmpty()) {
		state.savedCursorPile = cursorPile;
		cursorPile = 0;
	}
}

public void moveCursorLeft() {
	if(cursorPile == 0) {
		// From the stock, i starts at 18 so the first step wraps to column 0, and the scan picks
		// the leftmost playable column. In each column it checks columnSlots[i][0], the lower
		// slot, before the upper one.
		int i = 18;
		for(int j = 0; j < 19; j++) {
			i = (i + 1) % 19;
			byte newPile = (byte)(columnSlots[i][0] + 2);
			if(isPlayable(newPile)) {
				cursorPile = newPile;
				return;
			}
			byte slot = columnSlots[i][1];
			if(slot != -1) {
				newPile = (byte)(slot + 2);
				if(isPlayable(newPile)) {
					cursorPile = newPile;
					return;
				}
			}
		}
	}
	else {
		int i = cursorPile - 2;
		int j = columnOfSlot[i];
		for(i = 0; i < 19; i++) {
			// Adding 18 modulo 19 steps one column left with wraparound, so 0 goes to 18. The 19th
			// step returns to the starting column.
			j = (j + 18) % 19;
			byte newPile = (byte)(columnSlots[j][0] + 2);
			if(isPlayable(newPile)) {
				cursorPile = newPile;
				return;
			}
			byte slot = columnSlots[j][1];
			if(slot != -1) {
				newPile = (byte)(slot + 2);
				if(isPlayable(newPile)) {
					cursorPile = newPile;
					return;
				}
			}
		}
	}
}

public void moveCursorRight() {
	if(cursorPile == 0) {
		int i = 0;
		for(int j = 0; j < 19; j++) {
			// From the stock, the first step wraps from 0 to column 18, so the scan runs leftward
			// and picks the rightmost playable column.
			i = (i + 18) % 19;
			byte newPile = (byte)(columnSlots[i][0] + 2);
			if(isPlayable(newPile)) {
				cursorPile = newPile;
				return;
			}
			byte slot = columnSlots[i][1];
			if(slot != -1) {
				newPile = (byte)(slot + 2);
				if(isPlayable(newPile)) {
					cursorPile = newPile;
					return;
				}
			}
		}
	}
	else {
		byte i = (byte)(cursorPile - 2);
		byte j = columnOfSlot[i];
		for(i = 0; i < 19; i++) {
			j = (byte)((j + 1) % 19);
			byte newPile = (byte)(columnSlots[j][0] + 2);
			if(isPlayable(newPile)) {
				cursorPile = newPile;
				return;
			}
			byte slot = columnSlots[j][1];
			if(slot != -1) {
				newPile = (byte)(slot + 2);
				if(isPlayable(newPile)) {
					cursorPile = newPile;
					return;
				}
			}
		}
	}
}

public void onSelect() {
	if(cursorPile == 0) {
		// The cursor stays on the stock through placeCursor while the stock still has cards.
		if(canPairUp((byte)0, (byte)1) != 0) {
			MessageIds.playSound(MessageIds.SOUND_MOVE);
			playMove((byte)0, (byte)1, (byte)-1, true);
			placeCursor();
		}
	}
	else {
		Card c = getCard(getPile(cursorPile).getHead());
		if(!c.faceUp) {
			playMove(cursorPile, cursorPile, (byte)1, true);
		}
		else {
			if(canPairUp(cursorPile, (byte)1) != 0) {
				// The sound depends on the streak before this move counts: 0 plays the draw sound,
				// 1 to 4 the low one, 5 to 7 the middle one, and above 7 the high one.
				if(state.streak > 7) MessageIds.playSound(MessageIds.SOUND_HIGH);
				else if(state.streak > 4) MessageIds.playSound(MessageIds.SOUND_MIDDLE);
				else if(state.streak > 0) MessageIds.playSound(MessageIds.SOUND_LOW);
				else MessageIds.playSound(MessageIds.SOUND_DRAW);
                        
				playMove(cursorPile, (byte)1, (byte)-1, true);
				placeCursor();
			}
		}
	}
}

public void onHintRequested() {
	// A hint request acts as a select on the current pile.
	onSelect();
}

public void playStock() {
	if(canPairUp((byte)0, (byte)1) != 0) {
		MessageIds.playSound(MessageIds.SOUND_MOVE);
		playMove((byte)0, (byte)1, (byte)-1, true);
		placeCursor();
	}
}

public boolean isPlayable(byte pileIndex) {
	switch(getPileKind(pileIndex)) {
	case 2: // tableau pile
		{
			if(state.piles[pileIndex].isEmpty()) return false;
			int slot = pileIndex - 2;
			byte cover1 = coveringSlots[slot][0];
			byte cover2 = coveringSlots[slot][1];
			// Each coveringSlots row holds either two -1s or two valid slots, so cover1 and cover2 index a
			// pile only in the second case.
			if(cover1 == -1 && cover2 == -1) return true;
			if(!state.piles[cover1 + 2].isEmpty()) return false;
			if(!state.piles[cover2 + 2].isEmpty()) return false;
			return true;
		}
	case 4: // stock pile
		return !(state.piles[pileIndex].isEmpty());
	case 5: // waste pile
		// The waste is never a source, so cursor scans and computeHint skip pile 1.
		return false;
	}
	return false;
}

public void addPileElements(byte pileIndex) {
	switch(getPileKind(pileIndex)) {
	case 5: // waste pile
		addCardsFromPile(pileIndex, (byte)1, -1, (byte)0, false);
		break;
	case 4: // stock pile
		addPileCards(pileIndex, -1, (byte)0, false);
		break;
	case 2: // tableau pile
		addCardsFromPile(pileIndex, (byte)1, -1, (byte)0, false);
		break;
	}
}

public Point getCardPosition(byte pileIndex, byte position) {
	short fanStep = (short)(cardWidth / 5);
	switch(getPileKind(pileIndex)) {
	case 2:
		return new Point(slots[pileIndex - 2]);
	case 4:
		{
			// With n cards, the card at index n-1 always lands at anchor x + 23*fanStep, so the top
			// stays in place as the pile shrinks. For cardWidth 17, fanStep is 3.
			byte fanShift = (byte)(24 - pileCounts[pileIndex].faceDownCount);
			return new Point(anchor.xCoord + (fanShift + position) * fanStep, anchor.yCoord);
		}
	case 5:
		// This puts pile 1 right of the fan, 24*fanStep + 2*cardWidth = 72+34 = 106 pixels past the
		// anchor for cardWidth 17.
		return new Point(anchor.xCoord + 24 * fanStep + 2 * cardWidth, anchor.yCoord);
	}
	return new Point(0, 0);
}

public void placeCursor() {
	// select the nearest playable pile left or right of the current one
	if(cursorPile == 0) {
		// When the stock is empty the search starts from pile 27, which is slot 25 in column 14.
		if(!getPile((byte)0).isEmpty()) return;
		cursorPile = 27;
	}
	int i = cursorPile - 2;
	int center = columnOfSlot[i];
	
	// i from 2 to 37 gives offsets 1 to 18 from center, left before right at each distance: i=2
	// gives center-1 and i=3 gives center+1. Columns outside 0 to 18 are skipped.
	for(i = 2; i < 38; i++) {
		int j;
		if(i % 2 == 0) j = center - (i / 2); else j = center + (i / 2);
		if(j < 0 || j > 18) continue;
		byte newPile = (byte)(columnSlots[j][0] + 2);
		if(isPlayable(newPile)) { cursorPile = newPile; return; }
		byte slot = columnSlots[j][1];
		if(slot != -1) {
			newPile = (byte)(slot + 2);
			if(isPlayable(newPile)) {cursorPile = newPile; return;}
		}
	}
	// With nothing playable the cursor falls back to the stock and the saved pile becomes 0, so
	// moveCursorUp then stays on pile 0.
	cursorPile = 0;
	state.savedCursorPile = 0;
}

public void computeHint() {
	// The scan runs from pile 29 down, so the highest-numbered pairable slot wins, and the bottom
	// row (piles 20 to 29) comes first. The hint always has source -1 and names only a target.
	for(byte i = 29; i >= 2; i--) {
		if(!isPlayable(i)) continue;
		if(canPairUp(i, (byte)1) == 0) continue;
		state.hintFound = true;
		state.hintSource = -1;
		state.hintTarget = i;
		return;
	}
	// When no slot pairs, a draw from the stock is hinted if the stock has cards.
	if(!getPile((byte)0).isEmpty()) {
		state.hintFound = true;
		state.hintSource = -1;
		state.hintTarget = 0;
	}
	else state.hintFound = false;
}

public void showHint() {
	if(state.hintFound) {
		hintSourcePile = state.hintSource;
		hintTargetPile = state.hintTarget;
		selectedPile = -1;
		updateEnabledPiles();
	}
}

public String getTitle() {
	// Rounds show as round - 1 because startRound has already counted the round in play, so the
	// first round shows 0.
	return PackedResources.getString(77) + "\\n\\n" + 
	PackedResources.getString(79) + " = " + (state.round - 1) + "\\n" +
	PackedResources.getString(80) + " = " + state.bestStreak + "\\n" + 
	PackedResources.getString(83) + "\\n" + getPositiveScore();
}

public byte getPileCardHeight(byte pileIndex) {return cardHeight;}

public byte getCardFrame(byte pileIndex, boolean forCard) {return 0;}

public byte getTargetOffsetY(byte pileIndex) {return 6;}

public byte getCursorOffsetY(byte pileIndex) {return cursorOffsetY;}

protected void deal() {
	byte usedRows = 0;
	for(byte i = 27; i >= 0; i--) {
		if(!getPile((byte)(2 + i)).isEmpty()) {
			// usedRows is the number of rows still holding cards, or 0 when all are empty.
			usedRows = (byte)(rowOfSlot[i] + 1);
			break;
		}
	}
	
	// the left margin of the bottom row is reused as top margin
	short cardGap, barHeight, margin;
	barHeight = (short)ImageBank.getImage(ImageBank.barRightIcon).getHeight();
	margin = slots[18].xCoord;
	short minRowStep, rowStep, fullRowStep;
	fullRowStep = (short)((cardHeight * 4) / 5);
	minRowStep = 2;
	// Slots 18 and 19 sit in columns 0 and 2, one columnStep apart, so cardGap equals intervalX,
	// which is 5 in the 240 example.
	cardGap = (short)(slots[19].xCoord - slots[18].xCoord - cardWidth);
	short totalH;
	totalH = (short)(2 * margin + cardGap + fullRowStep * 3 + (cardHeight * 2) + barHeight);
	rowStep = fullRowStep;
	// Example with margin 12, gap 5, fullRowStep 21, cardHeight 27 and a bar 20 high: totalH =
	// 24+5+63+54+20 = 166. On a 320 screen spare is 154, so the anchor y = 12+63+27+5+77 = 184.
	if(totalH <= screenHeight) {
		short spare = (short)(screenHeight - totalH);
		anchor.yCoord = (short)(margin + fullRowStep * 3 + cardHeight + cardGap + (spare >> 1));
	}
	else {
		totalH = (short)(2 * margin + cardGap + minRowStep * 3 + (cardHeight * 2) + barHeight);
		if(totalH > screenHeight) {
			// The 2-pixel layout is still used when it overshoots the screen by at most cardHeight
			// - fullRowStep, which is 6 for cardHeight 27.
			if(totalH - cardHeight + fullRowStep <= screenHeight) {
				rowStep = minRowStep;
				anchor.yCoord = (short)(margin + minRowStep * 3 + cardHeight + cardGap);
			}
			else {
				// Here rowStep stays at fullRowStep and the anchor keeps its earlier y.
				DebugLog.log("WE'VE GOT VERTICAL SPACING PROBLEMS!!!\n");
			}
		}
		else {
			// With the same numbers on a 160 screen, the compressed layout needs 109, so spare =
			// 51/6 = 8 and extra = 32. With four used rows rowGap = 2 + 8 = 10, below the cap of
			// 21, and the anchor y = 12+6+27+5+32+8 = 90.
			short spare = (short)((short)(screenHeight - totalH) / 6);
			short extra = (short)(4 * spare);
			short rowGap = (short)(minRowStep + (short)(extra / ((usedRows > 0)? usedRows : 1)));
			rowStep = (rowGap > fullRowStep)? fullRowStep : rowGap;
			anchor.yCoord = (short)(margin + minRowStep * 3 + cardHeight + cardGap + extra + spare);
		}
	}

	// The slot ranges 0-2, 3-8, 9-17 and 18-27 match the rows in rowOfSlot.
	for(byte i = 0; i < 3; i++) slots[i].yCoord = margin;
	for(byte i = 3; i < 9; i++) slots[i].yCoord = (short)(margin + rowStep);
	for(byte i = 9; i < 18; i++) slots[i].yCoord = (short)(margin + 2 * rowStep);
	for(byte i = 18; i < 28; i++) slots[i].yCoord = (short)(margin + 3 * rowStep);
}

public short getMoveScore(byte card, byte fromPile, byte toPile, boolean record) {
	short result = 0;
	if(fromPile == 0 && toPile == 1) {
		// A stock draw scores 0, and when recorded it ends the streak.
		if(record) state.streak = 0;
	}
	else if(fromPile != 0 && toPile == 1) {
		if(record) {
			state.streak++;
			if(state.streak > state.bestStreak) state.bestStreak = state.streak;
		}
		// A tableau card to the waste scores streak times round, so the third card in a row during
		// round 2 scores 3*2 = 6. When record is false the streak is not advanced and its current
		// value is used.
		result = (short)(state.streak * state.round);
	}
	return result;
}

public int getLandingSound(byte card, byte toPile) {
	return -1;
}

}
