/**
 * Pile kinds come from getPileKind. Kind 0 builds the same suit upward from rank 0, kind 1 holds
 * one card, kind 2 builds downward in alternating colours, and kinds 4 and 5 accept nothing.
 */
public abstract class GameBase extends SolitaireGame2 {

    protected abstract boolean layoutCards(boolean compact);

    protected abstract short getCardY(byte pile, byte card);

    protected abstract short getPileX(byte pile);

    protected abstract byte getFirstFoundation();

    protected abstract byte getFirstTableau();

    /**
     * -1 means there is no such pile; kind-1 positions are measured from this value.
     */
    protected byte getFirstFreeCell() {
        return -1;
    }

    protected abstract byte getAdjacentPile(byte pile, byte direction);

    protected abstract boolean isKing(byte id);

    protected abstract void setColumnX(byte column, short x);

    protected abstract byte getFoundationPile(byte index);

    protected short getStackX(byte card) {
        return 0;
    }

    /**
     * Option 10 (0 = assists on): show the suggested target when a pile is picked up.
     */
    protected boolean hintsEnabled() {
        return SaveStore.getOption(10) == 0;
    }

    protected byte cardStep;
    protected byte minCardStep;
    protected byte faceDownStep;
    protected byte minFaceDownStep;
    /** Number of columns laid out across the screen. */
    protected byte columnCount;

    //{{{  startGame
    /**
     * Prepare setup screen.
     */
    public void startGame(final GamePlay play, final short width, final short height, final short[] columnGap, final short[] firstColumnX, final byte columns) {
        // Call super method.
        super.startGame(play, width, height);
        // Set the column count.
        this.columnCount = columns;
        // All other variables are set here....
        cardWidth = 19;
        // These metrics are fixed per layout. cursorOffsetY is derived from cardHeight at the end,
        // so it must stay after this assignment.
        cardHeight = 30;
        cardStep = 11;
        minCardStep = 2;
        faceDownStep = 6;
        minFaceDownStep = 2;
        highlightMarginX = 3;
        highlightMarginY = 3;
        // Calculate the column width.
        final short fullWidth = (short) (cardWidth * columns);
        // Calculate the remaining width.
        final short remainingWidth = (short) (screenWidth - fullWidth);
        // Break up the remaining width into the gaps between columns.
        final short innerWidth = (short) (remainingWidth / (columns + 1));
        // Work out the remainder.
        final short remainder = (short) (remainingWidth % (columns + 1));
        // If the remainder is less than half the number of gaps...
        if (remainder < (columns + 1) / 2) {
            // Use the base inner gap.
            columnGap[0] = innerWidth;
            // Add the modulus to the first starting point...
            firstColumnX[0] = (short) (remainder / 2 + columnGap[0]);
        } else {
            // Increase the width of each inner gap...
            columnGap[0] = (short) (innerWidth + 1);
            // Increase from end to split the remainder.
            firstColumnX[0] = (short) ((((short) (remainingWidth - (columns + 1) * columnGap[0])) / 2) + columnGap[0]);
        }
        // Compute the increment for intermediate Row offsets.
        final short increment = (short) (cardWidth + columnGap[0]);
        // Size the table and set default offsets.
        for (byte i = 0; i < columns; ++i) {
            // Columns leave columns+1 gaps. On a 176 px screen with 7 columns: 176-133 = 43,
            // which gives a gap of 5 with remainder 3, and the first column starts at 3/2+5 = 6.
            // With 8 columns: 24 px over 9 gaps leaves remainder 6, which is at least 9/2, so the
            // gap becomes 3 and the start is (24-27)/2+3 = 2.
            setColumnX(i, (short) (firstColumnX[0] + increment * i));
        }
        // Default the cursor offset to three fifths of the card height.
        cursorOffsetY = (byte) (cardHeight * 3 / 5);
    }
    //}}}

    public boolean isCleared() {
        // The result is true only when all four consecutive piles from getFirstFoundation() report 13.
        final byte foundationOffset = getFirstFoundation();
        if (state.piles[foundationOffset + 0].countUpTo(state.cards, (byte) 13) != 13) {
            return false;
        }
        if (state.piles[foundationOffset + 1].countUpTo(state.cards, (byte) 13) != 13) {
            return false;
        }
        if (state.piles[foundationOffset + 2].countUpTo(state.cards, (byte) 13) != 13) {
            return false;
        }
        if (state.piles[foundationOffset + 3].countUpTo(state.cards, (byte) 13) != 13) {
            return false;
        }
        return true;
    }

