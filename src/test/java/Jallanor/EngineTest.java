/*
 * Exercises engine calls on the canvas of the MIDlet started through Phone. Before the tests, the
 * loop thread is stopped and joined, so no frame redraws the canvas buffer that the tests draw on
 * and read back; after them, a new loop thread restarts the game. The tests cover image and
 * palette loading from files and packs, frame drawing, a large resource read from a jar, repaint
 * while hidden, keys, timer and maths, tile maps, mover motion and language lines. The resource
 * table is restored to /pack.dat after any test that switches it, because the game and the later
 * tests read their resources from it.
 */
package Jallanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The engine's calls for the game's code, on the running MIDlet's canvas
public class EngineTest
{
	static MainPRG game;
	static GameCanvas canvas;

	// The game loop stands still while these tests draw on its buffer
	@BeforeClass
	public static void stopLoop() throws Exception
	{
		game = Phone.start();
		canvas = game.canvas;
		Thread loop = game.loop;
		game.loop = null;
		// Joining waits until the last frame has finished before any test draws.
		loop.join();
	}

	@AfterClass
	public static void restartLoop()
	{
		// A finished Thread cannot be restarted, so a new one runs the game loop.
		game.loop = new Thread(game);
		game.loop.start();
	}

	static int rgb(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	// Entry k of a new palette: (4k, 100, 200)
	static byte[] palette(int colours)
	{
		byte[] p = new byte[colours*3];
		for(int k=0; k<colours; k++)
		{
			// Entry 1 is (4,100,200), i.e. 0x0464C8; entry 63 gives 0xFC64C8.
			p[k*3] = (byte)(k*4);
			p[k*3+1] = 100;
			p[k*3+2] = (byte)200;
		}
		return p;
	}

	@Test
	public void imagesFromFilesAndPacksWithNewPalettes()
	{
		canvas.loadResourceTable("/test.pak");
		try
		{
			canvas.loadBob(20, "/pal16.png");
			// With its own palette, the pixel at (20,0) is 0x040404; the new palette below turns
			// it into 0x0464C8, entry 1.
			assertEquals(0x040404, rgb(canvas.bobs[20], 20, 0));
			// pal64.png is only in the pack, its second entry
			canvas.loadBob(21, "/pal64.png");
			assertEquals(0xFCFCFC, rgb(canvas.bobs[21], 0, 0));

			canvas.loadBobWithPalette(22, "/pal16.png", palette(16));
			assertEquals(0x0064C8, rgb(canvas.bobs[22], 0, 0));
			assertEquals(0x0464C8, rgb(canvas.bobs[22], 20, 0));
			canvas.loadBobWithPalette(23, "/pal64.png", palette(64));
			// 0xFC is 4*63, so this pixel uses the last of 64 entries.
			assertEquals(0xFC64C8, rgb(canvas.bobs[23], 0, 0));
		}
		finally
		{
			canvas.loadResourceTable("/pack.dat");
		}

		// Only the frame, the right half of pal16.png, is drawn
		canvas.setClipFull();
		canvas.fillRectColor(0, 0, 100, 100, 255, 0, 0);
		// The 16x16 source rectangle at x 16 is drawn at (50,50), covering 50 to 65; pixels at 45
		// and 66 keep the red fill.
		canvas.drawBobFrame(20, 50, 50, 0, new short[][] {{16, 0, 16, 16}}, 0);
		canvas.setClipFull();
		assertEquals(0x040404, rgb(canvas.buffer, 50, 50));
		assertEquals(0x040404, rgb(canvas.buffer, 65, 65));
		assertEquals(0xFF0000, rgb(canvas.buffer, 45, 55));
		assertEquals(0xFF0000, rgb(canvas.buffer, 66, 55));
	}

	// As on a phone, the pack is read from a jar, whose stream gives a large entry in parts
	@Test
	public void largePackedResourceFromAJar() throws Exception
	{
		byte[] data = new byte[70000];
		// A fixed seed makes the 70000 bytes the same on every run.
		new Random(1).nextBytes(data);
		File jar = File.createTempFile("pack", ".jar");
		jar.deleteOnExit();
		JarOutputStream zip = new JarOutputStream(new FileOutputStream(jar));
		zip.putNextEntry(new ZipEntry("big.pak"));
		DataOutputStream pack = new DataOutputStream(zip);
		// Pack entry header: a 32-byte space-padded name, then two ints; 40 equals the length of
		// these three fields, and the length is 70000.
		pack.write("large.dat                       ".getBytes());
		pack.writeInt(40);
		pack.writeInt(data.length);
		pack.write(data);
		zip.putNextEntry(new ZipEntry("Jallanor/Phone$Condition.class"));
		// The jar also holds a class for ownClass, so resource paths resolve inside this jar.
		zip.write(Files.readAllBytes(Paths.get(Phone.class.getResource("Phone$Condition.class").toURI())));
		zip.close();

		Class own = canvas.ownClass;
		// A null parent loader makes the class come from the jar, not from the test classpath.
		canvas.ownClass = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null).loadClass("Jallanor.Phone$Condition");
		try
		{
			canvas.loadResourceTable("/big.pak");
			assertArrayEquals(data, canvas.loadResource("large.dat"));
		}
		finally
		{
			canvas.ownClass = own;
			canvas.loadResourceTable("/pack.dat");
		}
	}

