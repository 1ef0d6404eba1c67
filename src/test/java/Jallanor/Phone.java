package Jallanor;

import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet once, window-less, and drives it as a player would
class Phone
{
	/**
	 * One MIDlet for all tests, started once per JVM.
	 */
	static MainPRG game;

	interface Condition
	{
		boolean holds();
	}

	static MainPRG start() throws Exception
	{
		if(game==null)
		{
			// No window; the system class loader lets the tests see the same static fields as the
			// MIDlet.
			Headless.main(new String[] {"--usesystemclassloader", "Jallanor.MainPRG"});
			game = (MainPRG)MIDletBridge.getCurrentMIDlet();
			// The start shows the title scene, its image from pack.dat
			waitFor(() -> MainPRG.sceneIndex==0 && shows(game.canvas.centerX, game.canvas.centerY-10, 0x1E1E78));
		}
		return game;
	}

	// Starts the game and leaves the title for the map
	static MainPRG onMap() throws Exception
	{
		start();
		press(-5, () -> MainPRG.sceneIndex<0);
		return game;
	}

	static void waitFor(Condition c) throws InterruptedException
	{
		// Ten seconds, then fail throws and ends the test.
		long end = System.currentTimeMillis()+10000;
		while(!c.holds())
		{
			if(System.currentTimeMillis()>end)
				fail("timed out");
			Thread.sleep(10);
		}
	}

	// Holds a key until the game shows that it has taken it
	static void press(int key, Condition done) throws InterruptedException
	{
		// The key stays down until the condition holds, so the loop, polling between 30 ms sleeps,
		// cannot miss it.
		game.canvas.keyPressed(key);
		waitFor(done);
		game.canvas.keyReleased(key);
	}

	// Whether a pixel of the canvas buffer has this colour
	static boolean shows(int x, int y, int colour)
	{
		int[] rgb = new int[1];
		game.canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return (rgb[0] & 0xFFFFFF)==colour;
	}
}
