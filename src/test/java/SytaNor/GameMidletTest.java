/*
 * Runs the MIDlet once, with no window, for the whole class and drives it through GameMidlet's
 * static fields and its canvas. The tests cover frame timing, key bits, pausing, soft keys,
 * shadowed text, strings, data blocks, images, animations, the loading bar, records and random
 * numbers. The screen, rgb and barWidth helpers paint the canvas into an off-screen image so
 * pixels can be compared. nextFrame keeps each step in time with the game loop by watching
 * frameCount. The data file f1 is written before the emulator starts, and tests that draw outside
 * the loop hold the canvas lock across rendering and drawing.
 */
package SytaNor;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Starts the real SytaNorMidlet once in MicroEmulator with no window, then checks each job of
 * ../shared/JOBS.md through the running MIDlet. The loading bar is shared state, so the tests run
 * in name order: job 10 steps it before job 11 fills it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest
{
	/**
	 * The canvas the display shows once the MIDlet has started; every test shares it and the
	 * MIDlet behind it.
	 */
	private static GameMidlet.GameCanvas canvas;
	/**
	 * Margin that centres the square play area across the canvas width; the tests use it for both
	 * x and y. For example, a 176-pixel-wide canvas with a 120-pixel play area gives 28.
	 */
	private static int offset;

	/**
	 * Runs once, so every test sees the state earlier tests left behind.
	 */
	@BeforeClass
	public static void startInEmulator() throws Exception
	{
		// The file goes in a data directory beside the test class, so it lies on the class path
		// inside the package's directory.
		writeDataFile1();
		System.setProperty("java.awt.headless", "true");
		// Record stores kept in memory start empty, which job12 relies on. The system class loader
		// makes the MIDlet's GameMidlet the same class the tests read statics from; a separate
		// loader would give it separate statics.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
			"SytaNor.SytaNorMidlet"});
		// Polls up to 500 times at 10 ms, about five seconds, for the canvas to become current. If
		// it never does, canvas stays null and the next line fails.
		for (int i= 0; i < 500 && !(Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof GameMidlet.GameCanvas); ++i)
			Thread.sleep(10);
		canvas= (GameMidlet.GameCanvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
		offset= (canvas.getWidth() - GameMidlet.canvasSize) / 2;
	}

	/** f1: the bytes "abc", a red 4x3 PNG, the bytes "xyz", an animation, a cut animation. */
	private static void writeDataFile1() throws Exception
	{
		// Two solid 4x3 PNGs of the same type, so they have identical IHDR chunks and differ only
		// in their pixel data.
		byte[] red= png(0xFF0000), blue= png(0x0000FF);
		// Chunks after the 8-byte signature: IHDR (8 to 33), IDAT, IEND (the last 12 bytes).
		byte[] header= Arrays.copyOfRange(red, 8, 33), end= Arrays.copyOfRange(red, red.length - 12, red.length);
		ByteArrayOutputStream animation= new ByteArrayOutputStream();
		// 2 frames; layer block counts; one row a layer; the 8 header bytes; the blocks.
		animation.write(new byte[] {2, 1, 2, 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, -1, -1, -1});
		// The 8-byte PNG signature, then the one IHDR both frames share, each image's IDAT in
		// turn, and a single IEND. job10 expects the first frame red and the second blue.
		animation.write(red, 0, 8);
		animation.write(header);
		animation.write(Arrays.copyOfRange(red, 33, red.length - 12));
		animation.write(Arrays.copyOfRange(blue, 33, blue.length - 12));
		animation.write(end);
		// The directory holding the compiled class, that is the package directory on the class
		// path, plus data.
		File dir= new File(new File(GameMidletTest.class.getResource("GameMidletTest.class").toURI()).getParentFile(), "data");
		dir.mkdirs();
		FileOutputStream out= new FileOutputStream(new File(dir, "f1"));
		// Five blocks, each preceded by its length as two little-endian bytes, so "abc" is written
		// as 3, 0, then the bytes. Only the low 16 bits of a length are written. The last block
		// claims two frames but holds nothing more, so reading it as an animation fails.
		for (byte[] block : new byte[][] {"abc".getBytes(), red, "xyz".getBytes(), animation.toByteArray(), {2, 1}})
		{
			out.write(new byte[] {(byte) block.length, (byte) (block.length >> 8)});
			out.write(block);
		}
		out.close();
	}

	private static byte[] png(int rgb) throws Exception
	{
		BufferedImage image= new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		for (int x= 0; x < 4; ++x)
			for (int y= 0; y < 3; ++y)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream bytes= new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** Waits for the loop's next frame to begin, then for its input to be worked out. */
	private static void nextFrame() throws Exception
	{
		// Checks every millisecond. The extra 5 ms lets the loop work out the frame's input before
		// the test reads the input fields.
		int frame= GameMidlet.frameCount;
		while (GameMidlet.frameCount == frame)
			Thread.sleep(1);
		Thread.sleep(5);
	}

	/**
	 * Counts threads that have GameMidlet.run anywhere on their stack, so each loop thread counts
	 * at least once.
	 */
	private static int loopThreads()
	{
		int count= 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement call : stack)
				if (call.getClassName().equals("SytaNor.GameMidlet") && call.getMethodName().equals("run"))
					++count;
		return count;
	}

	/** An image of the screen whose Graphics paint received, clipped at x, y. */
	private static Image screen(int clipX, int clipY)
	{
		// The 0x123456 fill marks every pixel that paint leaves untouched.
		Image image= Image.createImage(canvas.getWidth(), canvas.getHeight());
		Graphics g= image.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setClip(clipX, clipY, GameMidlet.canvasSize, GameMidlet.canvasSize);
		canvas.paint(g);
		return image;
	}

	private static int rgb(Image image, int x, int y)
	{
		int[] pixel= new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so results compare with plain 0xRRGGBB values.
		return pixel[0] & 0xFFFFFF;
	}

	/** Width of the orange loading bar, in its row 104 of the play area. */
	private static int barWidth(Image image)
	{
		// Counts orange pixels in an unbroken run starting 30 pixels into the play area; the first
		// pixel of another colour ends the count.
		int width= 0;
		while (rgb(image, offset + 30 + width, offset + 104) == 0xFF8040)
			++width;
		return width;
	}

	@Test
	public void job01StartShowsCanvasAndStartsOneLoop() throws Exception
	{
		// Pausing and starting again must not add a second loop thread.
		assertTrue(GameMidlet.midlet instanceof SytaNorMidlet);
		nextFrame();
		assertEquals(1, loopThreads());
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		nextFrame();
		assertEquals(1, loopThreads());
	}

	@Test
	public void job02FramesRepaintThePlayAreaAtTheDelay() throws Exception
	{
		// Frames counted over one second. The 5 to 22 range allows for a slow machine while ruling
		// out a 20 ms frame.
		int first= GameMidlet.frameCount;
		Thread.sleep(1000);
		int frames= GameMidlet.frameCount - first;
		// 50 ms a frame: 20 in a second, and never the 50 of the 20 ms floor.
		assertTrue(frames + " frames", frames >= 5 && frames <= 22);

		// When the clip is the play area, the pixel just left of it keeps the fill and the area's
		// corner is black from draw_synch.
		Image game= screen(offset, offset);
		assertEquals(0x123456, rgb(game, offset - 1, offset));
		assertEquals(0x000000, rgb(game, offset, offset));
		// When the clip is not the play area, paint is expected to whiten the whole screen.
		Image cleared= screen(0, 0);
		assertEquals(0xFFFFFF, rgb(cleared, 0, 0));
		assertEquals(0xFFFFFF, rgb(cleared, offset, offset));
	}

	@Test
	public void job03KeysSetTheirBitsByFrame() throws Exception
	{
		// Starting on a fresh frame puts both presses into the same frame.
		nextFrame();
		canvas.keyPressed(Canvas.KEY_NUM1);
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		nextFrame();
		int keys= GameMidlet.keyOne | GameMidlet.keyUp;
		assertEquals(keys, GameMidlet.inputState);
		assertEquals(keys, GameMidlet.inputNew);
		assertEquals(keys, GameMidlet.inputTriggered);
		// For frames 1 to 3 after the press, inputNew and inputTriggered stay 0; from frame 4,
		// held keys trigger again on every frame.
		for (int frame= 1; frame < 4; ++frame)
		{
			nextFrame();
			assertEquals(0, GameMidlet.inputNew);
			assertEquals(0, GameMidlet.inputTriggered);
		}
		nextFrame();
		assertEquals(keys, GameMidlet.inputTriggered);
		nextFrame();
		assertEquals(keys, GameMidlet.inputTriggered);

		// Pound is pressed and released within one frame but still appears as keyFire in
		// inputState and inputNew. Releasing 1 clears keyOne.
		canvas.keyReleased(Canvas.KEY_NUM1);
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyReleased(Canvas.KEY_POUND);
		nextFrame();
		assertEquals(GameMidlet.keyUp | GameMidlet.keyFire, GameMidlet.inputState);
		assertEquals(GameMidlet.keyFire, GameMidlet.inputNew);
		canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
		nextFrame();
		assertEquals(0, GameMidlet.inputState);
	}

	@Test
	public void job04PauseDropsHeldKeysAndHides() throws Exception
	{
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		nextFrame();
		assertEquals(GameMidlet.keyFire, GameMidlet.inputState);
		// The flags are cleared first so the assert shows that pauseApp itself sets them.
		GameMidlet.paused= false;
		GameMidlet.hidden= false;
		MIDletBridge.getMIDletAccess().pauseApp();
		assertTrue(GameMidlet.paused && GameMidlet.hidden);
		// A held key is dropped on pause without any release event.
		nextFrame();
		assertEquals(0, GameMidlet.inputState);

		GameMidlet.hidden= false;
		// hideNotify alone also sets hidden.
		canvas.hideNotify();
		assertTrue(GameMidlet.hidden);
	}

	private static SoftButton softButtonOf(String label)
	{
		// Returns the first soft button whose command has the given label, or null when none has
		// it.
		for (Object button : DeviceFactory.getDevice().getSoftButtons())
		{
			Command command= ((SoftButton) button).getCommand();
			if (command != null && command.getLabel().equals(label))
				return (SoftButton) button;
		}
		return null;
	}

	private static void choose(String label)
	{
		// Delivers the command to the canvas as the emulator would when its button is pressed.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(softButtonOf(label).getCommand(), canvas);
	}

	@Test
	public void job05SoftKeysReportTheirSide() throws Exception
	{
		// A null label removes the left command, and setSoftKeys also resets softKeyResult to 0.
		GameMidlet.setSoftKeys("Menu", "Back");
		choose("Menu");
		assertEquals(GameMidlet.softKeyLeftFlag, GameMidlet.softKeyResult);
		choose("Back");
		assertEquals(GameMidlet.softKeyRightFlag, GameMidlet.softKeyResult);

		GameMidlet.setSoftKeys(null, "Exit");
		assertEquals(0, GameMidlet.softKeyResult);
		assertNull(softButtonOf("Menu"));
		choose("Exit");
		assertEquals(GameMidlet.softKeyRightFlag, GameMidlet.softKeyResult);
	}

	/**
	 * Checks that the text drawn plainly in a shows in b in its colour over a one-pixel outline.
	 * Pixels that the font's smoothing only partly covers are passed over.
	 */
	private static void assertShadowed(Image a, Image b, int color)
	{
		// Only interior pixels are checked, so all four neighbours stay inside the play area. A
		// white pixel next to a full-colour pixel expects shadowColor. A white pixel whose only
		// non-white neighbours are partly covered becomes -1 and is skipped. For example, white
		// with red on its right expects shadowColor.
		for (int x= offset + 1; x < offset + 119; ++x)
			for (int y= offset + 1; y < offset + 119; ++y)
			{
				int[] around= {rgb(a, x - 1, y), rgb(a, x + 1, y), rgb(a, x, y - 1), rgb(a, x, y + 1)};
				int expected= rgb(a, x, y);
				if (expected == 0xFFFFFF)
					for (int pixel : around)
						if (pixel == color)
							expected= GameMidlet.shadowColor;
						else if (pixel != 0xFFFFFF && expected == 0xFFFFFF)
							expected= -1;
				// Pixels that are partly covered, or left at -1, are not compared.
				if (expected == color || expected == GameMidlet.shadowColor || expected == 0xFFFFFF)
					assertEquals(x + "," + y, expected, rgb(b, x, y));
			}
	}

	@Test
	public void job06ShadowedTextHasAnOutline() throws Exception
	{
		// A new mutable image is white: the same text, drawn plainly.
		Image plain= Image.createImage(canvas.getWidth(), canvas.getHeight()), shadowed;
		Graphics g= plain.getGraphics();
		// The reference text is drawn plainly at the same play-area positions the helpers use
		// below.
		g.translate(offset, offset);
		g.setColor(0xFF0000);
		g.drawString("SytaNor", 60, 30, Graphics.HCENTER | Graphics.TOP);
		g.drawString("Hi", 5, 70, Graphics.LEFT | Graphics.TOP);
		synchronized (canvas)
		{
			// The helpers draw into the Graphics that this paint received. The play area is
			// whitened first so that only their text remains.
			shadowed= screen(offset, offset);
			g= shadowed.getGraphics();
			g.translate(offset, offset);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 120, 120);
			// String 0 is "SytaNor" (see job07), and centring it over the play area matches the
			// plain text drawn at x 60.
			GameMidlet.drawStringIdCentered(0xFF0000, 0, 30);
			GameMidlet.drawShadowTextAtY(0xFF0000, "Hi", 5, 70);
		}
		assertShadowed(plain, shadowed, 0xFF0000);
	}

	@Test
	public void job07StringTableGivesEachString()
	{
		assertEquals("SytaNor", GameMidlet.getString(0));
		try
		{
			// The table holds one string, so index 1 throws.
			GameMidlet.getString(1);
			fail("past the last string");
		} catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}

	@Test
	public void job08DataFilesGiveTheirBlocks() throws Exception
	{
		GameMidlet.openDataFile(1);
		assertEquals("abc", new String(GameMidlet.readBlock()));
		// Skips the red PNG, "xyz" and the animation, leaving the two-byte cut block.
		// closeDataFile returns true here because every read succeeded.
		assertTrue(GameMidlet.skipBlocks(3));
		assertEquals(2, GameMidlet.readBlock().length);
		assertTrue(GameMidlet.closeDataFile());

		GameMidlet.openDataFile(1);
		// Skipping all five blocks leaves nothing to read. A failed read, like a missing file
		// below, makes closeDataFile return false.
		GameMidlet.skipBlocks(5);
		assertNull(GameMidlet.readBlock());
		assertFalse(GameMidlet.closeDataFile());

		GameMidlet.openDataFile(99);
		assertNull(GameMidlet.readBlock());
		assertFalse(GameMidlet.closeDataFile());

		// A stream may read and skip fewer bytes than asked, as one from a JAR often does.
		GameMidlet.openDataFile(1);
		// The private stream is swapped by reflection for one that reads and skips at most one
		// byte per call. Whole blocks must still come back, so reads and skips have to loop until
		// done.
		Field stream= GameMidlet.class.getDeclaredField("resourceStream");
		stream.setAccessible(true);
		stream.set(null, new FilterInputStream((InputStream) stream.get(null))
		{
			public int read(byte[] bytes, int offset, int length) throws IOException
			{
				return super.read(bytes, offset, Math.min(length, 1));
			}

			public long skip(long count) throws IOException
			{
				return super.skip(Math.min(count, 1));
			}
		});
		assertEquals("abc", new String(GameMidlet.readBlock()));
		assertTrue(GameMidlet.skipBlocks(1));
		assertEquals("xyz", new String(GameMidlet.readBlock()));
		assertTrue(GameMidlet.closeDataFile());
	}

	@Test
	public void job09ImagesDecodeOrGiveNull()
	{
		GameMidlet.openDataFile(1);
		GameMidlet.skipBlocks(1);
		// Block 1 decodes as the red 4x3 image. The next block, "xyz", is not a PNG, so readImage
		// gives null and closing reports the failure.
		Image image= GameMidlet.readImage();
		assertEquals(4, image.getWidth());
		assertEquals(0xFF0000, rgb(image, 3, 2));
		assertNull(GameMidlet.readImage());
		assertFalse(GameMidlet.closeDataFile());
	}

	@Test
	public void job10AnimationsBuildTheirFrames()
	{
		Image before, after;
		Image[] frames;
		synchronized (canvas)
		{
			// Each paint hands drawLoading the Graphics of a new image.
			before= screen(offset, offset);
			GameMidlet.drawLoading(0);
			after= screen(offset, offset);
			GameMidlet.openDataFile(1);
			GameMidlet.skipBlocks(3);
			frames= GameMidlet.readAnimation();
		}
		assertEquals(0, barWidth(before));
		// After one drawLoading(0) call the bar is 42 * 60 / 256 pixels wide, which is 9 in
		// integer division. The width before that call is 0.
		assertEquals(42 * 60 / 256, barWidth(after));
		assertEquals(2, frames.length);
		assertEquals(0xFF0000, rgb(frames[0], 0, 0));
		assertEquals(0x0000FF, rgb(frames[1], 3, 2));
		// The cut block, which claims two frames with no data, gives null.
		assertNull(GameMidlet.readAnimation());
		assertFalse(GameMidlet.closeDataFile());
	}

	@Test
	public void job11LoadingScreenFillsItsBar()
	{
		Image image;
		synchronized (canvas)
		{
			image= screen(offset, offset);
			// After the bar has filled, its row shows 60 orange pixels followed by 0x00ADEB.
			GameMidlet.drawLoading(1000);
		}
		assertEquals(0xFFFFFF, rgb(image, offset, offset));
		assertEquals(60, barWidth(image));
		assertEquals(0x00ADEB, rgb(image, offset + 90, offset + 104));
		boolean text= false;
		// Some pixel in the text's middle row, between x 34 and 89, must be in the text colour.
		for (int x= offset + 34; x < offset + 90; ++x)
			text|= rgb(image, x, offset + 80 + GameMidlet.fontHeight / 2) == 0x00ADEB;
		assertTrue("Loading...", text);
	}

	@Test(timeout= 10000)
	public void job12RecordsAreSavedAndLoaded() throws Exception
	{
		// Saving with true adds a new record and saving with false overwrites record 1. So record
		// 1 is {2} and record 2 is {3}, and loadRecord reads record 1.
		assertNull(GameMidlet.loadRecord("job12"));
		GameMidlet.saveRecord("job12", new byte[] {1}, true);
		GameMidlet.saveRecord("job12", new byte[] {2}, false);
		GameMidlet.saveRecord("job12", new byte[] {3}, true);
		assertArrayEquals(new byte[] {2}, GameMidlet.loadRecord("job12"));
		RecordStore store= RecordStore.openRecordStore("job12", false);
		assertArrayEquals(new byte[] {3}, store.getRecord(2));
		store.closeRecordStore();

		// A store with no record 1 yet.
		RecordStore.openRecordStore("job12empty", true).closeRecordStore();
		// A store without record 1 loads as null. Saving with false into a store that doesn't
		// exist yet creates record 1.
		assertNull(GameMidlet.loadRecord("job12empty"));
		GameMidlet.saveRecord("job12new", new byte[] {4}, false);
		assertArrayEquals(new byte[] {4}, GameMidlet.loadRecord("job12new"));
	}

	@Test
	public void job13RandomStaysBelowItsBound()
	{
		boolean[] seen= new boolean[3];
		// In 300 draws every value from 0 to 2 must appear. A value of 3 or more, or a negative
		// one, throws here.
		for (int i= 0; i < 300; ++i)
			seen[GameMidlet.nextRandom(3)]= true;
		assertTrue(seen[0] && seen[1] && seen[2]);
	}
}
