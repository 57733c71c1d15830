/**
 * Mutable pair of short coordinates; the int constructor narrows by cast, so out-of-range values
 * wrap, for example 40000 becomes -25536.
 */
public class Point {
    public short xCoord;
    public short yCoord;

    public Point() {
        xCoord = 0;
        yCoord = 0;
    }

    public Point(short x, short y) {
        this.xCoord = x;
        this.yCoord = y;
    }

    public Point(int x, int y) {
        // Explicit cast from int to short
        this.xCoord = (short) x;
        this.yCoord = (short) y;
    }

    public Point(Point other) {
        this.xCoord = other.xCoord;
        this.yCoord = other.yCoord;
    }
}
