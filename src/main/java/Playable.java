/**
 * A sound player the game can drive; MidiPlayer is the one implementation.
 */
public interface Playable {
    void load(int index);
    void setEnabled(boolean enable);
    void play(int index, int count);
    void stop();
}
