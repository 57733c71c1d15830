/**
 * Pairs an int id with a label; the no-argument constructor is private.
 */
class IdLabel
{
	public int id;
	public String label;

	private IdLabel()
	{
	}

	public IdLabel(int id, String label)
	{
		this.id = id;
		this.label = label;
	}
}
