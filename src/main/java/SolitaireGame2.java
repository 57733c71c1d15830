/*
 * Turns a GameState into drawable cards for solitaire variants whose layout, scoring and rules
 * come from subclasses through the abstract methods. applyMove records where the moved cards came
 * from in cardSlots and moveRecords before it changes the state, and countPileCards stores where
 * each card sits now. rebuildDisplay has the subclass add elements pile by pile, and animateCard
 * picks a still card, one leg or two legs from each card's move count. paint draws the elements by
 * layer and moves the controller to state 7 once the game has ended and no animation is pending.
 * The card, pile and bounds tables are static, so all instances share them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SolitaireGame2 {
    /**
     * The board every move, score and display step reads; set through setState and cleared by
     * reset.
     */
    public GameState state;
    /**
     * Takes a snapshot before each undoable move, and paint moves it from state 4 to state 7 once
     * the game is over.
     */
    public GamePlay controller;
    public boolean stuckPromptOn;
    protected short screenWidth;
    protected short screenHeight;
    /**
     * Three places per card: [0] where it was before its previous recorded move, [1] where its
     * last recorded move took it from, [2] where it sits now. recordMove shifts [1] into [0]
     * before it writes [1].
     */
    protected static Cell[][] cardSlots = new Cell[52][3];
    /**
     * Face-down and face-up counts per pile, rebuilt by countPileCards and read to find each
     * pile's top card and size.
     */
    protected static ByteCell[] pileCounts = new ByteCell[30];
    protected static ByteCell[] savedPileCounts = new ByteCell[30];
    /**
     * Counts how many moves each card has taken part in since resetMoveRecords. animateCard uses 0, 1 or
     * 2 to pick a resting card, a single move or a two-leg move.
     */
    private static byte[] cardMoveCount = new byte[52];
    /**
     * When true, paint skips the bottom bar and score label, and the cursor is kept above the
     * screen edge instead of above the bar.
     */
    protected boolean barHidden;
    /**
     * Picks the fill colour of the selection highlight in paint: 8421631 when on, 0 when off.
     */
    private boolean highlightOn;
    /**
     * Pile indexes in which -1 means none: no hint source, no selection or no hint target.
     */
    protected byte hintSourcePile;
    protected byte selectedPile;
    protected byte cursorPile;
    protected byte hintTargetPile;
    /**
     * Per-pile flag; cards of a pile whose flag is false are drawn dimmed by animateCard. The base
     * updateEnabledPiles sets the first pileCount entries to true.
     */
    protected static boolean[] enabledPiles = new boolean[30];
    /**
     * In mode 3 the cleared check in rebuildDisplay is skipped, so such a game can only end by
     * being stuck.
     */
    protected byte gameMode;
    /**
     * Number of piles in use; rebuildDisplay and updateEnabledPiles touch only indexes below it.
     */
    protected byte pileCount;
    /**
     * Counts moves since resetMoveRecords; recordMove stamps it on every card of a move and then
     * increments it.
     */
    private byte moveSequence;
    private ScoreLabel scoreLabel;
    /**
     * Value shown on the label, which can run ahead of state.score through addShownScore until
     * updateScoreLabel runs.
     */
    private int shownScore;
    private DisplayCard[] displayElements = new DisplayCard[128];
    /**
     * Number of DisplayCard slots filled by the current rebuildDisplay; each add method takes the
     * next slot and increments it.
     */
    private int displayCount;
    /**
     * Cursor and hint target icon positions, worked out by rebuildDisplay and drawn by paint.
     */
    private short cursorX;
    private short cursorY;
    private short targetX;
    private short targetY;
    public static final byte[] aboutBytes = new byte[]{92, 110, 77, 97, 110, 97, 103, 101, 109, 101, 110, 116, 58, 32, 32, 65, 108, 101, 120, 32, 65, 115, 104, 102, 111, 114, 100, 92, 110, 92, 110, 68, 101, 115, 105, 103, 110, 58, 32, 32, 74, 97, 109, 105, 101, 32, 72, 111, 108, 108, 111, 119, 97, 121, 92, 110, 92, 110, 80, 114, 111, 103, 114, 97, 109, 109, 105, 110, 103, 58, 32, 32, 76, 101, 101, 32, 77, 111, 111, 114, 101, 92, 110, 92, 110, 65, 114, 116, 58, 32, 32, 68, 97, 110, 97, 32, 87, 104, 105, 116, 98, 121};
    /**
     * Per card, the sequence, score and sound of its previous move [0] and of its last move [1];
     * animateCard passes them to DisplayCard.
     */
    private Slot[][] moveRecords = new Slot[52][2];
    /**
     * Raised once for each moving card that animateCard adds and lowered by endAnimation; paint
     * waits for 0 before ending the game.
     */
    private int pendingAnimations;
    protected int backgroundColor;
    /**
     * Display slot indexes in drawing order, refilled by paint on every call.
     */
    private static int[] sortedIndexes = new int[127];
    /**
     * Per pile, the rectangle covering its drawn elements and how many were added; paint fills the
     * selected pile's rectangle as the highlight.
     */
    private static Cell2[] pileDisplays = new Cell2[30];
    protected short topRowY;
    protected byte cursorOffsetY;
    protected boolean compactTopRow;
    /**
     * Padding added on each side of the selected pile's rectangle when paint draws the highlight.
     */
    protected byte highlightMarginX;
    protected byte highlightMarginY;
    /**
     * Card size in pixels; makeRect also uses cardWidth to step across a strip of card images.
     */
    protected byte cardWidth;
    protected byte cardHeight;

    static {
        // The shared tables are filled once when the class loads, so later code writes their
        // fields without creating entries.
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

    /**
     * Sets the starting flags only; moveRecords and displayElements get their entries in
     * startGame.
     */
    public SolitaireGame2() {
        DebugLog.log("Loading mDisplayElement ");
        this.displayElements = new DisplayCard[128];
        if (this.displayElements == null) {
            DebugLog.log("mDisplayElement load failed\n");
        }

        this.scoreLabel = null;
        this.displayCount = 0;
        this.pendingAnimations = 0;
        this.highlightOn = false;
        this.stuckPromptOn = true;
        this.topRowY = 0;
        this.barHidden = false;
        this.compactTopRow = false;
    }

    /**
     * Drops the state, clears all 128 DisplayCard slots and lets go of the move records and score
     * label.
     */
    public void reset() {
        this.state = null;

        for(int i = 0; i < 128; ++i) {
            DisplayCard.clearSlot(i);
        }

        for(int i = 0; i < 52; ++i) {
            this.moveRecords[i][0] = null;
            this.moveRecords[i][1] = null;
        }

        this.moveRecords = null;
        this.scoreLabel = null;
    }

    /**
     * Allocates moveRecords and displayElements, so it must run before resetMoveRecords, rebuildDisplay or
     * paint. reset() sets moveRecords to null, so it must not run on an instance after reset.
     */
    public void startGame(GamePlay controller, short width, short height) {
        for(int i = 0; i < 52; ++i) {
            this.moveRecords[i][0] = new Slot();
            this.moveRecords[i][1] = new Slot();
        }

        for(int i = 0; i < 128; ++i) {
            this.displayElements[i] = new DisplayCard();
        }

        this.controller = controller;
        this.topRowY = 0;
        this.screenWidth = width;
        this.screenHeight = height;
        this.hintTargetPile = -1;
        this.hintSourcePile = -1;
        this.targetX = 0;
        this.targetY = 0;
        this.shownScore = 0;
        this.selectedPile = -1;
        this.updateEnabledPiles();
        // The hook runs before the score label is created. A subclass must not call updateScoreLabel
        // or addShownScore from placeCursor, because the label is still null here.
        this.placeCursor();
        this.scoreLabel = new ScoreLabel();

        // The label is anchored at the middle of the bottom pixel row, e.g. (120, 319) on a 240 by
        // 320 screen.
        Point p = new Point(this.screenWidth / 2, this.screenHeight - 1);
        this.scoreLabel.setPosition(p);
        this.updateScoreLabel();
    }

    public final void setState(GameState s) {
        this.state = s;
    }

    /**
     * Rebuilds every display element from the current state: clears the per-pile bounds and
     * counters, lets deal refresh the layout, adds each pile's elements, places the cursor and
     * hint target on their piles' top cards, and flags the game as ended if it is cleared or
     * stuck.
     */
    public final void rebuildDisplay() {
        // A drawnCount of 0 makes setCardBounds start a new rectangle for the first card of each pile
        // instead of growing the old one.
        for(byte i = 0; i < 30; ++i) {
            pileDisplays[i].drawnCount = 0;
        }

        this.displayCount = 0;
        this.pendingAnimations = 0;
        this.deal();
        byte cursorPile = this.getCursorPile();

        for(byte i = 0; i < this.pileCount; ++i) {
            this.addPileElements(i);
            if (i == cursorPile) {
                // The top card's position is faceDownCount plus faceUpCount
                // minus 1. For example, 3 down and 2 up gives position 4.
                Point p = this.getCardPosition(i, (byte)(pileCounts[i].faceDownCount + pileCounts[i].faceUpCount - 1));
                // The cursor sits 5 pixels right of and below the top card's corner, plus the
                // subclass's per-pile offset.
                this.cursorX = (short)(p.xCoord + 5);
                this.cursorY = (short)(p.yCoord + 5 + this.getCursorOffsetY(i));
                short maxCursorY;
                // Clamp so the cursor icon stays 5 pixels above the bottom bar when it is shown, or
                // above the screen edge when it is not.
                if (this.barHidden) {
                    maxCursorY = (short)(this.screenHeight - 5);
                } else {
                    Image im = ImageBank.getImage(ImageBank.barTileIcon);
                    maxCursorY = (short)(this.screenHeight - 5 - im.getHeight());
                }

                if (this.cursorY > maxCursorY) {
                    this.cursorY = maxCursorY;
                }
            }

            if (i == this.hintTargetPile) {
                Point p = this.getCardPosition(i, (byte)(pileCounts[i].faceDownCount + pileCounts[i].faceUpCount - 1));
                // The target icon sits half a card width minus 5 pixels in from the card's left
                // edge, e.g. a card width of 30 puts it 10 pixels in.
                this.targetX = (short)(p.xCoord + this.cardWidth / 2 - 5);
                this.targetY = (short)(p.yCoord + this.getTargetOffsetY(i));
            }
        }

        // The ended flag set here is what paint waits on before it switches the controller from
        // state 4 to state 7.
        if (this.gameMode != 3 && this.isCleared()) {
            this.state.ended = true;
            this.state.won = true;
        } else if (this.isStuck()) {
            this.state.ended = true;
            this.state.won = false;
        }

    }

    /**
     * Resyncs the label with state.score, dropping any points added by addShownScore; the label
     * must exist, so this cannot run before startGame creates it.
     */
    public final void updateScoreLabel() {
        this.shownScore = this.getScore();
        this.scoreLabel.setScore(this.shownScore);
    }

    /**
     * Steps every filled display slot by delta, so moving and flipping cards go on with their
     * animation.
     */
    public final void advanceCards(int delta) {
        for(int i = 0; i < this.displayCount; ++i) {
            DisplayCard.advanceCard(i, delta);
        }

    }

    /**
     * Draws background, watermark, selection highlight, cards, bottom bar, hint target, cursor and
     * score label in that order, so each later item covers the earlier ones.
     */
    public final void paint(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
        Image im = ImageBank.getImage(ImageBank.watermarkIcon);
        if (im != null) {
            // The watermark is centred across and placed three quarters of the way down the free
            // height, e.g. a 320 high screen and a 100 high image give y = 220 * 3 / 4 = 165.
            short startX = (short)(this.screenWidth - im.getWidth() >> 1);
            short startY = (short)((this.screenHeight - im.getHeight()) * 3 >> 2);
            ImageBank.drawImage(g, ImageBank.watermarkIcon, startX, startY);
        }

        if (this.selectedPile != -1) {
            Cell2 dp = pileDisplays[this.selectedPile];
            int c = 0;
            if (this.isHighlighted()) {
                c = 8421631;
            }

            g.setColor(c);
            // The pile's rectangle is widened by the margins on every side, e.g. bounds 10, 20,
            // 30, 40 with margins 2 and 3 become 8, 17, 34, 46.
            Rect rect = new Rect(dp.bounds);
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
        // Collects slots in rising layer from -1 to 127 and stops once every slot is placed;
        // within one layer slots keep index order, and a slot whose layer lies outside -1 to 127
        // is not collected and not drawn.
        for(depth = -1; count < this.displayCount && depth <= 127; ++depth) {
            for(i = 0; i < this.displayCount; ++i) {
                if (DisplayCard.layer[i] == depth) {
                    sortedIndexes[count++] = i;
                }
            }
        }

        // resting cards first, then flipping ones, then cards in motion on top
        int idx;
        for(i = 0; i < count; ++i) {
            idx = sortedIndexes[i];
            if (!DisplayCard.moving[idx] && !DisplayCard.flipping[idx]) {
                DisplayCard.drawCard(idx, g);
            }
        }

        for(i = 0; i < count; ++i) {
            idx = sortedIndexes[i];
            if (!DisplayCard.moving[idx] && DisplayCard.flipping[idx]) {
                DisplayCard.drawCard(idx, g);
            }
        }

        for(i = 0; i < count; ++i) {
            idx = sortedIndexes[i];
            if (DisplayCard.moving[idx]) {
                DisplayCard.drawCard(idx, g);
            }
        }

        // The bar is the right end piece, the left end piece, and the middle tile repeated from
        // the left piece's width until the right piece's start.
        if (!this.barHidden) {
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

        if (this.hintTargetPile != -1) {
            ImageBank.drawImage(g, ImageBank.targetIcon, this.targetX, this.targetY);
        }

        ImageBank.drawImage(g, ImageBank.cursorIcon, this.cursorX, this.cursorY);
        // The game-over state is entered only after the last moving card has called endAnimation, so the
        // final move is seen to finish.
        if (this.state.ended && this.pendingAnimations == 0 && this.controller.getState() == 4) {
            this.controller.setState(7);
        }

        // The label is drawn last so it lies over the bar and cards.
        if (!this.barHidden) {
            this.scoreLabel.paint(g);
        }

    }

    /**
     * Input hooks that each variant implements for cursor moves, selection and hint requests.
     */
    public abstract void moveCursorUp();

    public abstract void moveCursorDown();

    public abstract void moveCursorLeft();

    public abstract void moveCursorRight();

    public abstract void onSelect();

    public abstract void onHintRequested();

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void playStock() {
    }

    /**
     * Drops the selection and lets updateEnabledPiles recompute which piles are dimmed.
     */
    public final void clearSelection() {
        this.selectedPile = -1;
        this.updateEnabledPiles();
    }

    public void redeal() {
    }

    public void showHint() {
        // The last source and target are restored only when hintFound is set. The restored source
        // also becomes the cursor pile.
        if (this.state.hintFound) {
            this.hintSourcePile = this.state.hintSource;
            this.hintTargetPile = this.state.hintTarget;
            this.cursorPile = this.state.hintSource;
            this.selectedPile = -1;
            this.updateEnabledPiles();
        }

    }

    public abstract void dealTableau();

    /**
     * Rebuilds each pile's faceDownCount and faceUpCount and writes every card's
     * current position into slot [2]. Position 0 is the card first returned by the pile's iterator.
     */
    public final void countPileCards() {
        for(byte pile = 0; pile < 30; ++pile) {
            savedPileCounts[pile] = pileCounts[pile];
            pileCounts[pile].faceDownCount = 0;
            pileCounts[pile].faceUpCount = 0;
            LinkWalker walker = this.getPile(pile).iterator(this.state.cards);
            // advance returns -1 once the pile has no more cards, which ends the loop; an empty
            // pile leaves both counts at 0.
            byte index = walker.advance();

            for(byte counter = 0; index != -1; ++counter) {
                boolean faceUp = this.getCard(index).faceUp;
                if (faceUp) {
                    pileCounts[pile].faceUpCount = (byte)(pileCounts[pile].faceUpCount + 1);
                } else {
                    pileCounts[pile].faceDownCount = (byte)(pileCounts[pile].faceDownCount + 1);
                }

                cardSlots[index][2].faceUp = faceUp;
                cardSlots[index][2].pile = pile;
                cardSlots[index][2].position = counter;
                index = walker.advance();
            }
        }

    }

    /**
     * Clears every card's move count and both records, so animateCard shows each card at rest
     * until recordMove counts it again.
     */
    public final void resetMoveRecords() {
        // A sequence and sound of -1 mark a card with no recorded move.
        this.moveSequence = 0;

        for(int i = 0; i < 52; ++i) {
            cardMoveCount[i] = 0;
            this.moveRecords[i][0].sequence = -1;
            this.moveRecords[i][1].sequence = -1;
            this.moveRecords[i][0].score = 0;
            this.moveRecords[i][1].score = 0;
            this.moveRecords[i][0].sound = -1;
            this.moveRecords[i][1].sound = -1;
        }

    }

    public abstract void playAutoMoves();

    /**
     * Enables every pile in use; entries at or above pileCount keep their old values.
     */
    public void updateEnabledPiles() {
        for(int p = 0; p < this.pileCount; ++p) {
            enabledPiles[p] = true;
        }

    }

    public void placeCursor() {
    }

    public abstract void computeHint();

    /**
     * Hides the hint arrows; applyMove calls it on every move.
     */
    public void clearTargets() {
        this.hintSourcePile = -1;
        this.hintTargetPile = -1;
    }

    public abstract String getTitle();

    /**
     * Balances the raise made in animateCard for each moving card; startMove and startDoubleMove
     * receive this instance.
     */
    public final void endAnimation() {
        --this.pendingAnimations;
    }

    /**
     * Changes only the displayed score, not state.score. updateScoreLabel brings the label back
     * in step with the state.
     */
    public final void addShownScore(int points) {
        this.shownScore += points;
        this.scoreLabel.setScore(this.shownScore);
    }

    public abstract boolean shouldPromptStuck();

    /**
     * Clamps negative scores to 0, e.g. -15 gives 0 and 40 gives 40.
     */
    public int getPositiveScore() {
        return this.state.score > 0 ? this.state.score : 0;
    }

    /**
     * Returns state.score, which can differ from the shown score after addShownScore.
     */
    public final short getScore() {
        return this.state.score;
    }

    public final boolean hasSelection() {
        return this.selectedPile != -1;
    }

    /**
     * Adds the empty-pile image when the pile has no card or its bottom card has a recorded move,
     * then one element for every card in iterator order. A cardTypeIndex of -1 means no empty-pile
     * image is added.
     */
    protected final void addPileCards(byte numPile, int cardTypeIndex, byte offset, boolean dimmable) {
        LinkWalker walker = this.state.piles[numPile].iterator(this.state.cards);
        byte card = walker.advance();
        // card is the bottom card, or -1 for an empty pile.
        if (cardTypeIndex != -1 && (card == -1 || cardMoveCount[card] > 0)) {
            this.addCardElementWithRect(numPile, cardTypeIndex, this.getCardPosition(numPile, (byte)0), this.cardWidth, this.getPileCardHeight(numPile), this.getCardFrame(numPile, false), offset);
        }

        while(true) {
            while(card != -1) {
                this.animateCard(card, !enabledPiles[numPile], dimmable);
                card = walker.advance();
            }

            return;
        }
    }

    /**
     * Walks down from the top of the pile, adds the card where the walk stops, or the empty-pile
     * image if the walk ran out of cards, then adds each card that retreat returns.
     */
    protected final void addCardsFromPile(byte pileIndex, byte count, int cardTypeIndex, byte offset, boolean dimmable) {
        PileCursor walker = this.getPile(pileIndex).reverseIterator(this.state.cards);
        byte card = walker.advance();

        // At least count cards are skipped, and skipping goes on while the current card has a
        // recorded move.
        for(byte i = 0; card != -1 && (i < count || cardMoveCount[card] > 0); ++i) {
            card = walker.advance();
        }

        if (card != -1) {
            // When the pile kind is 0 and nothing is selected, cards are always drawn with
            // dimmed false.
            if (this.getPileKind(pileIndex) != 0 || this.selectedPile != -1) {
                this.animateCard(card, !enabledPiles[pileIndex], dimmable);
            } else {
                this.animateCard(card, false, dimmable);
            }
        } else if (cardTypeIndex != -1) {
            this.addCardElementWithRect(pileIndex, cardTypeIndex, this.getCardPosition(pileIndex, (byte)0), this.cardWidth, this.getPileCardHeight(pileIndex), this.getCardFrame(pileIndex, false), offset);
        }

        card = walker.retreat();

        while(true) {
            while(card != -1) {
                if (this.getPileKind(pileIndex) == 0 && this.selectedPile == -1) {
                    this.animateCard(card, false, dimmable);
                } else {
                    this.animateCard(card, !enabledPiles[pileIndex], dimmable);
                }

                card = walker.retreat();
            }

            return;
        }
    }

    /**
     * Draws the whole pile as one element whose image is chosen by size: thresholds 3, 8 and 15
     * give frame 2 for 10 cards and frame 3 for 20. An empty pile gets the empty-pile image with
     * offset as its strip, or nothing if cardTypeIndex is -1.
     */
    protected final void layoutPileCards(byte pileIndex, byte threshold1, byte threshold2, byte threshold3, byte offset, int cardTypeIndex, int[] cardFrames) {
        int size = pileCounts[pileIndex].faceUpCount + pileCounts[pileIndex].faceDownCount;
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
            this.addCardElement(pileIndex, cardFrames[cardType], p, this.cardWidth, this.getPileCardHeight(pileIndex), this.getCardFrame(pileIndex, false));
        } else if (cardTypeIndex != -1) {
            this.addCardElementWithRect(pileIndex, cardTypeIndex, p, this.cardWidth, this.getPileCardHeight(pileIndex), this.getCardFrame(pileIndex, false), offset);
        }

    }

    /**
     * Mirrors 0 to 3 as 3 to 0; any other input gives 0.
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

    protected final void applyMove(Move m, boolean undoable) {
        // The snapshot is pushed before anything changes, so going back to it restores the board
        // as it was before this move.
        if (undoable) {
            this.controller.pushSnapshot();
        }

        // recordMove and addMoveScore walk the source pile as it is before the move, so both must
        // stay ahead of moveCards.
        this.recordMove(m);
        this.addMoveScore(m);
        this.clearTargets();
        // stuckCount counts how many times in a row a move has undone the one before it. It returns to
        // 0 on any other move.
        if (m.isReverseOf(this.state.lastMove)) {
            ++this.state.stuckCount;
        } else {
            this.state.stuckCount = 0;
        }

        this.state.lastMove = m;
        this.state.moveCards(m.fromPile, m.toPile, m.cardCount, m.faceUp);
    }

    /**
     * Sets the score and resyncs the label with it.
     */
    protected final void setScore(short p) {
        this.state.score = p;
        this.updateScoreLabel();
    }

    protected final boolean isHighlighted() {
        return this.highlightOn;
    }

    protected final void setHighlighted(boolean on) {
        this.highlightOn = on;
    }

    /**
     * Index checks go through DebugLog.assertCondition, whose body is empty, so they have no
     * effect here.
     */
    protected final IndexRing getPile(byte num) {
        DebugLog.assertCondition(num >= 0, "getPile called with pile_num < 0");
        DebugLog.assertCondition(num < 32, "getPile called with pile_num >= SOLITAIRE_MAX_PILES");
        return this.state.piles[num];
    }

    protected final Card getCard(byte index) {
        DebugLog.assertCondition(index >= 0, "getCard called with card_num < 0");
        DebugLog.assertCondition(index < 52, "getCard called with card_num >= SOLITARE_MAX_CARDS_IN_DECK");
        return this.state.cards[index];
    }

    protected abstract byte getPileKind(byte pileIndex);

    /**
     * Walks the moved cards from the top of the source, moving each card's last place and record
     * into slot 0 and writing its source place, sequence, score and landing sound into slot 1. A
     * negative cardCount counts by its size, and the walk stops early if the pile runs out of
     * cards.
     */
    private final void recordMove(Move m) {
        byte movedStackSize = (byte)(m.cardCount >= 0 ? m.cardCount : -m.cardCount);
        IndexRing fromPile = this.getPile(m.fromPile);
        // countUpTo with a limit of 52 gives the source pile's size before the move.
        byte sourceSize = fromPile.countUpTo(this.state.cards, (byte)52);
        PileCursor walker = fromPile.reverseIterator(this.state.cards);
        byte index = walker.advance();

        byte rawIndex;
        for(rawIndex = 0; rawIndex < movedStackSize && index != -1; ++rawIndex) {
            ++cardMoveCount[index];
            cardSlots[index][0].faceUp = cardSlots[index][1].faceUp;
            cardSlots[index][0].pile = cardSlots[index][1].pile;
            cardSlots[index][0].position = cardSlots[index][1].position;
            this.moveRecords[index][0].sequence = this.moveRecords[index][1].sequence;
            this.moveRecords[index][0].score = this.moveRecords[index][1].score;
            this.moveRecords[index][0].sound = this.moveRecords[index][1].sound;
            cardSlots[index][1].faceUp = this.getCard(index).faceUp;
            cardSlots[index][1].pile = m.fromPile;
            // The top card of the source sits at sourceSize - 1. For example, moving 3 cards from
            // a pile of 7 records positions 6, 5 and 4.
            cardSlots[index][1].position = (byte)(sourceSize - rawIndex - 1);
            this.moveRecords[index][1].sequence = this.moveSequence;
            this.moveRecords[index][1].score = this.getMoveScore(index, m.fromPile, m.toPile, true);
            this.moveRecords[index][1].sound = this.getLandingSound(index, m.toPile);
            index = walker.advance();
        }

        // One sequence number per move, shared by every card it moved.
        ++this.moveSequence;
    }

    private final byte getCursorPile() {
        return this.cursorPile;
    }

    protected abstract boolean isCleared();

    protected abstract boolean isStuck();

    protected abstract void addPileElements(byte pileIndex);

    /**
     * Adds one element drawn without a clip rectangle and grows the pile's bounds with it.
     */
    private final void addCardElement(byte pileIndex, int cardImage, Point pos, byte cardWidth, byte cardHeight, byte frame) {
        int slot = this.displayCount++;
        DisplayCard.initCardAt(slot, cardImage, pos, frame, cardHeight);
        DisplayCard.rectX[slot] = pos.xCoord;
        DisplayCard.rectY[slot] = pos.yCoord;
        // rectWidth and rectHeight hold the element's width and height as setCardBounds reads them.
        DisplayCard.rectWidth[slot] = cardWidth;
        DisplayCard.rectHeight[slot] = this.getPileCardHeight(pileIndex);
        DisplayCard.useBounds[slot] = false;
        this.setCardBounds(pileIndex, slot, pos.xCoord, pos.yCoord, false);
    }

    /**
     * Passes replaceBounds as false, so the element grows the pile's rectangle unless it is the
     * pile's first element.
     */
    private final void addCardElementWithRect(byte pileIndex, int cardImage, Point pos, byte cardWidth, byte cardHeight, byte frame, byte stripIndex) {
        boolean replaceBounds = false;
        this.addClippedCard(pileIndex, cardImage, pos, cardWidth, cardHeight, frame, stripIndex, replaceBounds);
    }

    /**
     * Clips drawing to one card-sized strip of the image chosen by stripIndex, e.g. strip 2 with a
     * card width of 30 starts at x 60.
     */
    private final void addClippedCard(byte pileIndex, int cardImage, Point pos, byte cardWidth, byte cardHeight, byte frame, byte stripIndex, boolean replaceBounds) {
        Rect r = this.makeRect(stripIndex);
        int slot = this.displayCount++;
        DisplayCard.initCardAt(slot, cardImage, pos, frame, cardHeight);
        DisplayCard.rectX[slot] = pos.xCoord;
        DisplayCard.rectY[slot] = pos.yCoord;
        DisplayCard.rectWidth[slot] = cardWidth;
        DisplayCard.rectHeight[slot] = this.getPileCardHeight(pileIndex);
        DisplayCard.drawLeft[slot] = r.x;
        DisplayCard.drawTop[slot] = r.y;
        DisplayCard.drawWidth[slot] = r.width;
        DisplayCard.drawHeight[slot] = r.height;
        DisplayCard.useBounds[slot] = true;
        this.setCardBounds(pileIndex, slot, pos.xCoord, pos.yCoord, replaceBounds);
    }

    /**
     * Adds one display slot for a card and picks its motion from cardMoveCount: 0 or more than 2
     * leaves it still at slot [2], 1 moves it from [1] to [2], and 2 moves it from [0] through [1]
     * to [2]. The pile in slot [2] gets its bounds grown.
     */
    private final void animateCard(byte index, boolean dimmed, boolean dimmable) {
        byte suit = Card.suitOf(index);
        byte rank = Card.rankOf(index);
        boolean faceUp = this.getCard(index).faceUp;
        int cardIcon = this.getCardImageIndex(dimmable, suit, faceUp, dimmed);
        byte frame;
        if (faceUp) {
            frame = this.prevCardRank(rank);
        } else {
            frame = 0;
        }

        byte pile = cardSlots[index][2].pile;
        Rect restClip = this.makeRect(frame);
        Cell2 dp = pileDisplays[pile];
        int animationIndex = this.displayCount++;
        // how many recorded moves this card has taken part in
        byte moveCount = cardMoveCount[index];
        int[] faceImages = ImageBank.flipIcons;
        // Animation is on when option 11 is 0; the flag is passed to DisplayCard.
        boolean animationEnabled = SaveStore.getOption(11) == 0;
        switch(moveCount) {
            case 0: {
                byte pileIndex = cardSlots[index][2].pile;
                DisplayCard.initFaceCard(animationIndex, this.getCardPosition(pileIndex, cardSlots[index][2].position), this.getCardFrame(pileIndex, true), this.getPileCardHeight(pileIndex), cardSlots[index][2].position, cardIcon, restClip);
                break;
            }
            case 1: {
                // Each moving card adds one pending animation, which endAnimation later removes.
                ++this.pendingAnimations;
                byte fromPile = cardSlots[index][1].pile;
                byte toPile = cardSlots[index][2].pile;
                Point fromPos = this.getCardPosition(fromPile, cardSlots[index][1].position);
                Point toPos = this.getCardPosition(toPile, cardSlots[index][2].position);
                byte fromFrame = this.getCardFrame(fromPile, true);
                byte toFrame = this.getCardFrame(toPile, true);
                byte fromCardHeight = this.getPileCardHeight(fromPile);
                byte toCardHeight = this.getPileCardHeight(toPile);
                // A card that was face down at its source and is face up now starts with the back
                // image and strip 0, and turns over on its last leg.
                boolean flipLastLeg = cardSlots[index][2].faceUp && !cardSlots[index][1].faceUp;
                int icon = cardIcon;
                Rect startClip = restClip;
                if (flipLastLeg) {
                    icon = this.getCardImageIndex(dimmable, suit, false, dimmed);
                    startClip = this.makeRect((byte)0);
                }

                DisplayCard.startMove(animationIndex, fromPos, toPos, fromFrame, toFrame, fromCardHeight, toCardHeight, cardSlots[index][1].position, cardSlots[index][2].position, this.moveRecords[index][1], flipLastLeg, icon, faceImages, cardIcon, startClip, restClip, this, animationEnabled);
                break;
            }
            case 2: {
                ++this.pendingAnimations;
                byte firstPile = cardSlots[index][0].pile;
                byte secondPile = cardSlots[index][1].pile;
                byte thirdPile = cardSlots[index][2].pile;
                Point firstPos = this.getCardPosition(firstPile, cardSlots[index][0].position);
                Point secondPos = this.getCardPosition(secondPile, cardSlots[index][1].position);
                Point thirdPos = this.getCardPosition(thirdPile, cardSlots[index][2].position);
                byte firstFrame = this.getCardFrame(firstPile, true);
                byte secondFrame = this.getCardFrame(secondPile, true);
                byte thirdFrame = this.getCardFrame(thirdPile, true);
                byte firstCardHeight = this.getPileCardHeight(firstPile);
                byte secondCardHeight = this.getPileCardHeight(secondPile);
                byte thirdCardHeight = this.getPileCardHeight(thirdPile);
                boolean flipLastLeg = cardSlots[index][2].faceUp && !cardSlots[index][1].faceUp;
                // Either leg may turn the card over, and either one makes it start with its back
                // showing.
                boolean flipFirstLeg = cardSlots[index][1].faceUp && !cardSlots[index][0].faceUp;
                int icon = cardIcon;
                Rect startClip = restClip;
                if (flipLastLeg || flipFirstLeg) {
                    icon = this.getCardImageIndex(dimmable, suit, false, dimmed);
                    startClip = this.makeRect((byte)0);
                }

                DisplayCard.startDoubleMove(animationIndex, firstPos, secondPos, thirdPos, firstFrame, secondFrame, thirdFrame, firstCardHeight, secondCardHeight, thirdCardHeight, cardSlots[index][0].position, cardSlots[index][1].position, cardSlots[index][2].position, this.moveRecords[index][0], this.moveRecords[index][1], flipFirstLeg, flipLastLeg, icon, faceImages, cardIcon, startClip, restClip, this, animationEnabled);
                break;
            }
            default: {
                byte pileIndex = cardSlots[index][2].pile;
                DisplayCard.initFaceCard(animationIndex, this.getCardPosition(pileIndex, cardSlots[index][2].position), this.getCardFrame(pileIndex, true), this.getPileCardHeight(pileIndex), cardSlots[index][2].position, cardIcon, restClip);
                break;
            }
        }

        // posX and posY are read after the DisplayCard call has set up the slot, and they are used
        // as the element's rectangle and bounds.
        DisplayCard.rectX[animationIndex] = DisplayCard.posX[animationIndex];
        DisplayCard.rectY[animationIndex] = DisplayCard.posY[animationIndex];
        DisplayCard.rectWidth[animationIndex] = this.cardWidth;
        DisplayCard.rectHeight[animationIndex] = this.getPileCardHeight(pile);
        this.setCardBounds(pile, animationIndex, DisplayCard.posX[animationIndex], DisplayCard.posY[animationIndex], dp.drawnCount == 0);
    }

    protected abstract Point getCardPosition(byte pileIndex, byte position);

    /**
     * Card-sized rectangle for a strip index, e.g. a card width of 30 and index 4 give x 120.
     */
    private final Rect makeRect(byte index) {
        short x = (short)(this.cardWidth * index);
        short y = 0;
        short width = this.cardWidth;
        short height = this.cardHeight;
        return new Rect(x, y, width, height);
    }

    /**
     * Rank minus one, wrapped into 0 to 12: 0 gives 12 and 7 gives 6.
     */
    private final byte prevCardRank(byte rank) {
        return (byte)((rank + 12) % 13);
    }

    /**
     * Returns 0 when dimmable is false and both faceUp and dimmed are true.
     */
    private final int getCardImageIndex(boolean dimmable, int suit, boolean faceUp, boolean dimmed) {
        int icon = 0;
        if (dimmable) {
            if (faceUp) {
                if (dimmed) {
                    icon = ImageBank.dimmedFaceIcons[suit];
                } else {
                    icon = ImageBank.faceIcons[suit];
                }
            } else {
                // Back images differ by mode: backIcons[0] when dimmable, backIcons[3] otherwise.
                icon = ImageBank.backIcons[0];
            }
        } else if (faceUp) {
            if (!dimmed) {
                icon = ImageBank.faceIcons[suit];
            }
        } else {
            icon = ImageBank.backIcons[3];
        }

        return icon;
    }

    protected abstract void deal();

    protected abstract byte getPileCardHeight(byte pileIndex);

    protected abstract byte getCardFrame(byte pileIndex, boolean forCard);

    protected abstract byte getTargetOffsetY(byte pileIndex);

    protected abstract byte getCursorOffsetY(byte pileIndex);

    /**
     * Grows the pile's rectangle to cover this card. For example, a rectangle at x 10 with width
     * 20 and a card at x 5 with width 20 becomes x 5 with width 25. The replaceBounds path replaces the
     * rectangle using rectX and rectY, which callers set to the card's position just before.
     */
    private final void setCardBounds(byte pileIndex, int slot, short posX, short posY, boolean replaceBounds) {
        Cell2 dp = pileDisplays[pileIndex];
        if (!replaceBounds && dp.drawnCount != 0) {
            short dx = (short)(dp.bounds.x - posX);
            if (dx > 0) {
                dp.bounds.x = posX;
                dp.bounds.width = (short)(dp.bounds.width + dx);
            }

            dx = (short)(posX + DisplayCard.rectWidth[slot] - (dp.bounds.x + dp.bounds.width));
            if (dx > 0) {
                dp.bounds.width = (short)(dp.bounds.width + dx);
            }

            // The same two steps for the vertical axis, using rectHeight.
            dx = (short)(dp.bounds.y - posY);
            if (dx > 0) {
                dp.bounds.y = posY;
                dp.bounds.height = (short)(dp.bounds.height + dx);
            }

            dx = (short)(posY + DisplayCard.rectHeight[slot] - (dp.bounds.y + dp.bounds.height));
            if (dx > 0) {
                dp.bounds.height = (short)(dp.bounds.height + dx);
            }
        } else {
            // rectWidth and rectHeight serve as this card's width and height.
            dp.bounds = new Rect(DisplayCard.rectX[slot], DisplayCard.rectY[slot], DisplayCard.rectWidth[slot], DisplayCard.rectHeight[slot]);
        }

        // Counting every element makes the next call grow this rectangle instead of replacing it.
        dp.drawnCount = (byte)(dp.drawnCount + 1);
    }

    protected abstract short getMoveScore(byte cardIndex, byte fromPile, byte toPile, boolean record);

    /**
     * Sums getMoveScore over the moved cards from the top of the source, passing false where
     * recordMove passes true.
     */
    private short computeMoveScore(Move m) {
        byte movedStackSize = (byte)(m.cardCount < 0 ? -m.cardCount : m.cardCount);
        IndexRing fromPile = this.getPile(m.fromPile);
        PileCursor walker = fromPile.reverseIterator(this.state.cards);
        short score = 0;
        byte index = walker.advance();

        for(byte rawIndex = 0; rawIndex < movedStackSize && index != -1; ++rawIndex) {
            score = (short)(score + this.getMoveScore(index, m.fromPile, m.toPile, false));
            // The check expects the running total to be 0 once past the top card; its body is
            // empty, so the sum is returned either way.
            DebugLog.assertCondition(rawIndex == 0 || score == 0, "score error");
            index = walker.advance();
        }

        return score;
    }

    private void addMoveScore(Move m) {
        // The sum is kept as a short, so a total past 32767 wraps to negative.
        this.state.score = (short)(this.state.score + this.computeMoveScore(m));
    }

    protected abstract int getLandingSound(byte cardIndex, byte toPile);
}
