/**
 * Runs a solitaire board of 17 piles: pile 0 is dealt out, getPileKind sorts piles 1 to 4 as kind
 * 1, 5 to 8 as kind 0 (one per suit) and 9 to 16 as the eight columns. Input in onSelect or
 * onHintRequested finds a legal length with findMoveLength and commits it through applyMove, which
 * then plays automatic moves, recomputes the move limit and refreshes the board-wide hint.
 * computeHint with evaluateMove rates every legal move, while suggestMove with scoreMove rates
 * only moves from the cursor pile. layoutCards turns each column's run structure into the y
 * positions in cardYs. Board contents, limits and hint flags live in the shared state object
 * inherited from GameBase.
 */
public class SpiderBoard extends GameBase {
    /**
     * Neighbour table read by getAdjacentPile, one row per pile and four directions; pile 0 has
     * none. Entries 0 and 1 jump between pile p in 1 to 8 and p + 8 in 9 to 16. Entries 2 and 3
     * step to the previous and next pile in the same group of eight and wrap, so pile 8 steps on
     * to 1 and pile 9 back to 16.
     */
    public static final byte[][] adjacentPiles = {
        {-1, -1, -1, -1},
        {9, 9, 8, 2},
        {10, 10, 1, 3},
        {11, 11, 2, 4},
        {12, 12, 3, 5},
        {13, 13, 4, 6},
        {14, 14, 5, 7},
        {15, 15, 6, 8},
        {16, 16, 7, 1},
        {1, 1, 16, 10},
        {2, 2, 9, 11},
        {3, 3, 10, 12},
        {4, 4, 11, 13},
        {5, 5, 12, 14},
        {6, 6, 13, 15},
        {7, 7, 14, 16},
        {8, 8, 15, 9}
    };

    /**
     * Eight columns of up to 20 y positions each; index 0 is the deepest card. layoutCards skips
     * any column holding more than 20 cards.
     */
    public short[][] cardYs = new short[8][20];
    /**
     * Left x of each column, 0 to 7; layoutCards also reuses columnX[0] as the top margin and the
     * gap between columns 0 and 1 as vertical spacing.
     */
    public short[] columnX = new short[8];

    public void startGame(GamePlay play, short width, short height) {
        gameMode = 2;
        // pileCount 17 covers pile 0 through column pile 16; the cursor starts on the first
        // column.
        pileCount = 17;
        cursorPile = 9;
        backgroundColor = 7667840;
        super.startGame(play, width, height, new short[1], new short[1], (byte) 8);
    }

    /**
     * The cap is the smaller of the source run and the target capacity, further cut to
     * state.moveLimit unless hasSnapshot is set. Lengths are then tried from the cap down to 1,
     * and the first one canMoveRun accepts is returned; 0 means no move. Run 5, capacity 3 and
     * limit 2 try 2, then 1.
     */
    public byte findMoveLength(byte fromPile, byte toPile) {
        if (fromPile == toPile) {
            return 0;
        }

        byte maxLength;
        byte runLength = getRunLength(fromPile);
        byte capacity = getCapacity(toPile);
        maxLength = runLength;
        if (runLength > capacity) {
            maxLength = capacity;
        }

        if (!state.hasSnapshot && maxLength > state.moveLimit) {
            maxLength = state.moveLimit;
        }

        for (byte len = maxLength; len >= 1; len--) {
            if (super.canMoveRun(fromPile, toPile, len)) {
                return len;
            }
        }

        return 0;
    }

    /**
     * Automatic moves run before the limit is recomputed and the hint comes last, so both see the
     * board after every automatic play. The chosen move passes true as the second argument and the
     * automatic moves pass false.
     */
    public void applyMove(byte fromPile, byte toPile, byte numCards, boolean faceUp) {
        super.applyMove(new Move(fromPile, toPile, numCards, faceUp), true);
        playAutoMoves();
        if (!state.hasSnapshot) {
            updateStackLimit();
        }
        computeHint();
    }

