/**
 * Base for a 13-pile layout. getPileKind gives each pile its kind code: pile 0 is kind 4, pile 1
 * is kind 5, piles 2 to 5 are kind 0, and piles 6 to 12 are kind 2. Subclasses supply the deal,
 * the scoring tables and the moves for piles 0 and 1.
 */
public abstract class MoveSolver extends GameBase
{
    /**
     * Thirteen rows of four entries, read only through getAdjacentPile(pile, direction).
     */
    public static final byte[][] adjacentPiles = {{ 6, 6, 5, 1 }, { 7, 7, 0, 2 }, { 9, 9, 1, 3 }, { 10, 10, 2, 4 }, { 11, 11, 3, 5 }, { 12, 12, 4, 0 }, { 0, 0, 12, 7 }, { 1, 1, 6, 8 }, { 1, 1, 7, 9 }, { 2, 2, 8, 10 }, { 3, 3, 9, 11 }, { 4, 4, 10, 12 }, { 5, 5, 11, 6 }};
    /**
     * Per-column y coordinates for up to 20 card slots. layoutCards fills them for the seven
     * tableau columns and getCardY reads them.
     */
    protected short[][] positions;
    /**
     * The x of each of the seven columns, set through setColumnX. layoutCards also reads
     * columnX[0] as the top and bottom margin, and columnX[1] - columnX[0] to get the gap between
     * rows.
     */
    protected short[] columnX;
    /**
     * While set, playAutoMoves still turns over face down tableau tops but performs no automatic
     * moves.
     */
    protected boolean autoMovesPaused;
    /**
     * Table that computeBest passes to evaluateMove, which reads its indexes 0 to 11.
     */
    protected byte[] weights;
    /**
     * Table that suggestMove passes to evaluateMove, so player hints can rank moves differently
     * from computeBest.
     */
    protected byte[] scores;

    public MoveSolver()
    {
        // Seven rows match the seven tableau columns, and 20 slots bound a column. layoutCards
        // skips any column holding more than 20 cards.
        positions = new short[7][20];
        columnX = new short[7];
    }

    /**
     * pileCount and cursorPile are set before startGame runs.
     */
    public void setup(GamePlay game, short width, short height, short[] columnGap, short[] firstColumnX)
    {
        pileCount = 13;
        // Pile 6 is the first tableau pile, as getFirstTableau also returns.
        cursorPile = 6;
        autoMovesPaused = false;
        super.startGame(game, width, height, columnGap, firstColumnX, (byte) 7);
    }

