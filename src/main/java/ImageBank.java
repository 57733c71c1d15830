import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static store of one image set; each icon slot holds a resource id and the loaded image.
 */
public abstract class ImageBank {

    /**
     * -1 means no set is active; setLevel and loadNextImage check it.
     */
    public static int currentSet = -1;
    private static Image[] images;
    private static int[] imageIds;
    public static int loadedCount = 0;
    public static int totalImages;

    // Icon indices
    public static final int emptyIcon;
    public static final int frameIcon;
    public static final int barIcon;
    public static final int bgIcon;
    public static final int[] cornerIcons;
    public static final int[] suitIcons;
    public static final int[] cardIcons;
    public static final int[] numberIcons;
    public static final int buttonIcon;
    public static final int menuIcon;
    public static final int titleIcon;
    public static final int footerIcon;

    static {
        // Slot numbers follow assignment order: 0..3 are single icons, 4..7 corners, 8..11 suits,
        // 12..16 cards, 17..20 numbers and 21..24 the rest, 25 in all. Inserting an icon shifts
        // every later slot.
        int index = 0;
        // Direct assignments
        emptyIcon = index++;
        frameIcon = index++;
        barIcon = index++;
        bgIcon = index++;

        // Initialize array sizes
        cornerIcons = new int[4];
        suitIcons = new int[4];
        cardIcons = new int[5];
        numberIcons = new int[4];

        // Corner icons
        for (int i = 0; i < cornerIcons.length; i++) {
            cornerIcons[i] = index++;
        }

        // Suit icons
        for (int i = 0; i < suitIcons.length; i++) {
            suitIcons[i] = index++;
        }

        // Card icons
        for (int i = 0; i < cardIcons.length; i++) {
            cardIcons[i] = index++;
        }

        // Number icons
        for (int i = 0; i < numberIcons.length; i++) {
            numberIcons[i] = index++;
        }

        // Remaining icons
        buttonIcon = index++;
        menuIcon = index++;
        titleIcon = index++;
        footerIcon = index++;

        // Finalize
        totalImages = index;

        // Initialize arrays after total count is known
        images = new Image[totalImages];
        imageIds = new int[totalImages];
    }

    /**
     * Choosing the active set releases the old images first. Slots this level does not set keep -1
     * from the release, or 0 if no set was active before.
     */
    public static final void setLevel(byte level) {
        if (level == currentSet) {
            return;
        }

        releaseImages();
        currentSet = level;

        setImageId(titleIcon, 71);
        setImageId(footerIcon, 72);

        if (level == 3) {
            setImageId(cornerIcons[0], 63);
            setImageId(cornerIcons[1], 65);
            setImageId(cornerIcons[2], 67);
            setImageId(cornerIcons[3], 69);
        } else {
            setImageId(cornerIcons[0], 55);
            setImageId(cornerIcons[1], 57);
            setImageId(cornerIcons[2], 59);
            setImageId(cornerIcons[3], 61);

            setImageId(suitIcons[0], 56);
            setImageId(suitIcons[1], 58);
            setImageId(suitIcons[2], 60);
            setImageId(suitIcons[3], 62);
        }

        switch (level) {
            case 0: {
                setImageId(emptyIcon, 12);
                setImageId(barIcon, 25);
                setImageId(bgIcon, 25);
                setImageId(frameIcon, 25);
                setImageId(buttonIcon, 49);
                setImageId(menuIcon, 52);

                for (int i = 0; i < 4; i++) {
                    setImageId(cardIcons[i], 29 + i);
                }

                for (int i = 0; i < 4; i++) {
                    setImageId(numberIcons[i], 33 + i);
                }
                break;
            }
            case 1: {
                setImageId(emptyIcon, 13);
                setImageId(barIcon, 26);
                setImageId(bgIcon, 26);
                setImageId(frameIcon, 26);
                setImageId(buttonIcon, 50);
                setImageId(menuIcon, 53);

                for (int i = 0; i < 4; i++) {
                    setImageId(cardIcons[i], 37 + i);
                }

                for (int i = 0; i < 4; i++) {
                    setImageId(numberIcons[i], 41 + i);
                }
                break;
            }
            case 2: {
                setImageId(emptyIcon, 14);
                setImageId(barIcon, 27);
                setImageId(bgIcon, 27);
                setImageId(frameIcon, 27);
                setImageId(buttonIcon, 51);
                setImageId(menuIcon, 54);
                break;
            }
            case 3: {
                setImageId(emptyIcon, 15);
                setImageId(barIcon, 28);
                setImageId(bgIcon, 28);
                setImageId(frameIcon, 28);
                for (int i = 0; i < 4; i++) {
                    setImageId(cardIcons[i], 45);
                }
                for (int i = 0; i < 4; i++) {
                    setImageId(numberIcons[i], 45 + i);
                }
                break;
            }
        }
    }

    /**
     * Loads one image per call so loading can be spread over many calls. Returns true once all
     * slots are loaded or when no set is active.
     */
    public static boolean loadNextImage() {
        if (currentSet == -1) {
            return true;
        }

        if (loadedCount < totalImages) {
            images[loadedCount] = PackedResources.loadImage(imageIds[loadedCount]);
            loadedCount++;
            return false;
        } else {
            return true;
        }
    }

    public static final void drawImage(Graphics g, int imageIndex, short x, short y) {
        // Resets the clip to the full screen, since drawClipped leaves it narrowed. Anchor 0
        // places x, y at the image's top left.
        g.setClip(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
        g.drawImage(images[imageIndex], x, y, 0);
    }

    /**
     * Shows a clipWidth by clipHeight window of the image, taken from (clipXOffset, clipYOffset),
     * at destX, destY. With offsets 16, 0 and width 16, the image's second 16-pixel column appears
     * at the destination.
     */
    public static final void drawClipped(Graphics g, int imageIndex,
                                        short destX, short destY,
                                        short clipXOffset, short clipYOffset,
                                        short clipWidth, short clipHeight) {
        g.setClip(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
        g.clipRect(destX, destY, clipWidth, clipHeight);
        g.drawImage(images[imageIndex],
                  destX - clipXOffset,
                  destY - clipYOffset,
                  0);
    }

    /**
     * Drops all images and ids and asks for collection so the memory can be reused. Loading
     * restarts from slot 0 once a new set is chosen.
     */
    public static final void releaseImages() {
        if (currentSet != -1) {
            loadedCount = 0;
            for (int i = 0; i < totalImages; i++) {
                imageIds[i] = -1;
                images[i] = null;
            }
            System.gc();
            currentSet = -1;
        }
    }

    /**
     * Null for slots not loaded yet.
     */
    public static final Image getImage(int index) {
        return images[index];
    }

    public static final void setImageId(int index, int imageId) {
        imageIds[index] = imageId;
    }
}
