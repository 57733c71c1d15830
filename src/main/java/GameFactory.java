/**
 * Factory for the host and player implementations.
 */
public final class GameFactory {

    /**
     * Each call returns a new instance; callers see only the GameHost and Playable types.
     */
    public static GameHost createHost() {
        return new GameView2();
    }

    public static Playable createPlayer() {
        return new MidiPlayer();
    }

}