    // 1: free cell, 0: foundation, 2: tableau, -1: any other pile
    public byte getPileKind(byte pileIndex) {
        if (pileIndex >= 1 && pileIndex <= 4) {
            return 1;
        }
        if (pileIndex >= 5 && pileIndex <= 8) {
            return 0;
        }
        if (pileIndex >= 9 && pileIndex <= 16) {
            return 2;
        }
        return -1;
    }

    /**
     * Takes the first card findSafeFoundation accepts, checking columns 9 to 16 before piles 1 to
     * 4, and writes it into the caller's move with cardCount -1.
     */
    public boolean findAutoMove(Move move) {
        byte[] foundationRanks = new byte[4];
        computeSafeRanks(foundationRanks);

        for (byte i = 0; i < 8; i++) {
            byte foundationPile = findSafeFoundation((byte) (i + 9), foundationRanks);
            if (foundationPile != -1) {
                move.fromPile = (byte) (9 + i);
                move.toPile = foundationPile;
                move.cardCount = -1;
                return true;
            }
        }

        for (byte i = 0; i < 4; i++) {
            byte foundationPile = findSafeFoundation((byte) (i + 1), foundationRanks);
            if (foundationPile != -1) {
                move.fromPile = (byte) (1 + i);
                move.toPile = foundationPile;
                move.cardCount = -1;
                return true;
            }
        }

        return false;
    }

    public void playAutoMoves() {
        // Option 10 set to 1 turns automatic play off.
        if (SaveStore.getOption(10) == 1) {
            return;
        }

        Move move = new Move();
        int loopCount = 0;
        // Each found move is applied before the next search, so the loop ends only when no pile
        // offers a safe play.
        while (findAutoMove(move)) {
            // The check is equality, so the sound plays once, on the fourth play only, however
            // long the loop runs.
            if (++loopCount == 4) {
                MessageIds.playSound(MessageIds.SOUND_AUTO_PLAY);
            }
            super.applyMove(move, false);
        }
    }

    public void dealTableau() {
        state.ended = false;
        state.won = false;
        for (byte i = 0; i < 52; i++) {
            // The 52 cards go round-robin to columns 9 to 16 through i % 8, so columns 9 to 12 get
            // 7 cards and 13 to 16 get 6.
            state.moveCards((byte) 0, (byte) ((i % 8) + 9), (byte)-1, true);
        }

        selectedPile = -1;
        updateEnabledPiles();
        placeCursor();
        state.initDefaults();
        // 5 is what updateStackLimit gives with all four kind 1 piles empty and no empty column:
        // (4 + 1) << 0.
        state.moveLimit = 5;
        // Option 12 set to 1 lifts the limit in findMoveLength, stops applyMove from recomputing
        // it and leaves getMoveScore values undoubled.
        state.hasSnapshot = SaveStore.getOption(12) == 1;
        computeHint();
    }

    /**
     * Tries every ordered pair among piles 1 to 16, so pile 0 is never tried; any legal length
     * means not stuck, and a stuck board costs 256 calls to findMoveLength.
     */
    public boolean isStuck() {
        for (byte src = 1; src < 17; src++) {
            for (byte dst = 1; dst < 17; dst++) {
                if (findMoveLength(src, dst) != 0) return false;
            }
        }
        return true;
    }

    public boolean shouldPromptStuck() {
        return !state.goodMoveFound && state.stuckCount >= 3;
    }

