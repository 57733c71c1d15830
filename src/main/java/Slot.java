public class Slot
{
	/**
	 * sequence delays the card by that many moves, score is added when it lands, and sound plays then.
	 */
	public byte sequence;
    public int score;
    public int sound;

    public Slot()
    {
    }
}
