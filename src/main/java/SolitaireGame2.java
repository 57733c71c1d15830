import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for a solitaire layout. Each card's recent movement is kept in three slots: [2] is
 * where it is now, [1] is where it was before the last recorded move, and [0] is where it was
 * before the move prior to that. From these slots the display list is rebuilt every update.
 */
public abstract class SolitaireGame2 {
    public GameState state;
    public GamePlay controller;
    public boolean canMove;
    protected short screenWidth;
    protected short screenHeight;
    /**
     * Static, so every instance shares the same card slots. Indexed [card 0..51][history slot
     * 0..2].
     */
    protected static Cell[][] cardSlots = new Cell[52][3];
    protected static ByteCell[] pileCounts = new ByteCell[30];
    protected static ByteCell[] savedPileCounts = new ByteCell[30];
    /**
     * Counts how many moves each card has taken part in since resetCells. animateCard uses 0, 1 or
     * 2 to pick a resting card, a single move or a two-leg move.
     */
    private static byte[] cardStackDepth = new byte[52];
    protected boolean stockHidden;
    private boolean highlightOn;
    protected byte savedSourcePile;
    protected byte selectedPile;
    protected byte hintPile;
    protected byte targetPile;
    protected static boolean[] pileNeedsRefresh = new boolean[30];
    protected byte gameMode;
    protected byte pileCount;
    private byte moveSequence;
    private ScoreLabel cursor;
    private int scrollPosition;
    private DisplayCard[] displayElements = new DisplayCard[128];
    private int displayCount;
    private short cursorX;
    private short cursorY;
    private short targetX;
    private short targetY;
    public static final byte[] aboutBytes = new byte[]{92, 110, 77, 97, 110, 97, 103, 101, 109, 101, 110, 116, 58, 32, 32, 65, 108, 101, 120, 32, 65, 115, 104, 102, 111, 114, 100, 92, 110, 92, 110, 68, 101, 115, 105, 103, 110, 58, 32, 32, 74, 97, 109, 105, 101, 32, 72, 111, 108, 108, 111, 119, 97, 121, 92, 110, 92, 110, 80, 114, 111, 103, 114, 97, 109, 109, 105, 110, 103, 58, 32, 32, 76, 101, 101, 32, 77, 111, 111, 114, 101, 92, 110, 92, 110, 65, 114, 116, 58, 32, 32, 68, 97, 110, 97, 32, 87, 104, 105, 116, 98, 121};
    private Slot[][] cellStates = new Slot[52][2];
    private int pendingAnimations;
    protected int backgroundColor;
    private static int[] sortedIndexes = new int[127];
    private static Cell2[] pileDisplays = new Cell2[30];
    protected short scoreBase;
    protected byte stackOffset;
    protected boolean hasHint;
    protected byte highlightMarginX;
    protected byte highlightMarginY;
    protected byte cardWidth;
    protected byte cardHeight;

    static {
        for(int i = 0; i < 52; ++i) {
            cardSlots[i][0] = new Cell();
            cardSlots[i][1] = new Cell();
            cardSlots[i][2] = new Cell();
        }

        for(int i = 0; i < 30; ++i) {
            pileCounts[i] = new ByteCell();
            savedPileCounts[i] = new ByteCell();
            pileDisplays[i] = new Cell2();
        }

    }

    public SolitaireGame2() {
        DebugLog.log("Loading mDisplayElement ");
        this.displayElements = new DisplayCard[128];
        if (this.displayElements == null) {
            DebugLog.log("mDisplayElement load failed\n");
        }

        this.cursor = null;
        this.displayCount = 0;
        this.pendingAnimations = 0;
        this.highlightOn = false;
        this.canMove = true;
        this.scoreBase = 0;
        this.stockHidden = false;
        this.hasHint = false;
    }

    public void reset() {
        this.state = null;

        for(int i = 0; i < 128; ++i) {
            DisplayCard.clearSlot(i);
        }

        for(int i = 0; i < 52; ++i) {
            this.cellStates[i][0] = null;
            this.cellStates[i][1] = null;
        }

        this.cellStates = (Slot[][])null;
        this.cursor = null;
    }