    /**
     * First press: selects the cursor pile if its head card is face up, and loads the stored hint
     * piles from suggestMove when hints are on; a face-down head card is turned face up instead of
     * being selected. Second press: tries the move and always clears the selection, even when
     * nothing moved.
     */
    public void onSelect() {
        if (selectedPile == -1) {
            // Piles 5..8 (kind 0) are never selected as a source.
            if (!state.piles[cursorPile].isEmpty() && getPileKind(cursorPile) != 0) {
                if (state.cards[state.piles[cursorPile].getHead()].faceUp) {
                    selectedPile = cursorPile;
                    if (hintsEnabled()) {
                        Move bestMove = suggestMove();
                        if (bestMove.toPile != -1) {
                            hintSourcePile = bestMove.fromPile;
                            hintTargetPile = bestMove.toPile;
                        }
                    }
                    updateEnabledPiles();
                } else {
                    state.cards[state.piles[cursorPile].getHead()].faceUp = true;
                }
            }
        } else {
            // Pressing on any kind 0 pile redirects the target to 5 + suit of the selected face-up
            // card, the same mapping getFoundationPile uses.
            if (getPileKind(cursorPile) == 0) {
                byte card = getPile(selectedPile).getHead();
                if (getCard(card).faceUp) {
                    switch (Card.suitOf(card)) {
                        case 0: cursorPile = 5; break;
                        case 1: cursorPile = 6; break;
                        case 2: cursorPile = 7; break;
                        case 3: cursorPile = 8; break;
                    }
                }
            }

            byte moveLength = findMoveLength(selectedPile, cursorPile);
            if (moveLength > 0) {
                applyMove(selectedPile, cursorPile, moveLength, true);
                MessageIds.playSound(MessageIds.SOUND_MOVE);
            }

            selectedPile = -1;
            updateEnabledPiles();
        }
    }

    /**
     * Plays the suggestion for the cursor pile at once; nothing happens when suggestMove gives
     * toPile -1.
     */
    public void onHintRequested() {
        Move bestMove = suggestMove();
        if (bestMove.toPile != -1) {
            applyMove(bestMove.fromPile, bestMove.toPile, bestMove.cardCount, bestMove.faceUp);
            MessageIds.playSound(MessageIds.SOUND_MOVE);
            selectedPile = -1;
            updateEnabledPiles();
            placeCursor();
        }
    }

    /**
     * Quick priority for a move from the cursor pile, from 0 to 13, with -1 for pairs it does not
     * rate.
     */
    public int scoreMove(byte src, byte dst, byte moveLength, byte pileSize, byte runLength, byte usedCells, byte[] foundationRanks) {
        switch (getPileKind(src)) {
            case 1:
                // Moves out of kind 1 score 9 to 13, above every column move, which scores at most
                // 8.
                switch (getPileKind(dst)) {
                    case 0: {
                        byte card = getPile(src).getHead();
                        byte suit = Card.suitOf(card);
                        byte rank = Card.rankOf(card);
                        // A play onto the own-suit pile of the rank foundationRanks[suit] ranks above
                        // any other play onto piles 5..8.
                        if (dst == 5 + suit && rank == foundationRanks[suit]) {
                            return 13;
                        }
                        return 10;
                    }
                    case 1:
                        return 9;
                    case 2:
                        // A filled column beats an empty one here, 12 against 11.
                        if (getPile(dst).isEmpty()) {
                            return 11;
                        }
                        return 12;
                    default:
                        return -1;
                }
            case 2:
                switch (getPileKind(dst)) {
                    case 0: {
                        byte card = getPile(src).getHead();
                        byte suit = Card.suitOf(card);
                        byte rank = Card.rankOf(card);
                        if (dst == 5 + suit && rank == foundationRanks[suit]) {
                            return 8;
                        }
                        return 1;
                    }
                    case 1:
                        return 3;
                    case 2:
                        // Scores 0 when an empty column would receive exactly pileSize cards.
                        if (getPile(dst).isEmpty() && moveLength == pileSize) {
                            return 0;
                        }
                        // Moving the whole run scores 7, or 6 into an empty column.
                        if (moveLength == runLength) {
                            if (getPile(dst).isEmpty()) {
                                return 6;
                            }
                            return 7;
                        }
                        if (getPile(dst).isEmpty()) {
                            // 4 - usedCells is the number of empty kind 1 piles; a part run into
                            // an empty column scores 2 when longer than that (2 cards with 3 cells
                            // used, for example) and 4 otherwise.
                            if (moveLength > 4 - usedCells) {
                                return 2;
                            }
                            return 4;
                        }
                        return 5;
                    default:
                        return -1;
                }
            default:
                return -1;
        }
    }