	// With the canvas hidden no paint comes, and a repaint must not wait for one
	@Test
	public void repaintWhileHiddenReturns() throws Exception
	{
		Display display = Display.getDisplay(game);
		display.setCurrent(new Form(""));
		Phone.waitFor(() -> !canvas.isShown());
		try
		{
			// The repaint runs on a daemon thread and is waited on for 2 seconds, so a blocked
			// repaint fails the test without keeping the JVM alive.
			Thread repaint = new Thread(() -> canvas.repaintRegion(0, 0, canvas.screenWidth-1, canvas.screenHeight-1));
			repaint.setDaemon(true);
			repaint.start();
			repaint.join(2000);
			assertFalse(repaint.isAlive());
		}
		finally
		{
			display.setCurrent(canvas);
			Phone.waitFor(() -> canvas.isShown());
		}
	}

	@Test
	public void keysClockAndMaths() throws Exception
	{
		canvas.keyPressed('7');
		assertTrue(canvas.consumeKey('7'));
		// A consumed key reports true once, then false until it is pressed again.
		assertFalse(canvas.consumeKey('7'));
		canvas.keyReleased('7');
		canvas.setKeyState(400, true);
		assertFalse(canvas.isKeyDown(400) || canvas.consumeKey(-400));

		long before = canvas.elapsedTime();
		canvas.pauseTimer();
		Thread.sleep(300);
		canvas.resumeTimer();
		// During a 300 ms pause the elapsed time advances by less than 150 ms.
		assertTrue(canvas.elapsedTime()-before<150);

		canvas.buildSinTable();
		assertEquals(100, canvas.sin(0));
		assertEquals(96, canvas.sin(11));
		assertEquals(-100, canvas.sin(180));
		// Degrees outside 0 to 359 give 0, as -1 and 360 show.
		assertEquals(0, canvas.sin(-1));
		assertEquals(0, canvas.sin(360));
		assertEquals(-1, canvas.sign(-7));
		assertEquals(7, canvas.abs(-7));
		assertEquals(3, canvas.min(3, canvas.max(3, 2)));
	}

	@Test
	public void tileMapFromTheMapStream()
	{
		TileMap map = new TileMap(canvas, 0, 0, 63, 47);
		// The second map in /map, one layer of 4x3 tiles
		assertEquals(1, map.loadMap("/map01.map", 2, 1));
		assertEquals(4, map.mapWidth);
		assertEquals(3, map.mapHeight);
		// Tile coordinates are pixels divided by 16; x 64 is past the 4-tile width, so it yields
		// -1.
		assertEquals(6, map.getTile(3*16, 2*16, 0));
		assertEquals(-1, map.getTile(4*16, 0, 0));
		map.setTile(9, 3*16, 2*16, 0);
		assertEquals(9, map.getTile(3*16+5, 2*16+5, 0));

		assertTrue(map.addFlatBlock((short)5, 0x00FF00));
		assertTrue(map.addFlatBlock((short)6, 0xFF0000));
		assertTrue(map.addFlatBlock((short)9, 0xFFFF00));
		assertFalse(map.addFlatBlock((short)1, 0xFFFFFF));

		map.setFillColor(0, 0, 255);
		map.fillBackground();
		map.drawViewport(0, 0, 0);
		// (20,5) is tile column 1 (tile 5, green); (40,5) has no flat block, so the blue fill
		// shows; (50,40) is the tile set to 9.
		assertEquals(0x00FF00, rgb(canvas.buffer, 20, 5));
		assertEquals(0x0000FF, rgb(canvas.buffer, 40, 5));
		assertEquals(0xFF0000, rgb(canvas.buffer, 50, 5));
		assertEquals(0xFFFF00, rgb(canvas.buffer, 50, 40));

		// With no fill colour, a tile emptied since the last render is cleared from the buffer
		map.setFillColor(-1, -1, -1);
		map.setTile(5, 16, 16, 0);
		map.createBuffer(0, 64, 48);
		map.renderBuffer(0, 0, 0);
		// Empties the tile at column 1, row 0 after it was rendered; with no fill colour the
		// buffer there must be cleared to black.
		map.setTile(0, 16, 0, 0);
		map.renderBuffer(0, 0, 0);
		map.drawViewport(0, 0, 0);
		assertEquals(0, rgb(canvas.buffer, 20, 5));
	}

	@Test
	public void moverMovesOverTimeAndTestsSpans()
	{
		Mover mover = new Mover(0);
		mover.setMotion(0, 10, 20, 100, -50, -1, 0, 0, 1000);
		// Over 2000 ms at 100 and -50 pixels per second: x 10+200=210, y 20-100=-80.
		mover.update(3000);
		assertEquals(210, mover.originX);
		assertEquals(-80, mover.originY);

		// The box now covers x 210 to 225 and y -80 to -65; the span tests pass in either order
		// and fail for x 100 to 150 or y -60.
		mover.setBounds(0, 0, 15, 15);
		assertTrue(mover.overlapsSpan(212, 220, -70));
		assertTrue(mover.overlapsSpan(220, 200, -70));
		assertFalse(mover.overlapsSpan(100, 150, -70));
		assertFalse(mover.overlapsSpan(212, 220, -60));
	}

	@Test
	public void languageLines()
	{
		LanguageList language = MainPRG.language;
		assertEquals(45, language.getLanguageCount());
		assertEquals("Load game", language.getLanguage(44));
		// Index 45 is one past the 45 lines, so it and -1 give "NULL".
		assertEquals("NULL", language.getLanguage(45));
		assertEquals("NULL", language.getLanguage(-1));
		assertArrayEquals(new String[] {"one", "two"}, language.loadLines("/lines.txt"));
	}
}
