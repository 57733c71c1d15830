/**
 * Holds one key code together with the timestamp it arrived with.
 */
public class TimedKey {
    public int key;
    public long timestamp;

    private TimedKey() {
    }

    public TimedKey(int key, long time) {
        this.key = key;
        timestamp = time;
    }
}