    /**
     * 0 for kind 0 or empty piles, 1 for a filled kind 1 pile, and for a column the length of the
     * run counted from the cursor's first card.
     */
    public byte getRunLength(byte pileIndex) {
        IndexRing pile = state.piles[pileIndex];
        switch (getPileKind(pileIndex)) {
            case 0:
                return 0;
            case 1:
                if (pile.isEmpty()) {
                    return 0;
                }
                return 1;
            case 2: {
                if (pile.isEmpty()) {
                    return 0;
                }
                // countUpTo with limit 2 returning 1 means a single card, so the run loop is
                // skipped.
                if (pile.countUpTo(state.cards, (byte) 2) == 1) {
                    return 1;
                }
                // Each next card must be one rank higher and the opposite colour: red 5, black 6,
                // red 7, then black 9 gives 3.
                byte count = 0;
                PileCursor cursor = pile.reverseIterator(state.cards);
                byte card = cursor.advance();
                boolean isRed;
                byte rank;
                // Counts the cards from the top that form a descending run of alternating colours
                do {
                    count++;
                    isRed = Card.isRed(card);
                    rank = Card.rankOf(card);
                    card = cursor.advance();
                } while (card != -1 && Card.rankOf(card) == rank + 1 && Card.isBlack(card) == isRed);
                return count;
            }
            default:
                return 0;
        }
    }

    // Rates every legal move on the board and stores the best one as the hint.
    public void computeHint() {
        state.goodMoveFound = false;
        byte bestFrom = 0;
        byte bestTo = 0;
        // Starts far below the lowest score evaluateMove produces; with strict comparison, ties
        // keep the first pair found, lowest source first, then lowest target.
        int bestScore = -1000;
        boolean found = false;
        byte[] foundationRanks = new byte[4];
        byte[] neededCardPiles = new byte[4];
        byte[] pileSizes = new byte[17];
        byte[] runLengths = new byte[17];
        byte[] runBottoms = new byte[17];
        byte[] belowRun = new byte[17];
        byte[] topCards = new byte[17];
        computeSafeRanks(foundationRanks);

        // Counts the filled kind 1 piles: each empty one among 1 to 4 lowers the count from 4.
        byte usedCells = 4;
        for (byte i = 0; i < 4; i++) {
            if (getPile((byte) (1 + i)).isEmpty()) {
                usedCells--;
            }
        }

        // One pass per pile, from the cursor's first card, builds the tables evaluateMove reads.
        // topCards is that first card, runLengths and runBottoms describe the alternating
        // descending run starting there, belowRun is the first card past the run or -1, and
        // pileSizes is the card count. An empty pile gets -1 for top and run bottom and zeros
        // elsewhere.
        for (byte pile = 0; pile < pileCount; pile++) {
            PileCursor cursor = getPile(pile).reverseIterator(state.cards);
            byte prev = -1;
            byte card = cursor.advance();
            topCards[pile] = card;
            byte count = 0;
            boolean inRun = true;
            for (; card != -1; card = cursor.advance()) {
                count++;
                if (inRun && prev != -1 && (Card.isRed(card) != Card.isBlack(prev) || Card.rankOf(card) != Card.rankOf(prev) + 1)) {
                    inRun = false;
                    runLengths[pile] = (byte) (count - 1);
                    runBottoms[pile] = prev;
                    belowRun[pile] = card;
                }
                // neededCardPiles[suit] records the pile holding a card of rank
                // foundationRanks[suit]; it stays 0 when none does, and 0 never equals a column
                // number tested in evaluateMove.
                if (Card.rankOf(card) == foundationRanks[Card.suitOf(card)]) {
                    neededCardPiles[Card.suitOf(card)] = pile;
                }
                prev = card;
            }
            if (inRun) {
                runLengths[pile] = count;
                runBottoms[pile] = prev;
                belowRun[pile] = -1;
            }
            pileSizes[pile] = count;
        }

        for (byte from = 0; from < pileCount; from++) {
            // Sources skip empty and kind 0 piles, the same piles onSelect refuses as a source.
            if (!state.piles[from].isEmpty() && getPileKind(from) != 0) {
                for (byte to = 0; to < pileCount; to++) {
                    if (to != from) {
                        byte length = findMoveLength(from, to);
                        if (length != 0) {
                            int score = evaluateMove(from, to, (byte) Math.abs(length), foundationRanks, neededCardPiles,
                                    pileSizes, runLengths, runBottoms, belowRun, topCards, usedCells);
                            if (score > bestScore) {
                                bestScore = score;
                                found = true;
                                bestFrom = from;
                                bestTo = to;
                            }
                        }
                    }
                }
            }
        }

        if (found) {
            state.hintFound = true;
            state.hintSource = bestFrom;
            state.hintTarget = bestTo;
            DebugLog.log("Best Move Value: " + bestScore);
            // Only a move scoring at least 50 counts as good; shouldPromptStuck relies on this flag.
            if (bestScore >= 50) {
                state.goodMoveFound = true;
            }
        }
    }