    //{{{  moveCursorUp
    /**
     * Move to the pile in the other row.
     */
    public void moveCursorUp() {
        // Get old position.
        byte oldPosition = cursorPile;
        // Get direction.
        byte direction = getAdjacentPile(cursorPile, (byte) 0);
        // Set up default.
        byte out = direction;
        // Search for next producing pile.
        while (!enabledPiles[out]) {
            // Skip to next.
            out = getAdjacentPile(out, (byte) 2);
            // If we've checked them all then abort.
            if (out == direction) {
                // The walk stops when it returns to its starting pile, so it ends only if repeated
                // direction-2 steps cycle back. If no pile is flagged, cursorPile is left unchanged.
                break;
            }
        }
        // If we found a candidate.
        if (enabledPiles[out]) {
            // Remember its value.
            cursorPile = out;
        }
        // If selection has changed.
        if (cursorPile != oldPosition) {
            // Unless selecting a target,
            if (selectedPile != hintSourcePile) {
                // Clear targets.
                clearTargets();
            }
        }
    }
    //}}}

    //{{{  moveCursorDown
    /**
     * Looks for the next direction.
     */
    public void moveCursorDown() {
        // Get old position.
        byte oldPosition = cursorPile;
        // Get direction.
        byte direction =  getAdjacentPile(cursorPile, (byte) 0);
        // Set up default.
        byte out = direction;
        // Search for next producing pile
        while (!enabledPiles[out]) {
            // Skip to next.
            out = getAdjacentPile(out, (byte) 3);
            // If we've checked them all then abort.
            if (out == direction) {
                // This is the same walk as moveCursorUp but uses direction 3.
                break;
            }
        }
        // If we found a candidate.
        if (enabledPiles[out]) {
            // Remember its value.
            cursorPile = out;
        }
        // If selection has changed.
        if (cursorPile != oldPosition) {
            // Unless selecting a target.
            if (selectedPile != hintSourcePile) {
                // Clear targets.
                clearTargets();
            }
        }
    }
    //}}}

    //{{{  moveCursorLeft
    /**
     * Looks for the next direction.
     */
    public void moveCursorLeft() {
        var oldPile = cursorPile;
        var newPile = cursorPile;
        do {
            // The do-while always steps at least once, so the current pile is accepted only after
            // a full cycle back to it.
            newPile = getAdjacentPile(newPile, (byte) 2);
        } while (!enabledPiles[newPile] && newPile != cursorPile);
        // When no other flagged pile lies along direction 2, the search restarts one step past the
        // direction-0 neighbour and walks a full cycle from there.
        if (newPile == cursorPile) {
            byte column = getAdjacentPile(cursorPile, (byte) 0);
            column = getAdjacentPile(column, (byte) 2);
            if (enabledPiles[column]) {
                newPile = column;
            } else {
                var start = column;
                do {
                    column = getAdjacentPile(column, (byte) 2);
                } while (!enabledPiles[column] && column != start);
                if (enabledPiles[column]) {
                    newPile = column;
                }
            }
        }
        cursorPile = newPile;
        if (cursorPile != oldPile) {
            // Targets are cleared only when the selection moved and the selected pile is not the
            // hint source.
            if (selectedPile != hintSourcePile) {
                clearTargets();
            }
        }
    }
    //}}}

    //{{{  moveCursorRight
    public void moveCursorRight() {
        var oldPile = cursorPile;
        var newPile = cursorPile;
        do {
            newPile = getAdjacentPile(newPile, (byte) 3);
        } while (!enabledPiles[newPile] && newPile != cursorPile);
        // This mirrors moveCursorLeft, using direction 3 for steps and direction 1 for the
        // fallback jump.
        if (newPile == cursorPile) {
            byte column = getAdjacentPile(cursorPile, (byte) 1);
            column = getAdjacentPile(column, (byte) 3);
            if (enabledPiles[column]) {
                newPile = column;
            } else {
                var start = column;
                do {
                    column = getAdjacentPile(column, (byte) 3);
                } while (!enabledPiles[column] && column != start);
                if (enabledPiles[column]) {
                    newPile = column;
                }
            }
        }
        cursorPile = newPile;
        if (cursorPile != oldPile) {
            if (selectedPile != hintSourcePile) {
                clearTargets();
            }
        }
    }
    //}}}

