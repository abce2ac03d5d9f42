import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game canvas: manages game state, saves and loads records, and paints the screen.
class GameCanvas extends Canvas implements Runnable {
	BGMidlet midlet;
	FrameState player;
	FrameState enemies[];
	FrameState actors[];
	Tile tiles[][];
	PositionState[] bullets;
	PositionState[] drops;
	PositionState bomb;
	RecordStore recordStore = null;
	String lines[];
	byte gameState;
	long score = 0L;
	long bestScore = 0L;
	int screenHeight;
	int screenWidth;
	boolean running = true;
	boolean dirty2;
	boolean cheatMode = false;
	int damageMultiplier;
	int attackChance;
	int lastStage;
	int phaseTimer = 0;
	int stage;
	byte mode2 = 0;
	byte mode = 0;
	int frame = 0;
	Image hudImages[];
	Image altSprites[];
	Image sprites[];
	Image bannerImages[];
	Image spriteImages[];
	Image itemImages[];
	Image splashImage;
	Image gunImage;
	Image frameImages[];
	Image explosionImages[];
	Random random;
	int keyAction = 0;
	long frameStart;
	long frameEnd;
	boolean paused2 = false;
	boolean active = false;
	boolean finished = false;
	byte[][][] levelGrid;
	byte[] buffer;
	final int TILE_WIDTH;
	final int TILE_HEIGHT;
	final int DISPLAY_WIDTH;
	final int DISPLAY_HEIGHT;
	final int ROW_COUNT;
	final int TILE_ROWS;
	final int TILES_PER_IMAGE;
	final int MAX_ENEMIES;
	final int MAX_ACTIONS;
	final int MAX_DROPS;
	final int MAX_BULLETS;
	final int INITIAL_LIVES;
	final int MAX_PROJECTILES;
	final int MAX_PICKUPS;
	final int MAX_DOORS;
	final int DOOR_ROW_COUNT;
	final int MAX_TICKS;
	int gridCols;
	int gridRows;
	int level;
	byte currentLevel;
	byte[] codeBuffer;
	String resourcePath;
	String mapName;
	int cameraX;
	int cameraY;
	int damageTimer;
	// Off-screen buffer for custom rendering.
	Image bufferImage;
	// Graphics context for the off-screen buffer.
	Graphics bufferGraphics;
	byte[] mapData;
	int[] ammoCounts;
	int[] healthValues;
	int[] counters;
	byte[] flags;
	int tickCount;
	byte curWeapon;
	byte weaponLevel;
	byte phase;
	byte[] weaponSlots;
	byte[] keys;
	byte direction;
	boolean hit;
	int rating;
	int target;
	int[] bombStats;
	int bestTime;
	int combo;
	int speed;
	byte[] rowBuffer;
	String message;
	byte[][] markerX;
	byte[][] markerY;
	byte[] killCounts;
	int bonus;
	int bonusTimer;
	byte bonusType;
	int bonus2;
	boolean gameOver;
	byte menuState;
	byte difficulty;
	int scrollX;
	int delay;
	long startTime;
	int elapsed;
	boolean completed;
	private static String mainMenuItems[] = { "Start", "Continue", "Help", "Options", "About",
			"Exit" };
	private static String difficultyItems[] = { "EASY", "HARD", "CANCEL" };
	private static boolean debugMode;
	private static String missionBriefs[] = { "03:00. Night Storm Platoon",
			"Near Old Bosra : Dawn", "GPS not working 14:00", "LOC302332 23:11",
			"Near the target 5:20", "Near Daghbad 19:00", "Near Daghbad 22:00",
			"Inside the base 11:00", "Inside the base 16:00", "GPS not working 00:00" };
	private static String operationNames[] = { "OPS", "SHOCK", "TRACKING", "HORROR",
			"RETAKE", "UGLY", "TEARS", "CRISIS", "BERSERK", "RETURN" };
	private static String levelNames[] = { "PROLOGUE", "ALPHA", "BRAVO", "CHARLIE", "DELTA",
			"ECHO", "FOXTROT", "X-RAY", "YANKEE", "ZULU" };
	static Display display;
	Graphics graphics;
	byte keyState;
	byte lastKey;
	Controller controller;
	byte soundOn;

