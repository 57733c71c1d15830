/**
 * Groups a pile byte, a position byte and a face-up flag.
 */
public class Cell {
     byte pile;
     byte position;
     boolean faceUp;
}
