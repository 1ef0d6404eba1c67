/*
 * Draws the game into an off-screen image and copies it to the screen, tracks key presses, keeps a
 * timer that stops while paused, loads images and data from loose files or from one packed
 * resource file, plays MIDI sounds and stores strings in a record store. initScreen must run
 * before any drawing method, because they all draw through graphics. repaintRegion sets
 * repaintRequested and waits while paint copies the buffer, or, when graphics is null, draws the
 * current screen of MainPRG straight onto the screen. loadResourceTable must run before
 * loadResource, and buildSinTable must run before sin.
 */
package Jallanor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas {
	//Sound values...
	static final int SOUND_SLOTS = 10;

	/**
	 * The three arrays run in parallel and are indexed by sound slot, from 0 to SOUND_SLOTS-1.
	 */
	VolumeControl[] volumeControls = new VolumeControl[SOUND_SLOTS];
	Player[] players = new Player[SOUND_SLOTS];
	InputStream[] soundStreams = new InputStream[SOUND_SLOTS];
	/**
	 * The slot last started, reset to 0 when that slot stops or fails to start.
	 */
	int currentSound = 0; 
	/**
	 * Set once any sound loads; the pause menu adds its sound line only when this is true.
	 */
	static boolean soundLoaded = false;

	Random random = new Random();
	/**
	 * Index is degrees 0..360; values are scaled by 100, so index 0 gives 100, 90 gives 0 and 180
	 * gives -100.
	 */
	int[] sinTable = new int[361];

	//Graphics buffer is used to acheve flicker-free screen update...
	RecordStore recordStore;
	/**
	 * When null, paint draws the current screen directly onto the display's Graphics instead of
	 * copying buffer.
	 */
	public Graphics graphics;//pointer to the 'hidden' graphics buffer
	public Image buffer;//pointer to the 'hidden' graphics buffer
	String message;
	
	public int screenWidth;
	public int screenHeight;
	
	public int centerX;
	public int centerY;
	
	//some graphics clip values
	public int clipLeft;
	/**
	 * Right and bottom are inclusive: applyClip adds 1 to each difference.
	 */
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	
	public boolean ready;
	
	/**
	 * Key codes whose absolute value is 300 or more are ignored by setKeyState and isKeyDown.
	 */
	static final int KEY_COUNT = 300;
	static final int GAME_ACTION_COUNT = 20; //Number of game action slots

	//Key state arrays for positive and negative key codes
	private boolean[] keyDownCodes = new boolean[KEY_COUNT]; // A key is pressed
	/**
	 * Indexed by -keyCode; key code 0 also lands here, at index 0.
	 */
	private boolean[] keyDownNegCodes = new boolean[KEY_COUNT]; // A negative key is pressed
	/**
	 * Indexed by getGameAction results, except that codes -6 and -7 set GAME_A and GAME_B
	 * directly.
	 */
	public boolean[] gameActionDown = new boolean[GAME_ACTION_COUNT]; // A key is pressed as GameAction
	
	public Image[] bobs = new Image[100];

	static boolean smallScreen = false;
	
	/**
	 * Volatile because repaintRegion spins on it while paint clears it on the display thread.
	 */
	static volatile boolean repaintRequested;

	/**
	 * Bit flags for the draw methods: FLAG_CLIP narrows drawing to the clip rectangle, and
	 * FLAG_MIRROR flips frames horizontally.
	 */
	static final int FLAG_CLIP = 1, FLAG_MIRROR = 2;
	
	public boolean paused, menuVisible, compactPause;

	private long pauseStartTime, pausedTotal;
	Class ownClass = this.getClass();
	
	//Used to pass draw calls to the other program...
	MainPRG mainProgram;
	
	Font font;
	
	private static long [] crcTable = new long [256];
	private boolean crcReady = false;
	
	String resourceFileName; 
	String[] resourceNames;
	int[]    resourceSizes, resourceOffsets;
	
	//--------------------------GAME STUFF BEGINS HERE------------------
	
	public void initScreen(boolean full, MainPRG _mainProgram)
	{
		mainProgram = _mainProgram;
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// A 146-pixel screen is handled as 160 high, so the buffer and centerY use 160.
		if(screenHeight == 146)
		{
			//Treat a 146 pixel high screen as 160 and note it
			screenHeight = 160;
			smallScreen = true;
		}
		
		centerX = screenWidth/2;
		centerY = screenHeight/2;
		
		System.out.println(""+screenWidth+", "+screenHeight);
		
		// Later calls reuse the first buffer and keep its size.
		if(buffer==null)//Only create the buffer once
			buffer = Image.createImage(screenWidth, screenHeight);
		
		//Re-acquire the graphics of the buffer
		graphics = null;
		
		graphics = buffer.getGraphics();

		fillRectColor(0,0,screenWidth, screenHeight, 0,0,0);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);

		// A partial init keeps the earlier clip rectangle.
		if(!full)
			return;

		clipLeft=0;clipTop=0;clipRight=screenWidth;clipBottom=screenHeight;

	}

	public void releaseGraphics()
	{
		graphics = null;
		System.gc();
	}

	/**
	 * Returns 0..maximum from the absolute random value; for example, maximum 100 and a value of
	 * 1073741823 give 100*1073741823/2147483647 = 49.
	 */
	public long randomScaled(long maximum)
	{	
		long large = Integer.MAX_VALUE;
		long rand = random.nextInt();
		if(rand<0)rand=-rand;
		return maximum*rand/large;
	}

	public void drawStringRight(int xx, int x,int y, String s)
	{
		// Both string helpers move y down by MainPRG.textOffsetY.
		graphics.drawString(s, x, y+MainPRG.textOffsetY, Graphics.TOP | Graphics.LEFT);
	}

	public void drawStringCentered(int xx, int x,int y, String s)
	{
		graphics.drawString(s, x, y+MainPRG.textOffsetY, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Tries the image path first; on IOException it falls back to the packed resource file, which
	 * needs loadResourceTable to have run. A failure is logged and leaves the slot unchanged.
	 */
	public void loadBob(int bob,String file)
	{
		try {
			bobs[bob] = Image.createImage(file);//For local data-source
			System.out.println("LoadBob Successful: " + file);
		} catch(IOException e) {
			byte[] resourceData = loadResource(file);
			if(resourceData!=null)
			{
				try {
					bobs[bob] = Image.createImage(resourceData, 0, resourceData.length);
					System.out.println("LoadBob Successful From Res: " + file);
			    }catch(Exception f){System.out.println("LoadBob Failed From Res: "+file);}
			}
			else
				System.out.println("LoadBob Failed From Res: "+file);
		}
	}

	public void freeBob(int bob)
	{
		bobs[bob] = null;
	}

	public boolean resourceExists(String file)
	{
		InputStream in = this.getClass().getResourceAsStream(file);
		if(in==null)
			return false;
		else
		{
			try {
				in.close();
			}
			catch (IOException e) {}
			return true;
		}
	}

	/**
	 * FLAG_CLIP intersects the current clip with the clip rectangle rather than replacing it; an
	 * empty slot is logged, not thrown.
	 */
	public void drawBob(int bob, int x, int y, int flags)
	{
		if((flags & FLAG_CLIP) != 0)
			applyClip();
		try {
			graphics.drawImage(bobs[bob], x, y, Graphics.TOP | Graphics.LEFT);
		}catch(NullPointerException e){System.out.println("Error putting bob "+bob);}
	}

	public void setGray(int g)
	{
		graphics.setColor(g,g,g);
	}

	/**
	 * The box is 117 pixels wide and centred, with a height of one line per row plus 29; an extra
	 * row appears when sound is loaded.
	 */
	private void drawPauseMenu(Graphics g)
	{
		LanguageList lang = MainPRG.language;
		int align = Graphics.HCENTER|Graphics.TOP;
		
		if(!smallScreen)
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		int lineHeight = g.getFont().getHeight();
		
		int menuHeight;
		
		if(soundLoaded)
			menuHeight = 5*lineHeight+29;
		else
			menuHeight = 4*lineHeight+29;
		
		int menuX = centerX-59;
		int menuY = centerY-menuHeight/2;
		
		g.setColor(255,100,100);
		g.fillRect(menuX,menuY,117, menuHeight);
		g.setColor(0,0,0);
		g.drawRect(menuX+1,menuY+1,114, menuHeight-3);
		
		int soundStateLine;
		
		// Language entries 9 and 10 are the on and off labels shown after the sound option.
		if(MainPRG.soundOn)
			soundStateLine=9;
		else
			soundStateLine=10;

		
		String resume = MainPRG.language.getLanguage(43);
		// When entry 43 is the literal "NULL", only a fixed prompt is drawn.
		if(resume.equals("NULL"))
		{
			String s = "Pause - Press *";
			g.drawString(s, centerX, centerY-lineHeight/2, align);
			return;
		}
		
		if(compactPause)
			g.drawString(resume, centerX, centerY-lineHeight/2, align);
		else
		{
			int currRow = menuY;
		
			// Draws a frame around the title row; the rows below list the key for each option.
			g.drawRect(menuX+1, ++currRow, 114, lineHeight+2);
			currRow+=2;
			
			int textX = centerX;
			
			g.drawString(lang.getLanguage(13), textX, currRow, align);
			currRow+=lineHeight+3;
			g.drawString("* - "+lang.getLanguage(42), textX, currRow, align);
			currRow+=lineHeight;
			g.drawString("1 - "+lang.getLanguage(5), textX, currRow, align);
			currRow+=lineHeight;
			g.drawString("2 - "+lang.getLanguage(44), textX, currRow, align);
			currRow+=lineHeight;
	   
			if(soundLoaded)
			{
				g.drawString("3 - "+lang.getLanguage(8)+" "+lang.getLanguage(soundStateLine), textX, currRow, align);
			currRow+=lineHeight;
			}
	   
			g.drawString("# - "+lang.getLanguage(7), textX, currRow, align);
		}
	}
	
	public void clearScreen()
	{
		graphics.setColor(0,0,0);
		graphics.fillRect(0,0,screenWidth,screenHeight);
	}
	
	/**
	 * The pause menu is drawn onto the screen's Graphics on every paint, so it never enters the
	 * buffer.
	 */
	protected void paint(Graphics g)
	{
		//Draws the buffer or the current screen, and the pause-screen when paused.

		if(repaintRequested)
		{
			if(graphics!=null)
			{
				//Copy the off-screen buffer to the screen
				
				g.clipRect(0, 0, screenWidth, screenHeight);
				// setClip replaces the clip that clipRect just narrowed, giving the full screen.
				g.setClip(0, 0, screenWidth, screenHeight);

				g.drawImage(buffer,0,0,Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				//No buffer graphics, draw straight onto g
				graphics = g;
				
				drawCurrentScreen();
				
				graphics = null;
			}
			
			repaintRequested = false;
		}
		
		if(paused && menuVisible)
		{
			drawPauseMenu(g);
		}
	}

	//Draws the main program's current screen: the scene, else the text, else the game screen
	public void drawCurrentScreen()
	{
		// A scene index of 0 or more wins, then current text, then game screen 0.
		if(MainPRG.sceneIndex>=0)
			mainProgram.drawScene();
		else if(mainProgram.currentText!="")
			mainProgram.drawText();
		else
			mainProgram.drawScreen(0);
	}

	protected void showNotify()
	{
		System.out.println("showNotify");
	}

	protected void hideNotify()
	{
		System.out.println("hideNotify");
	}
	
	/**
	 * Reads and clears the key, so each press is reported once. Code -6 also clears GAME_A,
	 * because keyReleased leaves GAME_A and key -6 set.
	 */
	public boolean consumeKey(int keyCode)
	{
		if(keyCode==0)
			return false;
		
		boolean rc = isKeyDown(keyCode);
		setKeyState(keyCode, false);
		
		if(rc)
			System.out.println("SoftKeyGet "+ keyCode);

		if(keyCode == -6)
			gameActionDown[GAME_A] = false;
		
		return rc;
	}
	
	public void setKeyState(int keyCode, boolean pressed)
	{
		if(abs(keyCode)>=KEY_COUNT)
			return;//Prevent any crazy input...
		
		// For example, -7 is stored in keyDownNegCodes[7].
		if(keyCode>0)
			keyDownCodes[keyCode] = pressed;
		else
			keyDownNegCodes[-keyCode] = pressed;
	}
	
	public boolean isKeyDown(int keyCode)
	{
		if(abs(keyCode)>=KEY_COUNT)
			return false;//Prevent any crazy input...
		
		if(keyCode>0)
			return keyDownCodes[keyCode];
		else
			return keyDownNegCodes[-keyCode];
	}
	
	
	//Keyboard control can easily be added by modifying these two functions
	//and gameActionDown
	protected void keyPressed(int key)
	{
		// An exception, such as a game action out of range, skips setKeyState as well.
		try
		{
			if(key==-6)
				gameActionDown[GAME_A] = true;
			else if(key==-7)
				gameActionDown[GAME_B] = true;
			else
				gameActionDown[getGameAction(key)] = true;

			setKeyState(key, true);
		}
		catch(Exception e) {}
	}
	
	protected void keyReleased(int key)
	{
		// Releasing -6 is ignored, so that press stays down until consumeKey takes it.
		if(key==-6)
			return;
		else if(key==-7)
			gameActionDown[GAME_B] = false;
		else
			gameActionDown[getGameAction(key)] = false;

		setKeyState(key, false);
	}

	public void clearKeys()
	{
		for(int i=0; i<gameActionDown.length; i++)
			gameActionDown[i] = false;
		
		for(int i=0; i<keyDownCodes.length; i++)
			keyDownCodes[i] = false;
		
		for(int i=0; i<keyDownNegCodes.length; i++)
			keyDownNegCodes[i] = false;
	}
	
	//Paused timer, if the game is paused the timer won't count 
	public long elapsedTime()
	{
		// Wall time minus all paused spans.
		return System.currentTimeMillis() - pausedTotal;
	}
	
	public void pauseTimer()
	{
		if(!paused)
		{
			paused = true;
			pauseStartTime = elapsedTime();
		}
	}
	
	public void resumeTimer()
	{
		if(paused)
		{
			paused = false;
			// Example: paused when elapsed read 5000, resumed when it reads 8000; pausedTotal
			// grows by 3000, so elapsed resumes from 5000.
			pausedTotal += elapsedTime() - pauseStartTime;
		}
	}
	
	public void repaintRegion(int x1, int y1, int x2, int y2)
	{
		repaintRequested = true;
		
		if(graphics!=null)
			graphics.setClip(x1, y1, x2-x1+1, y2-y1+1);

		repaint(x1,y1,x2,y2);
		// Busy-waits until paint clears the flag, or stops waiting when the canvas is not shown.
		serviceRepaints();
		while(repaintRequested && isShown());//Wait for paint-request to be processed, none comes while hidden
	}
	
	public void fillRectColor(int x, int y, int w, int h, int red, int green, int blue)
	{
		graphics.setColor(red, green, blue);
		graphics.fillRect(x, y, w, h);
	}
	
	public void fillRectGray(int x, int y, int w, int h, int gray)
	{
		fillRectColor(x,y,w,h, gray,gray,gray);
	}
	
	public int resourceSize(String s) {
		// Counts bytes by reading the whole stream in 4096-byte chunks; a missing resource or read
		// error gives -1.
		DataInputStream in = new DataInputStream(ownClass.getResourceAsStream(s));
		int total=0, got;
		byte[] readData = new byte[4096];
		try  {
			while((got = in.read(readData))>0)
				total+=got;

			in.close();
			in = null;
			return total;
		}catch(Exception e) {
			try{in.close();in=null;}catch(Exception f){}
			return -1;
		}
	}

	
	/**
	 * Builds the standard CRC-32 table used by PNG chunks, with the reflected polynomial.
	 */
	private void buildCrcTable()  {
		for(int i = 0; i < 256; i++) {
			long c = i;
			for(int k = 0; k < 8; k++) {
				if((c&1)!=0)
					c = 0xedb88320L ^ (c>>1);
				else
					c >>= 1;
			}
			crcTable[i] = c;
		}
		crcReady = true;
	}
	
	private long crcUpdate(long crc, byte[] buffer, int start, int end)  {
		long c = crc;
		if (!crcReady)
			buildCrcTable();
		for (int n = start; n < end; n++)  {
			// The & 0xff keeps only the low byte of the signed byte's sign-extended value.
			c = crcTable[(int)((c ^ buffer[n]) & 0xff)] ^ (c >> 8);
		}
		return c;
	}

	private long crcCompute(byte[] buffer, int start, int end)  {
		// Inverts before and after, as standard CRC-32 requires.
		return crcUpdate(0xffffffffL, buffer, start, end) ^ 0xffffffffL;
	}

	
	 
	//The following functions is used to load bitmaps
	//with a replaced palette
	Image loadPaletteImage(String bmp, byte[] palette)
	{
		int fileSize = 0;
		byte[] readData;
		
		// Loose files take priority; otherwise the bytes come from the packed file.
		if(!this.resourceExists(bmp))
		{
			byte[] resourceData = loadResource(bmp);
			if(resourceData!=null)
			{
				fileSize = resourceData.length;
				readData=resourceData;
			}
			else
				return null;
		}
		else
		{
			fileSize = resourceSize(bmp);
		
			if(fileSize==-1)
				return null;
		
			DataInputStream	in;
			in = new DataInputStream(ownClass.getResourceAsStream(bmp));
			readData = new byte[fileSize];
			try  {
		
				in.readFully(readData);
				in.close();
			}catch(Exception e) {
				try{in.close();}catch(Exception f){}
				System.out.println("Error Creating Image1");
				System.out.println(e.getMessage());
				return null;
			}
		}
		
		//Find the PLTE chunk; the colour count comes from the chunk length before it
		int seen=0;
		int i=0;
		int colours=0;
		// Scans for "PLTE", deriving the colour count from the low two bytes of the length just
		// before it. When it matches, i ends on the first palette byte.
		for(;i<readData.length && seen<4;i++)
		{
			if(i>1)
				colours = ((readData[i-1]&0xFF) + ((readData[i-2]&0xFF)<<8))/3;
			if(readData[i]=='P')
			{
				seen++;i++;
				if(readData[i]=='L')
				{
					seen++;i++;
					if(readData[i]=='T')
					{
						seen++;i++;
						if(readData[i]=='E')
						{
							seen++;
						}
					}
				}
			}
		}
		
		int index = i;
		
		if(seen<4)
			System.out.println("Error, file "+bmp+" doesn't contain a palette!");
		else
		{
			// Overwrites at most colours entries, 3 bytes each, in order.
			for(int k=0;k<palette.length && k/3<colours; k+=3)
			{
				readData[i] = palette[k];
				i++;
				readData[i] = palette[k+1];
				i++;
				readData[i] = palette[k+2];
				i++;
			}
		}
			
		// The chunk CRC covers the 4 type bytes and the palette data. For example, length 48 gives
		// 16 colours, a CRC over 52 bytes, and 4 big-endian bytes written at index+48.
		long crc = crcCompute(readData,index-4, index+colours*3);

		int crcPos = index+colours*3;
		
		readData[crcPos] = (byte)((crc&0xFF000000)>>24);
		readData[crcPos+1] = (byte)((crc&0x00FF0000)>>16);
		readData[crcPos+2] = (byte)(( crc&0x0000FF00)>>8);
		readData[crcPos+3] = (byte)( crc&0x000000FF);

		Image im;
		
		try
		{
			im = Image.createImage(readData, 0, fileSize);
		}
		catch (Exception e) {
			return null;
		}
	
		readData = null;
		System.gc();
		
		return im;
	}
	
	 void loadBobWithPalette(int index, String bmp, byte[] palette)
	 {
		bobs[index] = loadPaletteImage(bmp, palette);
	 }

	 public void setClipFull()
	 {
	 	graphics.setClip(0,0,screenWidth+1, screenHeight+1);
	 }
	 
	 public void applyClip()
	 {
	 	graphics.clipRect(clipLeft,clipTop,clipRight-clipLeft+1,clipBottom-clipTop+1);
	 }
	 
	 public void drawBobRepeated(int bob, int x,int y, int frame, int frameWidth, int flags)
	 {
	 	// Frames sit side by side in the image; shifting left by frame*frameWidth and clipping to
	 	// frameWidth shows one frame.
	 	int imageX = x-frame*frameWidth;
		
		if((flags & FLAG_MIRROR) != 0)
		{
			// Mirroring draws one-pixel columns; screen column i shows source column
			// frameWidth-1-i. For example, with a width of 4, column 0 shows 3.
			for(int i=0;i<frameWidth;i++)
			{
				graphics.setClip(x+i,0,1,screenHeight+1);
				if((flags&FLAG_CLIP) != 0)
		 			applyClip();
				graphics.drawImage(bobs[bob], imageX+(2*i-(frameWidth-1)),y,Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			graphics.setClip(x,0,frameWidth,screenHeight+1);
			if((flags&FLAG_CLIP) != 0)
	 			applyClip();
			graphics.drawImage(bobs[bob], imageX,y,Graphics.TOP | Graphics.LEFT);
		}
	 }
	 
	 /**
	  * frameInfo[frame] holds x, y, width and height of the frame inside the image.
	  */
	 public void drawBobFrame(int bob, int x, int y, int frame, short[][] frameInfo, int flags)
	 {
	 	short cropX = frameInfo[frame][0];
	 	short cropY = frameInfo[frame][1];
	 	short cropW = frameInfo[frame][2];
	 	short cropH = frameInfo[frame][3];
	 	
		if((flags & FLAG_MIRROR) != 0)
		{
			// Screen column i shows image column cropX+cropW-1-i, so the crop is flipped
			// horizontally.
			for(int i=0;i<cropW;i++)
			{
				graphics.setClip(x+i,y,1,cropH);
				if((flags&FLAG_CLIP) != 0)
		 			applyClip();
				graphics.drawImage(bobs[bob], x-cropX+(2*i-(cropW-1)),y-cropY,Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			graphics.setClip(x,y,cropW,cropH);
			if((flags&FLAG_CLIP) != 0)
	 			applyClip();
			graphics.drawImage(bobs[bob], x-cropX, y-cropY,Graphics.TOP | Graphics.LEFT);
		}
	 }
	 
	public GameCanvas(MainPRG mainProgram)
	{
		ready = true;
		paused = false;
		// Pause shows the compact single line unless this is changed.
		compactPause = true;
		pausedTotal = 0;
		buffer = null;
		graphics = null;
	}

	//The following functions are used to load resources from the resource file.
	public void loadResourceTable(String fileName)
	{
		resourceFileName = fileName;
		
		DataInputStream in = new DataInputStream(ownClass.getResourceAsStream(resourceFileName));
		if(in == null) return;
		try {
			//Reads the number of resources
			byte[] buf = new byte[32];
			in.skipBytes(32);
			// The first entry's offset is read as the table's size. For example, 400 gives 10
			// entries.
			int len=in.readInt();
			int values = len/40;
			in.close();

			resourceNames = new String[values];
			resourceOffsets = new int[values];
			resourceSizes = new int[values];

			in = new DataInputStream(ownClass.getResourceAsStream(resourceFileName));
			for(int i=0;i<values;i++)
			{
				in.readFully(buf);
				int j=buf.length-1;
				int l = 32;
				// Trims trailing spaces; l ends at the first one.
				while(j>=0 && buf[j]==' ')
				{
					l=j;
					j--;
				}
				resourceNames[i] = new String(buf, 0, l);
				resourceOffsets[i] = in.readInt();
				resourceSizes[i] = in.readInt();
			}
			in.close();
		} catch(Exception e) {
			try{in.close();}catch(Exception f){}
		}
	}

	public byte[] loadResource(String fileName)
	{
		byte[] readData;
		int choice = -1;
		int i=0, offset=0;
		// Keeps the text after the last '/', so "/gfx/hero.png" becomes "hero.png".
		while(i<fileName.length())
		{
			if(fileName.charAt(i)=='/')
				offset=i+1;
			i++;
		}

		fileName=fileName.substring(offset);

		// If names repeat, the last match wins.
		for(i=0;i<resourceNames.length;i++)
			if(resourceNames[i].equals(fileName))
				choice=i;

		if(choice<0)return null;

		readData = new byte[resourceSizes[choice]];

		DataInputStream in = new DataInputStream(ownClass.getResourceAsStream(resourceFileName));
		try {
			in.skipBytes(resourceOffsets[choice]);
			// On a read error the array is still returned, with any unread bytes left as zero.
			in.readFully(readData);
			in.close();
		}
		catch(Exception e) {
			try{in.close();}catch(Exception f){}
		}
		return readData;
	}
	
	
	//Creation and Management of Game-specifics
	public void buildSinTable()//Builds the lookup table for 0 to 360 degrees
	{
		// Seventeen anchors, about every 22.5 degrees; the steps between them are filled by linear
		// interpolation.
		sinTable[0]=100;sinTable[22]=92;sinTable[45]=70;sinTable[68]=37;sinTable[90]=0;sinTable[112]=-37;
		sinTable[135]=-70;sinTable[158]=-92;sinTable[180]=-100;sinTable[202]=-92;sinTable[225]=-70;sinTable[248]=-37;
		sinTable[270]=0;sinTable[292]=37;sinTable[315]=70;sinTable[338]=92;sinTable[360]=100;

		interpolateSin(0,22);
		interpolateSin(22,45);
		interpolateSin(45,68);
		interpolateSin(68,90);

		interpolateSin(90,112);
		interpolateSin(112,135);
		interpolateSin(135,158);
		interpolateSin(158,180);

		interpolateSin(180,202);
		interpolateSin(202,225);
		interpolateSin(225,248);
		interpolateSin(248,270);

		interpolateSin(270,292);
		interpolateSin(292,315);
		interpolateSin(315,338);
		interpolateSin(338,360);
	}

	private void interpolateSin(int lo, int hi)
	{
		int min=sinTable[lo];
		int max=sinTable[hi];
		int range = hi-lo;
		for(int i=lo+1;i<hi;i++)
		{
			// Integer steps; for example, in 0..22, index 11 gives 100+(-8)*11/22 = 96.
			sinTable[i]=min+(max-min)*(i-lo)/range;
		}
	}
	
	
	public int sin(int ang)
	{
		// Angles outside 0..359 give 0.
		if(ang>=360 || ang<0) return 0;
		return sinTable[ang];
	}

	public int sign(int number)
	{
		if(number>0)return 1;
		else if(number<0)return -1;
		else return 0;
	}
		
	public int abs(int n)
	{
		if(n<0)return -n;
		else return n;
	}
		
	public int min(int n1, int n2)
	{
		if(n1<n2)return n1;
		else return n2;
	}
		
	public int max(int n1, int n2)
	{
		if(n1>n2)return n1;
		else return n2;
	}
		
	public boolean openRecordStore(String n)
	{
		try {
			// Creates the store if it is absent.
			recordStore = RecordStore.openRecordStore(n, true);
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	public int recordCount()
	{
		int num=-1;
		try {
			num = recordStore.getNumRecords();
		} catch(Exception e) { }
		return num;
	}
		
	public void closeRecordStore(String n)
	{
		try {
			recordStore.closeRecordStore();
		} catch(Exception e) { }
	}
		
	public void saveRecord(String n, String content)
	{
		byte[] data = content.getBytes();
		
		try {
			recordStore.addRecord(data, 0, data.length);
		} catch(Exception e) { }
	}
		
	public String readLastRecord(int bufSize)
	{
		String content = "";
		byte[] data;

		try {
			// Reads the record whose ID is one below the next ID, that is, the newest ID; each
			// byte becomes one char. Failure gives "".
			data = recordStore.getRecord( recordStore.getNextRecordID() -1);

			for(int i = 0;i<data.length;i++)
				content=content+(char)data[i];

			return content;
		} catch(Exception e) { }
			return content;
	}

	//The following functions shall be used to manage sounds played on the phone.
	//
	//Usage: startSound(index, times, levelPercent)
	
	private void stopPlayer(int i)
	{
		if(players[i] != null)
		{
			if(currentSound==i)currentSound=0;
			try {
				players[i].stop();
				players[i].realize();
			} catch(MediaException me) {}
		}
	}
	
	void stopSound(int i) {
		stopPlayer(i);
	}
	
	private boolean startPlayer(int i, int times, int volume)
	{
		if(players[i] == null) return false;
		// Stops slots 1 to 7 first, so only one of them plays at a time.
		for(int k=1;k<8;k++)
			stopSound(k);

		try {
			if(volumeControls[i]!=null)
				volumeControls[i].setLevel(volume);
			
			players[i].setLoopCount(times); 
			players[i].start();
			currentSound=i;
			return true;
		} catch(Exception me) {
			currentSound = 0;
			return false; 
		}
	}

	//See header for instructions!
	void startSound(int i, int times, int volume) {
		startPlayer(i, times, volume);
	}
	
	private void createPlayer(int i, String soundFile) {
		try	{
			soundStreams[i] = ownClass.getResourceAsStream(soundFile);
			// Each slot keeps its stream open until releaseSound closes it.
			players[i] = Manager.createPlayer(soundStreams[i], "audio/midi");
			players[i].realize();
			volumeControls[i] = null;
			//Try to get the volume controls
			volumeControls[i] = (VolumeControl)players[i].getControl("VolumeControl");
			players[i].prefetch();       
			// Starts the player once at volume 1 and stops it at once.
			startPlayer(i,1,1);
			stopSound(i);
			soundLoaded = true;
		} catch(Exception me) {
			System.out.println("NoSound "+soundFile+" "+me.toString()+" >> "+players[i]);
		}
	}
	
	public void loadSound(int i, String soundFile)
	{
		// Frees any player already in the slot before loading.
		releaseSound(i);
	
		createPlayer(i, soundFile);
	}
	
	public void releaseSound(int i)
	{
		if(players[i] != null)
		{
			try {
				stopSound(i);
				players[i].deallocate();
				players[i].close();
				players[i] = null;
				soundStreams[i].close();
				soundStreams[i]=null;
				System.gc();
			} catch(Exception e) { }
		}
	}
}
