public class SolitaireVariant extends MoveSolver
{
    /**
     * suitOrder and columnOrder become the scores and weights tables. evaluateMove indexes both,
     * so each needs 12 entries.
     */
    public static final byte[] suitOrder = {
        0, 1, 2, 5, 6, 3, 4, 7, 9, 8, 10, 11};
    public static final byte[] columnOrder = {
        0, 1, 4, 5, 7, 6, 3, 8, 10, 9, 11, 12};
    private short baseOffset;

    /**
     * Updates enabledPiles and setMultipleTargets. With no selection, every non-empty pile is
     * enabled, and 999 forces multiple targets.
     */
    public void markAllPilesDirty()
    {
        int foundationCount;

        if (selectedPile == -1)
        {
            // Every non-empty pile can be selected
            foundationCount = 999;
            for (byte i = 0; i < 13; i++)
            {
                pileNeedsRefresh[i] = !getPile(i).isEmpty();
            }
        }
        else
        {
            foundationCount = 0;

            for (byte i = 0; i < 13; i++)
            {
                // && binds before ||, so pile 0 is always disabled here while the selected pile
                // stays enabled.
                if ((i != selectedPile)
                    && (findMove(selectedPile, i) == 0)
                        || (i == 0))
                {
                    pileNeedsRefresh[i] = false;
                }
                else
                {
                    pileNeedsRefresh[i] = true;
                    foundationCount++;
                }
            }

            // When pile 1 has at most one target, pile 0 is enabled again if it has cards, so
            // tapping it cancels the selection as onRedo expects.
            if (selectedPile == 1)
            {
                if (foundationCount <= 1)
                {
                    if (!getPile((byte) 0)
                        .isEmpty())
                    {
                        pileNeedsRefresh[0] = true;
                    }
                }
            }
        }

        setHighlighted(foundationCount > 1);
    }

    protected void initDeck()
    {
        setScore((short) -52);
    }

    protected byte getSpecialMove()
    {
        // -1 is non-zero, so findMove(0, 1) reports a move whenever pile 0 has cards.
        return -1;
    }

    public void startGame(GamePlay x, short screenWidth, short screenHeight)
    {
        rowCount = 1;
        backgroundColor = 0x5900;
        short[] bShorts = new short[rowCount];
        short[] aShorts = new short[rowCount];
        super.setup(x, screenWidth, screenHeight, aShorts, bShorts);

        // Must follow setup, which receives aShorts and bShorts before they are read here.
        baseOffset = (short) (aShorts[0] + cardWidth + bShorts[0]);

        scores = suitOrder;
        weights = columnOrder;
    }

    public void applyMove(byte fromPile, byte toPile,
        byte cardCount, boolean autoMove)
    {
        Move move = new Move(fromPile, toPile, cardCount, autoMove);
        super.applyMove(move, true);

        // waiting is cleared after a move onto a foundation and set after a move off one.
        // onNewGame skips its automatic moves while waiting is set.
        if (getPileLimit(toPile) == 0)
        {
            waiting = false;
        }
        else if (getPileLimit(fromPile) == 0)
        {
            waiting = true;
        }

        onNewGame();
        onGameWon();
    }

    /**
     * Tableau piles 6 to 12 are checked in order, then pile 1. The first one with a foundation
     * target is used, with cardCount -1.
     */
    public boolean recordMove(Move move)
    {
        byte toIdx;
        byte[] results = new byte[4];
        computeHintTargets(results);
        for (byte i = 0; i < 7; i++)
        {
            toIdx = matchHint((byte)(i + 6), results);
            if (toIdx != -1)
            {
                move.fromPile = (byte)(6 + i);
                move.toPile = toIdx;
                move.cardCount = -1;
                return true;
            }
        }

        toIdx = matchHint((byte) 1, results);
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
     * True only when pile 0 is empty and no move, same-pile flips included, exists among piles 1
     * to 12.
     */
    public boolean isDealAvailable()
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

    public boolean isGameWon()
    {
        // computeBest(1, 2) leaves goodMoveFound false unless some move scores at least 3.
        return !state.goodMoveFound && getPile((byte)0).isEmpty()
            && (state.stuckCount>=1);
    }

    public int playFoundationMove()
    {
        byte retval = findMove((byte) 0, (byte) 1);
        if (retval != 0)
        {
            applyMove((byte) 0, (byte) 1, retval, true);
            MessageIds.showMessage(MessageIds.MSG_SCORE);
        }
        markAllPilesDirty();

        return retval;
    }

    public void onGameWon()
    {
        computeBest(1, 2);
    }

    /**
     * Returns the score change for a move: +5 onto a foundation and -5 off one. Both branches of
     * each test apply the same amount, so a move between foundations nets 0. Example: score 3, a
     * move off a foundation gives -2, and -5 is returned.
     */
    public short getStackOffset(byte cardCount, byte fromPile,
        byte toPile, boolean autoMove)
    {
        short moveValue = state.score;
        if (getPileLimit(toPile) == 0)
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
                moveValue = (short)((5 + moveValue) * 1);
            }
        }
        if (getPileLimit(fromPile) == 0)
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

        if (hasMovesLeft())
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
        // Example: score 4 gives 80, and any score of 0 or below gives 0.
        return state.score > 0 ? state.score * 20 : 0;
    }

    public short getStackX(byte pileIdx)
    {
        return baseOffset;
    }
}
