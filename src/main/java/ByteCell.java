/**
 * Holds two package-private byte counters, each limited to -128..127, with no behavior.
 */
public final class ByteCell  {
	byte faceUpCount;
	byte faceDownCount;
}
