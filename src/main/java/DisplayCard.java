import javax.microedition.lcdui.Graphics;

/**
 * All per-card animation state lives in parallel arrays indexed by slot. A slot must stay below
 * 128, and one of the init methods must fill its entries before advanceCard or drawCard read them.
 */
public final class DisplayCard
{
	public static int[] image = new int[128];
	public static int[] startImage = new int[128];
	public static int[][] flipImages = new int[128][];
	public static int[] restImage = new int[128];

	public static short[] rectX = new short[128];
	public static short[] rectY = new short[128];
	public static short[] rectWidth = new short[128];
	public static short[] rectHeight = new short[128];
	public static short[] drawLeft = new short[128];
	public static short[] drawTop = new short[128];
	public static short[] drawWidth = new short[128];
	public static short[] drawHeight = new short[128];
	public static boolean[] useBounds = new boolean[128];
	public static short[] srcLeft = new short[128];
	public static short[] srcTop = new short[128];
	public static short[] srcWidth = new short[128];
	public static short[] srcHeight = new short[128];
	public static short[] baseLeft = new short[128];
	public static short[] baseTop = new short[128];
	public static short[] baseWidth = new short[128];
	public static short[] baseHeight = new short[128];
	public static short[] posX = new short[128];
	public static short[] fromX = new short[128];
	public static short[] midX = new short[128];
	public static short[] toX = new short[128];
	public static short[] posY = new short[128];
	public static short[] fromY = new short[128];
	public static short[] midY = new short[128];
	public static short[] toY = new short[128];

	public static byte[] frame = new byte[128];
	public static byte[] startFrame = new byte[128];
	public static byte[] midFrame = new byte[128];
	public static byte[] endFrame = new byte[128];
	public static byte[] cardHeight = new byte[128];
	public static byte[] startCardHeight = new byte[128];
	public static byte[] midCardHeight = new byte[128];
	public static byte[] endCardHeight = new byte[128];

	public static byte[] layer = new byte[128];
	public static byte[] startLayer = new byte[128];
	public static byte[] midLayer = new byte[128];
	public static byte[] endLayer = new byte[128];

	public static int[] firstLegOffset = new int[128];
	public static int[] secondLegOffset = new int[128];
	public static byte[] firstLegPoints = new byte[128];
	public static byte[] secondLegPoints = new byte[128];
	public static int[] firstLegSound = new int[128];
	public static int[] secondLegSound = new int[128];

	public static boolean[] flipFirstLeg = new boolean[128];
	public static boolean[] flipSecondLeg = new boolean[128];
	public static byte[] stepIndex = new byte[128];
	public static byte[] moveStage = new byte[128];
	public static boolean[] moving = new boolean[128];
	public static boolean[] flipping = new boolean[128];
	public static boolean[] selected = new boolean[128];
	/**
	 * animate and pileListener are shared by every slot. The latest startMove or startDoubleMove
	 * call sets them for all cards still in flight.
	 */
	public static boolean animate = true;
	public static SolitaireGame2 pileListener;


	
	public static void clearSlot(int slot)
	{
		flipImages[slot] = null;
	}
	
	/**
	 * The offset starts sequence stage-lengths before zero, so sequence acts as a delay. Sequence 0
	 * starts moving on the first positive delta; sequence 2 waits 1000 units first.
	 */
	public static void setFirstLegOffset(int slot, int sequence)
	{
		firstLegOffset[slot] = -500 * sequence;
	}
	
	public static void setSecondLegOffset(int slot, int sequence)
	{
		secondLegOffset[slot] = -500 * sequence;
	}	