    /**
     * Allocates cellStates and displayElements, so it must run before resetCells, updateCursors or
     * paint. reset() sets cellStates to null, so it must not run on an instance after reset.
     */
    public void startGame(GamePlay controller, short width, short height) {
        for(int i = 0; i < 52; ++i) {
            this.cellStates[i][0] = new Slot();
            this.cellStates[i][1] = new Slot();
        }

        for(int i = 0; i < 128; ++i) {
            this.displayElements[i] = new DisplayCard();
        }

        this.controller = controller;
        this.scoreBase = 0;
        this.screenWidth = width;
        this.screenHeight = height;
        this.targetPile = -1;
        this.savedSourcePile = -1;
        this.targetX = 0;
        this.targetY = 0;
        this.scrollPosition = 0;
        this.selectedPile = -1;
        this.markAllPilesDirty();
        // The hook runs before the score label is created. A subclass must not call updateScroll
        // or scroll from onLoad, because the label is still null here.
        this.onLoad();
        this.cursor = new ScoreLabel();
        if (this.cursor == null) {
        }

        // The score label sits at the bottom centre of the screen.
        Point p = new Point(this.screenWidth / 2, this.screenHeight - 1);
        this.cursor.setPosition(p);
        this.updateScroll();
    }

    public final void setState(GameState s) {
        this.state = s;
    }

    public final void updateCursors() {
        // A type of 0 makes setCardBounds start a new rectangle for the first card of each pile
        // instead of growing the old one.
        for(byte i = 0; i < 30; ++i) {
            pileDisplays[i].type = 0;
        }

        this.displayCount = 0;
        // deal() appends display elements and counts new moving cards from zero again.
        // endAnimation counts them back down.
        this.pendingAnimations = 0;
        this.deal();
        byte hintPile = this.getHintPile();

        for(byte i = 0; i < this.pileCount; ++i) {
            this.selectPile(i);
            if (i == hintPile) {
                // The top card's position is face-down count (value) plus face-up count (lead)
                // minus 1. For example, 3 down and 2 up gives position 4.
                Point p = this.getCardPosition(i, (byte)(pileCounts[i].value + pileCounts[i].lead - 1));
                this.cursorX = (short)(p.xCoord + 5);
                this.cursorY = (short)(p.yCoord + 5 + this.getNextPile(i));
                short hintIconHeight;
                // Clamp so the hint icon stays 5 pixels above the bottom bar when it is shown, or
                // above the screen edge when it is not.
                if (this.stockHidden) {
                    hintIconHeight = (short)(this.screenHeight - 5);
                } else {
                    Image im = ImageBank.getImage(ImageBank.barTileIcon);
                    hintIconHeight = (short)(this.screenHeight - 5 - im.getHeight());
                }

                if (this.cursorY > hintIconHeight) {
                    this.cursorY = hintIconHeight;
                }
            }

            if (i == this.targetPile) {
                Point p = this.getCardPosition(i, (byte)(pileCounts[i].value + pileCounts[i].lead - 1));
                // The target marker is centred on the card. With a card width of 20 it starts at x
                // + 5.
                this.targetX = (short)(p.xCoord + this.cardWidth / 2 - 5);
                this.targetY = (short)(p.yCoord + this.getCardOffset(i));
            }
        }

        // The won flag set here is what paint waits on before it switches the controller from
        // state 4 to state 7.
        if (this.gameMode != 3 && this.hasMovesLeft()) {
            this.state.won = true;
            this.state.undoEnabled = true;
        } else if (this.isDealAvailable()) {
            this.state.won = true;
            this.state.undoEnabled = false;
        }

    }

    public final void updateScroll() {
        this.scrollPosition = this.getScore();
        this.cursor.setScore(this.scrollPosition);
    }

    public final void setDisplayMode(int mode) {
        for(int i = 0; i < this.displayCount; ++i) {
            DisplayCard.advanceCard(i, mode);
        }

    }

