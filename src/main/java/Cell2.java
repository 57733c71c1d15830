/**
 * Level and drawnCount start at zero, and bounds stays null until assigned.
 */
public class Cell2 {
    public Rect bounds;
    public byte level;
    public byte drawnCount;

    public Cell2() {
        drawnCount = 0;
        level = 0;
    }
}