    //{{{  getCardPosition
    public Point getCardPosition(final byte pileIndex, final byte position) {
        // A negative card index is treated as 0.
        final byte cardIndex = position >= 0 ? position : 0;

        // choose based on what kind of pile we have
        switch (getPileKind(pileIndex)) {
        case 0:
            {
                // Retrieve the pile number.
                final byte slotIndex = (byte) (pileIndex - getFirstFoundation());
                // Compute and return the location of the pile.
                final Point point = new Point();
                // Kind-0 piles sit over the last four columns: slot 0 is at column columnCount-4, so
                // with 7 columns they occupy 3 to 6.
                point.xCoord = getPileX((byte) (slotIndex + columnCount - 4));
                point.yCoord = topRowY;
                return point;
            }
        case 1:
            {
                // Retrieve the pile number.
                final byte fieldIndex = (byte) (pileIndex - getFirstFreeCell());
                // Compute and return the location of the pile.
                final Point point = new Point();
                point.xCoord = getPileX(fieldIndex);
                point.yCoord = topRowY;
                return point;
            }
        case 2:
            {
                // Retrieve the column number.
                final byte fieldIndex = (byte) (pileIndex - getFirstTableau());
                // Compute and return the location of a card in a column.
                final Point point = new Point();
                point.xCoord = getPileX(fieldIndex);
                // Only kind-2 piles fan their cards vertically; all other kinds sit at topRowY.
                point.yCoord = getCardY(fieldIndex, cardIndex);
                return point;
            }
        case 4:
            // Return the location of the first pile.
            return new Point(getPileX((byte) 0), topRowY);
        case 5:
            {
                // Return the location of a card in the stack.
                Point point = new Point(getStackX(cardIndex), topRowY);
                return point;
            }
        }
        // Should never get this.
        return new Point(0, 0);
    }
    //}}}

    //{{{  addPileElements
    public void addPileElements(final byte pile) {
        switch (getPileKind(pile)) {
        case 0:
            addCardsFromPile(pile, (byte) 1, ImageBank.foundationIcon, reversePileIndex((byte) (pile - getFirstFoundation())), true);
            break;
        case 1:
            addCardsFromPile(pile, (byte) 1, ImageBank.emptyPileIcon, (byte) 1, true);
            break;
        case 2:
            addPileCards(pile, ImageBank.emptyPileIcon, (byte) 0, true);
            break;
        case 4:
            layoutPileCards(pile, (byte) 1, (byte) 11, (byte) 23, (byte) 1, ImageBank.emptyPileIcon, ImageBank.backIcons);
            break;
        case 5:
            // Add the stack cards.
            addCardsFromPile(pile, state.drawsLeft, -1, (byte) 0, true);
            break;
        }
    }
    //}}}

    //{{{  deal
    public void deal() {
        // Clear the compactTopRow flag.
        compactTopRow = false;
        // Clear the barHidden flag.
        barHidden = false;
        // Try the default layout.
        if (layoutCards(false)) {
            return;
        }
        // Allow the bar to be hidden.
        barHidden = true;
        // Flags set before a failed attempt stay set, so later attempts keep them and the third
        // runs with both barHidden and compactTopRow set.
        if (layoutCards(false)) {
            return;
        }
        // Set the compactTopRow flag.
        compactTopRow = true;
        if (layoutCards(false)) {
            return;
        }
        // Try again in compact mode.
        if (layoutCards(true)) {
            return;
        }
        // No layout fits.
        DebugLog.log("WE'VE GOT VERTICAL SPACING PROBLEMS!!!\n");
    }
    //}}}

    //{{{  canMoveRun
    /**
     * Can we move a run from one pile to another?
     */
    protected boolean canMoveRun(final byte fromIndex, final byte toIndex, final byte count) {
        // If not at least one card
        if (count <= 0) {
            // count is the number of cards in the run, and zero or fewer is rejected.
            return false;
        }
        final IndexRing fromPile = getPile(fromIndex);
        final IndexRing toPile = getPile(toIndex);
        // Walk back count cards from the top of the source pile.
        final PileCursor cur = fromPile.reverseIterator(state.cards);
        byte otherID = -1;
        for (int i = 0; i < count; ++i) {
            // After the loop, otherID is the count-th card from the top, the lowest card of the
            // run. This relies on the source holding at least that many cards.
            otherID = cur.advance();
        }
        switch (getPileKind(toIndex)) {
        case 0:
            if (toPile.isEmpty()) {
                // An empty kind-0 pile takes only rank 0 whose suit equals the pile's offset from
                // getFirstFoundation(); e.g. base+2 takes rank 0 of suit 2.
                return (Card.rankOf(otherID) == 0) && (Card.suitOf(otherID) == (toIndex - getFirstFoundation()));
            } else {
                // Get card from pile.
                final byte thisID = toPile.getHead();
                // Otherwise the card must be the same suit and exactly one rank higher than the
                // top card.
                return (Card.rankOf(otherID) == (Card.rankOf(thisID) + 1)) && (Card.suitOf(otherID) == Card.suitOf(thisID));
            }
        case 1:
            // Only empty piles.
            return (toPile.isEmpty() && (!fromPile.isEmpty()) && (count == 1));
        case 2:
            if (toPile.isEmpty()) {
                return isKing(otherID);
            } else {
                // Get card from pile.
                final byte thisID = toPile.getHead();
                // Ensure ranks match and colours alternate between red and black.
                return (Card.rankOf(otherID) == (Card.rankOf(thisID) - 1)) && (Card.isRed(otherID) == Card.isBlack(thisID));
            }
        case 4:
        case 5:
            return false;
        }
        return false;
    }
    //}}}

