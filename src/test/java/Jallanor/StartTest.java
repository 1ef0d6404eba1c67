package Jallanor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	static final int STONE = 0x808080, GRASS = 0x28A028, PLAYER = 0xDC2828;

	@Test
	public void startShowsTitleThenAKeyTheMap() throws Exception
	{
		final MainPRG game = Phone.onMap();
		// Map01 from tiles.png: stone border, grass inside, the player on it
		game.player.setMotion(0, 80, 80, 0, 0, -1, 0, 0, game.canvas.elapsedTime());
		// 88,88 lies inside the player drawn at 80,80 with the view at 0,0.
		Phone.waitFor(() -> Phone.shows(4, 4, STONE) && Phone.shows(40, 40, GRASS) && Phone.shows(88, 88, PLAYER));
	}

	@Test
	public void arrowsWalkAndTheViewFollows() throws Exception
	{
		final MainPRG game = Phone.onMap();
		final TileMap map = game.map;
		game.player.setMotion(0, 80, 80, 0, 0, -1, 0, 0, game.canvas.elapsedTime());
		final int scrollY = map.scrollY;

		// Walking down re-renders the map buffer further down
		Phone.press(-2, () -> map.scrollY>scrollY);
		assertTrue(game.player.originY>80);
		// The view keeps the player in the middle
		Phone.waitFor(() -> game.viewY>0 && game.player.originY-game.viewY+8==game.canvas.centerY);
	}
}