    /**
     * Returns how many cards a move from fromIdx to toIdx would carry, or 0 when there is no such
     * move. Targets 0 and 1 go to the subclass hooks, so the count can be whatever findRedealMove
     * or findDrawMove return; suggestMove and computeBest take its absolute value. Every other
     * target is either a tableau flip or a run that canMoveRun checks.
     */
    public byte findMove(byte fromIdx, byte toIdx)
    {
        byte result = 0;
        switch (toIdx)
        {
            case 0:
                result = findRedealMove(fromIdx);
                break;

            case 1:
                // Only pile 0 can move onto pile 1, and only while it has cards
                if ((fromIdx == 0) && !state.piles[0].isEmpty())
                {
                    result = findDrawMove();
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
                    if (getPileKind(fromIdx) == 2)
                    {
                        if (!getPile(fromIdx).isEmpty())
                        {
                            if (!state.cards[state.piles[fromIdx].getHead()].faceUp)
                            {
                                result = 1;
                            }
                        }
                    }
                }
                else
                {
                    // Find the shortest sequence that can be moved.
                    byte fromCount = countMovable(fromIdx);
                    byte toCount = getCapacity(toIdx);

                    // Example: a tableau pile with 4 face up cards and a target with capacity 2
                    // give limit 2. Only runs of 1 and 2 cards are tried, and the loop returns the
                    // first length canMoveRun accepts.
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
     * Any index outside 0 to 12 yields -1. evaluateMove then scores the move -1 and countMovable
     * returns 0.
     */
    public byte getPileKind(byte pileIdx)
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
     * Returns at once when SaveStore.getOption(10) is 1. Otherwise it turns over face down
     * tops and, unless autoMovesPaused is set, keeps performing automatic moves until findAutoMove finds
     * none. The tops are turned again after each move so newly exposed cards are included.
     */
    public void playAutoMoves()
    {
        if( SaveStore.getOption(10) == 1)
        {
            return;
        }
        // Tops are turned over before the pause check, so they still flip while auto moves are
        // paused.
        turnOverTableauTops();
        if (autoMovesPaused)
        {
            return;
        }
        // One Move object is reused, and findAutoMove fills its fields on each pass of the loop.
        Move move = new Move();
        int numberOfShown = 0;
        while (findAutoMove(move))
        {
            numberOfShown++;
            // The test is for exactly 4, so the sound plays at most once per call.
            if (numberOfShown == 4)
            {
                MessageIds.playSound(MessageIds.SOUND_AUTO_PLAY);
            }
            // Calls the base class's Move version rather than the four-argument applyMove, which
            // SolitaireVariant overrides to run playAutoMoves and computeHint again.
            super.applyMove(move, false);
            turnOverTableauTops();
        }
    }

    /**
     * When playStockMove moves something, the cursor goes to pile 1, where the moved cards
     * land.
     */
    public void playStock()
    {
        selectedPile = -1;
        if (playStockMove() != 0)
        {
            cursorPile = 1;
        }
    }

    /**
     * Handles a tap on cursorPile. With no selection it draws from pile 0, selects a non-empty
     * pile whose top is face up, or flips a face down top. With a selection it either draws (pile
     * 1 selected and pile 0 tapped) or tries to move the selection onto cursorPile, and in both
     * cases it ends with no selection.
     */
    public void onSelect()
    {
        if (selectedPile == -1)
        {
            switch (cursorPile)
            {
                case 0:
                    playStockMove();
                    break;

                default:
                    if (!state.piles[cursorPile].isEmpty())
                    {
                        if (state.cards[state.piles[cursorPile]
                            .getHead()].faceUp)
                        {
                            selectedPile = cursorPile;
                            // We have a selection now.  Go ahead and
                            // recompute the enabled piles.
                            updateEnabledPiles();
                            // suggestMove works from cursorPile, which equals selectedPile here.
                            // Its answer is kept in hintSourcePile and hintTargetPile, and the
                            // next suggestMove from the same pile tries that target first.
                            if (hintsEnabled())
                            {
                                Move move = suggestMove();
                                if (move.toPile != -1)
                                {
                                    hintSourcePile = move.fromPile;
                                    hintTargetPile = move.toPile;
                                }
                            }
                        }
                        else
                        {
                            // If tapping a face down card, auto turn it
                            if (findMove(cursorPile, cursorPile) != 0)
                            {
                                // The streak and the good-move flags are cleared before the flip
                                // is applied.
                                state.streak = 0;
                                state.hasSnapshot = false;
                                state.goodMoveThisPass = false;
                                byte autoTurn = 1;
                                // Count 1 with the same source and target is the flip that
                                // findMove just reported.
                                applyMove(cursorPile, cursorPile, autoTurn,
                                    true);
                                MessageIds.playSound(MessageIds.SOUND_MOVE);
                            }
                        }
                    }
                    break;
            }
        }
        else
        {
            // With pile 1 selected, tapping pile 0 cancels the selection and draws instead of
            // moving.
            if ((cursorPile == 0) && (selectedPile == 1))
            {
                selectedPile = -1;
                playStockMove();
            }
            else
            {
                // A tap on any foundation is redirected to foundation 2 + suit of the selected top
                // card, so the player need not hit the matching one. Example: a suit 3 card with
                // pile 2 tapped sends the move to pile 5.
                if (getPileKind(cursorPile) == 0)
                {
                    // Foundation was selected.  Determine correct foundation
                    // pile based on the suit of the card.
                    byte cardIdx = getPile(selectedPile).getHead();
                    if(getCard(cardIdx).faceUp){
                        switch (Card.suitOf(cardIdx))
                        {
                            case 0 :
                                cursorPile = 2;
                            break;
                            case 1 :
                                cursorPile = 3;
                            break;
                            case 2 :
                                cursorPile = 4;
                            break;
                            case 3:
                                cursorPile = 5;
                            break;
                            default:
                            break;
                        }
                    }
                }

                // Make sure the move is valid
                byte count = findMove(selectedPile, cursorPile);
                if (count > 0)
                {
                    applyMove(selectedPile, cursorPile, count, true);
                    MessageIds.playSound(MessageIds.SOUND_MOVE);

                    // Here the flags are cleared after the move is applied, while the flip branch
                    // clears them before applying.
                    state.goodMoveThisPass = false;
                    state.hasSnapshot = false;
                    state.streak = 0;
                }
                selectedPile = -1;
                updateEnabledPiles();
            }
        }
    }

    /**
     * On pile 0, a hint draws only when pile 1 is empty. On any other pile the suggested move is
     * applied at once. The selection is then dropped, the enabled piles are recomputed and the
     * cursor is moved off a pile that is no longer enabled.
     */
    public void onHintRequested()
    {
        switch (cursorPile)
        {
            case 0:
                if (getPile((byte) 1).isEmpty())
                {
                    playStockMove();
                }
                break;

            default:
                Move move = suggestMove();
                if (move.toPile != -1)
                {
                    applyMove(move.fromPile, move.toPile, move.cardCount,
                        move.faceUp);
                    MessageIds.playSound(MessageIds.SOUND_MOVE);
                    selectedPile = -1;
                    updateEnabledPiles();
                    placeCursor();
                }
                break;
        }
    }

    /**
     * Clears won and ended, then deals: pass i puts one face up card on pile 6 + i and one face
     * down card on each later pile. Pile 6 + k ends with k face down cards under one face up card,
     * 1 + 2 + ... + 7 = 28 cards in all.
     */
    public void dealTableau()
    {
        state.won = false;
        state.ended = false;
        for (byte i = 0; i < 7; i++)
        {
            state.moveCards((byte) 0, (byte)(6 + i),(byte)-1,true);
            for (byte j = (byte)(i+1); j < 7; j++)
            {
                state.moveCards((byte) 0, (byte)(6 + j),(byte)-1,false);
            }
        }
        // finishDeal is the subclass hook, which SolitaireVariant uses to set the starting score.
        finishDeal();
        selectedPile = -1;
        updateEnabledPiles();
        placeCursor();
        state.initDefaults();
        computeHint();
    }

    public abstract void computeHint();

    /**
     * Keeps the cursor where it is if that pile is enabled. Otherwise it prefers pile 1, then pile
     * 0, then the first enabled pile scanning from 6. With pileCount 13, i = 0..12 gives (i + 6) %
     * 13 = 6, 7, ..., 12, 0, 1, ..., 5. If no pile is enabled, the cursor stays put.
     */
    public void placeCursor()
    {
        if (enabledPiles[cursorPile] == false)
        {
            // Select an enabled pile
            if (enabledPiles[1])
            {
                cursorPile = 1;
            }
            else if (enabledPiles[0])
            {
                cursorPile = 0;
            }
            else
            {
                for (byte i = 0; i < pileCount; i++)
                {
                    byte newIndex = (byte)((i
                        + 6) % pileCount);
                    if (enabledPiles[newIndex])
                    {
                        cursorPile = newIndex;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Maps a move to one entry of a 12-entry table, chosen by the kinds of its source and target.
     * A foundation source uses 0, tableau to foundation uses 10 or 6, and tableau to tableau uses
     * 11, 1, 9, 7 or 5. Pile 0 as the source uses 2. Pile 1 uses 8 or 3 onto a foundation, 4 onto
     * a tableau and 2 onto pile 0. Any other combination scores -1. moveCount, fromPileSize and
     * fromRunLength matter only for tableau to tableau moves.
     */
    protected int evaluateMove(byte[] scores, byte from, byte to,
        byte moveCount, byte fromPileSize, byte fromRunLength,
        byte[] foundationTop)
    {
        int score = 0;
        byte pileType = getPileKind(from);
        switch (pileType)
        {
            case 0:
                score = scores[0];
                break;
            case 2:
                // pileType is reused here for the target's kind.
                pileType = getPileKind(to);
                switch (pileType)
                {
                    case 0:
                    {
                        // Tableau to foundation scored differently
                        byte cardIdx = getPile(from).getHead();
                        byte cardSuit = Card
                            .suitOf(cardIdx);
                        byte rankIdx = Card.rankOf(cardIdx);
                        // Uses the higher entry only when the target is this suit's own foundation
                        // and the rank equals what computeSafeRanks stored for that suit.
                        if ((to == cardSuit + 2) && (rankIdx == foundationTop[cardSuit]))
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
                        // The branches are tried in order: flip, whole pile onto an empty pile,
                        // every face up card, a comparison against the target's foundations, and
                        // otherwise scores[5]. A whole pile that moves is also its full face up
                        // run, so the earlier test decides it.
                        if ((to == from) &&
                            !getCard(getPile(from).getHead()).faceUp)
                        {
                            // Turning over a face down card
                            score = scores[11];
                        }
                        else if (getPile(to).isEmpty()
                            && (moveCount == fromPileSize))
                        {
                            // A whole pile moved onto an empty pile
                            score = scores[1];

                        }
                        else if (moveCount == fromRunLength)
                        {
                            // All face up cards of the source pile move
                            score = scores[9];
                        }
                        else if ((!getPile(to).isEmpty())
                            && (!getPile(from).isEmpty()))
                        {
                            // Compare the rank of the target card with the
                            // foundation tops of its suit and the other suit of its colour.
                            byte cardIdx = getPile(to).getHead();
                            byte targetSuit = Card
                                .suitOf(cardIdx);
                            // Suits 0 and 2 pair up, as do 1 and 3: (1 + 2) % 4 = 3 and (3 + 2) %
                            // 4 = 1.
                            byte sameColourSuit = (byte)((targetSuit + 2) % 4);
                            byte targetRank = Card.rankOf(cardIdx);
                            // The foundation of suit s is pile 2 + s, the same mapping
                            // getFoundationPile uses.
                            byte ownTopRank = Card.rankOf(getPile(
                                (byte) (2 + targetSuit)).getHead());
                            byte sameColourTopRank = Card
                                .rankOf(getPile((byte) (2 + sameColourSuit))
                                    .getHead());
                            // Example: target rank 5, same-colour foundation top rank 4, own
                            // foundation top rank 2. Then lowerRank is 4, it matches only the
                            // same-colour top, and scores[7] is used.
                            byte lowerRank = (byte)(targetRank - 1);
                            boolean otherSuitBlocked = (lowerRank == sameColourTopRank)
                                && (lowerRank != ownTopRank);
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
                            // findMove gives 0 for an empty source, so this is the case of fewer
                            // than all face up cards moving onto an empty tableau pile.
                            score = scores[5];
                        }
                        break;
                    default:
                        score = -1;
                        break;
                }
                break;
            case 4:
                // Moves out of pile 0 always use scores[2], whatever the target.
                score = scores[2];
                break;
            case 5:
                switch (getPileKind(to))
                {
                    case 0:
                    {
                        byte cardIdx = getPile(from).getHead();
                        byte cardSuit = Card
                            .suitOf(cardIdx);
                        byte rankIdx = Card.rankOf(cardIdx);
                        // Same test as the tableau case: scores[8] when the card matches the rank
                        // computeSafeRanks stored for its own foundation, scores[3] otherwise.
                        if ((to == cardSuit + 2) && (rankIdx == foundationTop[cardSuit]))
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
     * Number of cards that can leave the pile as one run. A foundation gives 1 unless its top has
     * rank 12, a tableau gives its face up cards counted down from the top, pile 0 gives 0, and
     * pile 1 gives 1 when it has cards. Example: a tableau pile with two face down cards under
     * three face up ones gives 3.
     */
    protected byte countMovable(byte pileIdx)
    {
        byte cardCount = 0;
        IndexRing pile = state.piles[pileIdx];
        byte pileType = getPileKind(pileIdx);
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
                    // Stops at the first face down card or at the pile's end, which advance
                    // reports as -1.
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
     * Picks one move from the cursor pile for the player, ranking with the scores table rather
     * than weights. When no move exists it returns an empty Move, and onSelect and onHintRequested
     * detect that by its toPile being -1.
     */
    protected Move suggestMove()
    {
        // Calculate new move based on the cursor pile
        Move retval = new Move();

        byte fromPileIdx = cursorPile;
        if (state.piles[fromPileIdx].isEmpty())
        {
            // We do not select an empty pile.
        }
        else
        {
            if (state.cards[state.piles[fromPileIdx]
                .getHead()].faceUp)
            {
                byte topMoveCount = 0;
                int largestScore = -1;

                boolean scored = false;

                // If the remembered target for the same source still gives a move, it is returned
                // without scoring any other target.
                if ((hintTargetPile != -1) && (fromPileIdx == hintSourcePile))
                {
                    // Try the last move first.
                    byte toPileIdx = hintTargetPile;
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

                    byte fromPileSize = getPile(fromPileIdx)
                        .countUpTo(state.cards, (byte) -1);
                    byte fromRunLength = countMovable(fromPileIdx);
                    computeSafeRanks(foundationTop);
                    // Only targets 2 to 12 are scored, so a hint never moves onto pile 0 or pile
                    // 1.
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
                                    fromPileSize, fromRunLength,
                                    foundationTop);

                                // A higher score wins, and an equal score wins only with more
                                // cards. largestScore starts at -1 and topMoveCount at 0, so the
                                // first legal move is always kept.
                                if ((moveValue > largestScore)
                                    || ((moveValue == largestScore)
                                        && (absMoveCount > topMoveCount)))
                                {
                                    largestScore = moveValue;
                                    topMoveCount = absMoveCount;

                                    scored = true;
                                    // The signed count from findMove is stored, while its absolute
                                    // value is used for comparison.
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
                if (findMove(cursorPile, cursorPile) != 0)
                {
                    retval = new Move(cursorPile, cursorPile, (byte) 1, true);
                }
                else
                {
                    retval = new Move();
                }
            }
        }
        return retval;
    }

    protected abstract boolean findAutoMove(Move move);

    protected abstract int playStockMove();

    protected abstract void applyMove(byte fromIdx, byte toIdx,
        byte cardCount, boolean faceUp);

    /**
     * Searches every source and target pair, including same-pile flips, and scores them with
     * weights. A move has to beat minScore, or tie it with more cards. state.hintFound is set for
     * any such move, while state.goodMoveFound and state.goodMoveThisPass need a best score above
     * autoPlayScore.
     */
    protected void computeBest(int minScore, int autoPlayScore)
    {
        // Find the best move by full search.
        byte bestPileFrom = 0;
        byte bestPileTo = 0;
        byte bestMove = 0;
        int highestScore = minScore;
        boolean anyValid = false;
        // Mark no best move by default
        state.goodMoveFound = false;
        state.hintFound = false;
        byte[] foundationTop = new byte[4];
        // Computed once before the loop, because moves are only scored here and none is applied.
        computeSafeRanks(foundationTop);
        for (byte i = 0; i < pileCount; i++)
        {
            if (!state.piles[i].isEmpty())
            {
                byte fromPileSize = getPile(i).countUpTo(
                    state.cards, (byte) -1);
                byte fromRunLength = countMovable(i);
                // Targets include piles 0 and 1 and pile i itself, so flips and moves onto the
                // first two piles are scored too, unlike in suggestMove.
                for (byte j = 0; j < pileCount; j++)
                {
                    byte fromPileIdx = i;
                    byte toPileIdx = j;
                    byte findMoveCount = findMove(fromPileIdx, toPileIdx);

                    if (findMoveCount != 0)
                    {
                        byte absMoveCount = (byte) Math.abs(findMoveCount);
                        int moveValue = evaluateMove(this.weights,
                            fromPileIdx, toPileIdx, absMoveCount, fromPileSize,
                            fromRunLength, foundationTop);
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
            // hintSource and hintTarget are written only when a move was found, so a failed search
            // leaves the previous values in state.
            state.hintFound = true;
            state.hintSource = bestPileFrom;
            state.hintTarget = bestPileTo;
            // goodMoveThisPass is only set here, never cleared. onSelect clears it after a player
            // move.
            if (highestScore > autoPlayScore)
            {
                state.goodMoveFound = true;
                state.goodMoveThisPass = true;
            }
        }
    }

    protected abstract void finishDeal();

    /**
     * In the base rule nothing can move onto pile 0, so findMove returns 0 for that target.
     */
    protected byte findRedealMove(byte fromIdx)
    {
        return 0;
    }

    protected abstract byte findDrawMove();

    /**
     * Each face down top in piles 6 to 12 is flipped through the base applyMove as a one-card move
     * from the pile onto itself. getHead gives -1 for an empty pile, and that pile is skipped.
     */
    private void turnOverTableauTops()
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

    protected void setColumnX(byte column, short x)
    {
        columnX[column] = x;
    }

    protected short getPileX(byte column)
    {
        return columnX[column];
    }

    /**
     * card is a slot index within the column, from 0 to 19.
     */
    protected short getCardY(byte column, byte card)
    {
        return positions[column][card];
    }

    protected byte getFirstFoundation()
    {
        return 2;
    }

    protected byte getFirstTableau()
    {
        return 6;
    }

    /**
     * Reads adjacentPiles, so pile must be 0 to 12 and direction 0 to 3. Example: pile 0 with
     * direction 2 gives 5.
     */
    protected byte getAdjacentPile(byte pile, byte direction)
    {
        return adjacentPiles[pile][direction];
    }

    /**
     * Same mapping as the redirect in onSelect: suit s goes to pile 2 + s, and any other value
     * gives -1.
     */
    protected byte getFoundationPile(byte suit)
    {
        switch (suit)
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
     * Fills positions with a y for each card slot of the seven tableau columns. A column that
     * would run past maxPixels gets smaller face down and face up steps. Returns false, leaving
     * later columns untouched, when a column does not fit even with the minimum steps and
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
        vDelta = (short)(columnX[1] - columnX[0] - cardWidth);

        // With compactTopRow the top row takes only cardStep of height, otherwise a full card
        // height.
        if (compactTopRow)
        {
            stackStepCur = cardStep;
        }
        else
        {
            stackStepCur = cardHeight;
        }

        short controlsHeight = 0;
        if (!barHidden)
        {
            controlsHeight = (short) ImageBank.getImage(
                ImageBank.barRightIcon).getHeight();
        }

        // The tableau starts below the top margin, the top row and one more gap. Example:
        // columnX[0] 4, stackStepCur 40 and vDelta 6 give topY 50.
        topY = (short)(columnX[0] + stackStepCur + vDelta);
        topRowY = columnX[0];
        // Height available to a column: the screen minus the control bar, the tableau start and a
        // bottom margin equal to columnX[0].
        short maxPixels = (short)(screenHeight - controlsHeight
            - topY - columnX[0]);
        for (byte i = 0; i < 7; i++)
        {
            byte cardCount = pileCounts[i + 6].faceUpCount;
            // pileCounts[].faceDownCount is the number of face down cards.
            byte faceDownCount = pileCounts[i + 6].faceDownCount;
            // Each column gets three bottom edges. facedDownBottomY uses the normal steps,
            // facedUpBottomY shrinks only the face down step, and facedUpBottomYAlternate also
            // shrinks every face up gap except the first. Example: 3 face down and 4 face up cards
            // with faceDownStep 6, cardStep 10 and cardHeight 40 give facedDownBottomY 18 + 30 +
            // 40 = 88.
            if (cardCount > 1)
            {
                facedDownBottomY = (short)(faceDownCount * faceDownStep
                    + (cardCount - 1) * cardStep + cardHeight);
                facedUpBottomY = (short)(faceDownCount * minFaceDownStep
                    + (cardCount - 1) * cardStep + cardHeight);
                facedUpBottomYAlternate = (short)(faceDownCount * minFaceDownStep
                    + (cardCount - 2) * minCardStep + cardHeight
                    + cardStep);
            }
            else if (cardCount == 1)
            {
                facedDownBottomY = (short)(faceDownCount * faceDownStep
                    + cardHeight);
                facedUpBottomY = (short)(faceDownCount * minFaceDownStep
                    + cardHeight);
                facedUpBottomYAlternate = facedUpBottomY;
            }
            else
            {
                // With no face up card, the last face down card needs a full card height and has
                // only n - 1 steps above it. An empty column needs 0.
                if (faceDownCount > 0)
                {
                    facedDownBottomY = (short)((faceDownCount - 1) * faceDownStep
                        + cardHeight);
                    facedUpBottomY = (short)((faceDownCount - 1) * minFaceDownStep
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
                    // Tests whether the column fits if its last card shows only cardStep of height
                    // instead of a full card.
                    if ((facedUpBottomYAlternate - cardHeight
                        + cardStep) <= maxPixels)
                    {
                        stackStep = minCardStep;
                        stackStepTop = minFaceDownStep;
                    }
                    else
                    {
                        if (!tryAlternateSpacing)
                        {
                            return false;
                        }
                        // Fallback when even that fails: face down cards share one y, and face up
                        // cards after the first sit 1 pixel apart.
                        stackStepTop = 0;
                        stackStep = 1;
                    }
                }
                else if (facedUpBottomY > maxPixels)
                {
                    // Shares the pixels left under the alternate layout among the cardCount - 2
                    // shrinkable gaps. This branch needs facedUpBottomYAlternate below
                    // facedUpBottomY, and their difference (cardCount - 2) * (minCardStep -
                    // cardStep) allows that only with three or more face up cards, so the divisor
                    // is at least 1.
                    short remainingPixels = (short)((short)(maxPixels
                        - facedUpBottomYAlternate) / (cardCount - 2));
                    stackStep = (short)(minCardStep + remainingPixels);
                    stackStepTop = minFaceDownStep;
                }
                else
                {
                    // Face up steps stay normal and the spare pixels are spread over the face down
                    // steps. Reaching here needs facedUpBottomY below facedDownBottomY, which
                    // requires at least one face down card, so faceDownCount is not 0.
                    short remainingPixels = (short)((short)(maxPixels
                        - facedUpBottomY) / faceDownCount);
                    stackStep = cardStep;
                    stackStepTop = (short)(minFaceDownStep + remainingPixels);
                }
            }
            else
            {
                stackStep = cardStep;
                stackStepTop = faceDownStep;
            }

            short y = topY;
            // A column over 20 cards keeps its previous positions, because positions has only 20
            // slots per column.
            if ((cardCount + faceDownCount) > 20)
            {
                continue;
            }
            // An empty column still gets slot 0, the spot where its first card would land.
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
                    // The gap after the first face up card is always cardStep. Only the gaps after
                    // it use stackStep.
                    positions[i][faceDownCount] = y;
                    y += cardStep;
                }

                // Slots past the current cards are filled too, up to slot 19, so cards added later
                // already have a y. Example: 2 face down cards use slots 0 and 1, the first face
                // up card uses slot 2, and slots 3 to 19 follow at stackStep.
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