    protected byte getPileCardHeight(final byte pile) {
        return cardHeight;
    }

    protected byte getCardFrame(byte pile, boolean forCard) {
        return 0;
    }

    //{{{  getTargetOffsetY
    protected byte getTargetOffsetY(final byte pile) {
        return 8;
    }
    //}}}

    //{{{  getCursorOffsetY
    protected byte getCursorOffsetY(final byte pile) {
        return cursorOffsetY;
    }
    //}}}

    //{{{  getLandingSound
    /**
     * Find the sound of a card landing.
     */
    protected int getLandingSound(final byte card, final byte toPile) {
        // If moving to a pile of kind 0.
        if (getPileKind(toPile) == 0) {
            // Get the rank of the card.
            final byte rank = Card.rankOf(card);
            // Choose by rank.
            if (rank < 9) {
                return MessageIds.SOUND_LOW;
            } else if (rank < 12) {
                return MessageIds.SOUND_MIDDLE;
            } else if (rank == 12) {
                return MessageIds.SOUND_HIGH;
            }
        }
        return -1;
    }
    //}}}

    protected byte getCapacity(byte pile) {
        // Get the pile.
        final IndexRing icons = state.piles[pile];
        switch (getPileKind(pile)) {
        // A kind-0 pile scores 1 until a rank-12 card is on top.
        case 0:
            if (icons.isEmpty()) {
                return 1;
            } else if (Card.rankOf(icons.getHead()) < 12) {
                return 1;
            } else {
                return 0;
            }
        case 1:
            if (icons.isEmpty()) {
                return 1;
            } else {
                return 0;
            }
        case 2:
            if (icons.isEmpty()) {
                // An empty kind-2 pile scores 13, and a face-down top card scores 0.
                return 13;
            } else {
                final byte cardIndex = icons.getHead();
                // Use the card's rank if it's face up, else default to 0.
                return state.cards[cardIndex].faceUp ? Card.rankOf(cardIndex) : 0;
            }
        case 4:
        case 5:
            return 0;
        }
        return 0;
    }

    protected void computeSafeRanks(byte[] targets) {
        final IndexRing pile0 = getPile(getFoundationPile((byte)0));
        final IndexRing pile1 = getPile(getFoundationPile((byte)1));
        final IndexRing pile2 = getPile(getFoundationPile((byte)2));
        final IndexRing pile3 = getPile(getFoundationPile((byte)3));
        final byte rank0 = pile0.isEmpty() ? -1 : Card.rankOf(pile0.getHead());
        final byte rank1 = pile1.isEmpty() ? -1 : Card.rankOf(pile1.getHead());
        final byte rank2 = pile2.isEmpty() ? -1 : Card.rankOf(pile2.getHead());
        final byte rank3 = pile3.isEmpty() ? -1 : Card.rankOf(pile3.getHead());
        // Empty piles count as rank -1. Each pair's limit comes from the other pair's minimum,
        // e.g. tops 4,3,2,5 give minBlackRank 2, minRedRank 3, redLimit 4 and blackLimit 5, so
        // targets are 5, 4, 3 and -1.
        final byte minRedRank = rank1 < rank3 ? rank1 : rank3;
        final byte minBlackRank = rank2 < rank0 ? rank2 : rank0;
        final byte redLimit = (byte) (minBlackRank + (minBlackRank > minRedRank + 1 ? 1 : 2));
        final byte blackLimit = (byte) (minRedRank + (minRedRank > minBlackRank + 1 ? 1 : 2));
        targets[0] = (byte) (blackLimit > rank0 ? rank0 + 1 : -1);
        targets[1] = (byte) (redLimit > rank1 ? rank1 + 1 : -1);
        targets[2] = (byte) (blackLimit > rank2 ? rank2 + 1 : -1);
        targets[3] = (byte) (redLimit > rank3 ? rank3 + 1 : -1);
    }

    protected byte findSafeFoundation(byte key, byte[] targets) {
        final byte id = getPile(key).getHead();
        // An empty pile or a face-down top card never matches. Otherwise the suit picks both the
        // target and the foundation pile at the same index, and a -1 target never equals a rank.
        if (id == -1 || !getCard(id).faceUp) {
            return -1;
        }
        final byte rank = Card.rankOf(id);
        switch (Card.suitOf(id)) {
        case 0:
            return rank == targets[0] ? getFoundationPile((byte) 0) : -1;
        case 1:
            return rank == targets[1] ? getFoundationPile((byte) 1) : -1;
        case 2:
            return rank == targets[2] ? getFoundationPile((byte) 2) : -1;
        case 3:
            return rank == targets[3] ? getFoundationPile((byte) 3) : -1;
        default:
            return -1;
        }
    }

}