    public final void paint(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
        Image im = ImageBank.getImage(ImageBank.watermarkIcon);
        if (im != null) {
            // The subtraction binds before the shift, so this is half the free width.
            short startX = (short)(this.screenWidth - im.getWidth() >> 1);
            // The image sits at three quarters of the free height. For example, a screen of 320
            // and an image of 40 give (280 * 3) >> 2 = 210.
            short startY = (short)((this.screenHeight - im.getHeight()) * 3 >> 2);
            ImageBank.drawImage(g, ImageBank.watermarkIcon, startX, startY);
        }

        // The selected pile's bounding rectangle is grown by the margins on every side. It is
        // filled in 0x8080FF when highlighted, and in black otherwise.
        if (this.selectedPile != -1) {
            Cell2 dp = pileDisplays[this.selectedPile];
            int c = 0;
            if (this.isHighlighted()) {
                c = 8421631;
            }

            g.setColor(c);
            Rect rect = new Rect(dp.handle);
            rect.x -= this.highlightMarginX;
            rect.y -= this.highlightMarginY;
            rect.width += this.highlightMarginX * 2;
            rect.height += this.highlightMarginY * 2;
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }

        int count = 0;

        // order the elements by layer, lowest layer first
        int depth;
        int i;
        // Counting sort by layer from -1 to 127. Within a layer, elements keep their insertion
        // order. Elements whose layer falls outside that range are never placed, so they are never
        // drawn.
        for(depth = -1; count < this.displayCount && depth <= 127; ++depth) {
            for(i = 0; i < this.displayCount; ++i) {
                if (DisplayCard.layer[i] == depth) {
                    sortedIndexes[count++] = i;
                }
            }
        }

        int drawn = 0;

        // resting cards first, then flipping ones, then cards in motion on top
        int idx;
        for(i = 0; i < count; ++i) {
            idx = sortedIndexes[i];
            if (!DisplayCard.moving[idx] && !DisplayCard.flipping[idx]) {
                DisplayCard.drawCard(idx, g);
                ++drawn;
            }
        }

        for(i = 0; i < count; ++i) {
            idx = sortedIndexes[i];
            if (!DisplayCard.moving[idx] && DisplayCard.flipping[idx]) {
                DisplayCard.drawCard(idx, g);
                ++drawn;
            }
        }

        for(i = 0; i < count; ++i) {
            idx = sortedIndexes[i];
            if (DisplayCard.moving[idx]) {
                DisplayCard.drawCard(idx, g);
                ++drawn;
            }
        }

        // Bottom bar: end pieces at both edges, with frame tiles repeated between them.
        if (!this.stockHidden) {
            Image f = ImageBank.getImage(ImageBank.barTileIcon);
            short fw = (short)f.getWidth();
            short ty = (short)(this.screenHeight - f.getHeight());
            short sw = (short)ImageBank.getImage(ImageBank.barLeftIcon).getWidth();
            short bw = (short)ImageBank.getImage(ImageBank.barRightIcon).getWidth();
            short barX = (short)(this.screenWidth - bw);
            ImageBank.drawImage(g, ImageBank.barRightIcon, barX, ty);
            ImageBank.drawImage(g, ImageBank.barLeftIcon, (short)0, ty);

            for(short x = sw; x < barX; x = (short)(x + fw)) {
                ImageBank.drawImage(g, ImageBank.barTileIcon, x, ty);
            }
        }

        if (this.targetPile != -1) {
            ImageBank.drawImage(g, ImageBank.targetIcon, this.targetX, this.targetY);
        }

        ImageBank.drawImage(g, ImageBank.cursorIcon, this.cursorX, this.cursorY);
        // The won state is entered only after the last moving card has called endAnimation, so the
        // final move is seen to finish.
        if (this.state.won && this.pendingAnimations == 0 && this.controller.getState() == 4) {
            this.controller.setState(7);
        }

        if (!this.stockHidden) {
            this.cursor.paint(g);
        }

    }

    public abstract void dealCards();

    public abstract void handleAutoMove();

    public abstract void onSelectionChanged();

    public abstract void onUndo();

    public abstract void onRedo();

    public abstract void onHintRequested();

    public void onShow() {
    }

    public final void clearSelection() {
        this.selectedPile = -1;
        this.markAllPilesDirty();
    }

    public void onHide() {
    }

    public void loadState() {
        // The last source and target are restored only from a locked state. The restored source
        // also becomes the hint pile.
        if (this.state.locked) {
            this.savedSourcePile = this.state.lastSource;
            this.targetPile = this.state.lastTarget;
            this.hintPile = this.state.lastSource;
            this.selectedPile = -1;
            this.markAllPilesDirty();
        }

    }

    public abstract void onCardMoved();

    /**
     * Rebuilds each pile's face-down (value) and face-up (lead) counts and writes every card's
     * current position into slot [2]. Column 0 is the card first returned by the pile's iterator.
     */
    public final void countPileCards() {
        for(byte r = 0; r < 30; ++r) {
            // Copies the reference, so the saved entry is the same object as the one reset on the
            // next line.
            savedPileCounts[r] = pileCounts[r];
            pileCounts[r].value = 0;
            pileCounts[r].lead = 0;
            LinkWalker walker = this.getPile(r).iterator(this.state.cards);
            byte index = walker.advance();

            for(byte counter = 0; index != -1; ++counter) {
                boolean visible = this.getCard(index).faceUp;
                if (visible) {
                    pileCounts[r].lead = (byte)(pileCounts[r].lead + 1);
                } else {
                    pileCounts[r].value = (byte)(pileCounts[r].value + 1);
                }

                cardSlots[index][2].visible = visible;
                cardSlots[index][2].row = r;
                cardSlots[index][2].column = counter;
                index = walker.advance();
            }
        }

    }

