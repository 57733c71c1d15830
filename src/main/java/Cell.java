/**
 * Plain data holder whose package-private fields callers set directly.
 */
public class Cell {
     byte row;
     byte column;
     boolean visible;
}