	public GameCanvas(BGMidlet midlet) {
		TILE_WIDTH = 16;
		TILE_HEIGHT = 16;
		DISPLAY_WIDTH = 160;
		DISPLAY_HEIGHT = 144;
		ROW_COUNT = 10;
		TILE_ROWS = 9;
		TILES_PER_IMAGE = 40;
		MAX_ENEMIES = 4;
		MAX_ACTIONS = 15;
		MAX_DROPS = 8;
		MAX_BULLETS = 3;
		INITIAL_LIVES = 7;
		MAX_PROJECTILES = 15;
		MAX_PICKUPS = 15;
		MAX_DOORS = 27;
		DOOR_ROW_COUNT = 9;
		MAX_TICKS = 250;
		level = 0;
		currentLevel = 0;
		cameraY = 0;
		// Matches DISPLAY_WIDTH by DISPLAY_HEIGHT.
		bufferImage = Image.createImage(160, 144);
		bufferGraphics = bufferImage.getGraphics();
		curWeapon = 1;
		weaponLevel = 1;
		phase = 0;
		message = "";
		bonus = 0;
		bonusTimer = 0;
		bonusType = 0;
		bonus2 = 0;
		gameOver = false;
		menuState = 0;
		difficulty = 1;
		scrollX = 0;
		completed = false;
		graphics = null;
		soundOn = 1;
		setFullScreenMode(true);
		this.midlet = midlet;
		// These sizes equal TILES_PER_IMAGE, TILE_ROWS and ROW_COUNT but are written as literals,
		// so change them together.
		levelGrid = new byte[40][9][10];

		ammoCounts = new int[17];
		healthValues = new int[17];
		counters = new int[17];
		weaponSlots = new byte[3];
		keys = new byte[4];
		rowBuffer = new byte[27];

		killCounts = new byte[ROW_COUNT];
		for (int idx = 0; idx < ROW_COUNT; idx++)
			killCounts[idx] = 0;
		markerX = new byte[9][3];
		markerY = new byte[9][3];
		markerX[0][0] = 107;
		markerY[0][0] = 108;
		markerX[1][0] = 98;
		markerY[1][0] = 99;
		markerX[2][0] = 97;
		markerY[2][0] = 84;
		markerX[2][1] = 113;
		markerY[2][1] = 85;
		markerX[3][0] = 113;
		markerY[3][0] = 64;
		markerX[4][0] = 98;
		markerY[4][0] = 67;
		markerX[4][1] = 95;
		markerY[4][1] = 46;
		markerX[5][0] = 79;
		markerY[5][0] = 72;
		markerX[5][1] = 71;
		markerY[5][1] = 57;
		markerX[5][2] = 72;
		markerY[5][2] = 46;
		markerX[6][0] = 55;
		markerY[6][0] = 61;
		markerX[7][0] = 51;
		markerY[7][0] = 94;
		markerX[7][1] = 45;
		markerY[7][1] = 51;
		markerX[8][0] = 27;
		markerY[8][0] = 63;
		// The first row entry starts set; a successful load overwrites it.
		rowBuffer[0] = 1;
		bullets = new PositionState[MAX_ACTIONS];
		for (int idx = 0; idx < MAX_ACTIONS; idx++) {
			bullets[idx] = new PositionState();
		}
		drops = new PositionState[MAX_ACTIONS];
		for (int idx = 0; idx < MAX_ACTIONS; idx++) {

			drops[idx] = new PositionState();
		}
		bomb = new PositionState();
		bombStats = new int[7];
		player = new FrameState();
		player.resetCounters();
		actors = new FrameState[INITIAL_LIVES];
		for (int idx = 0; idx < INITIAL_LIVES; idx++) {
			actors[idx] = new FrameState();
			actors[idx].resetCounters();
		}
		enemies = new FrameState[3];
		for (int idx = 0; idx < 3; idx++) {
			enemies[idx] = new FrameState();
			enemies[idx].resetCounters();
		}

		screenHeight = 220;
		screenWidth = 176;
		// Centers the 160-pixel play buffer: (176 - 160) / 2 = 8.
		scrollX = (screenWidth - 160) / 2;
		random = new Random();
		hudImages = new Image[40];
		altSprites = new Image[4];
		sprites = new Image[15];
		spriteImages = new Image[25];
		bannerImages = new Image[1];
		itemImages = new Image[1];
		frameImages = new Image[5];
		explosionImages = new Image[8];
		// 40 * 1 + 20 = 60 bytes.
		codeBuffer = new byte[TILES_PER_IMAGE * 1 + 20];
		// Must follow the allocation of player, rowBuffer and killCounts, because loading writes
		// into them.
		loadGame();
		initSound();
		System.gc();
		display = Display.getDisplay(this.midlet);
	}