    public final void resetCells() {
        // A type and count of -1 mark a card with no recorded move.
        this.moveSequence = 0;

        for(int i = 0; i < 52; ++i) {
            cardStackDepth[i] = 0;
            this.cellStates[i][0].type = -1;
            this.cellStates[i][1].type = -1;
            this.cellStates[i][0].offset = 0;
            this.cellStates[i][1].offset = 0;
            this.cellStates[i][0].count = -1;
            this.cellStates[i][1].count = -1;
        }

    }

    public abstract void onNewGame();

    public void markAllPilesDirty() {
        // Only piles below pileCount are marked.
        for(int p = 0; p < this.pileCount; ++p) {
            pileNeedsRefresh[p] = true;
        }

    }

    public void onLoad() {
    }

    public abstract void onGameWon();

    public void clearTargets() {
        this.savedSourcePile = -1;
        this.targetPile = -1;
    }

    public abstract String getTitle();

    /**
     * Called back when a moving card finishes. It must balance each increment made in animateCard
     * for one- and two-leg moves.
     */
    public final void endAnimation() {
        --this.pendingAnimations;
    }

    /**
     * Changes only the displayed score, not state.stockCount. updateScroll brings the label back
     * in step with the state.
     */
    public final void scroll(int points) {
        this.scrollPosition += points;
        this.cursor.setScore(this.scrollPosition);
    }

    public abstract boolean isGameWon();

    public int getPositiveScore() {
        // Negative scores count as zero here.
        return this.state.stockCount > 0 ? this.state.stockCount : 0;
    }

    public final short getScore() {
        return this.state.stockCount;
    }

    public final boolean hasSelection() {
        return this.selectedPile != -1;
    }

    /**
     * The placeholder is drawn under the pile when the pile is empty, or when its bottom card
     * arrived by a recorded move and is still travelling in.
     */
    protected final void addPileCards(byte numPile, int cardTypeIndex, byte offset, boolean frontCover) {
        LinkWalker walker = this.state.foundations[numPile].iterator(this.state.cards);
        byte snum = walker.advance();
        // snum is the bottom card, or -1 for an empty pile.
        if (cardTypeIndex != -1 && (snum == -1 || cardStackDepth[snum] > 0)) {
            this.addCardElementWithRect(numPile, cardTypeIndex, this.getCardPosition(numPile, (byte)0), this.cardWidth, this.getPileIndex(numPile), this.getCardFrame(numPile, false), offset);
        }

        // The outer loop runs exactly once.
        while(true) {
            while(snum != -1) {
                this.animateCard(snum, !pileNeedsRefresh[numPile], frontCover);
                snum = walker.advance();
            }

            return;
        }
    }

    /**
     * Walks down from the top, skipping count cards plus any further cards that took part in a
     * recorded move. The first card below them is drawn, and the walker then steps back up,
     * drawing the skipped cards above it.
     */
    protected final void addCardsFromPile(byte pileIndex, byte count, int cardTypeIndex, byte offset, boolean frontCover) {
        PileCursor walker = this.getPile(pileIndex).reverseIterator(this.state.cards);
        byte snum = walker.advance();

        for(byte i = 0; snum != -1 && (i < count || cardStackDepth[snum] > 0); ++i) {
            snum = walker.advance();
        }

        if (snum != -1) {
            // When the pile limit is 0 and nothing is selected, cards are always drawn with
            // frontCard false.
            if (this.getPileLimit(pileIndex) != 0 || this.selectedPile != -1) {
                this.animateCard(snum, !pileNeedsRefresh[pileIndex], frontCover);
            } else {
                this.animateCard(snum, false, frontCover);
            }
        } else if (cardTypeIndex != -1) {
            this.addCardElementWithRect(pileIndex, cardTypeIndex, this.getCardPosition(pileIndex, (byte)0), this.cardWidth, this.getPileIndex(pileIndex), this.getCardFrame(pileIndex, false), offset);
        }

        snum = walker.retreat();

        while(true) {
            while(snum != -1) {
                if (this.getPileLimit(pileIndex) == 0 && this.selectedPile == -1) {
                    this.animateCard(snum, false, frontCover);
                } else {
                    this.animateCard(snum, !pileNeedsRefresh[pileIndex], frontCover);
                }

                snum = walker.retreat();
            }

            return;
        }
    }

