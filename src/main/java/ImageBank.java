/*
 * Keeps a static table of image slots whose resource ids depend on a chosen set, 0 to 3. setLevel
 * drops any loaded images and records the ids for the new set. loadNextImage then fills one slot
 * per call, in slot order, until it reports done, and the draw methods and getImage read the
 * filled slots. Each draw first resets the clip to the full Sol4p screen, so a clip never carries
 * over from one draw to the next. All state is static and shared, so only one set is held at a
 * time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageBank {

    /**
     * -1 means no set is chosen; loadNextImage then reports done at once and releaseImages does
     * nothing.
     */
    public static int currentSet = -1;
    private static Image[] images;
    private static int[] imageIds;
    /**
     * The next slot loadNextImage will fill; only releaseImages resets it to 0.
     */
    public static int loadedCount = 0;
    public static int totalImages;

    // Icon indices
    public static final int watermarkIcon;
    public static final int barTileIcon;
    public static final int barRightIcon;
    public static final int barLeftIcon;
    public static final int[] faceIcons;
    public static final int[] dimmedFaceIcons;
    public static final int[] backIcons;
    public static final int[] flipIcons;
    public static final int foundationIcon;
    public static final int emptyPileIcon;
    public static final int cursorIcon;
    public static final int targetIcon;

    static {
        // Slot numbers follow assignment order: 0..3 are single icons, 4..7 faces, 8..11 dimmed faces,
        // 12..16 backs, 17..20 flip frames and 21..24 the rest, 25 in all. Inserting an icon shifts
        // every later slot.
        int index = 0;
        // Direct assignments
        watermarkIcon = index++;
        barTileIcon = index++;
        barRightIcon = index++;
        barLeftIcon = index++;

        // Initialize array sizes
        faceIcons = new int[4];
        dimmedFaceIcons = new int[4];
        backIcons = new int[5];
        flipIcons = new int[4];

        // Face icons
        for (int i = 0; i < faceIcons.length; i++) {
            faceIcons[i] = index++;
        }

        // Dimmed face icons
        for (int i = 0; i < dimmedFaceIcons.length; i++) {
            dimmedFaceIcons[i] = index++;
        }

        // Back icons
        for (int i = 0; i < backIcons.length; i++) {
            backIcons[i] = index++;
        }

        // Flip icons
        for (int i = 0; i < flipIcons.length; i++) {
            flipIcons[i] = index++;
        }

        // Remaining icons
        foundationIcon = index++;
        emptyPileIcon = index++;
        cursorIcon = index++;
        targetIcon = index++;

        // Finalize
        totalImages = index;

        // Initialize arrays after total count is known
        images = new Image[totalImages];
        imageIds = new int[totalImages];
    }

    /**
     * Choosing the current set again returns at once and keeps the images already loaded.
     * Otherwise the old images are released first, so loading restarts at slot 0 with the new ids.
     */
    public static final void setLevel(byte level) {
        if (level == currentSet) {
            return;
        }

        releaseImages();
        currentSet = level;

        // Cursor and target ids are the same for every set.
        setImageId(cursorIcon, 71);
        setImageId(targetIcon, 72);

        // Set 3 has its own face ids and assigns no dimmed faces; the other sets use 55 to 62,
        // alternating face and dimmed face.
        if (level == 3) {
            setImageId(faceIcons[0], 63);
            setImageId(faceIcons[1], 65);
            setImageId(faceIcons[2], 67);
            setImageId(faceIcons[3], 69);
        } else {
            setImageId(faceIcons[0], 55);
            setImageId(faceIcons[1], 57);
            setImageId(faceIcons[2], 59);
            setImageId(faceIcons[3], 61);

            setImageId(dimmedFaceIcons[0], 56);
            setImageId(dimmedFaceIcons[1], 58);
            setImageId(dimmedFaceIcons[2], 60);
            setImageId(dimmedFaceIcons[3], 62);
        }

        // All three bar slots share one id per set. Sets 0 and 1 fill four backs and four flip
        // frames from consecutive ids, set 2 assigns neither group, and set 3 gives every back id
        // 45 and flips 45 to 48. No set assigns backIcons[4].
        switch (level) {
            case 0: {
                setImageId(watermarkIcon, 12);
                setImageId(barRightIcon, 25);
                setImageId(barLeftIcon, 25);
                setImageId(barTileIcon, 25);
                setImageId(foundationIcon, 49);
                setImageId(emptyPileIcon, 52);

                for (int i = 0; i < 4; i++) {
                    setImageId(backIcons[i], 29 + i);
                }

                for (int i = 0; i < 4; i++) {
                    setImageId(flipIcons[i], 33 + i);
                }
                break;
            }
            case 1: {
                setImageId(watermarkIcon, 13);
                setImageId(barRightIcon, 26);
                setImageId(barLeftIcon, 26);
                setImageId(barTileIcon, 26);
                setImageId(foundationIcon, 50);
                setImageId(emptyPileIcon, 53);

                for (int i = 0; i < 4; i++) {
                    setImageId(backIcons[i], 37 + i);
                }

                for (int i = 0; i < 4; i++) {
                    setImageId(flipIcons[i], 41 + i);
                }
                break;
            }
            case 2: {
                setImageId(watermarkIcon, 14);
                setImageId(barRightIcon, 27);
                setImageId(barLeftIcon, 27);
                setImageId(barTileIcon, 27);
                setImageId(foundationIcon, 51);
                setImageId(emptyPileIcon, 54);
                break;
            }
            case 3: {
                setImageId(watermarkIcon, 15);
                setImageId(barRightIcon, 28);
                setImageId(barLeftIcon, 28);
                setImageId(barTileIcon, 28);
                for (int i = 0; i < 4; i++) {
                    setImageId(backIcons[i], 45);
                }
                for (int i = 0; i < 4; i++) {
                    setImageId(flipIcons[i], 45 + i);
                }
                break;
            }
        }
    }

    /**
     * Returns false while slots remain and true once all totalImages slots are loaded or no set is
     * chosen; with 25 slots, 25 calls load and the 26th returns true.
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
        g.setClip(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
        // MIDP treats anchor 0 as top-left.
        g.drawImage(images[imageIndex], x, y, 0);
    }

    /**
     * Shows only a clipWidth by clipHeight window at (destX, destY), taken from the image at
     * (clipXOffset, clipYOffset), by shifting the image left and up by the offset. For offset 20,0
     * and width 20 at 100,50, the image is drawn at 80,50 and only x 100 to 119 shows.
     */
    public static final void drawClipped(Graphics g, int imageIndex,
                                        short destX, short destY,
                                        short clipXOffset, short clipYOffset,
                                        short clipWidth, short clipHeight) {
        g.setClip(0, 0, Sol4p.screenWidth, Sol4p.screenHeight);
        // clipRect intersects with the full-screen clip just set, so the window never reaches past
        // the screen.
        g.clipRect(destX, destY, clipWidth, clipHeight);
        g.drawImage(images[imageIndex],
                  destX - clipXOffset,
                  destY - clipYOffset,
                  0);
    }

    /**
     * Sets every id to -1 and drops every image; System.gc only requests a collection.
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

    public static final Image getImage(int index) {
        return images[index];
    }

    public static final void setImageId(int index, int imageId) {
        imageIds[index] = imageId;
    }
}
