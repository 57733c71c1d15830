/**
 * Fills in the MoveSolver hooks for one rule set. startGame installs the two scoring tables and
 * the x that getStackX returns, each deal starts at a score of -52, and every applyMove is
 * followed by playAutoMoves and computeHint. findAutoMove takes the first top card that
 * findSafeFoundation places, trying tableau piles 6 to 12 before pile 1. updateEnabledPiles drives
 * which piles can be chosen and the highlight, while isStuck and shouldPromptStuck report the end
 * of play once pile 0 is empty.
 */
public class SolitaireVariant extends MoveSolver
{
    /**
     * moveScores and moveWeights become the scores and weights tables. evaluateMove indexes both,
     * so each needs 12 entries.
     */
    public static final byte[] moveScores = {
        0, 1, 2, 5, 6, 3, 4, 7, 9, 8, 10, 11};
    public static final byte[] moveWeights = {
        0, 1, 4, 5, 7, 6, 3, 8, 10, 9, 11, 12};
    private short wasteX;

    /**
     * Updates enabledPiles and the highlight flag. With no selection, every non-empty pile is
     * enabled, and 999 forces multiple targets.
     */
    public void updateEnabledPiles()
    {
        int targetCount;

        if (selectedPile == -1)
        {
            // Every non-empty pile can be selected
            targetCount = 999;
            for (byte i = 0; i < 13; i++)
            {
                enabledPiles[i] = !getPile(i).isEmpty();
            }
        }
        else
        {
            targetCount = 0;

            for (byte i = 0; i < 13; i++)
            {
                // The condition groups as (not the selected pile and no move) or pile 0. So pile 0
                // is always disabled here, while the selected pile itself stays enabled and adds
                // to targetCount.
                if ((i != selectedPile)
                    && (findMove(selectedPile, i) == 0)
                        || (i == 0))
                {
                    enabledPiles[i] = false;
                }
                else
                {
                    enabledPiles[i] = true;
                    targetCount++;
                }
            }

            // When pile 1 has at most one target, pile 0 is enabled again if it has cards, so
            // tapping it cancels the selection as onSelect expects.
            if (selectedPile == 1)
            {
                if (targetCount <= 1)
                {
                    if (!getPile((byte) 0)
                        .isEmpty())
                    {
                        enabledPiles[0] = true;
                    }
                }
            }
        }

        setHighlighted(targetCount > 1);
    }

    protected void finishDeal()
    {
        // -52 is the starting score of a deal, and getMoveScore adds 5 for each move onto a
        // foundation.
        setScore((short) -52);
    }

    protected byte findDrawMove()
    {
        // findMove calls this only when pile 0 has cards, so every draw is reported as -1. That
        // value is non-zero and is passed on unchanged as the card count.
        return -1;
    }

    public void startGame(GamePlay game, short screenWidth, short screenHeight)
    {
        backgroundColor = 0x5900;
        short[] firstColumnX = new short[1];
        short[] columnGap = new short[1];
        super.setup(game, screenWidth, screenHeight, columnGap, firstColumnX);

        // Must follow setup, which receives columnGap and firstColumnX before they are read here.
        wasteX = (short) (columnGap[0] + cardWidth + firstColumnX[0]);

        scores = moveScores;
        weights = moveWeights;
    }

    public void applyMove(byte fromPile, byte toPile,
        byte cardCount, boolean faceUp)
    {
        Move move = new Move(fromPile, toPile, cardCount, faceUp);
        super.applyMove(move, true);

        // autoMovesPaused is cleared after a move onto a foundation and set after a move off one.
        // playAutoMoves skips its automatic moves while autoMovesPaused is set.
        if (getPileKind(toPile) == 0)
        {
            autoMovesPaused = false;
        }
        else if (getPileKind(fromPile) == 0)
        {
            autoMovesPaused = true;
        }

        playAutoMoves();
        computeHint();
    }

    /**
     * Tableau piles 6 to 12 are tried before pile 1, and the first hit is returned. cardCount is
     * set to -1, and faceUp in move is left as it was.
     */
    public boolean findAutoMove(Move move)
    {
        byte toIdx;
        byte[] results = new byte[4];
        computeSafeRanks(results);
        for (byte i = 0; i < 7; i++)
        {
            toIdx = findSafeFoundation((byte)(i + 6), results);
            if (toIdx != -1)
            {
                move.fromPile = (byte)(6 + i);
                move.toPile = toIdx;
                move.cardCount = -1;
                return true;
            }
        }

        toIdx = findSafeFoundation((byte) 1, results);
        if (toIdx != -1)
        {
            move.fromPile = 1;
            move.toPile = toIdx;
            move.cardCount = -1;
            return true;
        }

        return false;
    }

    /**
     * Stuck only when pile 0 is empty and no findMove from piles 1 to 12 onto piles 1 to 12, flips
     * of a pile onto itself included, returns non-zero.
     */
    public boolean isStuck()
    {
        if(getPile((byte)0).isEmpty())
        {
            for (byte fromIdx = 1; fromIdx < 13; fromIdx++)
            {
                for (byte toIdx = 1; toIdx < 13; toIdx++)
                {
                    if (findMove(fromIdx, toIdx) != 0)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public boolean shouldPromptStuck()
    {
        // computeBest(1, 2) leaves goodMoveFound false unless some move scores at least 3.
        return !state.goodMoveFound && getPile((byte)0).isEmpty()
            && (state.stuckCount>=1);
    }

    public int playStockMove()
    {
        byte retval = findMove((byte) 0, (byte) 1);
        if (retval != 0)
        {
            applyMove((byte) 0, (byte) 1, retval, true);
            MessageIds.playSound(MessageIds.SOUND_DRAW);
        }
        updateEnabledPiles();

        return retval;
    }

    public void computeHint()
    {
        computeBest(1, 2);
    }

    /**
     * Returns the score change for a move. Each branch of the first block amounts to adding 5 and
     * each branch of the second to subtracting 5. So a move onto a foundation gives +5, a move off
     * one gives -5, and a move between two foundations gives 0. Example: score -52 onto a
     * foundation gives -47, then -47 - (-52) = 5.
     */
    public short getMoveScore(byte card, byte fromPile,
        byte toPile, boolean record)
    {
        short moveValue = state.score;
        if (getPileKind(toPile) == 0)
        {
            if (moveValue >= 0)
            {
                moveValue += 5;
            }
            else if (moveValue + 5 <= 0)
            {
                moveValue += 5;
            }
            else
            {
                moveValue = (short)(5 + moveValue);
            }
        }
        if (getPileKind(fromPile) == 0)
        {
            if (moveValue <= 0)
            {
                moveValue -= 5;
            }
            else if (moveValue - 5 >= 0)
            {
                moveValue -= 5;
            }
            else
            {
                moveValue = (short)(moveValue / 1 - 5);
            }
        }
        moveValue -= state.score;

        return moveValue;
    }

    public String getTitle()
    {
        String title;

        if (isCleared())
        {
            title = PackedResources.getString(78);
        }
        else
        {
            title = PackedResources.getString(77);
        }
        title += "\\n\\n" + PackedResources.getString(83) + " "
            + state.score;

        return title;
    }

    public int getPositiveScore()
    {
        // Example: score 10 gives 200, and zero or a negative score gives 0.
        return state.score > 0 ? state.score * 20 : 0;
    }

    public short getStackX(byte cardIndex)
    {
        return wasteX;
    }
}
