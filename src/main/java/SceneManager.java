// Abstract class with static methods only — cannot be instantiated directly
public abstract class SceneManager {
    static SolitaireGame2 current = null;
    /**
     * -1 means no screen yet, so the first select always builds one.
     */
    static int currentIndex = -1;

    // Selects and instantiates the game screen for the given slot.
    // If a different screen is already active, it is reset and garbage collected.
    static SolitaireGame2 select(int slot) {
        if (slot != currentIndex) {
            // The old screen is reset and released before the new one is built, so both are never
            // held at once.
            if (current != null) {
                current.reset();
                current = null;
                System.gc();
            }
            switch (slot) {
                case 0:
                    current = new SolitaireGame();
                    break;
                case 1:
                    current = new SolitaireVariant();
                    break;
                case 2:
                    current = new SpiderBoard();
                    break;
                case 3:
                    current = new PyramidGame();
                    break;
            }
            // A slot outside 0 to 3 still updates the index but leaves current null.
            currentIndex = slot;
        }
        return current;
    }
}
