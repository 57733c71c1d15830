public class PyramidGame extends SolitaireGame2 {
// for each of the 19 columns: the slot(s) whose card sits in that column, -1 for none
public static final byte adjacencyTable[][] = {
				{18, -1}, { 9, -1}, {19,  3}, {10,  0},
	{20,  4}, {11, -1}, {21, -1}, {12, -1}, {22,  5},
	{13,  1}, {23,  6}, {14, -1}, {24, -1}, {15, -1},
	{25,  7}, {16,  2}, {26,  8}, {17, -1}, {27, -1}
};
// for each slot: the two slots that cover it, -1 when nothing covers it
public static final byte jumpPairs[][] = {
	{ 3, 4 }, { 5, 6 }, { 7, 8 }, { 9, 10 }, {10,11 }, 
	{12,13 }, { 13,14}, { 15, 16 }, {16, 17}, {18, 19},
	{19, 20}, {20, 21}, {21, 22}, {22, 23}, {23, 24},
	{24, 25}, {25, 26}, {26, 27}, {-1, -1}, {-1, -1}, 
	{-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1},
	{-1, -1}, {-1, -1}, {-1, -1}
};
// column of each slot
public static final byte slotOrder[] = new byte[] {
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

public Point anchor;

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
	hintPile = 25;
	
	super.startGame(controller, width, height);
	backgroundColor = 0x2B99;
	
	cardWidth = 17;
	cardHeight = 27;
	highlightMarginX = 3;
	highlightMarginY = 3;
	
	short startY = 5;
	stackOffset = (byte)((cardHeight * 2) / 5);
	
	short xOffset = (short)(cardWidth / 3);
	short pyramidWidth = (short)(cardWidth * 10);
	short restWidth = (short)(screenWidth - pyramidWidth);
	short intervalX;
	// The room beside ten cards is split into 11 gaps. With cardWidth 17 on a 240 screen,
	// restWidth is 70 and quotient 6 is at least 5, so the gap is 5 and x1 = (70-45)>>1 = 12.
	short quotient = (short)(restWidth / 11);
	short modulo = (short)(restWidth % 11);
	short x1;
	if(quotient >= xOffset) {
		intervalX = xOffset;
		x1 = (short)((restWidth - intervalX * 9) >> 1);
	}
	else {
		if(modulo < 5) {
			intervalX = quotient;
			x1 = (short)(intervalX + modulo / 2);
		}
		else {
			intervalX = (short)(quotient + 1);
			// Example on a 220 screen: restWidth 50, quotient 4, modulo 6, so the gap is 5 and x1
			// = 5 + (50-55)/2 = 3, because the division truncates toward zero.
			x1 = (short)(intervalX + (short)((restWidth - 11 * intervalX) / 2));
		}
	}
	
	short width2 = (short)(cardWidth + intervalX);
	short xArray[] = new short[19];
	for(byte i = 0; i < 10; i++) xArray[i * 2] = (short)(x1 + width2 * i);
	// The odd columns hold nine cards and eight gaps, 9*width2 - intervalX wide, and are centered
	// on their own.
	short x2 = (short)(((screenWidth - (9 * width2 - intervalX)) >> 1));
	for(byte i = 0; i < 9; i++)  xArray[i * 2 + 1] = (short)(x2 + width2 * i);
	
	for(byte i = 0; i < 28; i++) {
		slots[i].xCoord = xArray[slotOrder[i]];
		slots[i].yCoord = startY;
		// Slots 2, 8 and 17 end rows 0, 1 and 2. Each following row starts 4/5 of a card lower, 21
		// px for height 27.
		if(i == 2 || i == 8 || i == 17) startY += (cardHeight * 4) / 5;
	}
	
	short anchorY = (short)(startY + (cardHeight * 2) + 2);
	anchor = new Point(xArray[1], anchorY);
}

public byte canPairUp(byte from, byte to) {
	if(from == 0) {
		if(getPile(from).isEmpty()) return 0;
		else return -1;
	}
	byte toRank = Card.rankOf(getPile(to).getHead());
	byte fromRank = Card.rankOf(getPile(from).getHead());
	// Ranks pair when they differ by one modulo 13, so ranks 12 and 0 also pair. A match returns
	// -1 and anything else returns 0. From pile 0 the result only says whether pile 0 still holds
	// cards.
	if((toRank != (fromRank + 1) % 13) 
	&& (toRank != (fromRank + 12) % 13)) return 0;
	return -1;
}

public void playMove(byte from, byte to, byte count, boolean stateChange) {
	Move m = new Move(from, to, count, stateChange);
	super.applyMove(m, true);
	// onNewGame runs before onGameWon so that the selection reflects a new round and any forced
	// moves.
	onNewGame();
	onGameWon();
}

public byte getPileLimit(byte x) {
	if(x == 0) return 4;
	if(x == 1) return 5;
	return 2;
}

public void addForcedMoves() {
	for(byte pile = 2; pile < 30; pile++) {
		byte vi = getPile(pile).getHead();
		if(vi == -1) continue;
		Card c = getCard(vi);
		if(c.faceUp) continue;
		// A face-down top card whose covering slots are empty gets a move from its pile onto
		// itself with count 1.
		if(isPlayable(pile)) super.applyMove(new Move(pile, pile, (byte)1, true), false);
	}
}

public void onNewGame() {
	// A cleared pyramid starts the next round before any forced moves are applied.
	if(hasMovesLeft()) {
		state.resetCards();
		state.dealCards(controller.game);
		startRound();
	}
	
	if(SaveStore.getFoundation(10) == 1) return;
	addForcedMoves();
}

public void onCardMoved() {
	state.undoEnabled = false;
	state.won = false;
	state.moves = 0;
	state.difficulty = 0;
	
	startRound();
}

public void startRound() {
	state.moves++;
	// One card goes from pile 0 to each slot, with the flag true only for slots 18-27. Then one
	// card goes from pile 0 to pile 1.
	for(byte i = 0; i < 28; i++) state.moveCards((byte)0, (byte)(2 + i), (byte)-1, (i >= 18)? true : false);
	state.moveCards((byte)0, (byte)1, (byte)-1, true);
	controller.clearHistory();
	markAllPilesDirty();
	onLoad();
	state.initDefaults();
	onGameWon();
}

/**
 * This returns true only when all 28 slot piles are empty.
 */
public boolean hasMovesLeft() {
	for(int i = 0; i < 28; i++) {
		if(!state.foundations[2 + i].isEmpty()) return false;
	}
	return true;
}

public boolean isDealAvailable() {
	if(state.foundations[0].isEmpty()) {
		byte rank = Card.rankOf(getPile((byte)1).getHead());
		int bigger_rank = (rank + 1) % 13;
		int smaller_rank = (rank + 12) % 13;
		for(byte i = 0; i < 28; i++) {
			if(isPlayable((byte)(2 + i))) {
				byte r = Card.rankOf(getPile((byte)(2 + i)).getHead());
				if(r == bigger_rank || r == smaller_rank) return false;
			}
		}
		return true;
	}
	return false;
}

public boolean isGameWon() {
	return false;
}

public void dealCards() {
	if(hintPile == 0) hintPile = state.redeals;
	else if(!getPile((byte)0).isEmpty()) {
		state.redeals = hintPile;
		hintPile = 0;
	}
}

public void handleAutoMove() {
	if(hintPile == 0) hintPile = state.redeals;
	else if(!getPile((byte)0).isEmpty()) {
		state.redeals = hintPile;
		hintPile = 0;
	}
}

public void onSelectionChanged() {
	PyramidGame g = this;
	if(g.hintPile == 0) {
		int i = 18;
		for(int j = 0; j < 19; j++) {
			// Starting at 18 makes the first column checked 0, and the scan then moves right.
			// Within a column, the first table entry is tried before the second.
			i = (i + 1) % 19;
			byte newPile = (byte)(adjacencyTable[i][0] + 2);
			if(g.isPlayable(newPile)) {
				g.hintPile = newPile;
				return;
			}
			byte row = adjacencyTable[i][1];
			if(row != -1) {
				newPile = (byte)(row + 2);
				if(g.isPlayable(newPile)) {
					g.hintPile = newPile;
					return;
				}
			}
		}
	}
	else {
		int i = g.hintPile - 2;
		int j = slotOrder[i];
		for(i = 0; i < 19; i++) {
			// (j + 18) % 19 steps one column left with wraparound, and after 19 steps the scan
			// ends on the starting column.
			j = (j + 18) % 19;
			byte newPile = (byte)(adjacencyTable[j][0] + 2);
			if(g.isPlayable(newPile)) {
				g.hintPile = newPile;
				return;
			}
			byte row = adjacencyTable[j][1];
			if(row != -1) {
				newPile = (byte)(row + 2);
				if(g.isPlayable(newPile)) {
					g.hintPile = newPile;
					return;
				}
			}
		}
	}
}

public void onUndo() {
	PyramidGame g = this;
	if(g.hintPile == 0) {
		int i = 0;
		for(int j = 0; j < 19; j++) {
			i = (i + 18) % 19;
			byte newPile = (byte)(adjacencyTable[i][0] + 2);
			if(g.isPlayable(newPile)) {
				g.hintPile = newPile;
				return;
			}
			byte row = adjacencyTable[i][1];
			if(row != -1) {
				newPile = (byte)(row + 2);
				if(g.isPlayable(newPile)) {
					g.hintPile = newPile;
					return;
				}
			}
		}
	}
	else {
		byte i = (byte)(g.hintPile - 2);
		byte j = slotOrder[i];
		for(i = 0; i < 19; i++) {
			j = (byte)((j + 1) % 19);
			byte newPile = (byte)(adjacencyTable[j][0] + 2);
			if(g.isPlayable(newPile)) {
				g.hintPile = newPile;
				return;
			}
			byte row = adjacencyTable[j][1];
			if(row != -1) {
				newPile = (byte)(row + 2);
				if(g.isPlayable(newPile)) {
					g.hintPile = newPile;
					return;
				}
			}
		}
	}
}

public void onRedo() {
	PyramidGame g = this;
	if(g.hintPile == 0) {
		if(g.canPairUp((byte)0, (byte)1) != 0) {
			MessageIds.showMessage(MessageIds.MSG_WIN);
			g.playMove((byte)0, (byte)1, (byte)-1, true);
			g.onLoad();
		}
	}
	else {
		Card c = g.getCard(g.getPile(g.hintPile).getHead());
		if(!c.faceUp) {
			g.playMove(g.hintPile, g.hintPile, (byte)1, true);
		}
		else {
			if(g.canPairUp(g.hintPile, (byte)1) != 0) {
				// The streak is read before the move below updates it.
				if(state.timeLeft > 7) MessageIds.showMessage(MessageIds.MSG_HINT);
				else if(state.timeLeft > 4) MessageIds.showMessage(MessageIds.MSG_UNDO);
				else if(state.timeLeft > 0) MessageIds.showMessage(MessageIds.MSG_NEW_GAME);
				else MessageIds.showMessage(MessageIds.MSG_SCORE);
                        
				g.playMove(g.hintPile, (byte)1, (byte)-1, true);
				g.onLoad();
			}
		}
	}
}

public void onHintRequested() {
	onRedo();
}

public void onShow() {
	if(canPairUp((byte)0, (byte)1) != 0) {
		MessageIds.showMessage(MessageIds.MSG_WIN);
		playMove((byte)0, (byte)1, (byte)-1, true);
		onLoad();
	}
}

public boolean isPlayable(byte x) {
	switch(getPileLimit(x)) {
	case 2: // tableau pile
		{
			if(state.foundations[x].isEmpty()) return false;
			int k = x - 2;
			byte r1 = jumpPairs[k][0];
			byte r2 = jumpPairs[k][1];
			// Each jumpPairs row holds either two -1s or two valid slots, so r1 and r2 index a
			// pile only in the second case.
			if(r1 == -1 && r2 == -1) return true;
			if(!state.foundations[r1 + 2].isEmpty()) return false;
			if(!state.foundations[r2 + 2].isEmpty()) return false;
			return true;
		}
	case 4: // waste pile
		return !(state.foundations[x].isEmpty());
	case 5: // reserve pile
		return false;
	}
	return false;
}

public void selectPile(byte fromStack) {
	switch(getPileLimit(fromStack)) {
	case 5: // reserve pile
		addCardsFromPile(fromStack, (byte)1, -1, (byte)0, false);
		break;
	case 4: // waste pile
		addPileCards(fromStack, -1, (byte)0, false);
		break;
	case 2: // tableau pile
		addCardsFromPile(fromStack, (byte)1, -1, (byte)0, false);
		break;
	}
}

public Point getCardPosition(byte fromStack, byte fromIndex) {
	short ow = (short)(cardWidth / 5);
	switch(getPileLimit(fromStack)) {
	case 2:
		return new Point(slots[fromStack - 2]);
	case 4:
		{
			// With n cards, the card at index n-1 always lands at anchor x + 23*ow, so the top
			// stays in place as the pile shrinks. For cardWidth 17, ow is 3.
			byte row = (byte)(24 - pileCounts[fromStack].value);
			return new Point(anchor.xCoord + (row + fromIndex) * ow, anchor.yCoord);
		}
	case 5:
		// This puts pile 1 right of the fan, 24*ow + 2*cardWidth = 72+34 = 106 pixels past the
		// anchor for cardWidth 17.
		return new Point(anchor.xCoord + 24 * ow + 2 * cardWidth, anchor.yCoord);
	}
	return new Point(0, 0);
}

public void onLoad() {
	PyramidGame g = this;
	// select the nearest playable pile left or right of the current one
	if(g.hintPile == 0) {
		if(!g.getPile((byte)0).isEmpty()) return;
		// With pile 0 empty, the search starts from pile 27, which is slot 25 in column 12.
		g.hintPile = 27;
	}
	int i = g.hintPile - 2;
	int center = slotOrder[i];
	
	for(i = 2; i < 38; i++) {
		int j;
		// Offsets run from 1 to 18, left before right: center-1, center+1, center-2, and so on.
		// The center column itself is never tested, and columns outside 0-18 are skipped.
		if(i % 2 == 0) j = center - (i / 2); else j = center + (i / 2);
		if(j < 0 || j > 18) continue;
		byte index = (byte)(adjacencyTable[j][0] + 2);
		if(g.isPlayable(index)) { g.hintPile = index; return; }
		byte row = adjacencyTable[j][1];
		if(row != -1) {
			index = (byte)(row + 2);
			if(g.isPlayable(index)) {g.hintPile = index; return;}
		}
	}
	g.hintPile = 0;
	g.state.redeals = 0;
}

public void onGameWon() {
	// Piles are scanned from 29 down, so the highest-numbered pairable card wins. Pile 0 is chosen
	// only when no slot card pairs.
	for(byte i = 29; i >= 2; i--) {
		if(!isPlayable(i)) continue;
		if(canPairUp(i, (byte)1) == 0) continue;
		state.locked = true;
		state.lastSource = -1;
		state.lastTarget = i;
		return;
	}
	if(!getPile((byte)0).isEmpty()) {
		state.locked = true;
		state.lastSource = -1;
		state.lastTarget = 0;
	}
	else state.locked = false;
}

public void loadState() {
	if(state.locked) {
		savedSourcePile = state.lastSource;
		targetPile = state.lastTarget;
		selectedPile = -1;
		markAllPilesDirty();
	}
}

public String getTitle() {
	return PackedResources.getString(77) + "\\n\\n" + 
	PackedResources.getString(79) + " = " + (state.moves - 1) + "\\n" +
	PackedResources.getString(80) + " = " + state.difficulty + "\\n" + 
	PackedResources.getString(83) + "\\n" + getPositiveScore();
}

public byte getPileIndex(byte index) {return cardHeight;}

public byte getCardFrame(byte fileType, boolean setting) {return 0;}

public byte getCardOffset(byte value) {return 6;}

public byte getNextPile(byte state) {return stackOffset;}

protected void deal() {
	byte maxBatch = 0;
	for(byte i = 27; i >= 0; i--) {
		if(!getPile((byte)(2 + i)).isEmpty()) {
			// maxBatch is the number of rows still holding cards, or 0 when all are empty.
			maxBatch = (byte)(rowOfSlot[i] + 1);
			break;
		}
	}
	
	// the left margin of the bottom row is reused as top margin
	short hintW, hintH, height;
	hintH = (short)ImageBank.getImage(ImageBank.barRightIcon).getHeight();
	height = slots[18].xCoord;
	short heightNarrow, heightMedium, heightWide;
	heightWide = (short)((cardHeight * 4) / 5);
	heightNarrow = 2;
	hintW = (short)(slots[19].xCoord - slots[18].xCoord - cardWidth);
	short totalH;
	// Total height is the top margin twice, one card gap, three row steps, two card heights and
	// the bar icon. With margin 6, gap 5, icon 10 and cardHeight 27 that is 12+5+63+54+10 = 144.
	// On a 160 screen the 16 spare pixels are halved, giving anchor y = 6+63+27+5+8 = 109.
	totalH = (short)(2 * height + hintW + heightWide * 3 + (cardHeight * 2) + hintH);
	heightMedium = heightWide;
	if(totalH <= screenHeight) {
		short spare = (short)(screenHeight - totalH);
		anchor.yCoord = (short)(height + heightWide * 3 + cardHeight + hintW + (spare >> 1));
	}
	else {
		totalH = (short)(2 * height + hintW + heightNarrow * 3 + (cardHeight * 2) + hintH);
		if(totalH > screenHeight) {
			// This branch fits only if one card height is traded for a full row step, and then the
			// rows use 2-pixel steps.
			if(totalH - cardHeight + heightWide <= screenHeight) {
				heightMedium = heightNarrow;
				anchor.yCoord = (short)(height + heightNarrow * 3 + cardHeight + hintW);
			}
			else {
				DebugLog.log("WE'VE GOT VERTICAL SPACING PROBLEMS!!!\n");
			}
		}
		else {
			// When only 2-pixel row steps fit, one sixth of the leftover goes below the pyramid.
			// The other four sixths are shared by the occupied rows, capped at the full step.
			// Example: 33 leftover and 4 rows give spare 5, extra 20 and a row gap of 2+20/4 = 7.
			short spare = (short)((short)(screenHeight - totalH) / 6);
			short extra = (short)(4 * spare);
			short rowGap = (short)(heightNarrow + (short)(extra / ((maxBatch > 0)? maxBatch : (byte)1)));
			heightMedium = (rowGap > heightWide)? heightWide : rowGap;
			anchor.yCoord = (short)(height + heightNarrow * 3 + cardHeight + hintW + extra + spare);
		}
	}

	for(byte i = 0; i < 3; i++) slots[i].yCoord = height;
	for(byte i = 3; i < 9; i++) slots[i].yCoord = (short)(height + heightMedium);
	for(byte i = 9; i < 18; i++) slots[i].yCoord = (short)(height + 2 * heightMedium);
	for(byte i = 18; i < 28; i++) slots[i].yCoord = (short)(height + 3 * heightMedium);
}

public short getStackOffset(byte from, byte higherPile, byte moveSize, boolean stateChange) {
	short result = 0;
	if(higherPile == 0 && moveSize == 1) {
		if(stateChange) state.timeLeft = 0;
	}
	else if(higherPile != 0 && moveSize == 1) {
		if(stateChange) {
			state.timeLeft++;
			if(state.timeLeft > state.difficulty) state.difficulty = state.timeLeft;
		}
		// Example: a streak of 3 in round 2 scores 6.
		result = (short)(state.timeLeft * state.moves);
	}
	return result;
}

public int getMoveCost(byte fstack, byte tstack) {
	return -1;
}

}