    /**
     * Heuristic value of moving length cards from src to dst, using the tables built by computeHint.
     * Higher is better, and the score can be negative.
     */
    public int evaluateMove(byte src, byte dst, byte length, byte[] foundationRanks, byte[] neededCardPiles,
            byte[] pileSizes, byte[] runLengths, byte[] runBottoms, byte[] belowRun, byte[] topCards, byte usedCells) {
        // Example: a whole run of 3 into a filled column, exposing a card that fits one column's
        // top, scores 24 + 10 = 34, below the 50 that computeHint counts as good.
        int score = 0;

        switch (getPileKind(src)) {
            case 1:
                // Emptying a kind 1 pile is worth 18 per filled one, and moving into one costs the
                // same, so a move between two of them nets 0.
                score += 18 * usedCells;
                break;
            case 2: {
                byte nextCard;
                // nextCard becomes the card left exposed: belowRun when the whole run moves,
                // otherwise the card reached after skipping length cards, so the third card for
                // length 2.
                if (length == runLengths[src]) {
                    score += 24;
                    nextCard = belowRun[src];
                } else {
                    PileCursor cursor = getPile(src).reverseIterator(state.cards);
                    nextCard = cursor.advance();
                    for (byte i = 0; i < length && nextCard != -1; i++) {
                        nextCard = cursor.advance();
                    }
                }

                // +12 for each suit whose needed card lies in the source, and 40 more when the
                // card just below the run has the rank needed for that suit.
                for (byte suit = 0; suit < 4; suit++) {
                    if (src == neededCardPiles[suit]) {
                        score += 12;
                        if (Card.rankOf(belowRun[src]) == foundationRanks[suit]) {
                            score += 40;
                        }
                    }
                }

                // An emptied column earns 20 per filled cell, less 5 when the pile's tail card has
                // rank 12; the matching loop below is skipped.
                if (nextCard == -1) {
                    score += 20 * usedCells;
                    if (Card.rankOf(getPile(src).getTail()) == 12) {
                        score -= 5;
                    }
                    break;
                }

                byte rank = Card.rankOf(nextCard);
                boolean isRed = Card.isRed(nextCard);
                // For each column, +10 if the exposed card could go onto its top card (one rank
                // lower, other colour) and +30 if its run bottom could go onto the exposed card.
                for (byte pile = 9; pile < 17; pile++) {
                    byte topCard = topCards[pile];
                    if (topCard != -1 && rank == Card.rankOf(topCard) - 1 && isRed != Card.isRed(topCard)) {
                        score += 10;
                    }
                    byte runBottom = runBottoms[pile];
                    if (runBottom != -1 && rank == Card.rankOf(runBottom) + 1 && isRed != Card.isRed(runBottom)) {
                        score += 30;
                    }
                }
                break;
            }
            default:
                break;
        }

        switch (getPileKind(dst)) {
            case 0: {
                score += 10;
                byte card = topCards[src];
                if (Card.rankOf(card) == foundationRanks[Card.suitOf(card)]) {
                    // 1024 outweighs the sum of the other terms, so a move of the card whose rank
                    // foundationRanks gives for its suit outranks any move without it.
                    score += 1024;
                }
                break;
            }
            case 1:
                score -= 18 * usedCells;
                break;
            case 2:
                // An empty target costs 20 per filled cell, with 5 back when the deepest moved
                // card has rank 12; the walk stops on card number length, counting from 1.
                if (pileSizes[dst] == 0) {
                    score -= 20 * usedCells;
                    PileCursor cursor = getPile(src).reverseIterator(state.cards);
                    byte topCard = cursor.advance();
                    for (byte i = 1; i < length && topCard != -1; i++) {
                        topCard = cursor.advance();
                    }
                    if (Card.rankOf(topCard) == 12) {
                        score += 5;
                    }
                    break;
                }
                // Burying a needed card costs 12 for each suit whose card lies in the target.
                for (byte suit = 0; suit < 4; suit++) {
                    if (dst == neededCardPiles[suit]) {
                        score -= 12;
                    }
                }
                break;
            default:
                break;
        }
        return score;
    }

