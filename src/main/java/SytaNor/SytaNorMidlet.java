package SytaNor;

import javax.microedition.lcdui.Graphics;

/**
 * The start: the shortest concrete MIDlet that the emulator creates. It draws the title, string 0
 * of the string table, in the play area.
 */
public class SytaNorMidlet extends GameMidlet
{
	public static final int frameDelay= 50;

	public void draw_synch(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, canvasSize, canvasSize);
		drawStringIdCentered(0xFFFFFF, 0, defaultY);
	}

	public int game_synch()
	{
		return frameDelay;
	}
}
