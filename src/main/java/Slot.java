public class Slot
{
	/**
	 * layoutCards reads type as the face down count and count as the card count.
	 */
	public byte type;
    public int offset;
    public int count;

    public Slot()
    {
    }
}