    /**
     * Draws one element for the whole pile, choosing its frame by size. The thresholds must
     * ascend. For example, with thresholds 2, 5 and 10, a size of 4 uses cardFrames[1] and a size
     * of 11 uses cardFrames[3]. An empty pile uses the placeholder instead.
     */
    protected final void layoutPileCards(byte pileIndex, byte threshold1, byte threshold2, byte threshold3, byte offset, int cardTypeIndex, int[] cardFrames) {
        int size = pileCounts[pileIndex].lead + pileCounts[pileIndex].value;
        byte cardType = 0;
        if (size == 0) {
            cardType = offset;
        } else if (size <= threshold1) {
            cardType = 0;
        } else if (size <= threshold2) {
            cardType = 1;
        } else if (size <= threshold3) {
            cardType = 2;
        } else {
            cardType = 3;
        }

        Point p = this.getCardPosition(pileIndex, (byte)0);
        if (size > 0) {
            this.addCardElement(pileIndex, cardFrames[cardType], p, this.cardWidth, this.getPileIndex(pileIndex), this.getCardFrame(pileIndex, false));
        } else if (cardTypeIndex != -1) {
            this.addCardElementWithRect(pileIndex, cardTypeIndex, p, this.cardWidth, this.getPileIndex(pileIndex), this.getCardFrame(pileIndex, false), offset);
        }

    }

    /**
     * Maps 0↔3 and 1↔2. Any other value gives 0.
     */
    protected final byte reversePileIndex(byte rawIndex) {
        int reversed = 0;
        switch(rawIndex) {
            case 0:
                reversed = 3;
                break;
            case 1:
                reversed = 2;
                break;
            case 2:
                reversed = 1;
                break;
            case 3:
                reversed = 0;
        }

        return (byte)reversed;
    }

    /**
     * Order matters. The snapshot is taken before anything changes so undo returns to the pre-move
     * state. recordMove and addMoveScore read the source pile's top cards, so they must run before
     * moveCards takes those cards away.
     */
    protected final void applyMove(Move m, boolean undoable) {
        if (undoable) {
            this.controller.pushSnapshot();
        }

        this.recordMove(m);
        this.addMoveScore(m);
        this.clearTargets();
        // seed counts how many times in a row the same move has been applied. It returns to 0 on
        // any different move.
        if (m.sameAs(this.state.deck)) {
            ++this.state.seed;
        } else {
            this.state.seed = 0;
        }

        this.state.deck = m;
        this.state.moveCards(m.fromPile, m.toPile, m.cardCount, m.faceUp);
    }

    protected final void setScore(short p) {
        this.state.stockCount = p;
        this.updateScroll();
    }

    protected final boolean isHighlighted() {
        return this.highlightOn;
    }

    protected final void setHighlighted(boolean on) {
        this.highlightOn = on;
    }

    protected final IndexRing getPile(byte num) {
        // assertCondition does nothing, so a bad index fails only through the array access itself.
        DebugLog.assertCondition(num >= 0, "getPile called with pile_num < 0");
        DebugLog.assertCondition(num < 32, "getPile called with pile_num >= SOLITAIRE_MAX_PILES");
        return this.state.foundations[num];
    }

    protected final Card getCard(byte index) {
        DebugLog.assertCondition(index >= 0, "getCard called with card_num < 0");
        DebugLog.assertCondition(index < 52, "getCard called with card_num >= SOLITARE_MAX_CARDS_IN_DECK");
        return this.state.cards[index];
    }

    protected abstract byte getPileLimit(byte pileIndex);