	/**
	 * This is the common reset. It leaves moveStage at 0, so advanceCard ignores the slot until a
	 * caller sets a stage. Every caller overwrites the image set here.
	 */
	public static void initCardAt(int slot, int cardImage, Point pt, byte frm, byte height)
	{
		rectX[slot] = 0;
		rectY[slot] = 0;
		rectWidth[slot] = 0;
		rectHeight[slot] = 0;
		drawLeft[slot] = 0;
		drawTop[slot] = 0;
		drawWidth[slot] = 0;
		drawHeight[slot] = 0;
		moveStage[slot] = 0;
		layer[slot] = -1;
		moving[slot] = false;
		flipping[slot] = false;
		image[slot] = cardImage;
		posX[slot] = pt.xCoord;
		posY[slot] = pt.yCoord;
		frame[slot] = frm;
		cardHeight[slot] = height;
		selected[slot] = false;
	}

	/**
	 * Places a card at rest, with stage 0, an empty image stack and the full rectangle as clip.
	 * drawCard shows it clipped and advanceCard never changes it.
	 */
	public static void initFaceCard(int slot, Point pt, byte frm, byte height, byte layer, int cardImage, Rect r)
	{
		initCardAt(slot, cardImage, pt, frm, height);
		posX[slot] = (toX[slot] = pt.xCoord);
		posY[slot] = (toY[slot] = pt.yCoord);
		DisplayCard.frame[slot] = (DisplayCard.endFrame[slot] = frm);
		cardHeight[slot] = (endCardHeight[slot] = height);
		DisplayCard.layer[slot] = (endLayer[slot] = (midLayer[slot] = startLayer[slot] = layer));
		DisplayCard.firstLegPoints[slot] = (secondLegPoints[slot] = 0);
		DisplayCard.firstLegSound[slot] = (secondLegSound[slot] = -1);
		flipFirstLeg[slot] = false;
		flipSecondLeg[slot] = false;
		flipImages[slot] = new int[0];
		restImage[slot] = (startImage[slot] = (image[slot] = cardImage));
		baseLeft[slot] = (srcLeft[slot] = r.x);
		baseTop[slot] = (srcTop[slot] = r.y);
		DisplayCard.baseWidth[slot] = (srcWidth[slot] = r.width);
		DisplayCard.baseHeight[slot] = (srcHeight[slot] = r.height);
		drawLeft[slot] = r.x;
		drawTop[slot] = r.y;
		drawWidth[slot] = r.width;
		drawHeight[slot] = r.height;
		stepIndex[slot] = 5;
		useBounds[slot] = true;
		moving[slot] = false;
		flipping[slot] = false;
	}


	/**
	 * One-leg move from "from" to "to". midLayer is set to fromLayer because advanceCard shows
	 * midLayer while the leg is still waiting to begin.
	 */
	public static void startMove(int slot, Point from, Point to, byte fromFrame, byte toFrame, byte fromHeight, byte toHeight, byte fromLayer, byte toLayer, Slot sourceSlot, boolean doFlipSecondLeg, int fromImage, int[] flipFrames, int toImage, Rect fromClip, Rect toClip, SolitaireGame2 pileListener, boolean doAnimate)
	{
		initCardAt(slot, toImage, to, toFrame, toHeight);
		moveStage[slot] = 1;
		posX[slot] = (DisplayCard.midX[slot] = from.xCoord);
		toX[slot] = to.xCoord;
		posY[slot] = (DisplayCard.midY[slot] = from.yCoord);
		toY[slot] = to.yCoord;
		DisplayCard.layer[slot] = (DisplayCard.startLayer[slot] = (midLayer[slot] = fromLayer));
		endLayer[slot] = toLayer;
		DisplayCard.frame[slot] = (DisplayCard.startFrame[slot] = (midFrame[slot] = fromFrame));
		endFrame[slot] = toFrame;
		cardHeight[slot] = (startCardHeight[slot] = (midCardHeight[slot] = fromHeight));
		endCardHeight[slot] = toHeight;
		setSecondLegOffset(slot, sourceSlot.sequence);
		firstLegPoints[slot] = 0;
		secondLegPoints[slot] = (byte)sourceSlot.score;
		firstLegSound[slot] = 0;
		secondLegSound[slot] = sourceSlot.sound;
		DisplayCard.pileListener = pileListener;
		flipFirstLeg[slot] = false;
		flipSecondLeg[slot] = doFlipSecondLeg;
		flipImages[slot] = flipFrames;
		startImage[slot] = fromImage;	
		restImage[slot] = toImage;
		image[slot] = fromImage;
		baseLeft[slot] = toClip.x;
		baseTop[slot] = toClip.y;
		baseWidth[slot] = toClip.width;
		baseHeight[slot] = toClip.height;
		srcLeft[slot] = fromClip.x;
		srcTop[slot] = fromClip.y;
		srcWidth[slot] = fromClip.width;
		srcHeight[slot] = fromClip.height;
		drawLeft[slot] = fromClip.x;
		drawTop[slot] = fromClip.y;
		drawWidth[slot] = fromClip.width;
		drawHeight[slot] = fromClip.height;
		// stepIndex 5 never matches a flip step 0..3, so the first flip step switches to
		// flipImages[0] at once. With 0, fromImage stays until the offset reaches 125.
		stepIndex[slot] = (byte)(fromImage == toImage ? 5 : 0);
		useBounds[slot] = true;
		moving[slot] = false;
		flipping[slot] = false;
		animate = doAnimate;
	}