	public void createTiles() {
		// Dropping the old grid before allocating lets it be collected if memory runs short.
		tiles = null;
		tiles = new Tile[TILES_PER_IMAGE][7];
		for (int idx = 0; idx < TILES_PER_IMAGE; idx++) {
			for (int idx2 = 0; idx2 < 7; idx2++) {
				tiles[idx][idx2] = new Tile();
			}
		}
	}

	public void releaseImages() {
		for (int idx = 0; idx < altSprites.length; idx++) {
			altSprites[idx] = null;
		}

		for (int idx = 0; idx < sprites.length; idx++) {
			sprites[idx] = null;
		}

		for (int idx = 0; idx < bannerImages.length; idx++) {
			// Uses bannerImages.length to clear itemImages too, so itemImages must be at least as
			// long; both hold 1 entry.
			itemImages[idx] = null;
			bannerImages[idx] = null;
		}

		for (int idx = 0; idx < spriteImages.length; idx++) {
			spriteImages[idx] = null;
		}

		gunImage = null;
		System.gc();
	}

	public void releaseLevelImages() {
		for (int idx = 0; idx < hudImages.length; idx++) {
			hudImages[idx] = null;
		}
		for (int idx = 0; idx < frameImages.length; idx++) {
			frameImages[idx] = null;
		}
		for (int idx = 0; idx < explosionImages.length; idx++) {
			explosionImages[idx] = null;
		}
		System.gc();
	}