    private final void recordMove(Move m) {
        // The sign of cardCount is ignored for the count. Only the magnitude is used.
        byte movedStackSize = (byte)(m.cardCount >= 0 ? m.cardCount : -m.cardCount);
        IndexRing fromPile = this.getPile(m.fromPile);
        byte sourceSize = fromPile.indexOf(this.state.cards, (byte)52);
        PileCursor walker = fromPile.reverseIterator(this.state.cards);
        byte index = walker.advance();

        byte rawIndex;
        // Visits the cards about to move, starting with the top card.
        for(rawIndex = 0; rawIndex < movedStackSize && index != -1; ++rawIndex) {
            ++cardStackDepth[index];
            // Shifts the last history entry back one slot before overwriting it with the pre-move
            // position.
            cardSlots[index][0].visible = cardSlots[index][1].visible;
            cardSlots[index][0].row = cardSlots[index][1].row;
            cardSlots[index][0].column = cardSlots[index][1].column;
            this.cellStates[index][0].type = this.cellStates[index][1].type;
            this.cellStates[index][0].offset = this.cellStates[index][1].offset;
            this.cellStates[index][0].count = this.cellStates[index][1].count;
            cardSlots[index][1].visible = this.getCard(index).faceUp;
            cardSlots[index][1].row = m.fromPile;
            // The top card of the source sits at sourceSize - 1. For example, moving 3 cards from
            // a pile of 7 records columns 6, 5 and 4.
            cardSlots[index][1].column = (byte)(sourceSize - rawIndex - 1);
            // Cards moved together share the same sequence number.
            this.cellStates[index][1].type = this.moveSequence;
            this.cellStates[index][1].offset = this.getStackOffset(index, m.fromPile, m.toPile, true);
            this.cellStates[index][1].count = this.getMoveCost(index, m.toPile);
            index = walker.advance();
        }

        ++this.moveSequence;
    }

    private final byte getHintPile() {
        return this.hintPile;
    }

    protected abstract boolean hasMovesLeft();

    protected abstract boolean isDealAvailable();

    protected abstract void selectPile(byte pileIndex);

    private final void addCardElement(byte p, int index, Point pos, byte cardType, byte cardImageIndex, byte layer) {
        int slot = this.displayCount++;
        DisplayCard.initCardAt(slot, index, pos, layer, cardImageIndex);
        DisplayCard.rectX[slot] = pos.xCoord;
        DisplayCard.rectY[slot] = pos.yCoord;
        // rectWidth and rectHeight hold the element's width and height as setCardBounds reads them.
        DisplayCard.rectWidth[slot] = (short)cardType;
        DisplayCard.rectHeight[slot] = (short)this.getPileIndex(p);
        DisplayCard.useBounds[slot] = false;
        this.setCardBounds(p, slot, pos.xCoord, pos.yCoord, false);
    }

    private final void addCardElementWithRect(byte pileIndex, int cardId, Point pos, byte cardWidth, byte cardHeight, byte layer, byte positionIndex) {
        // Always extends the pile's bounding rectangle instead of replacing it.
        boolean noAnimation = false;
        this.addAnimatedCard(pileIndex, cardId, pos, cardWidth, cardHeight, layer, positionIndex, noAnimation);
    }

    private final void addAnimatedCard(byte pileIndex, int cardId, Point pos, byte cardWidth, byte cardHeight, byte layer, byte positionIndex, boolean alphaMode) {
        // Source rectangle within a strip of card-wide frames. For example, with a card width of
        // 20, index 3 starts at x = 60.
        Rect r = this.makeRect(positionIndex);
        int slot = this.displayCount++;
        DisplayCard.initCardAt(slot, cardId, pos, layer, cardHeight);
        DisplayCard.rectX[slot] = pos.xCoord;
        DisplayCard.rectY[slot] = pos.yCoord;
        DisplayCard.rectWidth[slot] = (short)cardWidth;
        DisplayCard.rectHeight[slot] = (short)this.getPileIndex(pileIndex);
        DisplayCard.drawLeft[slot] = r.x;
        DisplayCard.drawTop[slot] = r.y;
        DisplayCard.drawWidth[slot] = r.width;
        DisplayCard.drawHeight[slot] = r.height;
        DisplayCard.useBounds[slot] = true;
        this.setCardBounds(pileIndex, slot, pos.xCoord, pos.yCoord, alphaMode);
    }

