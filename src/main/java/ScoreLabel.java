/*
 * Stores a score and an anchor point, and paints the score as text centred on that point's
 * baseline.
 */
import javax.microedition.lcdui.Graphics;

public class ScoreLabel
{
	private int score = 0;
	private int labelX = 0;
	private int labelY = 0;

	public void setScore(int value)
	{
		score = value;
	}

	public void setPosition(Point p)
	{
		labelX = p.xCoord;
		labelY = p.yCoord;
	}

	public void paint(Graphics g)
	{
		// 16777215 is 0xFFFFFF, white as a 24-bit RGB value.
		g.setColor(16777215);
		String text = Integer.toString(score);
		g.drawString(text, labelX, labelY, Graphics.HCENTER | Graphics.BASELINE);
	}
}
