/**
 * Level and type start at zero, and handle stays null until assigned.
 */
public class Cell2 {
    public Rect handle;
    public byte level;
    public byte type;

    public Cell2() {
        type = 0;
        level = 0;
    }
}
