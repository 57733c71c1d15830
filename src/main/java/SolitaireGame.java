public class SolitaireGame extends MoveSolver {
   /**
    * Indexed by Card.rankOf in finishDeal. A card moves only when randomFromDeck(20), which is 0 to
    * 19, exceeds its entry. An ace needs 16 to 19; a 6 moves on anything but 0.
    */
   public static final byte chanceThresholds[] =
      new byte[] { /* ace */ 15, /* 2 */ 10, /* 3 */ 5, /* 4 */ 3, /* 5 */ 1,
                   /* 6 */ 0, /* 7 */ 0, /* 8 */ 0, /* 9 */ 0, /* 10 */ 0,
                   /* J */ 0, /* Q */ 2, /* K */ 7 };
   
   /**
    * Assigned to scores in startGame.
    */
   public static final byte moveScores[] =
            new byte[]
                    {
                            /*  0 */   0,
                            /*  1 */   1,
                            /*  2 */   2,
                            /*  3 */   3,
                            /*  4 */   4,
                            /*  5 */   5,
                            /*  6 */   6,
                            /*  7 */   7,
                            /*  8 */   8,
                            /*  9 */   9,
                            /*  T */  10,
                            /*  J */  11,
                    };
   
   /**
    * Assigned to weights in startGame.
    */
   public static final byte moveWeights[] =
            new byte[]
                    {
                            /*  0 */   0,
                            /*  1 */   1,
                            /*  2 */   5,
                            /*  3 */   2,
                            /*  4 */   8,
                            /*  5 */   4,
                            /*  6 */   3,
                            /*  7 */   7,
                            /*  8 */   9,
                            /*  9 */   10,
                            /*  T */  11,
                            /*  J */  12,
                    };
   
   private int randomCounter;
   private short wasteXPositions[] = new short[3];
   
   /**
    * Recomputes enabledPiles for all 13 piles and the highlight flag.
    */
   public void updateEnabledPiles() {
   // Stays 999 when nothing is selected, so setHighlighted always gets true then.
   int movesFound = 999;
   
      if (selectedPile == -1) {
         // no selection: every non-empty pile is a target
         for (byte i = 0; i < 13; i ++)
            enabledPiles[i] = !(getPile( i ).isEmpty());
         
         // the draw pile is a target while pile 0 or pile 1 still holds cards
         enabledPiles[0] = !(getPile( (byte) 0 ).isEmpty() && getPile( (byte) 1 ).isEmpty());
      }
      else {
         // Counting starts only when a pile is selected.
         movesFound = 0;
         
      	  // scan for moves: piles the selection cannot move to, and the draw pile, are no targets
          for (byte i = 0; i < 13; i ++) {
     	     // Pile 0 is never a target here. The selected pile itself always is, unless it is
     	     // pile 0.
     	     if ((i != selectedPile && findMove( selectedPile, i ) == 0) || i == 0) {
               enabledPiles[i] = false;
         	} else {
               enabledPiles[i] = true;
               ++ movesFound;
         	}
      	  }
   
      	// draw pile check logic:
      	// if no visible moves left, check if the draw pile is empty - if not, always light it up
      	
      	if (selectedPile == 1 && movesFound <= 1
      			&& (!(getPile( (byte) 0 ).isEmpty() && getPile( (byte) 1 ).isEmpty()))
      			)
      		enabledPiles[0] = true;
      	
      }
           
      // The selected pile counts itself, so more than one means a move to another pile.
      setHighlighted( movesFound > 1 );
   }

   /**
    * Returns the first card that is not the top of its pile (next != -1) and has the asked
    * colour; 0 means black. Returns 0 after a failed assertion when none exists.
    */
   private byte findCardOfColor( byte color ) {
      boolean wantBlack = color == 0 /* black */;
      
      for (byte i = 0; i < pileCount; i ++) {
         LinkWalker walker = getPile( i ).iterator( state.cards );
         
         for (byte c = walker.advance(); c != -1; c = walker.advance())
            if (getCard( c ).next != -1
                  && (Card.isBlack( c ) == wantBlack))
               return c;
      }
      
      DebugLog.assertCondition( false, "Cannot find card of color " + color );
      return 0;
   }
   
   /**
    * Like findCardOfColor, but parity 1 matches cards for which Card.isRedEvenOrBlackOdd is true.
    */
   private byte findCardOfParity( int parity ) {
      boolean wantRedEvenOrBlackOdd = parity == 1;
      
      for (byte i = 0; i < pileCount; i ++) {
         LinkWalker walker = getPile( i ).iterator( state.cards );
         
         for (byte c = walker.advance(); c != -1; c = walker.advance())
            if (getCard( c ).next != -1
                  && (Card.isRedEvenOrBlackOdd( c ) == wantRedEvenOrBlackOdd))
               return c;
      }
      
      DebugLog.assertCondition( false, "Cannot find card of parity " + parity );
      return 0;
   }

   // Returns a value below modulo, taken from the next card in the piles
   // each time it is called.
   private byte randomFromDeck( byte modulo ) {
      // The counter runs 1 to 51, then wraps to 0.
      randomCounter = (randomCounter + 1) % 52;
      
      int cardNum = 0;
      
      // Above 52, 52 % modulo is 52, so offset would be 0 and no card could count.
      if (modulo > 52) {
         DebugLog.assertCondition( false, "modulo > SOLITAIRE_MAX_CARDS_IN_DECK" );
         return 0;
      }

   // Only card ids below offset count. For example, modulo 20 gives 52 - 12 = 40, and modulo 7
   // gives 49.
   int offset = 52 - (52 % modulo);
      
      for (byte i = 0; i < pileCount; i ++) {
        LinkWalker walker = getPile( i ).iterator( state.cards );
         
        for (byte c = walker.advance(); c != -1; c = walker.advance())
           if (c < offset) { 
              cardNum ++;
              
              // Counter 0 and 1 both pick the first counted card. The result is always below
              // modulo.
              if (cardNum >= randomCounter)
                 return (byte) (c % modulo);
           }
      }
      
      DebugLog.assertCondition( false, "getRandomIntFromDeck failed" );
      return 0;
   }
   
   // (Re)start at the beginning of the pack.
   private void resetRandomCounter() {
      randomCounter = 0; 
   }
   
   protected void finishDeal() {
      // Picks depend only on the counter and the card order, so every deal starts from the same
      // counter.
      resetRandomCounter();
      
      byte reds = 0;
      
      // Piles 6 to 12, from getFirstTableau() 6, are the seven checked; count their red top cards.
      for (int i = 0; i < 7; i ++) {
         byte pile = (byte) (6 + i);
         
         if (Card.isRed( getPile( pile ).getHead() ))
            ++ reds;
      }
      
      byte rem, c;
      
      // Keeps between 2 and 5 red tops. rem picks which red top; the count assumes it is exchanged
      // for a black card found elsewhere.
      while (reds > 5) {
         rem = randomFromDeck( reds );
         
         // No exit but the break: rem is below the number of red tops, so one is always reached.
         for (c = 0; ; ) {
            byte idx = (byte) (6 + c);
            
            if (Card.isBlack( getPile( idx ).getHead() )) {
               ++ c;
               continue;
            }
            
            if (rem-- <= 0) {
               byte other = findCardOfColor( (byte) 0 );
               state.swapCards( other, getPile( (byte) (6 + c) ).getHead() );
               -- reds;
               break;
            }
            ++ c;
         }
      }
      
      while (reds < 2) {
         // 7 - reds is the number of black tops, so rem always names one of them.
         rem = randomFromDeck( (byte) (7 - reds) );
         
         for (c = 0; ; ) {
            byte idx = (byte) (6 + c);
            
            if (Card.isRed( getPile( idx ).getHead() )) {
               ++ c;
               continue;
            }
            
            if (rem-- <= 0) {
               byte other = findCardOfColor( (byte) 1 );
               state.swapCards( other, getPile( (byte) (6 + c) ).getHead() );
               ++ reds;
               break;
            }
            ++ c;
         }
      }

      // Same 2-to-5 rule as the colours, for tops where Card.isRedEvenOrBlackOdd is true.
      byte odds = 0;
      
      for (int i = 0; i < 7; i ++) {
         byte pile = (byte) (6 + i);
         
         if (Card.isRedEvenOrBlackOdd( getPile( pile ).getHead() ))
            ++ odds;
      }
      
      while (odds > 5) {
         rem = randomFromDeck( odds );
         
         for (c = 0; ; ) {
            byte idx = (byte) (6 + c);
            
            if (!Card.isRedEvenOrBlackOdd( getPile( idx ).getHead() )) {
               ++ c;
               continue;
            }
            
            if (rem-- <= 0) {
               byte other = findCardOfParity( 0 );
               state.swapCards( other, getPile( (byte) (6 + c) ).getHead() );
               -- odds;
               break;
            }
            ++ c;
         }
      }
      
      while (odds < 2) {
         rem = randomFromDeck( (byte) (7 - odds) );
         
         for (c = 0; ; ) {
            byte idx = (byte) (6 + c);
            
            if (Card.isRedEvenOrBlackOdd( getPile( idx ).getHead() )) {
               ++ c;
               continue;
            }
            
            if (rem-- <= 0) {
               byte other = findCardOfParity( 1 );
               state.swapCards( other, getPile( (byte) (6 + c) ).getHead() );
               ++ odds;
               break;
            }
            ++ c;
         }
      }

      // Now, step through all cards from the highest card id down, and move
      // some of them based on their pile and a random chance per rank.
      
      for (byte card = Card.encode( (byte) 12, (byte) 3 ); card >= 0; card --) { 
         // For piles of kind 2, the card may trade with the card under it. This is skipped
         // when the card is first or second in its pile, or when the card under it has rank 0.
         if (getPileKind( getCard( card ).location ) == 2) {
            byte base = getCard( card ).next;
            
            if (base == -1 || getCard( base ).next == -1)
               continue;
            
            byte percentage = randomFromDeck( (byte) 20 );
            
            if (percentage > chanceThresholds[ Card.rankOf( card ) ] 
                  && Card.rankOf( base ) != 0)
               state.swapCards( card, base );
         }
         else if (getPileKind( getCard( card ).location ) == 4) {
            // pushPos becomes the card's index within pile 0.
            byte pushPos = 0;
            
            PileCursor cursor = getPile( (byte) 0 ).reverseIterator( state.cards );

            byte cur, prev;
            prev = -1;

            for (cur = cursor.advance(); cur != -1; pushPos ++) {
               if (cur == card)
                  break;

               prev = cur;
               cur = cursor.advance();
            }
            
            // Index 0, 3, 6 and so on pairs with the card before it. Index 1, 4 and so on pairs
            // with the card after it. Index 2, 5 and so on never moves.
            switch (pushPos % 3) {
               case 0: {
                  if (prev == -1)
                     break;
                  
                  byte percentage = randomFromDeck( (byte) 20 );
                  
                  if (percentage > chanceThresholds[ Card.rankOf( card ) ] && Card.rankOf( prev ) != 0)
                     state.swapCards( cur, prev );
                  
                  break;
               }
               case 1: {
                  // After the break, the cursor's next advance gives the card after cur.
                  prev = cursor.advance();
                  
                  if (prev == -1)
                     break;
                  
                  byte percentage = randomFromDeck( (byte) 20 );
                  
                  if (percentage > chanceThresholds[ Card.rankOf( card ) ] && Card.rankOf( prev ) != 0)
                     state.swapCards( cur, prev );
                  
                  break;
               }
               case 2: {
                  break;
               }
            }
         }
      }
   }
   
   protected byte findRedealMove(byte fromIdx) {
	   
	   // Non-zero only for fromIdx 1 with pile 1 holding cards and pile 0 empty. The byte cast
	   // truncates large values.
	   if (fromIdx != 1 || state.piles[1].isEmpty() || !state.piles[0].isEmpty())
		   return 0;
	   
	   return (byte) ( -1 * state.piles[1].countUpTo(state.cards, (byte) -1) );
   }
   
   protected byte findDrawMove() {
      return (byte) ( -1 * state.piles[0].countUpTo(state.cards, (byte) 3) );
   }
   
   public void startGame(GamePlay game, short width, short height) {
      // callback to initialize the board layout...
      cursorPile = 6;
      backgroundColor = 0x800000;
      
   	  short[] columnGap = new short[1];
      short[] firstColumnX = new short[1];

      // columnGap and firstColumnX are one-element arrays read after setup returns.
      super.setup( game, width, height, columnGap, firstColumnX );
      
      // three evenly spaced x positions, see getStackX
	  short rem = (short) (columnX[3] - columnX[0] - cardWidth - 2 * columnGap[0]);
      // For example, rem 100 and cardSpacing 20 give gap 40, so the positions are top, top + 40
      // and top + 80.
      short gap = (short) ((rem - cardWidth) / 2);
      short top = (short) (columnGap[0] + cardWidth + firstColumnX[0]);
      
      for (byte i = 0; i < 3; i ++)
         wasteXPositions[i] = (short) (top + i * gap);
         
      scores = moveScores;
      weights = moveWeights;
   }
   
   public void applyMove( byte source, byte target, byte cards, boolean faceUp ) {
      // The move is pushed before any draw counts change.
      super.applyMove( new Move( source, target, cards, faceUp ), true );
      
      byte absCards = cards >= 0 ? cards : (byte) -cards;
      
      // Drawing from pile 1 uses up draws. While pile 1 still has cards at least 1 stays, and 0
      // when it empties.
      if (source == 1) {
         state.drawsLeft -= absCards;
         
         if (getPile( (byte) 1 ).isEmpty())
            state.drawsLeft = 0;
         else
            state.drawsLeft = (state.drawsLeft > 0) ? state.drawsLeft : 1;
      }
      else if (target == 1) {
         // Cards arriving on pile 1 set the draws, capped at 3. For example, 5 cards give 3.
         state.drawsLeft = absCards; 
         state.drawsLeft = (state.drawsLeft <= 3) ? state.drawsLeft : 3;
      }
      
      // If both piles are of kind 0, the target test wins and autoMovesPaused ends false.
      if (getPileKind( target ) == 0) {
         autoMovesPaused = false;
      }
      else
      if (getPileKind( source ) == 0) {
         autoMovesPaused = true;
      }
      
      // Both hooks run after every move.
      playAutoMoves();
      computeHint();
   }
   
   /**
    * Fills move with the first tableau pile (6 to 12) that findSafeFoundation accepts, using cards -1.
    * On false, move is left unchanged.
    */
   public boolean findAutoMove( Move move ) {
      byte[] buf = new byte[4];
      computeSafeRanks( buf );
      
      for (byte i = 0; i < 7; i ++) {
         byte pos = findSafeFoundation( (byte) (i + 6), buf );
         
         if (pos != -1) {
            move.fromPile = (byte) (i + 6);
            move.toPile = pos;
            move.cardCount = -1;
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * True only when piles 0 and 1 are empty and no findMove between piles 1 to 12 succeeds. Pairs
    * with i == j are tried too.
    */
   public boolean isStuck() {
      if (!(getPile( (byte) 0 ).isEmpty() && getPile( (byte) 1 ).isEmpty()))
         return false;
      
      for (byte i = 1; i < 13; i ++)
         for (byte j = 1; j < 13; j ++)
            if (findMove( i, j ) != 0)
               return false;
      
      return true;
   }
   
   public boolean shouldPromptStuck() {
      // True after at least two passes through the deck with no good move
      // found in this pass or the last, or when stuckOnEmptyStock is set,
      // pile 0 is empty and the score is at least one.
      
      return (
            (state.streak >= 2 && !state.hasSnapshot && !state.goodMoveThisPass)
            ||
            (state.stuckOnEmptyStock && getPile( (byte) 0 ).isEmpty() && state.score >= 1)
      );
   }
   
   /**
    * Tries pile 0 to pile 1 first. Only when that fails does it try pile 1 back to pile 0, which
    * counts a pass and shifts the good-move flags. Returns 0 when neither move exists.
    */
   public int playStockMove() {
      byte found = findMove( (byte) 0, (byte) 1 );
      
      if (found != 0) {
         MessageIds.playSound( MessageIds.SOUND_DRAW );
         applyMove( (byte) 0, (byte) 1, found, true );
      }
      else {
         found = findMove( (byte) 1, (byte) 0 );
         
         if (found != 0) {
            MessageIds.playSound( MessageIds.SOUND_MOVE );
            applyMove( (byte) 1, (byte) 0, found, false );
            ++ state.streak;
            state.hasSnapshot = state.goodMoveThisPass;
            state.goodMoveThisPass = false;
            DebugLog.log( "Flips Through Deck " + state.streak);
         }
      }
      
      updateEnabledPiles();
      return found;
   }
   
   public void redeal() {
      // Push a move that returns the cards of pile 1 to pile 0
      super.applyMove( new Move(
            (byte) 1, (byte) 0, (byte) -getPile( (byte) 1 ).countUpTo( state.cards, (byte) 52 ), false ), true );
      
      state.shufflePile( controller.game, 0 );
      
      state.initDefaults();
      
      // Cleared before updateEnabledPiles, so every non-empty pile becomes a target.
      selectedPile = -1;
      
      updateEnabledPiles();
      
      placeCursor();
      computeHint();
   }
   
   public void computeHint() {
      super.computeBest( 1, 6 );
   }
   
   public void showHint() {
      // Restores the saved selection state when a target is pending.
      if (state.hintFound) {
         if (state.hintTarget == 0) {
            hintSourcePile = state.hintTarget;
            hintTargetPile = state.hintTarget;
            cursorPile = state.hintTarget;
         }
         else {
            hintSourcePile = state.hintSource;
            hintTargetPile = state.hintTarget;
            cursorPile = state.hintSource;
         }
         
         selectedPile = -1;
         updateEnabledPiles();
      }
   }
   
   /**
    * Every rank 0 to 12 adds the same 10. The result is +10 into a kind-0 pile, -10 out of one,
    * and 0 for both or neither.
    */
   public short getMoveScore( byte card, byte source, byte target, boolean record ) {
      short factor = 0;
      
      if (getPileKind( target ) == 0)
         switch (Card.rankOf( card )) {
            case 0: factor += 10; break;
            case 1: factor += 10; break;
            case 2: factor += 10; break;
            case 3: factor += 10; break;
            case 4: factor += 10; break;
            case 5: factor += 10; break;
            case 6: factor += 10; break;
            case 7: factor += 10; break;
            case 8: factor += 10; break;
            case 9: factor += 10; break;
            case 10: factor += 10; break;
            case 11: factor += 10; break;
            case 12: factor += 10; break;
         }
      
      if (getPileKind( source ) == 0)
         switch (Card.rankOf( card )) {
            case 0: factor -= 10; break;
            case 1: factor -= 10; break;
            case 2: factor -= 10; break;
            case 3: factor -= 10; break;
            case 4: factor -= 10; break;
            case 5: factor -= 10; break;
            case 6: factor -= 10; break;
            case 7: factor -= 10; break;
            case 8: factor -= 10; break;
            case 9: factor -= 10; break;
            case 10: factor -= 10; break;
            case 11: factor -= 10; break;
            case 12: factor -= 10; break;
         }
     
      return factor;
   }
   
   public String getTitle() {
      String status = isCleared() ?
              PackedResources.getString( 78 ) :
              PackedResources.getString( 77 );
              
      // "\\n" in Java source is a backslash followed by n, not a line break.
      return status + "\\n\\n" + PackedResources.getString( 83 ) + " " + getPositiveScore();
   }
   
   public short getStackX( byte cardIndex ) {
      // Clamped at 0 only. For example, card 2, drawsLeft 3 and a slot count of 5 give 0.
      int offset = cardIndex + state.drawsLeft - pileCounts[ 1 ].faceUpCount;
      
      if (offset < 0)
         offset = 0;
      
      return wasteXPositions[ offset ];
   }
}