    private final void animateCard(byte index, boolean frontCard, boolean turnMirrored) {
        byte suit = Card.suitOf(index);
        byte rank = Card.rankOf(index);
        boolean faceUp = this.getCard(index).faceUp;
        int cardIcon = this.getCardImageIndex(turnMirrored, suit, faceUp, frontCard);
        byte frame;
        if (faceUp) {
            // A face-up card uses frame (rank + 12) % 13, so rank 0 maps to 12 and rank 1 maps to
            // 0. A face-down card uses frame 0.
            frame = this.prevCardRank(rank);
        } else {
            frame = 0;
        }

        byte pile = cardSlots[index][2].row;
        Rect r1 = this.makeRect(frame);
        Cell2 dp = pileDisplays[pile];
        int animationIndex = this.displayCount++;
        // how many recorded moves this card has taken part in
        byte stackPosition = cardStackDepth[index];
        int[] faceImages = ImageBank.flipIcons;
        boolean graphicsHigh = SaveStore.getFoundation(11) == 0;
        switch(stackPosition) {
            case 0: {
                byte pileIndex = cardSlots[index][2].row;
                DisplayCard.initFaceCard(animationIndex, this.getCardPosition(pileIndex, cardSlots[index][2].column), this.getCardFrame(pileIndex, true), this.getPileIndex(pileIndex), cardSlots[index][2].column, cardIcon, r1);
                break;
            }
            case 1: {
                ++this.pendingAnimations;
                byte fromPile = cardSlots[index][1].row;
                byte toPile = cardSlots[index][2].row;
                Point fromPos = this.getCardPosition(fromPile, cardSlots[index][1].column);
                Point toPos = this.getCardPosition(toPile, cardSlots[index][2].column);
                byte fromLayer = this.getCardFrame(fromPile, true);
                byte toLayer = this.getCardFrame(toPile, true);
                byte fromImageIndex = this.getPileIndex(fromPile);
                byte toImageIndex = this.getPileIndex(toPile);
                // The card was turned face up by its last move, so it sets off showing its back.
                boolean beginning = cardSlots[index][2].visible && !cardSlots[index][1].visible;
                int icon = cardIcon;
                Rect r = r1;
                if (beginning) {
                    icon = this.getCardImageIndex(turnMirrored, suit, false, frontCard);
                    r = this.makeRect((byte)0);
                }

                DisplayCard.startMove(animationIndex, fromPos, toPos, fromLayer, toLayer, fromImageIndex, toImageIndex, cardSlots[index][1].column, cardSlots[index][2].column, this.cellStates[index][1], beginning, icon, faceImages, cardIcon, r, r1, this, graphicsHigh);
                break;
            }
            case 2: {
                ++this.pendingAnimations;
                byte firstPile = cardSlots[index][0].row;
                byte secondPile = cardSlots[index][1].row;
                byte thirdPile = cardSlots[index][2].row;
                Point firstPos = this.getCardPosition(firstPile, cardSlots[index][0].column);
                Point secondPos = this.getCardPosition(secondPile, cardSlots[index][1].column);
                Point thirdPos = this.getCardPosition(thirdPile, cardSlots[index][2].column);
                byte firstLayer = this.getCardFrame(firstPile, true);
                byte secondLayer = this.getCardFrame(secondPile, true);
                byte thirdLayer = this.getCardFrame(thirdPile, true);
                byte firstImageIndex = this.getPileIndex(firstPile);
                byte secondImageIndex = this.getPileIndex(secondPile);
                byte thirdImageIndex = this.getPileIndex(thirdPile);
                boolean beginning = cardSlots[index][2].visible && !cardSlots[index][1].visible;
                boolean middle = cardSlots[index][1].visible && !cardSlots[index][0].visible;
                int icon = cardIcon;
                Rect r = r1;
                if (beginning || middle) {
                    icon = this.getCardImageIndex(turnMirrored, suit, false, frontCard);
                    r = this.makeRect((byte)0);
                }

                DisplayCard.startDoubleMove(animationIndex, firstPos, secondPos, thirdPos, firstLayer, secondLayer, thirdLayer, firstImageIndex, secondImageIndex, thirdImageIndex, cardSlots[index][0].column, cardSlots[index][1].column, cardSlots[index][2].column, this.cellStates[index][0], this.cellStates[index][1], middle, beginning, icon, faceImages, cardIcon, r, r1, this, graphicsHigh);
                break;
            }
            default: {
                byte pileIndex = cardSlots[index][2].row;
                DisplayCard.initFaceCard(animationIndex, this.getCardPosition(pileIndex, cardSlots[index][2].column), this.getCardFrame(pileIndex, true), this.getPileIndex(pileIndex), cardSlots[index][2].column, cardIcon, r1);
                break;
            }
        }

        DisplayCard.rectX[animationIndex] = DisplayCard.posX[animationIndex];
        DisplayCard.rectY[animationIndex] = DisplayCard.posY[animationIndex];
        DisplayCard.rectWidth[animationIndex] = (short)this.cardWidth;
        DisplayCard.rectHeight[animationIndex] = (short)this.getPileIndex(pile);
        // The first card drawn for a pile starts that pile's bounding rectangle. Later cards grow
        // it.
        this.setCardBounds(pile, animationIndex, DisplayCard.posX[animationIndex], DisplayCard.posY[animationIndex], dp.type == 0);
    }