	/**
	 * Saves to the record store: record 1 holds the game progress, record 2
	 * the sound setting. A non-zero mode rewrites only record 2.
	 */
	public void saveGame(int mode) {
		try {
			// Passing true creates the store on first use.
			recordStore = RecordStore.openRecordStore("bghost", true);
			ByteArrayOutputStream progressBytes = new ByteArrayOutputStream();
			DataOutputStream progressOut = new DataOutputStream(
					progressBytes);
			ByteArrayOutputStream soundBytes = new ByteArrayOutputStream();
			DataOutputStream soundOut = new DataOutputStream(
					soundBytes);
			if (mode == 0) {
				// This write order must match the read order in loadGame exactly: int, byte, three
				// ints, byte, int, long, int, 27 row bytes, ROW_COUNT kill bytes, byte. That comes
				// to 4+1+12+1+4+8+4+27+10+1 = 72 bytes.
				progressOut.writeInt(level);
				progressOut.writeByte(curWeapon);
				progressOut.writeInt(player.valD);
				progressOut.writeInt(bestTime);
				progressOut.writeInt(combo);
				progressOut.writeByte(phase);
				progressOut.writeInt(rating);
				progressOut.writeLong(score);
				progressOut.writeInt(bonus2);
				// Always 27 bytes, the length of rowBuffer.
				for (int idx = 0; idx < 27; idx++) {
					progressOut.writeByte(rowBuffer[idx]);
				}
				for (int idx = 0; idx < ROW_COUNT; idx++) {
					progressOut.writeByte(killCounts[idx]);
				}

				progressOut.writeByte(difficulty);
				soundOut.writeByte(soundOn);

				byte[] progressData = progressBytes.toByteArray();
				byte[] soundData = soundBytes.toByteArray();
				// Records are added in this order so that the progress record gets ID 1 and the
				// sound record ID 2, the IDs that setRecord and loadGame use.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(progressData, 0, progressData.length);
					recordStore.addRecord(soundData, 0, soundData.length);
				} else {
					recordStore.setRecord(1, progressData, 0, progressData.length);
					recordStore.setRecord(2, soundData, 0, soundData.length);
				}
				progressOut.close();
			} else {
				soundOut.writeByte(soundOn);
				byte[] soundData = soundBytes.toByteArray();
				// This assumes record 2 already exists; if the store is empty, the exception is
				// caught and nothing is saved.
				recordStore.setRecord(2, soundData, 0, soundData.length);
			}
			soundOut.close();
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			// Ignore recoverable errors in this routine.
		}

	}

	/**
	 * Loads the saved game; when that fails, a fresh save is written.
	 */
	public void loadGame() {
		boolean failed = true;
		try {
			recordStore = RecordStore.openRecordStore("bghost", true);
			byte[] progressData = recordStore.getRecord(1);
			byte[] soundData = recordStore.getRecord(2);
			DataInputStream progressIn = new DataInputStream(
					new ByteArrayInputStream(progressData));
			level = progressIn.readInt();
			curWeapon = progressIn.readByte();
			player.valD = progressIn.readInt();
			bestTime = progressIn.readInt();
			combo = progressIn.readInt();
			phase = progressIn.readByte();
			rating = progressIn.readInt();
			score = progressIn.readLong();
			bonus2 = progressIn.readInt();
			for (int idx = 0; idx < 27; idx++) {
				rowBuffer[idx] = progressIn.readByte();
			}
			for (int idx = 0; idx < ROW_COUNT; idx++) {
				killCounts[idx] = progressIn.readByte();
			}

			difficulty = progressIn.readByte();
			DataInputStream soundIn = new DataInputStream(
					new ByteArrayInputStream(soundData));

			soundOn = soundIn.readByte();

			failed = false;
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			// Ignore recoverable errors in this routine.
		}
		// Any failure, such as a missing record or a short one, lands here. Fields read before the
		// failure keep their loaded values and are written back together with the in-memory
		// defaults.
		if (failed) {
			saveGame(0);
		}
	}

	/**
	 * 
	 * @param resourceName
	 *            path of the resource to load
	 * @return Loaded image
	 */
	public Image loadImage(String resourceName) {
		Image image = null;
		try {
			image = Image.createImage(resourceName);

		} catch (IOException ioe) {

		}
		return image;
	}

	/**
	 * 
	 * @param x
	 *            clip rectangle x
	 * @param y
	 *            clip rectangle y
	 * @param width
	 *            clip rectangle width
	 * @param height
	 *            clip rectangle height
	 */
	public void setClipRegion(int x, int y, int width, int height) {
		bufferGraphics.setClip(x, y, width, height);
	}

	/**
	 * Draws the background of the canvas
	 */
	public void drawBackground() {
		// Fills the screen with 32-pixel tiles; the +1 covers any remainder. For 176x220 this
		// gives 6 columns by 7 rows, covering 192x224.
		int cols = (screenWidth >> 5) + 1;
		int rows = (screenHeight >> 5) + 1;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// Anchor 20 is TOP | LEFT.
				graphics.drawImage(hudImages[39], col << 5,
						row << 5, 20);
			}
		}
	}

	public void drawBorders() {
		// The border strips stop 10 pixels above the bottom corner pieces. The clip keeps the
		// 16-pixel strips from drawing over the corners, and it is reset before the corners are
		// drawn.
		int bottomY = screenHeight - frameImages[2].getHeight() - 10;
		int count = (bottomY >> 4) + 1;
		graphics.setClip(0, 0, screenWidth, bottomY);
		for (int idx = 0; idx < count; idx++) {
			// With scrollX 8, the left strip starts at x 0 and the right one at 176 - 8 = 168,
			// framing the 160-pixel area from 8 to 168.
			graphics.drawImage(frameImages[0], scrollX - 8, idx << 4, 20);
			graphics.drawImage(frameImages[1], screenWidth - scrollX, idx << 4,
					20);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(frameImages[2], scrollX - 8, bottomY, 20);
		graphics.drawImage(frameImages[3], screenWidth - scrollX, bottomY, 20);
	}

	public void run() {

		try {
			// The loop is driven by the midlet's running flag, not this canvas's own flag.
			while (midlet.running) {
				frameEnd = System.currentTimeMillis();
				// Pace frames at about 70 ms each.
				try {
					// Sleeps whatever is left of 70 ms since the last frame start: a start at 1000
					// and a time of 1030 sleep 40 ms. When a frame ran over 70 ms, or on the first
					// pass while frameStart is still 0, the argument is negative. sleep then
					// throws, the catch swallows it, and the next frame starts at once.
					Thread.sleep(70L - frameEnd + frameStart);
				} catch (Exception e) {
					// Ignore recoverable errors in this routine.
				}
				frameStart = System.currentTimeMillis();
				// When paused, no repaint is requested; paint also returns early in case the
				// system asks for one.
				if (!paused2) {
					repaint();
					serviceRepaints();
				}
			}
		} catch (Exception e) {
			// Ignore recoverable errors in this routine.
		}

	}

	public void paint(Graphics g) {
		try {
			// drawBackground and drawBorders draw through this field, so it is only valid during
			// this paint call.
			graphics = g;
			if (paused2) {
				return;
			}
			updateFrame2();
		} catch (Exception e) {
			// Ignore recoverable errors in this routine.
		}

	}

}