    /**
     * Points only for kind 0 targets: rank r earns r + 1 for ranks 0 to 11 and 15 for rank 12,
     * doubled when hasSnapshot is false, so rank 12 can give 30; any other target gives 0.
     */
    public short getMoveScore(byte card, byte srcPile, byte dstPile, boolean record) {
        short offset = 0;
        if (getPileKind(dstPile) == 0) {
            short value = 0;
            switch (Card.rankOf(card)) {
                case 0: value = 1; break;
                case 1: value = 2; break;
                case 2: value = 3; break;
                case 3: value = 4; break;
                case 4: value = 5; break;
                case 5: value = 6; break;
                case 6: value = 7; break;
                case 7: value = 8; break;
                case 8: value = 9; break;
                case 9: value = 10; break;
                case 10: value = 11; break;
                case 11: value = 12; break;
                case 12: value = 15; break;
            }
            if (!state.hasSnapshot) {
                value = (short) (2 * value);
            }
            offset = (short) (offset + value);
        }
        return offset;
    }

    public String getTitle() {
        // String 78 when isCleared holds, else 77, followed by string 83 and getPositiveScore.
        String title = isCleared() ? PackedResources.getString(78) : PackedResources.getString(77);
        return title + "\\n\\n" + PackedResources.getString(83) + "\\n" + getPositiveScore();
    }

    /**
     * Covers only the cursor pile. The stored hint is reused while its source is the cursor pile
     * and findMoveLength still allows it; otherwise every target 1 to 16 is rated with scoreMove,
     * keeping the first best score above -1. Returns a fresh default Move when nothing applies,
     * and callers test its toPile against -1.
     */
    private Move suggestMove() {
        if (!state.piles[cursorPile].isEmpty()) {
            byte i = cursorPile;
            Move move = new Move();

            int isMoveFound = 0;
            if (hintTargetPile != -1 && i == hintSourcePile) {
                byte j = hintTargetPile;

                byte moveLen = findMoveLength(i, j);
                if (moveLen != 0) {
                    isMoveFound = 1;
                    move = new Move(i, j, moveLen, true);
                }
            }

            if (isMoveFound == 0) {
                byte[] foundationRanks = new byte[4];
                byte pileSize = getPile(i).countUpTo(state.cards, (byte) -1);
                byte runLength = getRunLength(i);

                int bestScore = -1;
                byte usedCells = 4;

                for (byte k = 0; k < 4; k++) {
                    if (getPile((byte) (1 + k)).isEmpty()) {
                        usedCells--;
                    }
                }

                computeSafeRanks(foundationRanks);

                for (byte j = 1; j < 17; j++) {
                    if (j != i) {
                        byte moveLen = findMoveLength(i, j);
                        if (moveLen != 0) {
                            int score = scoreMove(i, j, (byte) Math.abs(moveLen), pileSize, runLength, usedCells, foundationRanks);
                            if (score > bestScore) {
                                isMoveFound = 1;
                                bestScore = score;
                                move = new Move(i, j, moveLen, true);
                            }
                        }
                    }
                }
            }

            if (isMoveFound != 0) {
                return new Move(move.fromPile, move.toPile, move.cardCount, move.faceUp);
            }
        }
        return new Move();
    }

