/*
 * Loads the game's images, music, packed data tables and save records into static fields that the
 * canvas and other classes read. One instance is built, stores itself in rl, and startLoad runs
 * run() on a new thread for the task in loadTask, with isLoadEnd reporting completion. Each packed
 * table file is read whole into _fileData and parsed by a cursor, currInx, that the read helpers
 * advance; a header of int section offsets comes first, and sectionPresent jumps the cursor to a
 * section. Map and player saves go to record 1 of the "data" and "info1" record stores, and each
 * save method writes the exact byte order its load method reads back. The helpers compute a
 * direction index from a vector, compute an integer distance, recolour a PNG palette with a fresh
 * CRC, and draw sprite regions with flips.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Loads and holds the game's image, sound, table and save data as statics, and runs the heavier
 * loads on a background thread chosen by loadTask.
 */
public class ResourceLoader implements Runnable
{

	/**
	 * Built by loadMusic, which realizes and prefetches it; playMusic and stopMusic use it and
	 * need loadMusic to have run first.
	 */
	static Player musicPlayer;
	static boolean paused = false;
	static int loadState = -1;
	/**
	 * Set by the constructor from GameCanvas.getInstance(); every loader writes its images and map
	 * arrays into this canvas.
	 */
	static GameCanvas canvas = null;
	/**
	 * The single instance. The constructor sets it, and startLoad and the static draw helpers go
	 * through it, so the constructor must run before any of them.
	 */
	static ResourceLoader rl = null;
	/**
	 * run() clears this at start and sets it only after the task's switch returns. An exception
	 * escaping the task leaves it false, but most loaders catch their own errors and log them, so
	 * it can be true with null results.
	 */
	static boolean isLoadEnd = false;
	/**
	 * Picks the branch in run(): 2 loads a scene, 7 loads the game-menu images, and 12 reloads
	 * images[0] and the scene's tile sheet. Any other value loads nothing but still sets
	 * isLoadEnd.
	 */
	static int loadTask = -1;
	static byte pendingMenu = -1;
	static String stringTable[];
	/**
	 * Filled by loadObjectData from /res/SpData, one table per header section, with the scene id
	 * as the mask. A table is null when that scene's presence flag for the section is 0.
	 */
	static short objectPositions[][];
	static short objectSizes[][];
	static short objectTimers[][];
	static short objectSprites[][][];
	static short objectScripts[][];
	static short objectOwners[][];
	static short objectStates[][];
	static short objectLinks[][];
	static short objectTargets[][];
	static short objectParams[][];
	static short objectMeta[][];
	static short objectEvents[][];
	static short objectRanges[][];
	static short exitZones[][];
	static short objectFlags[][];
	static short objectTypes[][];
	static short conveyorPoints[][];
	static short objectCosts[];
	/**
	 * Filled by loadDrawData from /res/DrawData in header-slot order; the sections hold no
	 * presence mask, so every table is read whole.
	 */
	static short drawFrames[][][];
	static short drawOffsets[][][];
	static short drawLayers[][][];
	static short drawPieces[][][];
	static byte drawMasks[][][];
	static short boxOffsets[][];
	static byte boxSizes[][];
	static byte drawOrders[][];
	static byte drawShapes[][][];
	static byte drawAnimations[][][];
	static byte drawExtras[][];
	static byte drawFlags[][];
	static byte drawPalettes[][][];
	/**
	 * Filled by loadOtherData from /res/OtherData; these stay null until that method runs.
	 */
	static short cameraPans[][] = null;
	static short mapRects[][] = null;
	static short objectAttrs[][] = null;
	static byte messageChains[][] = null;
	/**
	 * Filled by loadStringData from /res/StringData at the offsets in stringTableOffsets.
	 */
	static String itemNames[] = null;
	static String menuTexts[] = null;
	static String dialogTexts[] = null;
	static String helpLines[] = null;
	static String aboutLines[] = null;
	/**
	 * Filled by loadMenuData from /res/MenuData.
	 */
	static short menuLayouts[][] = null;
	static short menuLinks[][] = null;
	static short menuFlags[][] = null;
	static short panelRects[][] = null;
	static short personFrames[][][] = null;
	/**
	 * Read by loadSceneImages in pairs: row k*2 lists source colours and row k*2+1 the replacement
	 * colours for image layer k, so loadPersonData must have filled it first.
	 */
	static int flashColors[][] = null;
	static short personSprites[][][] = null;
	static short personPaths[][][][] = null;
	static short personSteps[][][][] = null;
	static short personTable1[][] = null;
	static short personTable2[][] = null;
	static byte personKinds[][] = null;
	static short personTable3[][] = null;
	static byte personBytes[][] = null;
	static short personTable4[][] = null;
	/**
	 * saveMapInfo and loadMapInfo loop over these arrays by their current lengths, so the arrays
	 * must be allocated, with lengths matching the stored record, before either runs.
	 */
	static byte[] saveData;
	static byte[] saveDataB;
	static byte[] saveDataC;
	static byte[] saveDataD;
	static byte[] saveDataE;
	/**
	 * The whole content of the packed file being parsed. Each table loader sets it and nulls it
	 * when done, so the read helpers only work during one of those loads.
	 */
	byte _fileData[];
	/**
	 * The read position in _fileData. readInt, readShort, readByte and readUnsignedByte advance
	 * it, and sectionPresent moves it to a section's start.
	 */
	int currInx;
	/**
	 * True until the first loadSceneImages call, which creates the screen buffers and the sheets
	 * shared by every scene exactly once.
	 */
	boolean firstLoad;
	static Random rand = new Random();
	/**
	 * Nine bytes each; saveMapInfo writes them after saveDataE, and loadMapInfo reads them back in
	 * the same order.
	 */
	static byte[] saveFlagsA = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
	static byte[] saveFlagsB = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Forty entries, one per direction index used by directionIndex: 64 at index 0, 0 at indices
	 * 10 and 30, and -64 at index 20.
	 */
	final static byte sinTable[] = {64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
	final static byte[] promptKeys = {7, 7, 1, 2, 2, 8, 5};
	final static byte sceneShops[] = {4, 0, 11, 1, 20, 2, 27, 3, 37, 4};
	final static byte T4[] = {0, 30, 38, 1, 20, 38, 2, 15, 38, 3, 10, 39, 4, 10, 40, 5, 15, 41};
	final static byte sheetScenes[][] = {	{1, 2, 3, 5, 7, 8, 9, 10, 14, 15, 17, 21, 24, 26, 28, 29, 30, 32, 35, 36, 38, 39}, 
									{6, 13, 22, 33, 40, 41}, 
									{18, 21, 28, 39}
								};
	/**
	 * One row per scene id, 41 rows, indexed by the id given to loadSceneImages and loadMapData.
	 * Columns 2 and 3 are not read in this class. Rows 26 and 36 name the same files as row 19.
	 */
	final static byte sceneMaps[][] = {	{0, 0, 14, 94}, 
									{1, 1, 14, 98}, 
									{2, 1, 14, 98}, 
									{3, 2, 13, 13}, 
									{4, 0, 14, 94}, 
									{5, 1, 13, 21}, 
									{6, 3, 40, 22}, 
									{7, 3, 40, 22}, 
									{8, 3, 17, 98}, 
									{9, 3, 17, 98}, 
									{10, 2, 13, 13}, 
									{11, 3, 40, 22}, 
									{12, 3, 13, 21}, 
									{13, 3, 40, 22}, 
									{14, 5, 40, 22}, 
									{15, 5, 40, 22}, 
									{16, 5, 14, 101}, 
									{17, 5, 40, 22}, 
									{18, 5, 14, 30}, 
									{19, 2, 13, 13}, 
									{20, 5, 14, 101}, 
									{21, 5, 13, 21}, 
									{22, 5, 14, 101}, 
									{23, 5, 14, 101}, 
									{24, 5, 40, 22}, 
									{25, 5, 40, 22}, 
									{19, 2, 13, 13}, 
									{27, 6, 21, 94}, 
									{28, 6, 17, 98}, 
									{29, 6, 17, 98}, 
									{30, 6, 22, 83}, 
									{31, 6, 22, 123}, 
									{32, 6, 13, 21}, 
									{33, 4, 50, 28}, 
									{34, 4, 50, 28}, 
									{35, 4, 17, 98}, 
									{19, 2, 13, 13}, 
									{37, 4, 17, 98}, 
									{38, 4, 17, 98}, 
									{39, 4, 13, 21}, 
									{40, 5, 14, 121}
								};
	final static byte chestTable[][] = {{15, 0, 8, 4}, {5, 1, 9, 5}, {20, 2, 10, 6}, {4, 3, 11, 7}};
	final static byte shopItems[][] = {{0, 3, 12, 17, 9}, {1, 4, 6, 13, 18, 10}, {1, 4, 7, 14, 19, 11}, {2, 5, 8, 15, 20}, {2, 5, 8, 16, 21}};
	final static byte rangeTable[][] = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11, 12, 13}, {14, 15}, {16, 15}, {17, 18, 19}, {39, 40, 41, 42, 43}};
	static byte boxDrops[][] = {{0, 1, 2, 3, 5, 4, 6}, {13, 15, 18, 19, 20}, {9, 10, 11}};
	final static byte T11[][] = {null, null, null, null, null, {0, 50}, {1, 50}, null, null, null, null, null, null, {8, 50}, {9, 50}, null, {11, -1}, null, null, null, null, null, null, null, null, null, null, null, null, {24, 25}, {25, 25}, {26, 75}, {27, 75}, {28, 75}, {29, 75}, {30, 50}, {31, -1}, {32, -1}, {33, -1}, null, {34, 0}, {35, 0}, {36, 0}, {37, 0}};
	final static short spriteTable[][] = { {0, 32, 15, 1}, {0, 32, 13, 18}, {0, 32, 8, 2}, {100, 192, 16, 1}, {101, 32, 15, 1}, {101, 32, 16, 20}};
	public static byte[] unsetColors = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Byte offsets into /res/StringData where each of the five string arrays starts;
	 * readStringArray skips to them from the file's start.
	 */
	final static int stringTableOffsets[] = {0, 746, 1561, 2088, 2717};

	/**
	 * Registers this object as the shared instance, so later static calls through rl reach it;
	 * GameCanvas.getInstance() must already return the canvas.
	 */
	ResourceLoader()
	{
		firstLoad = true;
		canvas = GameCanvas.getInstance();
		rl = this;
	}
	
	/**
	 * Loads the five string tables on the calling thread, not on the loader thread.
	 */
	void init()
	{
		loadStringData();
	}

	static ResourceLoader getInstance()
	{
		return rl;
	}

	/**
	 * loadTask is a shared static that run() reads once at its switch, so it is set before the
	 * thread starts.
	 */
	void startLoad(int i)
	{
		loadTask = i;
		new Thread(rl).start();
	}
	
	public void run()
	{
		try
		{
			isLoadEnd = false;
			switch(loadTask)
			{

				// Scene load for canvas.eventId: it drops old images and then loads images, map
				// and objects. The same id picks the sceneMaps row and the SpData mask entry.
				case 2:
					unLoadImages();
					loadSceneImages(canvas.eventId);
					loadMapData(canvas.eventId);
					loadObjectData(canvas.eventId);
					break;

				case 7:
					loadGameMenu();
					break;
				
				// Reloads the two images that loadGameMenu overwrites, images[0] and tileImage,
				// for the current sceneId.
				case 12:
					canvas.releaseImages();
					canvas.images[0] = loadImage("/res/act/0.png");
					canvas.tileImage = loadImage("/res/" + sceneMaps[canvas.sceneId][1] + ".png");
					break;
					
			}
			isLoadEnd = true;
		}
		catch(Exception exception)
		{
			System.out.println("loading error ex = " + exception);
		}
	}
	
	void unLoadImages()
	{
		// Slots 0, 4 and 8 and uiImages[5] are kept. Slots 0, 4 and 8 are loaded only on the
		// first background load, so clearing them would leave them null afterwards.
		for(int i = 0; i < canvas.images.length; i++)
			if(i != 0 && i != 4 && i != 8)
				canvas.images[i] = null;

		for(int j = 0; j < canvas.uiImages.length; j++)
			if(j != 5)
				canvas.uiImages[j] = null;

		// The tile sheet is dropped as well, and System.gc() asks the VM to reclaim the released
		// images before the new ones are decoded.
		canvas.tileImage = null;
		System.gc();
	}
	
	/**
	 * i is the scene id. Besides the sheets, it always reloads the tile image, every uiImages slot
	 * and the goods sheet, then calls initGameMenu.
	 */
	void loadSceneImages(int i)
	{
		if(firstLoad)
		{
			// Two screen-sized off-screen images, each with its own Graphics, made once and reused
			// by every scene.
			canvas.backBuffer = Image.createImage(GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
			canvas.backGraphics = canvas.backBuffer.getGraphics();
			canvas.scrollBuffer = Image.createImage(GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
			canvas.offscreenGraphics = canvas.scrollBuffer.getGraphics();
			canvas.images[0] = loadImage("/res/act/0.png");
			canvas.images[4] = loadImage("/res/act/4.png");
			// Stores a recoloured copy of 4.png in images[8]; it reads the resource itself rather
			// than the image just loaded into slot 4.
			revisePng();
			firstLoad = false;
			canvas.lightImage = loadImage("/res/status.png");
		}
		
		// j marks whether layer k is needed and goes back to 0 after each loaded layer, so the
		// next layer is tested fresh. Example: for scene 5 only sheetScenes[1] holds 6, so only
		// images[2], images[6] and images[9] are loaded.
		int j = 0;
		for(int k = 0; k < 3; k++)
		{
			// sheetScenes[k] lists area ids starting at 1, hence the -1. Layer k is loaded only for the
			// areas listed.
			for(int i1 = 0; i1 < sheetScenes[k].length; i1++)
				if(i == sheetScenes[k][i1] - 1)
					j = 1;

			if(j != 0)
			{
				canvas.images[k + 1] = loadImage("/res/act/" + (k + 1) + ".png");
				// Reads flashColors, so loadPersonData must run before this.
				canvas.images[k + 5] = loadHue("/res/act/" + (k + 1) + ".png", flashColors[k * 2], flashColors[k * 2 + 1], false);
				if(k == 1)
					canvas.images[9] = loadImage("/res/act/9.png");
				j = 0;
			}
		}

		// Column 1 of a sceneMaps row names the map image, and column 0 names the newbig data file.
		canvas.tileImage = loadImage("/res/" + sceneMaps[i][1] + ".png");
		// uiImages slot n is loaded from /res/tn.png for every slot; a missing file leaves that
		// slot null.
		for(int l = 0; l < canvas.uiImages.length; l++)
			canvas.uiImages[l] = loadImage("/res/t" + l + ".png");

		canvas.spriteImage = loadImage("/res/goods.png");
		// Resets canvas.subTimer and loads the digit sheet.
		initGameMenu();
	}
	
	/**
	 * ai and ai1 are parallel 24-entry lists. Each palette entry equal to ai[n] becomes ai1[n].
	 */
	void revisePng()
	{
		int ai[] = {	13111296, 13111296, 10549496, 53496, 39160, 214523939, 10592673, 16302208, 
						16316592, 13662288, 13676624, 540, 16773632, 10502410, 16261120, 11080197, 
						16302224, 16777215, 7196662, 4503525, 1340313, 13662288, 7685655, 13654016
					};
		int ai1[] = {	9290473, 6850790, 16316664, 16316664, 16316664, 8563942, 4678822, 10800109, 
						15658991, 8563942, 9290473, 6579879, 15658991, 15658991, 13168110, 13168110, 
						15658991, 16777215, 11331055, 10800109, 8563942, 8563942, 7111363, 9290473
					};
		canvas.images[8] = loadHue("/res/act/4.png", ai, ai1, false);
	}

	
	/**
	 * Reads four length-prefixed blocks in a fixed order: tiles, tilePairs, tileData and
	 * tileIndex. Each block is a big-endian int length followed by that many bytes.
	 */
	void loadMapData(int i)
	{
		try
		{
			int j = 0;
			byte byte0 = sceneMaps[i][0];
			// The data file number is column 0 of the scene's sceneMaps row; for example, row 6
			// reads /res/data/newbig3.bin.
			DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/data/newbig".concat(String.valueOf(String.valueOf(byte0))).concat(".bin")));
			j = datainputstream.readInt();
			canvas.tiles = new byte[j];
			datainputstream.readFully(canvas.tiles);
			j = datainputstream.readInt();
			// The length counts bytes, and rows are 3 bytes each, so 30 gives 10 rows. The length
			// must be a multiple of 3, or the next readInt would start inside this block.
			canvas.tilePairs = new byte[j / 3][3];
			for(int k = 0; k < j / 3; k++)
				datainputstream.readFully(canvas.tilePairs[k]);

			j = datainputstream.readInt();
			canvas.tileData = new byte[j];
			datainputstream.readFully(canvas.tileData);
			j = datainputstream.readInt();
			canvas.tileIndex = new byte[j];
			datainputstream.readFully(canvas.tileIndex);
			datainputstream.close();
		}
		catch(IOException ioexception)
		{
			System.out.println("readMapData error ex = " + ioexception);
		}
	}

	// Maps a vector (i, j) to one of 40 directions by matching its squared cosine against sinTable
	static int directionIndex(int i, int j)
	{
		// A zero vector has no direction and returns 0.
		if(i == 0 && j == 0)
			return 0;
		
		// Exact axis vectors skip the search: +x gives 0, -y gives 10, -x gives 20 and +y gives
		// 30.
		if(i == 0)
			return j >= 0 ? 30 : 10;
		
		if(j == 0)
			return i >= 0 ? 0 : 20;
		
		int k = Math.abs(i);
		int l = Math.abs(j);
		
		// Exact diagonals return the midpoint of their quarter: 5, 15, 25 or 35.
		if(k == l)
		{
			if(i > 0)
				return j <= 0 ? 5 : 35;
			else
				return j <= 0 ? 15 : 25;
		}
		
		int i1 = 0;
		int k1;
		int i2;
		
		// The signs and which of |i| and |j| is larger pick one octant, and [k1, i2] is that
		// octant's five-step window. The squared ratio below loses the sign, so the window alone
		// sets the quadrant.
		if(i > 0)
		{
			if(j <= 0)
			{
				if(k > l)
				{
					k1 = 0;
					i2 = 5;
				} else
				{
					k1 = 5;
					i2 = 10;
				}
			} else
			{
				if(k > l)
				{
					k1 = 35;
					i2 = 40;
				} else
				{
					k1 = 30;
					i2 = 35;
				}
			}
		} else
		{
			if(j <= 0)
			{
				if(k > l)
				{
					k1 = 15;
					i2 = 20;
				} else
				{
					k1 = 10;
					i2 = 15;
				}
			} else
			{
				if(k > l)
				{
					k1 = 20;
					i2 = 25;
				} else
				{
					k1 = 25;
					i2 = 30;
				}
			}
		}
		
		i1 = i * i;
		// Squared cosine of the vector's angle scaled by 4096, which equals 64 squared, so it
		// lines up with a squared sinTable entry. Example (3, -1): 9 * 4096 / 10 = 3686.
		long l1 = (i1 << 12) / (i1 + j * j);
		long l2 = sinTable[k1] * sinTable[k1];
		long l3;
		int j1 = k1 + 1;
		boolean inRange = true;
		// Walks the window until l1 lies between the previous and current squared entries, found
		// by the product of differences turning positive. Example (3, -1), window 0..5: 4096, 3969
		// and 3721 all stay above 3686, then 3249 falls below it, so the loop stops at 3.
		do
		{
			// Only the 35..40 window reaches index 40; it wraps to 0 and clears inRange, so this
			// is the last step the loop takes.
			if(j1 >= 40)
			{
				j1 -= 40;
				inRange = false;
			}
			l3 = sinTable[j1] * sinTable[j1];
			if(l1 == l3 || (l3 - l1) * (l1 - l2) > 0L)
				break;
			
			j1++;
			l2 = l3;
		} while(j1 <= i2 && inRange);
		
		// Takes whichever neighbour is closer. For (3, -1), 3721 is 35 from 3686 against 437 for
		// 3249, so the result is 2.
		if(Math.abs(l3 - l1) > Math.abs(l2 - l1))
			j1--;

		// A wrap to 0 followed by the step back gives -1, which becomes 39.
		if(j1 < 0)
			j1 += 40;
		
		return j1;
	}
	
	/**
	 * Rounds sqrt(i*i + j*j) to the nearest integer by counting up from 0. Example (3, 4): the
	 * count stops at 6 because 36 > 25, and 5 is closer, so it returns 5. A zero vector returns 0.
	 * The time grows with the result.
	 */
	int distance(int i, int j)
	{
		int k = i * i + j * j;
		int l = 0;
		for(l = 0; l < k && l * l <= k; l++);
		if(Math.abs(l * l - k) > Math.abs((l - 1) * (l - 1) - k))
			return l - 1;
		else
			return l;
	}

	static int randomBelow(int i)
	{
		// The unsigned shift clears the sign bit, so the remainder falls in 0..i-1. i must be
		// positive, because 0 throws ArithmeticException.
		return (rand.nextInt() >>> 1) % i;
	}
	
	void loadMusic()
	{
		Object obj = null;
        InputStream inputstream = getClass().getResourceAsStream("/res/music.mid");
        try
        {
        	// Realizing and prefetching here lets playMusic start the MIDI without first acquiring
        	// its resources.
        	musicPlayer = Manager.createPlayer(inputstream, "audio/midi");
        	musicPlayer.realize();
            musicPlayer.prefetch();
            inputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("loadMusic = ").append(exception).toString());
        }
	}
	
	void playMusic()
	{
        try
        {
            // A loop count of -1 repeats the track without end. musicOn is set only if start()
            // succeeds.
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            canvas.musicOn = true;
        }
        catch(MediaException mediaexception)
        {
            System.out.println((new StringBuffer()).append("playeMusic = ").append(mediaexception).toString());
        }
	}

	void stopMusic(boolean flag)
	{
		try
		{
			musicPlayer.stop();
			// With flag false, playback stops but canvas.musicOn stays as it was.
			if(flag)
				canvas.musicOn = false;
		}
		catch(Exception exception)
		{
			System.out.println("stopMusic = " + exception);
		}
	}
	
	/**
	 * flag false serializes the save data. flag true writes canvas.saveBytes to the "data" store and
	 * returns it. The byte order here must match loadMapInfo exactly.
	 */
	byte[] saveMapInfo(boolean flag)
	{
		byte abyte0[] = null;
		try
		{
			if(!flag)
			{
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				for(int i = 0; i < saveData.length; i++)
					dataoutputstream.writeByte(saveData[i]);

				for(int j = 0; j < saveDataB.length; j++)
					dataoutputstream.writeByte(saveDataB[j]);

				for(int k = 0; k < saveDataC.length; k++)
					dataoutputstream.writeByte(saveDataC[k]);

				// A 4-byte int placed between the byte arrays. loadMapInfo reads it back at this same
				// position.
				dataoutputstream.writeInt(Player2.flags2);
				for(int l = 0; l < saveDataD.length; l++)
					dataoutputstream.writeByte(saveDataD[l]);

				for(int i1 = 0; i1 < saveDataE.length; i1++)
					dataoutputstream.writeByte(saveDataE[i1]);

				for(int j1 = 0; j1 < saveFlagsA.length; j1++)
					dataoutputstream.writeByte(saveFlagsA[j1]);

				for(int k1 = 0; k1 < saveFlagsB.length; k1++)
					dataoutputstream.writeByte(saveFlagsB[k1]);

				// Each value is kept to one byte, so ids above 127 read back negative in
				// loadMapInfo.
				dataoutputstream.writeByte(canvas.sceneId);
				dataoutputstream.writeByte(canvas.statIndex);
				abyte0 = bytearrayoutputstream.toByteArray();
				bytearrayoutputstream.close();
				dataoutputstream.close();
			}
			
			if(flag)
			{
				abyte0 = canvas.saveBytes;
				RecordStore recordstore = RecordStore.openRecordStore("data", true);
				// Only record 1 is used: it is added if the store is empty and overwritten
				// otherwise. Any exception returns null.
				if(recordstore.getNumRecords() == 0)
					recordstore.addRecord(abyte0, 0, abyte0.length);
				else
					recordstore.setRecord(1, abyte0, 0, abyte0.length);
				recordstore.closeRecordStore();
			}
			return abyte0;
		}
		catch(Exception exception)
		{
			System.out.println("save info error = " + exception);
		}
		return null;
	}

	static boolean loadMapInfo()
	{
		try
		{
			// Without create, a missing store throws RecordStoreNotFoundException, which the catch
			// turns into false.
			RecordStore recordstore = RecordStore.openRecordStore("data", false);
			if(recordstore == null)
				return false;
			
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			for(int i = 0; i < rl.saveData.length; i++)
				saveData[i] = datainputstream.readByte();

			for(int j = 0; j < saveDataB.length; j++)
				saveDataB[j] = datainputstream.readByte();

			for(int k = 0; k < saveDataC.length; k++)
				saveDataC[k] = datainputstream.readByte();

			Player2.flags2 = datainputstream.readInt();
			for(int l = 0; l < saveDataD.length; l++)
				saveDataD[l] = datainputstream.readByte();

			for(int i1 = 0; i1 < saveDataE.length; i1++)
				saveDataE[i1] = datainputstream.readByte();

			for(int j1 = 0; j1 < saveFlagsA.length; j1++)
				saveFlagsA[j1] = datainputstream.readByte();

			for(int k1 = 0; k1 < saveFlagsB.length; k1++)
				saveFlagsB[k1] = datainputstream.readByte();

			// eventId is set too, so the next task-2 scene load, which reads eventId, loads the
			// saved scene.
			canvas.sceneId = canvas.eventId = datainputstream.readByte();
			canvas.statIndex	= datainputstream.readByte();
			bytearrayinputstream.close();
			datainputstream.close();
			recordstore.closeRecordStore();
			return true;
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("loadMapInfo error ").append(exception).toString());
		}
		return false;
	}
	
	/**
	 * The PNG bytes are patched before decoding, so the returned image shows the new palette; it
	 * returns null on failure. flag true paints every palette entry with ai1[0].
	 */
	Image loadHue(String s, int ai[], int ai1[], boolean flag)
	{
		try
		{
			InputStream inputstream = getClass().getResourceAsStream(s);
			// One read() call sized by available() is expected to deliver the whole resource.
			byte abyte0[] = new byte[inputstream.available()];
			inputstream.read(abyte0);
			inputstream.close();
			imgConvert(abyte0, ai, ai1, flag);
			return Image.createImage(abyte0, 0, abyte0.length);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("getColoredImage error ").append(exception).toString());
		}
		return null;
	}

	// Rewrites colours in the PNG's PLTE chunk and recomputes the chunk's CRC
	void imgConvert(byte abyte0[], int ai[], int ai1[], boolean flag)
	{
		try
		{
			int i = 0;
			int j = -1;
			// 80, 76, 84 and 69 are the ASCII bytes of the chunk type "PLTE". Without a match, i
			// stays 0, the read at i - 4 fails, and the bytes are left unchanged.
			for(int l1 = 0; l1 < abyte0.length; l1++)
				if(abyte0[l1] == 80 && abyte0[l1 + 1] == 76 && abyte0[l1 + 2] == 84 && abyte0[l1 + 3] == 69)
				{
					i = l1;
					break;
				}
			
			// The big-endian chunk length sits in the four bytes before the type; each palette
			// entry takes 3 bytes.
			int j1 = (abyte0[i - 4] & 0xff) << 24 | (abyte0[i - 3] & 0xff) << 16 | (abyte0[i - 2] & 0xff) << 8 | abyte0[i - 1] & 0xff;
			if(!flag)
			{
				// Pairs are applied one after another in place, so an entry already changed by
				// pair n is changed again if its new colour equals a later source colour.
				for(int i2 = 0; i2 < ai.length; i2++)
				{
					for(int j2 = 0; j2 < j1 / 3; j2++)
					{
						int l2 = i + 4 + j2 * 3;
						int i3 = abyte0[l2] & 0xff;
						int j3 = abyte0[l2 + 1] & 0xff;
						int k3 = abyte0[l2 + 2] & 0xff;
						if(i3 == (ai[i2] >> 16 & 0xff) && j3 == (ai[i2] >> 8 & 0xff) && k3 == (ai[i2] & 0xff))
						{
							abyte0[l2] = (byte)(ai1[i2] >> 16 & 0xff);
							abyte0[l2 + 1] = (byte)(ai1[i2] >> 8 & 0xff);
							abyte0[l2 + 2] = (byte)(ai1[i2] & 0xff);
						}
					}
				}
			} else
			{
				for(int k2 = 0; k2 < j1 / 3; k2++)
				{
					int i4 = i + 4 + k2 * 3;
					abyte0[i4] = (byte)(ai1[0] >> 16 & 0xff);
					abyte0[i4 + 1] = (byte)(ai1[0] >> 8 & 0xff);
					abyte0[i4 + 2] = (byte)(ai1[0] & 0xff);
				}

			}
			// The PNG CRC covers the type and the data, 4 + j1 bytes, seeded with all ones and
			// inverted at the end. It is written big-endian just after the data, so the decoder
			// accepts the edited chunk.
			for(int l3 = i; l3 < i + j1 + 4; l3++)
				j = crc32Update(abyte0[l3], j);

			int k1 = ~j;
			abyte0[i + 4 + j1] = (byte)(k1 >> 24);
			abyte0[i + 4 + j1 + 1] = (byte)(k1 >> 16);
			abyte0[i + 4 + j1 + 2] = (byte)(k1 >> 8);
			abyte0[i + 4 + j1 + 3] = (byte)k1;
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("imgConvert error ").append(exception).toString());
		}
	}
	
	/**
	 * Advances a reflected CRC-32 (polynomial 0xedb88320) by one byte, one bit per step;
	 * imgConvert seeds it and applies the final inversion.
	 */
	public int crc32Update(byte byte0, int crc)
	{
		int i = crc;
		i ^= byte0 & 0xff;
		for(int j = 0; j < 8; j++)
			if((i & 1) != 0)
				i = i >>> 1 ^ 0xedb88320;
			else
				i >>>= 1;

		return i;
	}
	
	/**
	 * With flag false it builds the player record: nine shorts (18 bytes), a level byte, then one
	 * byte per skillSlots and actors1 entry. With flag true it stores canvas.personSave in record
	 * 1 of "info1". An exception returns null.
	 */
	byte[] savePersonInfo(boolean flag)
	{
		byte abyte0[] = null;
		try
		{
			if(!flag)
			{
				ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
				dataoutputstream.writeShort(canvas.player.hp);
				dataoutputstream.writeShort(canvas.player.maxHp);
				dataoutputstream.writeShort(canvas.player.gold);
				dataoutputstream.writeShort(canvas.player.exp);
				dataoutputstream.writeShort(canvas.player.expToNext);
				dataoutputstream.writeShort(canvas.player.mp);
				dataoutputstream.writeShort(canvas.player.maxMp);
				dataoutputstream.writeShort(canvas.player.baseAttack);
				dataoutputstream.writeShort(canvas.player.baseDefense);
				dataoutputstream.writeByte(canvas.player.level);
				for(int i = 0; i < canvas.player.skillSlots.length; i++)
					dataoutputstream.writeByte(canvas.player.skillSlots[i]);
				
				for(int j = 0; j < canvas.player.actors1.length; j++)
					dataoutputstream.writeByte(canvas.player.actors1[j]);
				
				abyte0 = bytearrayoutputstream.toByteArray();
				bytearrayoutputstream.close();
				dataoutputstream.close();
			}
			
			if(flag)
			{
				abyte0 = canvas.personSave;
				RecordStore recordstore = RecordStore.openRecordStore("info1", true);
				if(recordstore.getNumRecords() == 0)
					recordstore.addRecord(abyte0, 0, abyte0.length);
				else
					recordstore.setRecord(1, abyte0, 0, abyte0.length);
				recordstore.closeRecordStore();
			}
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("savePersonInfo error ").append(exception).toString());
			return null;
		}
		System.out.println((new StringBuffer()).append("savePersonInfo data.len = ").append(abyte0.length).toString());
		return abyte0;
	}
	
	void loadPersonInfo()
	{
		try
		{
			// Opening with create makes an empty store on first run; it is closed and left empty,
			// and the player fields stay unchanged.
			RecordStore recordstore = RecordStore.openRecordStore("info1", true);
			if(recordstore.getNumRecords() == 0)
			{
				recordstore.closeRecordStore();
				return;
			}
			
			byte abyte0[] = recordstore.getRecord(1);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			// Reads fields in the exact order savePersonInfo writes them; shorts and bytes come
			// back sign-extended.
			canvas.player.hp = datainputstream.readShort();
			canvas.player.maxHp = datainputstream.readShort();
			canvas.player.gold = datainputstream.readShort();
			canvas.player.exp = datainputstream.readShort();
			canvas.player.expToNext = datainputstream.readShort();
			canvas.player.mp = datainputstream.readShort();
			canvas.player.maxMp = datainputstream.readShort();
			canvas.player.baseAttack = datainputstream.readShort();
			canvas.player.baseDefense = datainputstream.readShort();
			canvas.player.level = datainputstream.readByte();
			for(int i = 0; i < canvas.player.skillSlots.length; i++)
				canvas.player.skillSlots[i] = datainputstream.readByte();

			for(int j = 0; j < canvas.player.actors1.length; j++)
				canvas.player.actors1[j] = datainputstream.readByte();
			recordstore.closeRecordStore();
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("getPersonInfo error ").append(exception).toString());
		}
	}

	/**
	 * src holds {x, y, width, height} of the region inside img.
	 */
	static void drawSprite(Graphics g, short[] src, int destX, int destY, int trans, Image img)
	{
		rl.drawSpriteRegion(g, src[0], src[1], src[2], src[3], destX, destY, trans, img);
	}

	/**
	 * Adds a horizontal mirror to the requested transform by swapping 0 with 1 and 2 with 3; trans
	 * must be 0 to 3 or the lookup throws.
	 */
	static void drawSpriteFlipped(Graphics g, short[] src, int destX, int destY, int trans, Image img)
	{
		byte[] indexTrans = {1, 0, 3, 2};
		rl.drawSpriteRegion(g, src[0], src[1], src[2], src[3], destX, destY, indexTrans[trans], img);
	}

	/**
	 * Adds a vertical flip by swapping 0 with 2 and 1 with 3.
	 */
	static void drawSpriteTurned(Graphics g, short[] src, int destX, int destY, int trans, Image img)
	{
		byte[] indexTrans = {2, 3, 0, 1};
		rl.drawSpriteRegion(g, src[0], src[1], src[2], src[3], destX, destY, indexTrans[trans], img);
	}
	
	static void drawSpriteRegion(Graphics g, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int trans, Image img)
	{
		// The clip is set to the destination rectangle and never restored, so later drawing on g
		// stays clipped to it.
		g.setClip(destX, destY, srcW, srcH);
		switch(trans)
		{
		case 0:
			// Case 0 draws the whole image, shifted so the region lands at the destination, and
			// the clip hides the rest. Anchor 20 is TOP|LEFT.
			g.drawImage(img, destX - srcX, destY - srcY, 20);
			break;
			
		case 1:
			// The values passed are Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180
			// (a vertical flip) and 3 is TRANS_ROT180. A trans outside 0 to 3 draws nothing.
			g.drawRegion(img, srcX, srcY, srcW, srcH, 2, destX, destY, 20);
			break;
			
		case 2:
			g.drawRegion(img, srcX, srcY, srcW, srcH, 1, destX, destY, 20);
			break;
			
		case 3:
			g.drawRegion(img, srcX, srcY, srcW, srcH, 3, destX, destY, 20);
			break;
			
		default:
			break;
		}
	}
	
	void loadLogo()
	{
		canvas.images[0] = loadImage("/res/logo.png");
	}
	
	void loadMenuBackgrounds()
	{
		// Slot n is loaded from /res/menu/BGn.png for every slot in introImages.
		for(int i = 0; i < canvas.introImages.length; i++)
			canvas.introImages[i] = loadImage("/res/menu/BG" + i + ".png");
	}
	
	void loadGameMenu()
	{
		// Overwrites images[0] and tileImage, the same slots that task 12 later reloads for the
		// current scene.
		canvas.images[0] = loadImage("/res/gamemenu/gm1.png");
		canvas.tileImage = loadImage("/res/gamemenu/gm2.png");
		canvas.digitImage = loadImage("/res/gamemenu/gm3.png");
		canvas.redrawView = true;
	}
	
	void initGameMenu()
	{
		canvas.subTimer = 0;
		canvas.digitImage = loadImage("/res/gamemenu/gm3.png");
	}
	
	/**
	 * Returns null instead of throwing, so a missing file leaves a null image slot and loading
	 * continues.
	 */
	Image loadImage(String s)
	{
		Image image = null;
		try
		{
			image = Image.createImage(s);
		}
		catch(Exception exception)
		{
			System.out.println("create image fail ex = " + exception + " path = " + s);
		}
		return image;
	}

	static String[] readStringArray(String s, int i)
	{
		String as[] = null;
		try
		{
			// The path is resolved from the runtime class's resource loader, so it must be
			// absolute.
			DataInputStream datainputstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(s));
			datainputstream.skip(i);
			as = new String[datainputstream.readShort()];
			for(int j = 0; j < as.length; j++)
				as[j] = datainputstream.readUTF();

			datainputstream.close();
			return as;
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("Read Dialog Error: ").append(exception).append(" path = ").append(s).toString());
		}
		return null;
	}
	/**
	 * The array readers share one format after sectionPresent places the cursor. Each dimension
	 * starts with an unsigned byte count, 0 to 255, and leaves are big-endian ints, shorts or
	 * bytes. Example for readShortMatrix: 02, 01, 00 05, 00 gives [[5], []].
	 */
	int[] readIntArray(int i, int j)
	{
		if(!sectionPresent(i, j))
			return null;
		
		int ai[] = new int[readUnsignedByte()];
		for(int k = 0; k < ai.length; k++)
			ai[k] = readInt();

		return ai;
	}
	
	int[][] readIntMatrix(int i, int j)
	{
		if(!sectionPresent(i, j))
			return (int[][])null;
		
		int ai[][] = new int[readUnsignedByte()][];
		for(int k = 0; k < ai.length; k++)
		{
			ai[k] = new int[readUnsignedByte()];
			for(int l = 0; l < ai[k].length; l++)
				ai[k][l] = readInt();
		}
		return ai;
	}

	short[][][][] readShortQuad(int i, int j)
	{
		if(!sectionPresent(i, j))
			return (short[][][][])null;
		
		short aword0[][][][] = new short[readUnsignedByte()][][][];
		for(int k = 0; k < aword0.length; k++)
		{
			aword0[k] = new short[readUnsignedByte()][][];
			for(int l = 0; l < aword0[k].length; l++)
			{
				aword0[k][l] = new short[readUnsignedByte()][];
				for(int i1 = 0; i1 < aword0[k][l].length; i1++)
				{
					aword0[k][l][i1] = new short[readUnsignedByte()];
					for(int j1 = 0; j1 < aword0[k][l][i1].length; j1++)
						aword0[k][l][i1][j1] = readShort();
				}
			}
		}
		return aword0;
	}
	
	short[] readShortArray(int i, int j)
	{
		if(!sectionPresent(i, j))
			return null;
		
		short aword0[] = new short[readUnsignedByte()];
		for(int k = 0; k < aword0.length; k++)
			aword0[k] = readShort();

		return aword0;
	}

	short[][] readShortMatrix(int i, int j)
	{
		if(!sectionPresent(i, j))
			return (short[][])null;
		
		short aword0[][] = new short[readUnsignedByte()][];
		for(int k = 0; k < aword0.length; k++)
		{
			aword0[k] = new short[readUnsignedByte()];
			for(int l = 0; l < aword0[k].length; l++)
				aword0[k][l] = readShort();
		}
		return aword0;
	}
	byte[][] readByteMatrix(int i, int j)
	{
		if(!sectionPresent(i, j))
			return (byte[][])null;
		
		byte abyte0[][] = new byte[readUnsignedByte()][];
		for(int k = 0; k < abyte0.length; k++)
		{
			abyte0[k] = new byte[readUnsignedByte()];
			for(int l = 0; l < abyte0[k].length; l++)
				abyte0[k][l] = readByte();
		}
		return abyte0;
	}

	short[][][] readShortCube(int i, int j)
	{
		if(!sectionPresent(i, j))
			return (short[][][])null;
		
		short aword0[][][] = new short[readUnsignedByte()][][];
		for(int k = 0; k < aword0.length; k++)
		{
			aword0[k] = new short[readUnsignedByte()][];
			for(int l = 0; l < aword0[k].length; l++)
			{
				aword0[k][l] = new short[readUnsignedByte()];
				for(int i1 = 0; i1 < aword0[k][l].length; i1++)
					aword0[k][l][i1] = readShort();
			}
		}
		return aword0;
	}
	byte[][][] readByteCube(int i, int j)
	{
		if(!sectionPresent(i, j))
			return (byte[][][])null;
		
		byte abyte0[][][] = new byte[readUnsignedByte()][][];
		for(int k = 0; k < abyte0.length; k++)
		{
			abyte0[k] = new byte[readUnsignedByte()][];
			for(int l = 0; l < abyte0[k].length; l++)
			{
				abyte0[k][l] = new byte[readUnsignedByte()];
				for(int i1 = 0; i1 < abyte0[k][l].length; i1++)
					abyte0[k][l][i1] = readByte();
			}
		}
		return abyte0;
	}
	
	// Moves the read position to section j; with a mask index i, skips to that entry's data or reports it absent
	boolean sectionPresent(int i, int j)
	{
		try
		{
			currInx = j;
			if(i == -1)
				return true;
			
			// A masked section starts with a count k, then k presence flags, then k int offsets
			// measured from the end of that offset table. An index i at or past k throws, and the
			// catch returns false.
			int k = readUnsignedByte();
			byte abyte0[] = new byte[k];
			for(int l = 0; l < abyte0.length; l++)
				abyte0[l] = readByte();

			if(abyte0[i] == 0)
				return false;
			
			int ai[] = new int[k];
			for(int i1 = 0; i1 < ai.length; i1++)
				ai[i1] = readInt();

			// Example: if offset i is 10, entry i's data begins 10 bytes past the end of the
			// offset table.
			currInx += ai[i];
			return true;
		}
		catch(Exception exception)
		{
			System.out.println("Error in beforeReadProcess");
		}
		return false;
	}
	void loadObjectData(int mask)
	{
		try
		{
			currInx = 0;
			DataInputStream datainputstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/SpData"));
			_fileData = new byte[datainputstream.available()];
			datainputstream.readFully(_fileData);
			// The file starts with 18 absolute section offsets. The header slot passed to each
			// read, not the field order, decides which section fills which table: objectOwners
			// comes from slot 4 and objectScripts from slot 8.
			int ai[] = new int[18];
			for(int i = 0; i < ai.length; i++)
				ai[i] = readInt();

			objectPositions = readShortMatrix(mask, ai[0]);
			objectSizes = readShortMatrix(mask, ai[1]);
			objectTimers = readShortMatrix(mask, ai[2]);
			objectSprites = readShortCube(mask, ai[3]);
			objectOwners = readShortMatrix(mask, ai[4]);
			objectStates = readShortMatrix(mask, ai[5]);
			objectLinks = readShortMatrix(mask, ai[6]);
			objectTargets = readShortMatrix(mask, ai[7]);
			objectScripts = readShortMatrix(mask, ai[8]);
			objectParams = readShortMatrix(mask, ai[9]);
			objectMeta = readShortMatrix(mask, ai[10]);
			objectEvents = readShortMatrix(mask, ai[11]);
			objectRanges = readShortMatrix(mask, ai[12]);
			exitZones = readShortMatrix(mask, ai[13]);
			objectFlags = readShortMatrix(mask, ai[14]);
			objectTypes = readShortMatrix(mask, ai[15]);
			conveyorPoints = readShortMatrix(mask, ai[16]);
			objectCosts = readShortArray(mask, ai[17]);
			// Freeing the buffer here means the read helpers fail until the next load fills it
			// again.
			_fileData = null;
			datainputstream.close();
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("loadObjectData error ex = ").append(exception).toString());
		}
	}
	void loadDrawData()
	{
		try
		{
			currInx = 0;
			DataInputStream datainputstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/DrawData"));
			_fileData = new byte[datainputstream.available()];
			datainputstream.readFully(_fileData);
			int ai[] = new int[13];
			for(int i = 0; i < ai.length; i++)
				ai[i] = readInt();

			// A mask of -1 reads each section whole at its header offset.
			drawFrames = readShortCube(-1, ai[0]);
			drawOffsets = readShortCube(-1, ai[1]);
			drawLayers = readShortCube(-1, ai[2]);
			drawPieces = readShortCube(-1, ai[3]);
			drawMasks = readByteCube(-1, ai[4]);
			boxOffsets = readShortMatrix(-1, ai[5]);
			boxSizes = readByteMatrix(-1, ai[6]);
			drawOrders = readByteMatrix(-1, ai[7]);
			drawShapes = readByteCube(-1, ai[8]);
			drawAnimations = readByteCube(-1, ai[9]);
			drawExtras = readByteMatrix(-1, ai[10]);
			drawFlags = readByteMatrix(-1, ai[11]);
			drawPalettes = readByteCube(-1, ai[12]);
			_fileData = null;
			datainputstream.close();
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("loadDrawData error ex = ").append(exception).toString());
		}
	}
	void loadOtherData()
	{
		try
		{
			currInx = 0;
			DataInputStream datainputstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/OtherData"));
			_fileData = new byte[datainputstream.available()];
			datainputstream.readFully(_fileData);
			int ai[] = new int[4];
			for(int i = 0; i < ai.length; i++)
				ai[i] = readInt();

			cameraPans = readShortMatrix(-1, ai[0]);
			mapRects = readShortMatrix(-1, ai[1]);
			objectAttrs = readShortMatrix(-1, ai[2]);
			messageChains = readByteMatrix(-1, ai[3]);
			_fileData = null;
			datainputstream.close();
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("loadOtherData error ex = ").append(exception).toString());
		}
	}
	void loadStringData()
	{
		try
		{
			String s = "/res/StringData";
			// readStringArray opens the file again for each table, so each read starts from the
			// file's start.
			itemNames = readStringArray(s, stringTableOffsets[0]);
			menuTexts = readStringArray(s, stringTableOffsets[1]);
			dialogTexts = readStringArray(s, stringTableOffsets[2]);
			helpLines = readStringArray(s, stringTableOffsets[3]);
			aboutLines = readStringArray(s, stringTableOffsets[4]);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("loadStringData error ex = ").append(exception).toString());
		}
	}
	void loadPersonData()
	{
		try
		{
			currInx = 0;
			DataInputStream datainputstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/PersonData"));
			_fileData = new byte[datainputstream.available()];
			datainputstream.readFully(_fileData);
			int ai[] = new int[11];
			for(int i = 0; i < 11; i++)
				ai[i] = readInt();

			// 11 header offsets; flashColors comes from slot 1 and must be loaded before
			// loadSceneImages runs.
			personFrames = readShortCube(-1, ai[0]);
			flashColors = readIntMatrix(-1, ai[1]);
			personSprites = readShortCube(-1, ai[2]);
			personPaths = readShortQuad(-1, ai[3]);
			personSteps = readShortQuad(-1, ai[4]);
			personTable1 = readShortMatrix(-1, ai[5]);
			personTable2 = readShortMatrix(-1, ai[6]);
			personKinds = readByteMatrix(-1, ai[7]);
			personTable3 = readShortMatrix(-1, ai[8]);
			personBytes = readByteMatrix(-1, ai[9]);
			personTable4 = readShortMatrix(-1, ai[10]);
			_fileData = null;
			datainputstream.close();
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("loadPersonData error ex = ").append(exception).toString());
		}
	}

	void loadMenuData()
	{
		try
		{
			currInx = 0;
			DataInputStream datainputstream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/MenuData"));
			_fileData = new byte[datainputstream.available()];
			datainputstream.readFully(_fileData);
			int ai[] = new int[4];
			for(int i = 0; i < 4; i++)
				ai[i] = readInt();

			menuLayouts = readShortMatrix(-1, ai[0]);
			menuLinks = readShortMatrix(-1, ai[1]);
			menuFlags = readShortMatrix(-1, ai[2]);
			panelRects = readShortMatrix(-1, ai[3]);
			_fileData = null;
			datainputstream.close();
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("loadGameMenuData error ex = ").append(exception).toString());
		}
	}
	
	int readInt()
	{
		// Big-endian read of four bytes. Java evaluates operands left to right, so each currInx++
		// takes the next byte in order.
		return (_fileData[currInx++] & 0xff) << 24 | (_fileData[currInx++] & 0xff) << 16 | (_fileData[currInx++] & 0xff) << 8 | _fileData[currInx++] & 0xff;
	}

	short readShort()
	{
		// Big-endian read of two bytes; the cast makes values of 0x8000 and up negative.
		return (short)((_fileData[currInx++] & 0xff) << 8 | _fileData[currInx++] & 0xff);
	}

	byte readByte()
	{
		return _fileData[currInx++];
	}

	int readUnsignedByte()
	{
		// Masks off the sign so counts read as 0 to 255.
		return _fileData[currInx++] & 0xff;
	}
}
