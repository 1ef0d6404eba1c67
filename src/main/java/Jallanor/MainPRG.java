/*
 * Runs a tile-map walking game as a MIDlet. On the first start it builds the canvas, language
 * lines, resource pack, map, player, music and record store, then starts a loop thread. Each loop
 * iteration redraws and repaints the screen, sleeps, and hands the keys to the pause menu, the
 * title or the walk, in that order of precedence. The static fields hold state read outside this
 * class. The pause menu resumes, quits, saves or loads the player's position in the record store,
 * or toggles the music.
 */
package Jallanor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
	//Bob slots, sound slot and record store name
	static final int BOB_TILES = 0, BOB_PLAYER = 1, BOB_TITLE = 2;
	static final int MUSIC = 1;
	static final String STORE = "Jallanor";

	//Lines of lang01.txt
	static final int TEXT_TITLE = 0, TEXT_SAVED = 1, TEXT_LOADED = 2, TEXT_NOTHING_SAVED = 3;

	static final int PLAYER_SPEED = 96;//pixels per second
	static final int START_X = 80, START_Y = 80;
	/**
	 * Milliseconds slept per loop iteration, so a frame takes at least this long plus drawing
	 * time.
	 */
	static final int FRAME_TIME = 30;

	//Read by GameCanvas and TileMap
	static int textOffsetY = 0;
	static LanguageList language;
	static boolean soundOn = true;
	static int sceneIndex = -1;//Scene on screen, -1 for none
	static int gameState = 0;//0 while the map is walked
	/**
	 * Message drawn by drawText; save and load set it, and the fire key resets it to "".
	 */
	String currentText = "";

	GameCanvas canvas;
	TileMap map;
	Mover player;
	/**
	 * The loop thread; setting it to null makes run exit after its current iteration.
	 */
	Thread loop;

	//Pixel position of the view on the map
	int viewX, viewY;

	public void startApp()
	{
		if(canvas!=null)
			return;//The host resumes, all is running already

		canvas = new GameCanvas(this);
		canvas.setFullScreenMode(true);//The soft keys reach the canvas only in full screen
		Display.getDisplay(this).setCurrent(canvas);
		canvas.initScreen(true, this);

		language = new LanguageList(canvas);
		// The resource table is loaded before the images, since the title image is found only in
		// the pack.
		canvas.loadResourceTable("/pack.dat");

		map = new TileMap(canvas, 0, 0, canvas.screenWidth, canvas.screenHeight);
		map.loadMap("/map01.map", 1, 0);
		map.loadTileset("/tiles.png", BOB_TILES);
		map.createBuffer(0, canvas.screenWidth, canvas.screenHeight);

		canvas.loadBob(BOB_PLAYER, "/player.png");
		canvas.loadBob(BOB_TITLE, "/title.png");//Only inside pack.dat

		player = new Mover(canvas.elapsedTime());
		player.setMotion(0, START_X, START_Y, 0, 0, -1, 0, 0, canvas.elapsedTime());

		canvas.loadSound(MUSIC, "/music.mid");
		setSound(soundOn);
		canvas.openRecordStore(STORE);

		// Scene 0 is the title; the thread starts last so the first frame finds everything built.
		sceneIndex = 0;
		loop = new Thread(this);
		loop.start();
	}

	public void pauseApp()
	{
		// Host pauses ask for the compact pause display, while the soft key in walk clears this
		// flag.
		canvas.compactPause = true;
		pause();
	}

	public void destroyApp(boolean unconditional)
	{
		loop = null;
		canvas.releaseSound(MUSIC);
		canvas.closeRecordStore(STORE);
	}

	public void run()
	{
		while(loop!=null)
		{
			canvas.drawCurrentScreen();
			canvas.repaintRegion(0, 0, canvas.screenWidth, canvas.screenHeight);

			try {
				Thread.sleep(FRAME_TIME);
			} catch(InterruptedException e) {}

			// The paused check comes first, so menu keys win even while the title or the map is on
			// screen.
			if(canvas.paused)
				menuKeys();
			else if(sceneIndex>=0)
				titleKeys();
			else
				walk();
		}
	}

	//Any key leaves the title for the map
	void titleKeys()
	{
		for(int i=0; i<canvas.gameActionDown.length; i++)
		{
			if(canvas.gameActionDown[i])
			{
				// Keys are cleared so the key that leaves the title does not also act on the map
				// in the next frame.
				canvas.clearKeys();
				sceneIndex = -1;
			}
		}
	}

	//The arrows move the player over the map, the view follows
	void walk()
	{
		if(canvas.consumeKey(-6))
		{
			canvas.compactPause = false;
			pause();
			return;
		}

		boolean[] down = canvas.gameActionDown;
		long now = canvas.elapsedTime();

		if(down[Canvas.FIRE])
			currentText = "";

		int speedX = 0, speedY = 0;
		// Left wins over right and up over down; both axes can move at once, so a diagonal covers
		// 96 pixels per second on each axis.
		if(down[Canvas.LEFT]) speedX = -PLAYER_SPEED;
		else if(down[Canvas.RIGHT]) speedX = PLAYER_SPEED;
		if(down[Canvas.UP]) speedY = -PLAYER_SPEED;
		else if(down[Canvas.DOWN]) speedY = PLAYER_SPEED;

		// Motion is re-anchored at the current origin and time only when the velocity changes;
		// update then derives the position from elapsed time.
		if(speedX!=player.velocityX || speedY!=player.velocityY)
			player.setMotion(0, player.originX, player.originY, speedX, speedY, -1, 0, 0, now);
		player.update(now);

		//Keep the player on the map
		int x = canvas.max(0, canvas.min(player.originX, map.getPixelWidth()-TileMap.tileWidth));
		int y = canvas.max(0, canvas.min(player.originY, map.getPixelHeight()-TileMap.tileHeight));
		if(x!=player.originX || y!=player.originY)
			player.setMotion(0, x, y, speedX, speedY, -1, 0, 0, now);

		// Centres the view on the middle of the player's tile, capped to the map; with 16-pixel
		// tiles and centerX 64, x=200 gives viewX 144; maps narrower than the screen give 0.
		viewX = canvas.max(0, canvas.min(x+TileMap.tileWidth/2-canvas.centerX, map.getPixelWidth()-canvas.screenWidth));
		viewY = canvas.max(0, canvas.min(y+TileMap.tileHeight/2-canvas.centerY, map.getPixelHeight()-canvas.screenHeight));
	}

	void pause()
	{
		// Freezing the timer keeps the player from jumping forward by the paused time on resume.
		canvas.pauseTimer();
		canvas.menuVisible = true;
	}

	void resume()
	{
		canvas.menuVisible = false;
		canvas.resumeTimer();
	}

	//Keys of the pause menu
	void menuKeys()
	{
		// One menu action is taken per frame; '3' is read only when the sound loaded.
		if(canvas.consumeKey('*'))
			resume();
		else if(canvas.consumeKey('#'))
		{
			// Stops the loop, releases the music and closes the store before telling the host the
			// MIDlet has ended.
			destroyApp(true);
			notifyDestroyed();
		}
		else if(canvas.consumeKey('1'))
		{
			resume();
			// The position is stored as "x,y", for example "80,80".
			canvas.saveRecord(STORE, player.originX+","+player.originY);
			currentText = language.getLanguage(TEXT_SAVED);
		}
		else if(canvas.consumeKey('2'))
		{
			resume();
			loadPosition();
		}
		else if(GameCanvas.soundLoaded && canvas.consumeKey('3'))
			setSound(!soundOn);
	}

	//Puts the player back at the last saved position
	void loadPosition()
	{
		if(canvas.recordCount()==0)
		{
			currentText = language.getLanguage(TEXT_NOTHING_SAVED);
			return;
		}

		// For "80,80" the comma is at 2, giving x=80 and y=80; the player is placed there at rest.
		String saved = canvas.readLastRecord(150);
		int comma = saved.indexOf(',');
		int x = Integer.parseInt(saved.substring(0, comma));
		int y = Integer.parseInt(saved.substring(comma+1));
		player.setMotion(0, x, y, 0, 0, -1, 0, 0, canvas.elapsedTime());
		currentText = language.getLanguage(TEXT_LOADED);
	}

	void setSound(boolean on)
	{
		soundOn = on;
		if(soundOn)
			canvas.startSound(MUSIC, -1, 100);
		else
			canvas.stopSound(MUSIC);
	}

	public void drawScene()
	{
		canvas.clearScreen();
		int w = canvas.bobs[BOB_TITLE].getWidth();
		int h = canvas.bobs[BOB_TITLE].getHeight();
		// The title image ends at the screen centre, and its text sits 10 pixels below.
		canvas.drawBob(BOB_TITLE, canvas.centerX-w/2, canvas.centerY-h, 0);
		canvas.setGray(255);
		canvas.drawStringCentered(0, canvas.centerX, canvas.centerY+10, language.getLanguage(TEXT_TITLE));
	}

	public void drawText()
	{
		// Draws layer 0 and then the message, in white on a 20-pixel band across the middle.
		drawScreen(0);
		canvas.fillRectGray(0, canvas.centerY-10, canvas.screenWidth, 20, 0);
		canvas.setGray(255);
		canvas.drawStringCentered(0, canvas.centerX, canvas.centerY-7, currentText);
	}

	public void drawScreen(int layer)
	{
		map.drawViewport(viewX, viewY, layer);
		// The player is drawn at its map position minus the view offset.
		canvas.drawBob(BOB_PLAYER, player.originX-viewX, player.originY-viewY, 0);
	}
}
