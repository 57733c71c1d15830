/**
 * Base for a 13-pile layout. getPileLimit gives each pile its kind code: pile 0 is kind 4, pile 1
 * is kind 5, piles 2 to 5 are kind 0, and piles 6 to 12 are kind 2. Subclasses supply the deal,
 * the scoring tables and the moves for piles 0 and 1.
 */
public abstract class MoveSolver extends GameBase
{
    /**
     * Thirteen rows of four entries, read only through getTableEntry(row, column).
     */
    public static final byte[][] transitionTable = {{ 6, 6, 5, 1 }, { 7, 7, 0, 2 }, { 9, 9, 1, 3 }, { 10, 10, 2, 4 }, { 11, 11, 3, 5 }, { 12, 12, 4, 0 }, { 0, 0, 12, 7 }, { 1, 1, 6, 8 }, { 1, 1, 7, 9 }, { 2, 2, 8, 10 }, { 3, 3, 9, 11 }, { 4, 4, 10, 12 }, { 5, 5, 11, 6 }};
    protected short[][] positions;
    protected short[] rowOffsets;
    protected boolean waiting;
    protected byte[] weights;
    protected byte[] scores;

    public MoveSolver()
    {
        // One row per tableau pile (piles 6 to 12) holding a y value for up to 20 stacked cards.
        // layoutCards skips any pile that needs more than 20 positions.
        positions = new short[7][20];
        rowOffsets = new short[7];
    }

    /**
     * columnCount and cursorPile are set before initBoard runs.
     */
    public void setup(GamePlay game, short x, short y, short[] aShorts, short[] bShorts)
    {
        pileCount = 13;
        hintPile = 6;
        waiting = false;
        super.startGame(game, x, y, aShorts, bShorts, (byte) 7);
    }