	/**
	 * Two-leg move. Stage 2 goes from "from" to "via", driven by firstLegOffset; stage 1 then goes
	 * from "via" to "to", driven by secondLegOffset. Both offsets advance together during stage 2, so
	 * secondLegOffset's delay counts from the start, not from the end of the first leg.
	 */
	public static void startDoubleMove(int slot, Point from, Point via, Point to, byte fromFrame, byte viaFrame, byte toFrame, byte fromHeight, byte viaHeight, byte toHeight, byte fromLayer, byte viaLayer, byte toLayer, Slot sourceSlot, Slot otherSlot, boolean doFlipFirstLeg, boolean doFlipSecondLeg, int fromImage, int[] flipFrames, int toImage, Rect fromClip, Rect toClip, SolitaireGame2 pileListener, boolean doAnimate)
	{
		initCardAt(slot, toImage, to, toFrame, toHeight);
		moveStage[slot] = 2;
		posX[slot] = (fromX[slot] = from.xCoord);
		midX[slot] = via.xCoord;
		toX[slot] = to.xCoord;
		posY[slot] = (fromY[slot] = from.yCoord);
		DisplayCard.midY[slot] = via.yCoord;
		toY[slot] = to.yCoord;
		DisplayCard.layer[slot] = (startLayer[slot] = fromLayer);
		midLayer[slot] = viaLayer;
		endLayer[slot] = toLayer;
		frame[slot] = (DisplayCard.startFrame[slot] = fromFrame);
		midFrame[slot] = viaFrame;
		endFrame[slot] = toFrame;
		cardHeight[slot] = (startCardHeight[slot] = fromHeight);
		midCardHeight[slot] = viaHeight;
		endCardHeight[slot] = toHeight;
		setFirstLegOffset(slot, sourceSlot.sequence);
		setSecondLegOffset(slot, otherSlot.sequence);
		firstLegPoints[slot] = (byte)sourceSlot.score;
		secondLegPoints[slot] = (byte)otherSlot.score;
		// firstLegSound is played at the end of the first leg unless it is -1; secondLegSound is played at
		// the end of the second leg unless it is 0.
		firstLegSound[slot] = sourceSlot.sound;
		secondLegSound[slot] = otherSlot.sound;
		DisplayCard.pileListener = pileListener;
		flipFirstLeg[slot] = doFlipFirstLeg;
		flipSecondLeg[slot] = doFlipSecondLeg;
		flipImages[slot] = flipFrames;
		startImage[slot] = fromImage;	
		restImage[slot] = toImage;
		image[slot] = fromImage;
		baseLeft[slot] = toClip.x;
		baseTop[slot] = toClip.y;
		baseWidth[slot] = toClip.width;
		baseHeight[slot] = toClip.height;
		srcLeft[slot] = fromClip.x;
		srcTop[slot] = fromClip.y;
		srcWidth[slot] = fromClip.width;
		srcHeight[slot] = fromClip.height;
		drawLeft[slot] = fromClip.x;
		drawTop[slot] = fromClip.y;
		drawWidth[slot] = fromClip.width;
		drawHeight[slot] = fromClip.height;
		stepIndex[slot] = (byte)(fromImage == toImage ? 5 : 0);
		useBounds[slot] = true;
		moving[slot] = false;
		flipping[slot] = false;
		animate = doAnimate;
	}


