/*
 * Drives the running game through Phone as a player would, checking that the menu takes effect.
 * The soft key -6 pauses with the full menu and '*' resumes, while a host pause asks for the
 * compact display. '3' turns the music off and on again. '1' and '2' save and restore the player's
 * position, with a message when nothing is saved. Each test resumes before it ends, so the game
 * stays unpaused for the next.
 */
package Jallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void softKeyPausesAndStarResumes() throws Exception
	{
		final MainPRG game = Phone.onMap();
		final GameCanvas canvas = game.canvas;

		Phone.press(-6, () -> canvas.paused && canvas.menuVisible);
		assertFalse(canvas.compactPause);

		// The player stays put while paused, arrows or not
		int y = game.player.originY;
		// With the timer paused and only menu keys read, the down arrow must not move the player.
		canvas.keyPressed(-2);
		Thread.sleep(300);
		canvas.keyReleased(-2);
		assertEquals(y, game.player.originY);

		Phone.press('*', () -> !canvas.menuVisible);
		assertFalse(canvas.paused);
		assertEquals(y, game.player.originY);

		// The host's pause shows the compact line
		game.pauseApp();
		assertTrue(canvas.paused && canvas.menuVisible && canvas.compactPause);
		Phone.press('*', () -> !canvas.paused);
	}

	@Test
	public void keyThreeTurnsTheMusicOff() throws Exception
	{
		final MainPRG game = Phone.onMap();
		final Player music = game.canvas.players[MainPRG.MUSIC];
		assertTrue(GameCanvas.soundLoaded);
		assertTrue(MainPRG.soundOn);
		assertEquals(Player.STARTED, music.getState());

		Phone.press(-6, () -> game.canvas.paused);
		Phone.press('3', () -> !MainPRG.soundOn && music.getState()!=Player.STARTED);
		// The second press turns the music back on, so later tests find it playing.
		Phone.press('3', () -> MainPRG.soundOn && music.getState()==Player.STARTED);
		Phone.press('*', () -> !game.canvas.paused);
	}

	@Test
	public void saveThenLoadPutsThePlayerBack() throws Exception
	{
		final MainPRG game = Phone.onMap();
		final Mover player = game.player;
		final LanguageList language = MainPRG.language;
		player.setMotion(0, 80, 80, 0, 0, -1, 0, 0, game.canvas.elapsedTime());

		// Nothing saved yet: the player stays, a message says so, fire clears it
		Phone.press(-6, () -> game.canvas.paused);
		Phone.press('2', () -> game.currentText.equals(language.getLanguage(MainPRG.TEXT_NOTHING_SAVED)));
		assertEquals(80, player.originX);
		// The identity check holds because walk assigns the literal "", which Java interns.
		Phone.press(-5, () -> game.currentText=="");

		Phone.press(-6, () -> game.canvas.paused);
		Phone.press('1', () -> game.currentText.equals(language.getLanguage(MainPRG.TEXT_SAVED)));

		// Key -4 walks the player right until it passes x 120, so the load has to move it back.
		Phone.press(-4, () -> player.originX>120);

		Phone.press(-6, () -> game.canvas.paused);
		Phone.press('2', () -> game.currentText.equals(language.getLanguage(MainPRG.TEXT_LOADED)));
		assertEquals(80, player.originX);
		assertEquals(80, player.originY);
	}
}