    /**
     * Returns how many cards fromIdx can move to toIdx, or 0 when there is no move. The result can
     * be negative, so callers treat any non-zero value as a move and use its absolute value as the
     * card count.
     */
    public byte findMove(byte fromIdx, byte toIdx)
    {
        byte result = 0;
        switch (toIdx)
        {
            case 0:
                result = getBonus(fromIdx);
                break;

            case 1:
                // Only pile 0 can move onto pile 1, and only while it has cards
                if ((fromIdx == 0) && !state.foundations[0].isEmpty())
                {
                    result = getSpecialMove();
                }
                else
                {
                    result = 0;
                }
                break;

            default:
                if (fromIdx == toIdx)
                {
                    // A move to the same tableau pile only turns over
                    // its face down top card.
                    if (getPileLimit(fromIdx) == 2)
                    {
                        if (!getPile(fromIdx).isEmpty())
                        {
                            if (!state.cards[state.foundations[fromIdx].getHead()].faceUp)
                            {
                                result = 1;
                            }
                        }
                    }
                }
                else
                {
                    // Find the shortest sequence that can be moved.
                    byte fromCount = countPending(fromIdx);
                    byte toCount = getHintPileValue(toIdx);

                    // limit is the smaller of the two counts. If either count is 0, the loop never
                    // runs and the result stays 0.
                    byte limit = (fromCount > toCount) ? toCount : fromCount;
                    byte sequenceLength = 1;  // Never try to move 0 cards.
                    while (sequenceLength <= limit)
                    {
                        boolean moveValid = super.canMoveRun(fromIdx, toIdx,
                                               sequenceLength);
                        if (moveValid)
                        {
                            result = sequenceLength;
                            break;
                        }
                        sequenceLength++;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Returns the pile kind code that every switch in this class works from. Indices outside 0 to
     * 12 give -1.
     */
    public byte getPileLimit(byte pileIdx)
    {
        if (pileIdx == 0)
        {
            return 4;
        }
        if (pileIdx == 1)
        {
            return 5;
        }
        if (pileIdx >= 2 && pileIdx <= 5)
        {
            return 0;
        }
        if (pileIdx >= 6 && pileIdx <= 12)
        {
            return 2;
        }
        return -1;
    }

    /**
     * Returns at once when SaveStore.getFoundation(10) is 1. Otherwise it turns over face down
     * tops and, unless waiting is set, keeps performing recorded moves until recordMove finds
     * none. The tops are turned again after each move so newly exposed cards are included.
     */
    public void onNewGame()
    {
        if( SaveStore.getFoundation(10) == 1)
        {
            return;
        }
        moveReservesToFoundation();
        if (waiting)
        {
            return;
        }
        Move move = new Move();
        int numberOfShown = 0;
        while (recordMove(move))
        {
            numberOfShown++;
            // The test is for exactly 4, so the message plays at most once per call.
            if (numberOfShown == 4)
            {
                MessageIds.showMessage(MessageIds.MSG_QUIT);
            }
            super.applyMove(move, false);
            moveReservesToFoundation();
        }
    }

    /**
     * When playFoundationMove moves something, the cursor goes to pile 1, where the moved cards
     * land.
     */
    public void onShow()
    {
        selectedPile = -1;
        if (playFoundationMove() != 0)
        {
            hintPile = 1;
        }
    }

    /**
     * With no selection, a tap either selects a pile whose top card is face up or turns over a
     * face down top. With a selection, the tap tries to move the selected cards to the cursor
     * pile.
     */
    public void onRedo()
    {
        if (selectedPile == -1)
        {
            switch (hintPile)
            {
                case 0:
                    playFoundationMove();
                    break;

                default:
                    if (!state.foundations[hintPile].isEmpty())
                    {
                        if (state.cards[state.foundations[hintPile]
                            .getHead()].faceUp)
                        {
                            selectedPile = hintPile;
                            // We have a selection now.  Go ahead and
                            // recompute the enabled piles.
                            markAllPilesDirty();
                            if (hintsEnabled())
                            {
                                Move move = suggestMove();
                                if (move.toPile != -1)
                                {
                                    savedSourcePile = move.fromPile;
                                    targetPile = move.toPile;
                                }
                            }
                        }
                        else
                        {
                            // If tapping a face down card, auto turn it
                            if (findMove(hintPile, hintPile) != 0)
                            {
                                // Selection, animation and hint flags are cleared before the flip
                                // is applied.
                                state.timeLeft = 0;
                                state.hasSnapshot = false;
                                state.dirty = false;
                                byte autoTurn = 1;
                                applyMove(hintPile, hintPile, autoTurn,
                                    true);
                                MessageIds.showMessage(MessageIds.MSG_WIN);
                            }
                        }
                    }
                    break;
            }
        }
        else
        {
            // With pile 1 selected, tapping pile 0 cancels the selection and plays the pile 0 move
            // instead.
            if ((hintPile == 0) && (selectedPile == 1))
            {
                selectedPile = -1;
                playFoundationMove();
            }
            else
            {
                // Any foundation tap is redirected to the foundation for the card's suit. Suit s
                // maps to pile s + 2, the same mapping as mapColumn. No redirect happens when the
                // top card is face down.
                if (getPileLimit(hintPile) == 0)
                {
                    // Foundation was selected.  Determine correct foundation
                    // pile based on the suit of the card.
                    byte cardIdx = getPile(selectedPile).getHead();
                    if(getCard(cardIdx).faceUp){
                        switch (Card.suitOf(cardIdx))
                        {
                            case 0 :
                                hintPile = 2;
                            break;
                            case 1 :
                                hintPile = 3;
                            break;
                            case 2 :
                                hintPile = 4;
                            break;
                            case 3:
                                hintPile = 5;
                            break;
                            default:
                            break;
                        }
                    }
                }

                // Make sure the move is valid
                byte count = findMove(selectedPile, hintPile);
                // A count of 0 means the move is invalid. The selection is cleared either way.
                if (count > 0)
                {
                    applyMove(selectedPile, hintPile, count, true);
                    MessageIds.showMessage(MessageIds.MSG_WIN);

                    state.dirty = false;
                    state.hasSnapshot = false;
                    state.timeLeft = 0;
                }
                selectedPile = -1;
                markAllPilesDirty();
            }
        }
    }

    public void onHintRequested()
    {
        switch (hintPile)
        {
            case 0:
                // On pile 0, the move is only played when pile 1 is empty.
                if (getPile((byte) 1).isEmpty())
                {
                    playFoundationMove();
                }
                break;

            default:
                Move move = suggestMove();
                if (move.toPile != -1)
                {
                    applyMove(move.fromPile, move.toPile, move.cardCount,
                        move.faceUp);
                    MessageIds.showMessage(MessageIds.MSG_WIN);
                    selectedPile = -1;
                    markAllPilesDirty();
                    onLoad();
                }
                break;
        }
    }

    /**
     * Clears undo and redo, then deals: pass i puts one face up card on pile 6 + i and one face
     * down card on each later pile. Pile 6 + k ends with k face down cards under one face up card,
     * 1 + 2 + ... + 7 = 28 cards in all.
     */
    public void onCardMoved()
    {
        state.undoEnabled = false;
        state.won = false;
        for (byte i = 0; i < 7; i++)
        {
            state.moveCards((byte) 0, (byte)(6 + i),(byte)-1,true);
            for (byte j = (byte)(i+1); j < 7; j++)
            {
                state.moveCards((byte) 0, (byte)(6 + j),(byte)-1,false);
            }
        }
        initDeck();
        selectedPile = -1;
        markAllPilesDirty();
        onLoad();
        state.initDefaults();
        onGameWon();
    }

    public abstract void onGameWon();

    /**
     * When the cursor pile is disabled, the cursor moves to pile 1, then pile 0, then the first
     * enabled pile scanning 6, 7, ..., 12, 0, ..., 5. If no pile is enabled, the cursor stays
     * where it is.
     */
    public void onLoad()
    {
        if (pileNeedsRefresh[hintPile] == false)
        {
            // Select an enabled pile
            if (pileNeedsRefresh[1])
            {
                hintPile = 1;
            }
            else if (pileNeedsRefresh[0])
            {
                hintPile = 0;
            }
            else
            {
                for (byte i = 0; i < pileCount; i++)
                {
                    // (i + 6) % 13 starts the scan at the first tableau pile and wraps round, so i
                    // = 7 gives pile 0.
                    byte newIndex = (byte)((i
                        + 6) % pileCount);
                    if (pileNeedsRefresh[newIndex])
                    {
                        hintPile = newIndex;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps the source and target kinds to an entry of the scores table, so the table needs at
     * least 12 entries. Combinations not handled return -1.
     */
    protected int evaluateMove(byte[] scores, byte from, byte to,
        byte moveCount, byte fToTopIdx, byte fToTopSequenceLength,
        byte[] foundationTop)
    {
        int score = 0;
        byte pileType = getPileLimit(from);
        switch (pileType)
        {
            case 0:
                score = scores[0];
                break;
            case 2:
                pileType = getPileLimit(to);
                switch (pileType)
                {
                    case 0:
                    {
                        // Tableau to foundation scored differently
                        byte cardIdx = getPile(from).getHead();
                        byte targetSuit = Card
                            .suitOf(cardIdx);
                        byte rankIdx = Card.rankOf(cardIdx);
                        // Uses the higher entry only when the target is this suit's own foundation
                        // and the rank equals what getFoundationTops stored for that suit.
                        if ((to == targetSuit + 2) && (rankIdx == foundationTop[targetSuit]))
                        {
                            score = scores[10];
                        }
                        else
                        {
                            score = scores[6];
                        }
                        break;
                    }
                    case 2:
                        if ((to == from) &&
                            !getCard(getPile(from).getHead()).faceUp)
                        {
                            // Turning over a face down card
                            score = scores[11];
                        }
                        else if (getPile(to).isEmpty()
                            && (moveCount == fToTopIdx))
                        {
                            // A whole pile moved onto an empty pile
                            score = scores[1];

                        }
                        else if (moveCount == fToTopSequenceLength)
                        {
                            // All face up cards of the source pile move
                            score = scores[9];
                        }
                        else if ((!getPile(to).isEmpty())
                            && (!getPile(from).isEmpty()))
                        {
                            // Compare the rank of the target card with the
                            // foundation tops of its suit and the opposite suit.
                            byte cardIdx = getPile(to).getHead();
                            byte targetSuit = Card
                                .suitOf(cardIdx);
                            // Example: suit 3 gives (3 + 2) % 4 = 1.
                            byte oppositeSuit = (byte)((targetSuit + 2) % 4);
                            byte targetRank = Card.rankOf(cardIdx);
                            byte otherRank = Card.rankOf(getPile(
                                (byte) (2 + targetSuit)).getHead());
                            byte nextOtherRank = Card
                                .rankOf(getPile((byte) (2 + oppositeSuit))
                                    .getHead());
                            // Example: target rank 5, opposite foundation top rank 4, own
                            // foundation top rank 2. Then lowerRank is 4, it matches only the
                            // opposite top, and scores[7] is used.
                            byte lowerRank = (byte)(targetRank - 1);
                            boolean otherSuitBlocked = (lowerRank == nextOtherRank)
                                && (lowerRank != otherRank);
                            if (otherSuitBlocked)
                            {
                                score = scores[7];
                            }
                            else
                            {
                                score = scores[1];
                            }
                        }
                        else
                        {
                            score = scores[5];
                        }
                        break;
                    default:
                        score = -1;
                        break;
                }
                break;
            case 4:
                score = scores[2];
                break;
            case 5:
                switch (getPileLimit(to))
                {
                    case 0:
                    {
                        byte cardIdx = getPile(from).getHead();
                        byte targetSuit = Card
                            .suitOf(cardIdx);
                        byte rankIdx = Card.rankOf(cardIdx);
                        if ((to == targetSuit + 2) && (rankIdx == foundationTop[targetSuit]))
                        {
                            score = scores[8];
                        }
                        else
                        {
                            score = scores[3];
                        }
                        break;
                    }
                    case 2:
                        score = scores[4];
                        break;
                    case 4:
                        score = scores[2];
                        break;
                    default:
                        score = -1;
                        break;
                }
                break;
            default:
                score = -1;
                break;
        }
        return score;
    }

    /**
     * Returns how many cards can leave the pile. A foundation offers one card unless its top rank
     * is 12. A tableau pile offers its face up run. Pile 0 offers none, and pile 1 offers its top
     * card.
     */
    protected byte countPending(byte pileIdx)
    {
        byte cardCount = 0;
        IndexRing pile = state.foundations[pileIdx];
        byte pileType = getPileLimit(pileIdx);
        switch (pileType)
        {
            case 0:
                if (pile.isEmpty())
                {
                    cardCount = 0;
                }
                else
                {
                    byte rankIdx = Card.rankOf(pile.getHead());
                    if (rankIdx < 12)
                    {
                        cardCount = 1;
                    }
                    else
                    {
                        cardCount = 0;
                    }
                }
                break;

            case 2:
                if (pile.isEmpty())
                {
                    cardCount = 0;
                }
                else
                {
                    // Count the face up cards from the top of the pile
                    PileCursor cardLoop2 = pile.reverseIterator(state.cards);
                    byte nextCard = cardLoop2.advance();
                    // Stops at the first face down card or at the end of the pile, where advance
                    // returns -1.
                    while ((nextCard != -1) && (state.cards[nextCard].faceUp))
                    {
                        cardCount++;
                        nextCard = cardLoop2.advance();
                    }
                }
                break;

            case 4:
                cardCount = 0;
                break;

            case 5:
                if (pile.isEmpty())
                {
                    cardCount = 0;
                }
                else
                {
                    cardCount = 1;
                }
                break;

            default:
                cardCount = 0;
                break;
        }
        return cardCount;
    }

    /**
     * Only considers moves from the cursor pile. The result is a no-arg Move when nothing applies,
     * and callers test toPile != -1 for that.
     */
    protected Move suggestMove()
    {
        // Calculate new move based on the cursor pile
        Move retval = new Move();

        byte fromPileIdx = hintPile;
        if (state.foundations[fromPileIdx].isEmpty())
        {
            // We do not select an empty pile.
        }
        else
        {
            if (state.cards[state.foundations[fromPileIdx]
                .getHead()].faceUp)
            {
                byte topMoveCount = 0;
                int largestScore = -1;

                boolean scored = false;

                // The previous hint target is tried first, so repeated requests keep the same
                // destination while it stays valid.
                if ((targetPile != -1) && (fromPileIdx == savedSourcePile))
                {
                    // Try the last move first.
                    byte toPileIdx = targetPile;
                    topMoveCount = findMove(fromPileIdx, toPileIdx);
                    if (topMoveCount != 0)
                    {
                        retval = new Move(fromPileIdx, toPileIdx,
                            topMoveCount, true);
                        scored = true;
                    }
                }

                if (!scored)
                {
                    // Check all possible moves and keep the best scoring one.
                    byte[] foundationTop = new byte[4];

                    byte fToTopIdx = getPile(fromPileIdx)
                        .indexOf(state.cards, (byte) -1);
                    byte fToTopSequenceLength = countPending(fromPileIdx);
                    computeHintTargets(foundationTop);
                    // Targets start at 2, so piles 0 and 1 are never suggested as destinations.
                    for (byte toPileIdx = 2; toPileIdx < 13; toPileIdx++)
                    {
                        if (toPileIdx != fromPileIdx)
                        {
                            byte findMoveCount = findMove(fromPileIdx,
                                toPileIdx);

                            if (findMoveCount != 0)
                            {
                                byte absMoveCount = (byte) Math
                                    .abs(findMoveCount);

                                int moveValue = evaluateMove(this.scores,
                                    fromPileIdx, toPileIdx, absMoveCount,
                                    fToTopIdx, fToTopSequenceLength,
                                    foundationTop);

                                // On equal scores, the move carrying more cards wins.
                                if ((moveValue > largestScore)
                                    || ((moveValue == largestScore)
                                        && (absMoveCount > topMoveCount)))
                                {
                                    largestScore = moveValue;
                                    topMoveCount = absMoveCount;

                                    scored = true;
                                    // The signed count from findMove is kept. Only the scoring
                                    // uses the absolute value.
                                    retval = new Move(fromPileIdx,
                                        toPileIdx, findMoveCount, true);
                                }
                            }
                        }
                    }
                }

                if (!scored)
                {
                    // Return invalid move
                    retval = new Move();
                }
            }
            else
            {
                // A face down top card can only be turned over
                if (findMove(hintPile, hintPile) != 0)
                {
                    retval = new Move(hintPile, hintPile, (byte) 1, true);
                }
                else
                {
                    retval = new Move();
                }
            }
        }
        return retval;
    }

    protected abstract boolean recordMove(Move move);

    protected abstract int playFoundationMove();

    protected abstract void applyMove(byte fromIdx, byte toIdx,
        byte cardCount, boolean faceUp);

    /**
     * Searches every source and target pair, including same-pile flips, and scores them with
     * weights. A move has to beat BESTVAL, or tie it with more cards. hintFound is set for any
     * such move, while improved and hintDirty need a best score above EPSILON.
     */
    protected void computeBest(int BESTVAL, int EPSILON)
    {
        // Find the best move by full search.
        byte bestPileFrom = 0;
        byte bestPileTo = 0;
        byte bestMove = 0;
        int highestScore = BESTVAL;
        boolean anyValid = false;
        // Mark no best move by default
        state.autoPlay = false;
        state.locked = false;
        byte[] foundationTop = new byte[4];
        computeHintTargets(foundationTop);
        for (byte i = 0; i < pileCount; i++)
        {
            if (!state.foundations[i].isEmpty())
            {
                byte fToTopIdx = getPile(i).indexOf(
                    state.cards, (byte) -1);
                byte fToTopSequenceLength = countPending(i);
                for (byte j = 0; j < pileCount; j++)
                {
                    byte fromPileIdx = i;
                    byte toPileIdx = j;
                    byte findMoveCount = findMove(fromPileIdx, toPileIdx);

                    if (findMoveCount != 0)
                    {
                        byte absMoveCount = (byte) Math.abs(findMoveCount);
                        int moveValue = evaluateMove(this.weights,
                            fromPileIdx, toPileIdx, absMoveCount, fToTopIdx,
                            fToTopSequenceLength, foundationTop);
                        if ((moveValue > highestScore)
                            || ((moveValue == highestScore)
                                && (absMoveCount > bestMove)))
                        {
                            highestScore = moveValue;
                            bestMove = absMoveCount;

                            anyValid = true;
                            bestPileFrom = fromPileIdx;
                            bestPileTo = toPileIdx;
                        }
                    }
                }
            }
        }

        if (anyValid)
        {
            state.locked = true;
            state.lastSource = bestPileFrom;
            state.lastTarget = bestPileTo;
            if (highestScore > EPSILON)
            {
                state.autoPlay = true;
                state.dirty = true;
            }
        }
    }

    protected abstract void initDeck();

    /**
     * Returning 0 here means no pile can move onto pile 0.
     */
    protected byte getBonus(byte fIdx)
    {
        return 0;
    }

    protected abstract byte getSpecialMove();

    /**
     * Turns over the face down top card of each tableau pile, 6 to 12, by performing a one-card
     * move from the pile to itself.
     */
    private void moveReservesToFoundation()
    {
        // Turn over the face down top card of every tableau pile
        byte i;
        for (i = 6; i < 13; i++)
        {
            byte cardIdx = getPile(i).getHead();
            if (cardIdx != -1)
            {
                if (!getCard(cardIdx).faceUp)
                {
                    Move move = new Move(i, i, (byte) 1, true);
                    super.applyMove(move, false);
                }
            }
        }
    }

    protected void setRowOffset(byte rowIndex, short offsetY)
    {
        rowOffsets[rowIndex] = offsetY;
    }

    protected short getPileX(byte rowIndex)
    {
        return rowOffsets[rowIndex];
    }

    protected short getCardY(byte rowIndex, byte columnIndex)
    {
        return positions[rowIndex][columnIndex];
    }

    protected byte getBasePile()
    {
        return 2;
    }

    protected byte getFirstPile()
    {
        return 6;
    }

    protected byte getAdjacentPile(byte rowIndex, byte columnIndex)
    {
        return transitionTable[rowIndex][columnIndex];
    }

    /**
     * Maps a suit 0 to 3 to its foundation pile 2 to 5. Any other value gives -1.
     */
    protected byte getHintPileAt(byte fromColumn)
    {
        switch (fromColumn)
        {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            default:
                return -1;
        }
    }

    protected boolean isKing(byte cardIdx)
    {
        return Card.rankOf(cardIdx) == 12;
    }

    /**
     * Sets the card y positions of the seven tableau piles so each fits in maxPixels, tightening
     * the spacing step by step. Returns false only when even the tightest spacing overflows and
     * tryAlternateSpacing is false.
     */
    protected boolean layoutCards(boolean tryAlternateSpacing)
    {
        short stackStepCur;
        short topY;
        short vDelta;
        short facedDownBottomY;
        short facedUpBottomY;
        short facedUpBottomYAlternate;

        // vDelta is the gap between the first two columns after removing one card width.
        vDelta = (short)(rowOffsets[1] - rowOffsets[0] - cardWidth);

        if (hasHint)
        {
            stackStepCur = (short) rowCount;
        }
        else
        {
            stackStepCur = (short) cardHeight;
        }

        short controlsHeight = 0;
        if (!stockHidden)
        {
            controlsHeight = (short) ImageBank.getImage(
                ImageBank.barRightIcon).getHeight();
        }

        topY = (short)(rowOffsets[0] + stackStepCur + vDelta);
        scoreBase = rowOffsets[0];
        // maxPixels is the height left below topY once the controls banner and the top row offset
        // are taken off.
        short maxPixels = (short)(screenHeight - controlsHeight
            - topY - rowOffsets[0]);
        for (byte i = 0; i < 7; i++)
        {
            byte cardCount = (byte) pileCounts[i + 6].lead;
            // slots[].type is read as the number of face down cards.
            byte faceDownCount = pileCounts[i + 6].value;
            // Three heights are computed for each pile: normal spacing; compressed face down
            // steps; and compressed face down steps plus the minimum step after the first face up
            // card.
            if (cardCount > 1)
            {
                facedDownBottomY = (short)(faceDownCount * margin
                    + (cardCount - 1) * rowCount + cardHeight);
                facedUpBottomY = (short)(faceDownCount * gap
                    + (cardCount - 1) * rowCount + cardHeight);
                facedUpBottomYAlternate = (short)(faceDownCount * gap
                    + (cardCount - 2) * spacing + cardHeight
                    + rowCount);
            }
            else if (cardCount == 1)
            {
                facedDownBottomY = (short)(faceDownCount * margin
                    + cardHeight);
                facedUpBottomY = (short)(faceDownCount * gap
                    + cardHeight);
                facedUpBottomYAlternate = facedUpBottomY;
            }
            else
            {
                if (faceDownCount > 0)
                {
                    facedDownBottomY = (short)((faceDownCount - 1) * margin
                        + cardHeight);
                    facedUpBottomY = (short)((faceDownCount - 1) * gap
                        + cardHeight);
                    facedUpBottomYAlternate = facedUpBottomY;
                }
                else
                {
                    facedDownBottomY = 0;
                    facedUpBottomY = 0;
                    facedUpBottomYAlternate = 0;
                }
            }
            // Shrink the steps when the pile does not fit above maxPixels.
            short stackStep;
            short stackStepTop;
            if (facedDownBottomY > maxPixels)
            {
                if (facedUpBottomYAlternate > maxPixels)
                {
                    if ((facedUpBottomYAlternate - cardHeight
                        + rowCount) <= maxPixels)
                    {
                        stackStep = (short) spacing;
                        stackStepTop = (short) gap;
                    }
                    else
                    {
                        if (!tryAlternateSpacing)
                        {
                            return false;
                        }
                        stackStepTop = 0;
                        stackStep = 1;
                    }
                }
                else if (facedUpBottomY > maxPixels)
                {
                    // This branch needs facedUpBottomY > maxPixels >= the compressed height. Those
                    // two are equal for 0 to 2 cards, so cardCount is at least 3 here and the
                    // divisor is never 0.
                    short remainingPixels = (short)((short)(maxPixels
                        - facedUpBottomYAlternate) / (cardCount - 2));
                    stackStep = (short)(spacing + remainingPixels);
                    stackStepTop = (short) gap;
                }
                else
                {
                    // Reached only when facedDownBottomY > facedUpBottomY. The two differ only
                    // when there is at least one face down card (two or more for an empty pile),
                    // so the divisor is never 0.
                    short remainingPixels = (short)((short)(maxPixels
                        - facedUpBottomY) / faceDownCount);
                    stackStep = (short) rowCount;
                    stackStepTop = (short)(gap + remainingPixels);
                }
            }
            else
            {
                stackStep = (short) rowCount;
                stackStepTop = (short) margin;
            }

            short y = topY;
            // A pile needing more than 20 positions keeps its previous positions.
            if ((cardCount + faceDownCount) > 20)
            {
                continue;
            }
            // An empty pile still gets position 0, so a card dropped on it has a place.
            if ((cardCount + faceDownCount) <= 0)
            {
                // Make sure we have at least one position for bottom positions
                positions[i][0] = y;
            }
            else
            {
                for (byte j = 0; j < faceDownCount; j++)
                {
                    positions[i][j] = y;
                    y += stackStepTop;
                }

                if (cardCount > 0)
                {
                    positions[i][faceDownCount] = y;
                    y += rowCount;
                }

                // Fills every remaining slot up to index 19, so cards added later already have a
                // position.
                for (byte j = 1; (faceDownCount + j) < 20; j++)
                {
                    positions[i][faceDownCount + j] = y;
                    y += stackStep;
                }
            }
        }
        return true;
    }
}