	// Each stage's offset counts up from a negative start; the stage animates while it lies in (0, 500).
	public static void advanceCard(int slot, int delta)
	{
		moving[slot] = false;
		flipping[slot] = false;
		// Stage 2 drops to 1, and stage 1 drops to 0, when its offset reaches 500. Stage 0 and any
		// other value leave the slot untouched.
		switch (moveStage[slot])
		{
			case 1:
				secondLegOffset[slot] += delta;
				if ((secondLegOffset[slot] > 0) && (secondLegOffset[slot] < 500))
				{
					moving[slot] = ((midX[slot] != toX[slot]) || (midY[slot] != toY[slot]));
					if (animate)
					{
						// Linear interpolation over 500 units, truncated to int. For example, midX
						// 10, toX 110 and secondLegOffset 250 give 10 + 250*100/500 = 60.
						posX[slot] = (short)(midX[slot] + secondLegOffset[slot] * (toX[slot] - midX[slot]) / 500);
						posY[slot] = (short)(midY[slot] + secondLegOffset[slot] * (toY[slot] - midY[slot]) / 500);
						frame[slot] = (byte)(midFrame[slot] + secondLegOffset[slot] * (endFrame[slot] - midFrame[slot]) / 500);
						cardHeight[slot] = (byte)(midCardHeight[slot] + secondLegOffset[slot] * (endCardHeight[slot] - midCardHeight[slot]) / 500);
					}
					else
					{
						posX[slot] = toX[slot];
						posY[slot] = toY[slot];
						frame[slot] = endFrame[slot];
						cardHeight[slot] = endCardHeight[slot];
					}
					if (flipSecondLeg[slot])
					{
						flipping[slot] = true;
						layer[slot] = endLayer[slot];
						if (animate)
						{
							// A leg has four flip steps. Offsets 1..124 give step 0 and 375..499
							// give step 3, so flipImages must hold at least 4 ids whenever
							// flipSecondLeg is set and animation is on.
							short flipStep = (short)(4 * secondLegOffset[slot] / 500);
							if (flipStep != stepIndex[slot])
							{
								// Flip frames are drawn whole, without the clip rectangle.
								useBounds[slot] = false;
								image[slot] = flipImages[slot][flipStep];
								stepIndex[slot] = (byte)flipStep;
							}
						}
						else
						{
							image[slot] = restImage[slot];
							resetBounds(slot);
							useBounds[slot] = true;
							layer[slot] = endLayer[slot];
						}
					}
					else
					{
						layer[slot] = endLayer[slot];
					}
				}
				else if (secondLegOffset[slot] >= 500)
				{
					posX[slot] = toX[slot];
					posY[slot] = toY[slot];
					frame[slot] = endFrame[slot];
					cardHeight[slot] = endCardHeight[slot];
					layer[slot] = endLayer[slot];
					// End values are written before the stage drops, so the card lands exactly on
					// target even when a large delta jumps past 500.
					moveStage[slot]--;
					pileListener.addShownScore(secondLegPoints[slot]);
					pileListener.endAnimation();
					if (flipSecondLeg[slot])
					{
						// Restores the resting image and clip once the flip frames are done.
						image[slot] = restImage[slot];
						useBounds[slot] = true;
						resetBounds(slot);
					}
					if (secondLegSound[slot] != 0)
					{
						MessageIds.playSound(secondLegSound[slot]);
					}
				}
				else
				{
					// Before the leg starts, while the offset is not yet positive, only layer is
					// set.
					layer[slot] = midLayer[slot];
				}
				break;
			case 2:
				firstLegOffset[slot] += delta;
				secondLegOffset[slot] += delta;
				// secondLegOffset keeps advancing here too, so when stage 1 takes over its leg may
				// already be partly or wholly done.
				if ((firstLegOffset[slot] > 0) && (firstLegOffset[slot] < 500))
				{
					moving[slot] = ((fromX[slot] != midX[slot]) || (fromY[slot] != midY[slot]));
					if (animate)
					{
						posX[slot] = (short)(fromX[slot] + firstLegOffset[slot] * (midX[slot] - fromX[slot]) / 500);
						posY[slot] = (short)(fromY[slot] + firstLegOffset[slot] * (midY[slot] - fromY[slot]) / 500);
						frame[slot] = (byte)(startFrame[slot] + firstLegOffset[slot] * (midFrame[slot] - startFrame[slot]) / 500);
						cardHeight[slot] = (byte)(startCardHeight[slot] + firstLegOffset[slot] * (midCardHeight[slot] - startCardHeight[slot]) / 500);
					}
					else
					{
						posX[slot] = midX[slot];
						posY[slot] = midY[slot];
						frame[slot] = midFrame[slot];
						cardHeight[slot] = midCardHeight[slot];
					}
					if (flipFirstLeg[slot])
					{
						if (animate)
						{
							layer[slot] = midLayer[slot];
							flipping[slot] = true;
							// Same four-step rule as the second leg; flipImages needs at least 4
							// ids when flipFirstLeg is set.
							short flipStep = (short)(4 * firstLegOffset[slot] / 500);
							if (flipStep != stepIndex[slot])
							{
								useBounds[slot] = false;
								image[slot] = flipImages[slot][flipStep];
								stepIndex[slot] = (byte)flipStep;
							}
						}
						else
						{
							image[slot] = restImage[slot];
							resetBounds(slot);
							useBounds[slot] = true;
							layer[slot] = midLayer[slot];
						}
					}
					else
					{
						layer[slot] = midLayer[slot];
					}

				}
				else if (firstLegOffset[slot] >= 500)
				{
					posX[slot] = midX[slot];
					posY[slot] = midY[slot];
					frame[slot] = midFrame[slot];
					cardHeight[slot] = midCardHeight[slot];
					layer[slot] = midLayer[slot];
					// Only the end of stage 1 calls endAnimation; this leg only adds its points.
					moveStage[slot]--;
					pileListener.addShownScore(firstLegPoints[slot]);
					if (flipFirstLeg[slot])
					{
						useBounds[slot] = true;
						resetBounds(slot);
						image[slot] = restImage[slot];
					}
					if (firstLegSound[slot] != -1)
					{
						MessageIds.playSound(firstLegSound[slot]);
					}
				}
				else
				{
					layer[slot] = startLayer[slot];
				}
				break;
		}
	}
	
	
	/**
	 * Puts the clip back to the base rectangle saved by the init methods.
	 */
	private static void resetBounds(int slot)
	{
		drawLeft[slot] = baseLeft[slot];
		drawTop[slot] = baseTop[slot];
		drawWidth[slot] = baseWidth[slot];
		drawHeight[slot] = baseHeight[slot];
	}
	
	/**
	 * The clip rectangle is used while useBounds is set; flip frames draw the whole image.
	 */
	public static void drawCard(int slot, Graphics g)
	{
		if (useBounds[slot])
		{
			ImageBank.drawClipped(g, image[slot], posX[slot], posY[slot], drawLeft[slot], drawTop[slot], drawWidth[slot], drawHeight[slot]);
		}
		else
		{
			ImageBank.drawImage(g, image[slot], posX[slot], posY[slot]);
		}
	}
}
