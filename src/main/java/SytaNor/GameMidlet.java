/*
 * Base MIDlet that runs a fixed game loop on its own thread, calling the subclass's game_synch for
 * logic and, through the nested canvas's paint, its draw_synch for a 120-pixel square area
 * centered on the screen. Key events from the canvas are gathered into static bit masks, which the
 * loop turns once per frame into held, newly pressed and auto-repeated inputs. Static helpers read
 * length-prefixed blocks, strings, images and layered animation frames from numbered resource
 * files. A file must be opened with openDataFile before reading and closed afterwards. Save data
 * goes to record stores, and the drawing helpers use the Graphics kept from the latest paint.
 */
package SytaNor;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet implements CommandListener, Runnable{

	public static final int fontHeight = Font.getDefaultFont().getHeight();
	public static final int maxValue= 100;
	public final static int shadowColor= 0x404040;
	public static final int progressMax= 256;
	/**
	 * Accumulated loading amount on the 0 to progressMax scale; drawLoading adds to it and caps
	 * it.
	 */
	private static int loadProgress= 0;
	public static final int defaultY= 20;
	public static final int frameSkip= 4;
	public static final int maxTimeMillis= 168 *3600 *3000;

	private static Class gameClass;
	private static InputStream resourceStream;
	/**
	 * Set by openDataFile and cleared when any read fails; closeDataFile reports failure while it
	 * is false.
	 */
	private static boolean resourcesOpen;

	protected static boolean hidden= true;
	public static int frameCount;
	private static Graphics graphics;

	/**
	 * Keys currently held, set on press and cleared on release by the canvas.
	 */
	private static int keyState;
	/**
	 * Keys pressed since the last frame, kept even if released before the loop reads them, so a
	 * quick tap is not lost.
	 */
	private static int keyPressedBits;
	/**
	 * Per-frame masks built by run: inputState holds all keys, inputNew those not held last frame,
	 * inputTriggered those plus auto-repeat.
	 */
	protected static int inputState;
	protected static int inputNew;
	protected static int inputTriggered;
	protected static int prevInputState;
	private static int holdCounter;
	public static final int  actionUpCode = 1;

	public static final int screenSize = 120;
	public static final int canvasSize = screenSize;
	private static Command commandLeft;
	private static Command commandRight;
	protected static int softKeyResult;

	private static byte[] stringTable;

	public abstract void draw_synch(Graphics g);
	public abstract int game_synch();

	protected static int stateCount;

	private static Image   loadingImage;

	private static long lastTickTime;

	private static Thread gameThread;

	protected static MIDlet midlet;
	public static boolean paused;

	private static Random random;

	public static final int keyUp= 	1;
	public static final int keyDown= 	2;
	public static final int keyLeft= 4;
	public static final int keyRight= 	8;
	public static final int keyFire= 	16;
	public static final int keyA= 	32;
	public static final int keyOne= 	64;

	/**
	 * Soft-key flags sit above the key bits 1 to 64, so they never overlap them.
	 */
	public static final int softKeyLeftFlag= 	1 << 17;
	public static final int softKeyRightFlag= 	1 << 18;

	private static GameCanvas	  canvas;

	GameMidlet()
	{midlet= this;
		gameClass= this.getClass();
		canvas= new GameCanvas(this);
		canvas.setCommandListener(this);
		random= new Random(System.currentTimeMillis());

		try
		{
			loadingImage= Image.createImage("/SytaNor/data/mobile.png");
		}catch (Exception e)
		{

		}

		// Reads the first block of data file 0 as the string table and retries until the close
		// succeeds; a failed read clears resourcesOpen, so closeDataFile returns false and the
		// loop runs again.
		do
		{
			openDataFile(0);
			stringTable= readBlock();
		} while (!closeDataFile());


	}

	public final void startApp()
	{
		// Only the first start creates the loop thread; a resume after pauseApp keeps the running
		// thread.
		if (gameThread == null)
		{
			Display.getDisplay(this).setCurrent(canvas);

			// Start the game loop
			gameThread = new Thread (this);
			gameThread.start();
		}
	}

	public final void pauseApp()
	{
		paused= true;
		hidden= true;
		// Clearing held keys keeps a key whose release was missed while paused from staying down.
		keyState= 0;
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	public static final int nextRandom(int maxExclusive) {
		// Masking the sign bit keeps the value non-negative, so the result lies in 0 to
		// maxExclusive-1; a zero bound throws ArithmeticException.
		return (random.nextInt() & 0x7FFFFFFF) % maxExclusive;
	}

	public final void run()
	{
		long nextFrameTime= 0;
		for (;;)
		{
			int delay= game_synch();

			// Requests garbage collection once every 16 frames.
			if ((frameCount & 0x0F) == 0)
			System.gc();


			// Repaints only the centered play area; with nonzero offsets its clip origin is the
			// offset, which paint uses to tell this from a full-screen repaint.
			canvas.repaint(canvas.offsetX, canvas.offsetY,
							canvasSize, canvasSize);



			// Blocks until paint has run, so drawing finishes before the sleep and the input
			// update.
			canvas.serviceRepaints();



			long frameTime= System.currentTimeMillis();
			try {
				// frameSkip * 5 is 20 ms. When more than 20 ms remain until nextFrameTime the loop
				// sleeps the rest, else a flat 20 ms. With delay 100 and 30 ms spent on logic and
				// drawing it sleeps 70; with delay 30 it sleeps 20.
				Thread.sleep(nextFrameTime > frameTime + frameSkip * 5 ? nextFrameTime - frameTime : 20);
			}
			catch (InterruptedException ie) {
			}

			// Timed from after the sleep, so the next frame's logic and drawing fall inside delay.
			nextFrameTime= System.currentTimeMillis() + delay;
			frameCount+= 1;


			int currentKeys= keyState | keyPressedBits;

		    keyPressedBits= 0;
		    inputState= currentKeys;
		    inputNew= inputState & ~prevInputState;
		    inputTriggered= inputNew;
		    // A change restarts the count at 4. If the keys stay unchanged, the held set triggers
		    // again on the fourth frame after the change and then on every frame, since
		    // holdCounter is reset to 1.
		    if (currentKeys != prevInputState)
		    	holdCounter= 4;
		    else
		    	// Catch when the user holds a button - after a short delay
		    	// trigger the keys again on every frame
		    	if (--holdCounter == 0)
				{
					inputTriggered= currentKeys;
					holdCounter= 1;
				}

			prevInputState= currentKeys;
		}
	}

	public final void commandAction(Command c, Displayable displayable)
	{
		if (c == commandLeft) softKeyResult = softKeyLeftFlag;
		else if (c == commandRight) softKeyResult = softKeyRightFlag;
	}

		protected static final void setSoftKeys(String leftLabel, String rightLabel)
	{
		// Clears any pending soft-key result and removes the old commands, then adds a command for
		// each non-null label; a null label leaves that side empty.
		softKeyResult= 0;

		if (commandRight != null)
		{
			canvas.removeCommand(commandRight);
			commandRight= null;
		}
		if (commandLeft != null)
		{
			canvas.removeCommand(commandLeft);
			commandLeft= null;
		}

		if (leftLabel != null)
		{
			commandLeft= new Command(leftLabel, Command.SCREEN, 1);
			canvas.addCommand(commandLeft);
		}

		if (rightLabel != null)
		{
			commandRight= new Command(rightLabel, Command.SCREEN, 2);
			canvas.addCommand(commandRight);
		}
	}

		/**
		 * Draws the text four times in shadowColor, offset one pixel left, right, up and down,
		 * then once in color on top, giving a one-pixel outline; graphics is null until the first
		 * paint.
		 */
		public static final void drawShadowText(int color, String s, int x, int y,
									int anchor)
	{
		graphics.setColor(shadowColor);
		graphics.drawString(s, x - 1, y, anchor);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.drawString(s, x, y - 1, anchor);
		graphics.drawString(s, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(s, x, y, anchor);
	}

		public static final void drawShadowTextAtY(int color, String s, int x, int y)
	{
		drawShadowText(color, s, x, y, Graphics.LEFT | Graphics.TOP);
	}

		public static final void drawShadowTextCentered(int color, String s, int y)
	{
		// 60 is half of the 120-pixel play area.
		drawShadowText(color, s, 60, y, Graphics.HCENTER | Graphics.TOP);
	}

		public static final void drawShadowStringId(int color, int id, int x, int y,
		int anchor)
	{
		drawShadowText(color, getString(id), x, y, anchor);
	}
		public static final void drawStringIdAtY(int color, int id, int x, int y)
	{
		drawShadowStringId(color, id, x, y, Graphics.LEFT | Graphics.TOP);
	}
		public static final void drawStringIdCentered(int color, int id, int y)
	{
		drawShadowText(color, getString(id), 60, y, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Strings are separated by 0x0D bytes and index 0 is the first. For the table "AB\rC\r", index
	 * 1 skips to i=3, scans to i=5 and returns length 5-3-1=1, "C".
	 */
	public static final String getString(int index)
	{
		// Find start of necessary string
		int i= 0;
		for (; index > 0; --index)
			do ; while (stringTable[i++] != 0x0D);

		// Find length of string and return it
		int from= i;
		do ; while (stringTable[i++] != 0x0D);
		return new String(stringTable, from, (i - from) - 1);
	}

		/**
		 * Closes any open stream and opens resource f plus index, retrying with a yield until no
		 * exception; resourcesOpen is set even if the stream comes back null, and the next read
		 * then fails.
		 */
		public static final void openDataFile(int index)
	{
		resourcesOpen= true;
		for (;;)
		{
			try
			{
				if (resourceStream != null)
					resourceStream.close();

				resourceStream=
					gameClass.getResourceAsStream("/SytaNor/data/f" + index);

				break;

			} catch (Exception e)
			{
				Thread.yield();
			}
		}
	}

		public static final boolean closeDataFile()
	{
		// Returns false when a read has failed since opening, which the constructor uses to retry
		// the whole load.
		if (!resourcesOpen)
			return false;

		try
		{
			resourceStream.close();
			resourceStream= null;
			return true;
		} catch (Exception e)
		{
			return false;
		}
	}
		public static final byte[] readBlock()
	{
		if (!resourcesOpen)
			return null;

		try
		{
			// Two-byte little-endian length prefix: bytes 0x10, 0x02 give 16 + 512 = 528. At end
			// of stream both reads give -1, the size is negative, and the exception path returns
			// null.
			byte[] bytes=
				new byte[resourceStream.read() + (resourceStream.read() << 8)];
			new DataInputStream(resourceStream).readFully(bytes);
			return bytes;
		} catch (Exception e)
		{
			resourcesOpen= false;
			return null;
		}
	}
	public static final boolean skipBlocks(int count)
	{
		for (; count > 0; --count)
		try
		{
			// Same length prefix as readBlock; the block is read into a scratch array and dropped.
			int amount= resourceStream.read() + (resourceStream.read() << 8);
			new DataInputStream(resourceStream).readFully(new byte[amount]);
		} catch (Exception e)
		{
			resourcesOpen= false;
			return false;
		}
		return true;
	}
	public static final Image readImage()
	{
		try
		{
			// The whole block is image data.
			byte[] bytes= readBlock();
			return Image.createImage(bytes, 0, bytes.length);
		} catch (Exception e)
		{
			resourcesOpen= false;
			return null;
		}
	}

		public static final Image[] readAnimation()
	{
		// Advances the loading bar by 42 of 256 for each animation read.
		drawLoading(42);

		try
		{
			byte[] bytes= readBlock();

			int i= 0;
			byte[] blockCounts= new byte[5];
			byte[] header= new byte[8];
			byte[][][] blocks= new byte[5][][];

			// Layout: one byte of frame count, five block counts, five layer rows of one byte per
			// frame, an 8-byte header, then the blocks.
			Image[] animation= new Image[bytes[i++] & 0xFF];

			// Read block counts
			System.arraycopy(bytes, i, blockCounts, 0, blockCounts.length);
			i+= blockCounts.length;

			// Read layer arrangements
			byte[][] layers= new byte[blocks.length][animation.length];
			for (int j= 0; j < blocks.length; ++j)
			{
				System.arraycopy(bytes, i, layers[j], 0, layers[j].length);
				i+= layers[j].length;
			}

			// Read header
			System.arraycopy(bytes, i, header, 0, header.length);
			i+= header.length;

			// Read blocks
			for (int j= 0; j < blocks.length; ++j)
				if ((blockCounts[j] & 0xFF) != 0)
			{
				blocks[j]= new byte[blockCounts[j] & 0xFF][];
				for (int k= 0; k < blocks[j].length; ++k)
				{
					// Each block starts with a 4-byte big-endian length, and the copied block
					// spans that length plus 12 bytes, the length field included; a stored 100
					// copies 112 bytes.
					int size=
						((bytes[i] & 0xFF) << 24)
						+ ((bytes[i + 1] & 0xFF) << 16)
						+ ((bytes[i + 2] & 0xFF) << 8)
						+ (bytes[i + 3] & 0xFF)
						+ 12;

					blocks[j][k]= new byte[size];
					System.arraycopy(bytes, i, blocks[j][k], 0,
						blocks[j][k].length);
					i+= blocks[j][k].length;
				}
			}

			// The read buffer is reused to build each frame from the header plus one block per
			// layer. It is large enough because every block was already inside it.
			System.arraycopy(header, 0, bytes, 0, header.length);
			for (int j= 0; j < animation.length; ++j)
			{
				i= header.length;
				for (int k= 0; k < blocks.length; ++k)
					if (layers[k] == null || (layers[k][j] & 0xFF) == 0xFF)
						continue;
					else
					{
						System.arraycopy(blocks[k][layers[k][j] & 0xFF], 0, bytes, i,
							blocks[k][layers[k][j] & 0xFF].length);
						i+= blocks[k][layers[k][j] & 0xFF].length;
					}
				// Only the first i bytes form this frame; bytes after them are leftovers from
				// earlier use.
				animation[j]= Image.createImage(bytes, 0, i);
			}
			return animation;
		} catch (Exception e)
		{
			resourcesOpen= false;
			return null;
		}
	}

		public static final byte[] loadRecord(String recordStoreName)
	{
		// A missing store, or one whose record 1 can't be read, gives null.
		try
		{
			RecordStore recordStore=
				RecordStore.openRecordStore(recordStoreName, false);

			byte[] bytes= recordStore.getRecord(1);
			recordStore.closeRecordStore();
			return bytes;

		} catch (Exception e)
		{
			return null;
		}
	}

		public static final void saveRecord(String recordStoreName, byte[] data, boolean reset)
	{
		// Retries until open, write and close all succeed, so a lasting storage failure keeps the
		// caller in this loop.
		for (;;)
		try
		{
			RecordStore recordStore=
				RecordStore.openRecordStore(recordStoreName, true);

			// reset, or a store with no record yet, appends a new record; otherwise record 1 is
			// overwritten.
			if (reset || recordStore.getNumRecords() == 0)
				// Write record
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);

			recordStore.closeRecordStore();
			break;

		} catch (Exception e)
		{
		}
	}

		/**
		 * Canvas that hosts the play area and turns key events into the shared static key masks.
		 */
		static final class GameCanvas extends Canvas
	{
		private final GameMidlet	owner;
		private final int			offsetX;
		private final int			offsetY;

		GameCanvas(GameMidlet owner)
		{
			this.owner= owner;
			// Offsets center the 120-pixel play area; on a smaller screen they are negative.
			this.offsetX= (getWidth() - canvasSize) / 2;
			this.offsetY= (getHeight() - canvasSize) / 2;
		}

		protected final  synchronized void paint(Graphics g)
		{
			// Kept for the static text helpers and drawLoading.
			graphics = g;

				// When offsetX + offsetY is zero, or the clip does not start at the origin, as
				// with the play-area repaint from run, the game is drawn. A clip at the origin
				// instead clears the screen to white and sets the translation and clip without
				// drawing the game.
				if(offsetX+offsetY == 0 || g.getClipX()+g.getClipY() != 0)
				{
					g.translate(offsetX, offsetY);
					g.setClip(0, 0, canvasSize, canvasSize);
					owner.draw_synch(g);
				}
				else
				{
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.translate(offsetX, offsetY);
					g.setClip(0, 0, canvasSize, canvasSize);
				}
		}

		protected final void keyPressed(int keyCode)
		{
			// The ITU keys, # (35) to 9 (57), are matched by key code, all others by game action.
			switch (keyCode >= Canvas.KEY_POUND && keyCode <= Canvas.KEY_NUM9 ? keyCode : getGameAction(keyCode))
			{
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				// Sets both the held bit and the latched bit, so the loop sees the press even if
				// the key is released before the next frame.
				keyState|= keyUp;
				keyPressedBits|= keyUp;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				keyState|= keyDown;
				keyPressedBits|= keyDown;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				keyState|= keyRight;
				keyPressedBits|= keyRight;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				keyState|= keyLeft;
				keyPressedBits|= keyLeft;
				break;

			// Pound and star act as fire, alongside 5 and the fire action.
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
				keyState|= keyFire;
				keyPressedBits|= keyFire;
				break;
			case Canvas.KEY_NUM1:
				keyState|= keyOne;
				keyPressedBits|= keyOne;
				break;
			}
		}

		protected final void keyReleased(int keyCode)
		{
			switch (keyCode >= Canvas.KEY_POUND && keyCode <= Canvas.KEY_NUM9 ? keyCode : getGameAction(keyCode))
			{
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				// Release clears only the held bit; the latched bit stays until the loop consumes
				// it.
				keyState&= ~keyUp;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				keyState&= ~keyDown;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				keyState&= ~keyRight;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				keyState&= ~keyLeft;
				break;

			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
				keyState&= ~keyFire;
				break;
			case Canvas.KEY_NUM1:
				keyState&= ~keyOne;
				break;
			}
		}

		protected final void hideNotify()
		{
			GameMidlet.hidden= true;
		}
	}

	/**
	 * Adds delta to the progress, capped at 256, and redraws the loading screen; the bar fill is
	 * loadProgress * 60 / 256 pixels wide, 30 at 128. Before the first paint has stored a Graphics
	 * it only prints a message.
	 */
	protected final static void drawLoading(int delta)
	{
		if(graphics == null){
			System.out.println("Graphics is null");
			return;
		}
		loadProgress+= delta;

		if (loadProgress > progressMax)
			loadProgress= progressMax;

		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, canvasSize, canvasSize);
		graphics.drawImage(loadingImage, 0, defaultY, Graphics.LEFT | Graphics.TOP);
		graphics.setColor(0xADEB);
		graphics.drawString("Loading...", 34, 80, Graphics.LEFT | Graphics.TOP);
		graphics.fillRect(29, 100, screenSize / 2 + 2, 10);
		graphics.setColor(0xFF8040);
		graphics.fillRect(30, 101, (loadProgress * (screenSize / 2))
					/ progressMax, 8);
	}
}