    protected abstract Point getCardPosition(byte pileIndex, byte position);

    private final Rect makeRect(byte index) {
        short x = (short)(this.cardWidth * index);
        short y = 0;
        short width = (short)this.cardWidth;
        short height = (short)this.cardHeight;
        return new Rect(x, y, width, height);
    }

    /**
     * Steps the rank down by one and wraps from 0 to 12.
     */
    private final byte prevCardRank(byte rank) {
        return (byte)((rank + 12) % 13);
    }

    /**
     * Returns 0 when facePile is false and both turnCounter and turnLimit are true.
     */
    private final int getCardImageIndex(boolean facePile, int pileIndex, boolean turnCounter, boolean turnLimit) {
        int i1 = 0;
        if (facePile) {
            if (turnCounter) {
                if (turnLimit) {
                    i1 = ImageBank.dimmedFaceIcons[pileIndex];
                } else {
                    i1 = ImageBank.faceIcons[pileIndex];
                }
            } else {
                i1 = ImageBank.backIcons[0];
            }
        } else if (turnCounter) {
            if (!turnLimit) {
                i1 = ImageBank.faceIcons[pileIndex];
            }
        } else {
            i1 = ImageBank.backIcons[3];
        }

        return i1;
    }

    protected abstract void deal();

    protected abstract byte getPileIndex(byte pileIndex);

    protected abstract byte getCardFrame(byte pileIndex, boolean forCard);

    protected abstract byte getCardOffset(byte pileIndex);

    protected abstract byte getNextPile(byte pileIndex);

    /**
     * Grows the pile's rectangle to cover this card. For example, a rectangle at x 10 with width
     * 20 and a card at x 5 with width 20 becomes x 5 with width 25. The overlay path replaces the
     * rectangle using rectX and rectY, which callers set to the card's position just before.
     */
    private final void setCardBounds(byte pileIndex, int cardId, short posX, short posY, boolean overlay) {
        Cell2 dp = pileDisplays[pileIndex];
        if (!overlay && dp.type != 0) {
            short dx = (short)(dp.handle.x - posX);
            if (dx > 0) {
                dp.handle.x = posX;
                dp.handle.width = (short)(dp.handle.width + dx);
            }

            dx = (short)(posX + DisplayCard.rectWidth[cardId] - (dp.handle.x + dp.handle.width));
            if (dx > 0) {
                dp.handle.width = (short)(dp.handle.width + dx);
            }

            dx = (short)(dp.handle.y - posY);
            if (dx > 0) {
                dp.handle.y = posY;
                dp.handle.height = (short)(dp.handle.height + dx);
            }

            dx = (short)(posY + DisplayCard.rectHeight[cardId] - (dp.handle.y + dp.handle.height));
            if (dx > 0) {
                dp.handle.height = (short)(dp.handle.height + dx);
            }
        } else {
            // rectWidth and rectHeight serve as this card's width and height.
            dp.handle = new Rect(DisplayCard.rectX[cardId], DisplayCard.rectY[cardId], DisplayCard.rectWidth[cardId], DisplayCard.rectHeight[cardId]);
        }

        dp.type = (byte)(dp.type + 1);
    }

    protected abstract short getStackOffset(byte cardIndex, byte fromPile, byte toPile, boolean record);

    /**
     * Only the top moved card may contribute to the score; the assertion that enforces this has no
     * effect at run time. This must run before the cards leave the source pile.
     */
    private short computeMoveScore(Move m) {
        byte movedStackSize = (byte)(m.cardCount < 0 ? -m.cardCount : m.cardCount);
        IndexRing fromPile = this.getPile(m.fromPile);
        PileCursor walker = fromPile.reverseIterator(this.state.cards);
        short score = 0;
        byte index = walker.advance();

        for(byte rawIndex = 0; rawIndex < movedStackSize && index != -1; ++rawIndex) {
            score = (short)(score + this.getStackOffset(index, m.fromPile, m.toPile, false));
            DebugLog.assertCondition(rawIndex == 0 || score == 0, "score error");
            index = walker.advance();
        }

        return score;
    }

    private void addMoveScore(Move m) {
        this.state.stockCount = (short)(this.state.stockCount + this.computeMoveScore(m));
    }

    protected abstract int getMoveCost(byte cardIndex, byte toPile);
}
