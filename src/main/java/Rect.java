/**
 * Mutable rectangle of short position and size, with a copying constructor and a toString of the
 * form "( x, y, width, height )".
 */
public final class Rect {
    short x;

    short y;

    short width;

    short height;

    public Rect(short x, short y, short width, short height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect other) {
        this.x = other.x;
        this.y = other.y;
        this.width = other.width;
        this.height = other.height;
    }

    public String toString() {
        return "( " + this.x + ", " + this.y
                 + ", " + this.width + ", " + this.height
                 + " )";
    }
}