    /**
     * Cards movable at once is (empty piles among 1..4 + 1), doubled for each empty column after
     * the first. With 2 and 3 empties that is 3 << 2 = 12; one empty column gives the same as
     * none. The byte holds at most 127 (5 << 5 would wrap to -96 and refuse every move).
     */
    private void updateStackLimit() {
        byte freeSlots = 0;
        byte tableauEmpties = 0;
        for (byte i = 1; i < 5; i++) {
            if (getPile(i).isEmpty()) freeSlots++;
        }
        for (byte i = 9; i < 17; i++) {
            if (getPile(i).isEmpty()) tableauEmpties++;
        }

        state.moveLimit = (byte) Math.min(Byte.MAX_VALUE, (freeSlots + 1) << ((tableauEmpties > 0) ? tableauEmpties - 1 : 0));
    }

    /**
     * With nothing selected, each filled pile outside 5 to 8 is enabled and the 999 count always
     * highlights. With a selection, the selected pile and each legal target are enabled, pile 0
     * never, and highlighting needs at least one target besides the source.
     */
    public void updateEnabledPiles() {
        short highlightCount;
        if (selectedPile == -1) {
            highlightCount = 999;
            for (byte i = 0; i < 17; i++) {
                enabledPiles[i] = !getPile(i).isEmpty() && getPileKind(i) != 0;
            }
        } else {
            highlightCount = 0;
            for (byte i = 0; i < 17; i++) {
                boolean canMove = i == selectedPile || findMoveLength(selectedPile, i) != 0;
                enabledPiles[i] = canMove && i != 0;
                if (enabledPiles[i]) highlightCount++;
            }
        }
        setHighlighted(highlightCount > 1);
    }

    protected void setColumnX(byte column, short value) {
        columnX[column] = value;
    }

    protected short getPileX(byte column) {
        return columnX[column];
    }

    /**
     * card is a position counted from the deepest card, as layoutCards fills it.
     */
    protected short getCardY(byte column, byte card) {
        return cardYs[column][card];
    }

    protected byte getFirstFoundation() {
        return 5;
    }

    protected byte getFirstTableau() {
        return 9;
    }

    protected byte getAdjacentPile(byte pile, byte direction) {
        return adjacentPiles[pile][direction];
    }

    protected byte getFirstFreeCell() {
        return 1;
    }

    /**
     * Slot s maps to pile 5 + s, the same pile onSelect chooses for suit s; other slots give -1.
     */
    protected byte getFoundationPile(byte slot) {
        switch (slot) {
            case 0: return 5;
            case 1: return 6;
            case 2: return 7;
            case 3: return 8;
            default: return -1;
        }
    }

    protected boolean isKing(byte card) {
        return true;
    }

    /**
     * Fills cardYs so that each column fits between the top row and the bar. Returns false when a
     * column cannot fit: at once when compact is false, otherwise only after the half-step
     * fallback also fails.
     */
    protected boolean layoutCards(boolean compact) {
        // The horizontal gap between columns doubles as the vertical gap below the top row.
        short stackGap = (short) (columnX[1] - columnX[0] - cardWidth);
        short topRowHeight;
        if (compactTopRow) {
            topRowHeight = cardStep;
        } else {
            topRowHeight = cardHeight;
        }

        short barHeight;
        if (barHidden) {
            barHeight = 0;
        } else {
            // Needs the barRightIcon image already loaded through ImageBank unless the bar is
            // hidden.
            barHeight = (short) ImageBank.getImage(ImageBank.barRightIcon).getHeight();
        }

        // columnX[0], the left margin, also serves as the top margin and, in availableHeight, as
        // the bottom margin.
        short top = columnX[0];
        short columnTop = (short) (top + topRowHeight + stackGap);
        this.topRowY = columnX[0];
        short availableHeight = (short) (screenHeight - barHeight - columnTop - top);

        for (byte i = 0; i < 8; i++) {
            IndexRing pile = getPile((byte) (i + 9));
            byte hiddenCount = 0;
            byte visibleCount = 0;
            // visibleCount counts the run from the cursor's first card, one rank up and other
            // colour at each step; hiddenCount counts every card after the first break, even cards
            // that would match again.
            if (!pile.isEmpty()) {
                PileCursor cursor = pile.reverseIterator(state.cards);
                byte prev = cursor.advance();
                byte curr = cursor.advance();
                visibleCount = 1;
                while (curr != -1) {
                    if (hiddenCount == 0 && Card.rankOf(curr) == Card.rankOf(prev) + 1 && Card.isBlack(curr) == Card.isRed(prev)) {
                        visibleCount++;
                    } else {
                        hiddenCount++;
                    }
                    prev = curr;
                    curr = cursor.advance();
                }
            }

            short fullSpan;
            short packedSpan;
            short compactSpan;
            byte totalCards = (byte) (hiddenCount + visibleCount);

            // fullSpan spaces every card by cardStep; packedSpan keeps cardStep for hiddenCount +
            // 1 gaps and minCardStep for the remaining run gaps; compactSpan also halves the
            // cardStep part.
            if (visibleCount > 2) {
                fullSpan = (short) ((hiddenCount + visibleCount - 1) * cardStep + cardHeight);
                packedSpan = (short) ((hiddenCount + 1) * cardStep + (visibleCount - 2) * minCardStep + cardHeight);
                compactSpan = (short) ((hiddenCount + 1) * cardStep / 2 + (visibleCount - 2) * minCardStep + cardHeight);
            } else if (visibleCount + hiddenCount > 0) {
                fullSpan = (short) ((totalCards - 1) * cardStep + cardHeight);
                packedSpan = fullSpan;
                compactSpan = (short) ((totalCards - 1) * cardStep / 2 + cardHeight);
            } else {
                fullSpan = 0;
                packedSpan = 0;
                compactSpan = 0;
            }

            short faceUpGap;
            short faceDownGap;
            int hiddenOffset = 1;
            // Fallbacks in order: spread the run with minCardStep plus an equal share of the spare
            // height; minCardStep alone if the column fits when its last card shows only cardStep;
            // with compact, half steps for the cards past the run plus spare height split over
            // hiddenCount + 2. Example: available 200, packedSpan 180 and 6 run cards give extra
            // 5, so run gaps become minCardStep + 5.
            if (fullSpan > availableHeight) {
                if (packedSpan <= availableHeight && visibleCount > 2) {
                    short extra = (short) ((short) (availableHeight - packedSpan) / (visibleCount - 2));
                    faceDownGap = cardStep;
                    faceUpGap = (short) (minCardStep + extra);
                } else if (packedSpan - cardHeight + cardStep <= availableHeight) {
                    faceDownGap = cardStep;
                    faceUpGap = minCardStep;
                } else if (!compact) {
                    return false;
                } else if (compactSpan - cardHeight + cardStep > availableHeight) {
                    return false;
                } else {
                    faceDownGap = (short) (cardStep / 2);
                    faceUpGap = minCardStep;
                    short extra = (short) ((short) (availableHeight - compactSpan + cardHeight - cardStep) / (hiddenCount + 2));
                    faceDownGap = (short) (faceDownGap + extra);
                }
            } else {
                faceDownGap = cardStep;
                faceUpGap = cardStep;
            }

            // A column over 20 cards is skipped and keeps its previous positions, unless an early
            // return above has already ended the layout.
            if (totalCards > 20) {
                DebugLog.log("Too many cards ( " + totalCards + " ) in pile " + i);
                continue;
            }
            if (totalCards <= 0) {
                // For an empty column only slot 0 is set, at columnTop.
                cardYs[i][0] = columnTop;
                continue;
            }

            short cardY = columnTop;
            for (byte j = 0; j < hiddenCount; j++) {
                cardYs[i][j] = cardY;
                cardY += faceDownGap;
            }
            // The first run card follows the cards past the run, and the gap after it is still
            // faceDownGap, matching the hiddenCount + 1 cardStep gaps in the spans.
            if (visibleCount > 0) {
                cardYs[i][hiddenCount] = cardY;
                cardY += faceDownGap;
            }
            // Fills every slot up to 19, not only those holding cards, spaced by faceUpGap.
            while (hiddenOffset + hiddenCount < 20) {
                cardYs[i][hiddenCount + hiddenOffset] = cardY;
                cardY += faceUpGap;
                hiddenOffset++;
            }
        }
        return true;
    }
}
