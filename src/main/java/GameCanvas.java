/*
 * Runs a grid-based shooter on a MIDP Canvas. run repaints about every 70 ms, paint hands each
 * tick to updateScreen, and updateScreen calls update for input and screen changes before drawing
 * the branch that the screen field selects. Play (screen 1000) paints the room from levelGrid into
 * an off-screen image and fills up to seven actor slots from roomSlots. It then moves the actors
 * and the player, resolves shots, effects and pickups, and paints the HUD. Rooms are 10 by 9 cells
 * of 16 pixels; maps, dialog text and weapon stats come from resources, loaded a part per frame
 * while screen is 121. Almost all state sits in shared fields, so methods rely on the order
 * updateScreen calls them in, and progress is kept in a record store through saveGame and
 * loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game canvas: manages game state, saves and loads records, and paints the screen.
class GameCanvas extends Canvas implements Runnable {
	/**
	 * The owning MIDlet. run loops only while its running flag is set, the About screen reads its
	 * version property, and the Exit item of the main menu calls its quit after releasing the
	 * sound.
	 */
	BGMidlet midlet;
	/**
	 * The player's pixel position inside the 160 by 144 room, its cell, heading and state. The
	 * states set here are 0 idle, 5 walking, 9 and 10 firing, 20 reloading, 99 dying and 100 after
	 * the game-over screen has been set up. takeDamage and firing test these values, so new states
	 * must keep dying at 90 or above.
	 */
	FrameState player;
	/**
	 * Three trailing copies of the player, drawn only while boosted. updatePlayer moves each one
	 * to the previous position of the copy ahead of it, and a redraw snaps all three back onto the
	 * player.
	 */
	FrameState trail[];
	/**
	 * Seven actor slots, one per roomSlots entry of the current room; slot a of each array is
	 * always used together, and kind 0 marks an empty slot. Kinds 11 to 19 are objects that block
	 * and can be shot, and kinds 21 and above move, attack or touch the player.
	 */
	FrameState actors[];
	/**
	 * Per room, seven five-byte entries read from the map: data[0] is the kind (1 to 9 pickups, 11
	 * and above actors), data[1] and data[2] the cell column and row, and data[3] and data[4] the
	 * pixel position that updateTileFrames fills in for pickups. Setting data[0] to 0 removes the
	 * entry for the rest of the level, so killed actors and taken pickups do not come back.
	 */
	ByteBuffer roomSlots[][];
	/**
	 * Fifteen effect slots shared by spawnEffect and drawEffects. kind 1 is a spark, 10 an
	 * explosion, 20 and 30 hit puffs, and 110 and 210 hold a finished slot for one more tick
	 * before it is freed; kind 0 means free.
	 */
	PositionState[] bullets;
	/**
	 * Fifteen slots for the short particles spawnParticle starts beside a gun; on the title screen
	 * the first seven slots are reused as the falling red lines.
	 */
	PositionState[] drops;
	/**
	 * The single travelling blast of the kind-38 boss: kind holds its direction and is 0 when
	 * idle, x and y are the start in pixels, frame counts the cells covered so far and param the
	 * cells it may cover.
	 */
	PositionState bomb;
	RecordStore recordStore = null;
	/**
	 * Text of the last resource read, cut at each '|' by splitPipes. Dialog screens, help, the
	 * prologue and loadWeapon all overwrite it, so code that pages through it must not load a
	 * weapon in between.
	 */
	String lines[];
	byte gameState;
	/**
	 * Running score; kills, the stage results and HARD mode add to it, and it is saved with the
	 * game.
	 */
	long score = 0L;
	/**
	 * Raised to score only when a stage clear takes level past 9; saveGame does not write it.
	 */
	long bestScore = 0L;
	int screenHeight;
	int screenWidth;
	/**
	 * Asks the branch of updateScreen that runs next for a full repaint and its one-time setup;
	 * each branch clears it once it has drawn.
	 */
	boolean redraw = true;
	boolean dirty2;
	/**
	 * While true, the pause menu and the results screen draw the exit question over their content,
	 * keys 1 and 2 answer it, and keyPressed keeps the 2 key as a digit.
	 */
	boolean exitPrompt = false;
	/**
	 * Reused for unrelated jobs: fire sets it to 1 or 2 to divide the hit chance, the title screen
	 * sets it to 4, and the results screen sets it to 0 and then to 100 when the stage reward was
	 * bullets instead of a new weapon, which decides the text shown there.
	 */
	int damageMultiplier;
	int attackChance;
	/**
	 * The stage being scored on the results screen, copied from level before level is increased;
	 * it selects which stage exit marks are drawn on the results map.
	 */
	int lastStage;
	/**
	 * Chooses the branch of updateScreen that runs each tick. Values are matched exactly.
	 */
	int screen = 0;
	/**
	 * The phase entered when the fade at screen 10000 finishes.
	 */
	int nextScreen;
	byte mode2 = 0;
	/**
	 * 0 before the level-9 boss exists, 1 once spawnActors has turned the kind-21 entry into kind
	 * 38, and 2 after the event dialog closes; updateActors handles the boss on the grid only in
	 * state 2.
	 */
	byte bossState = 0;
	/**
	 * Ticks since the current screen was entered. updateScreen raises it last in each tick and
	 * sets it back to 100 when it reaches 100000; many branches key one-time work to exact values
	 * such as 0, 59 or 7.
	 */
	int frame = 0;
	/**
	 * Forty image slots whose contents depend on the screen: each screen's setup loads pictures
	 * into fixed indices, so during play 8 is the digit strip, 13 the particle strip and 39 is no
	 * longer the menu background tile. Code that draws a slot must run on a screen that has loaded
	 * it.
	 */
	Image hudImages[];
	Image bossSprites[];
	/**
	 * Fifteen tile sheets, each a strip of eight 16-pixel tiles. A tile value v draws sheet
	 * (v-1)>>3 at column (v-1)%8, so value 27 is column 2 of sheet 3.
	 */
	Image tileImages[];
	Image objectImages[];
	/**
	 * Sprite strips picked by an actor's sprite field; frames sit 16 pixels apart and a frame is
	 * chosen by drawing the strip shifted left by its column times 16 inside a 16-pixel clip.
	 */
	Image spriteImages[];
	Image itemImages[];
	Image splashImage;
	Image gunImage;
	Image frameImages[];
	/**
	 * Eight strips used while boosted: 0 to 3 for the player by heading and 4 to 7 for the
	 * trailing copies.
	 */
	Image boostedSprites[];
	Random random;
	/**
	 * The last key pressed: 1 to 9 for digits, 10 for the 0 key, 11 fire, 12 up, 13 down, 14 left,
	 * 15 right, 16 and 17 for key codes -6 and -7, and 19 for anything else. update takes it and
	 * sets it back to 0, so each press is seen once.
	 */
	int keyAction = 0;
	/**
	 * frameStart and frameEnd bracket a frame; run sleeps for whatever is left of 70 ms after
	 * subtracting the time between them.
	 */
	long frameStart;
	long frameEnd;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, run stops repainting, paint returns
	 * at once and key events are ignored.
	 */
	boolean paused = false;
	/**
	 * True during a tick in which update found the player exactly on a cell. updateScreen clears
	 * it at the end of every tick, and checkTile, firing and distanceToPlayer's exact match all
	 * depend on it.
	 */
	boolean onGrid = false;
	boolean burstSoundPlayed = false;
	/**
	 * Tile values for up to 40 rooms of 9 rows by 10 columns. The value ranges carry the meaning:
	 * 1 to 24 open floor, 25 to 80 walls, 97 and 98 gates, 99 and 100 exits, 101 to 104 doors, 105
	 * to 112 event tiles and 113 to 120 switches.
	 */
	byte[][][] levelGrid;
	/**
	 * The map header as readLevelHeader stores it, with each byte at its file offset: bytes 6 to 8
	 * give the start room, column and row, and from byte 22 there is one flag per room.
	 */
	byte[] buffer;
	final int TILE_WIDTH;
	final int TILE_HEIGHT;
	final int DISPLAY_WIDTH;
	final int DISPLAY_HEIGHT;
	final int ROW_COUNT;
	final int TILE_ROWS;
	final int TILES_PER_IMAGE;
	final int MAX_ENEMIES;
	final int MAX_EFFECTS;
	final int MAX_DROPS;
	final int MAX_BULLETS;
	final int MAX_ACTORS;
	final int MAX_PROJECTILES;
	final int MAX_PICKUPS;
	final int MAX_DOORS;
	final int DOOR_ROW_COUNT;
	final int MAX_TICKS;
	/**
	 * Map size in rooms, from bytes 4 and 5 of the map file; currentRoom moves by 1 across a row
	 * of rooms and by gridCols between rows.
	 */
	int gridCols;
	int gridRows;
	/**
	 * The stage being played, 0 to 9; it selects tiles, the map resource, texts and the rewards,
	 * and the results screen raises it past 9 at the end of a campaign.
	 */
	int level;
	/**
	 * Index into levelGrid and roomSlots of the room on screen; updatePlayer changes it when the
	 * player walks off an edge.
	 */
	byte currentRoom;
	/**
	 * Held state per keyAction code: keyPressed sets one entry to 1 and keyReleased clears them
	 * all, and updateKeyAction reads the direction and fire entries.
	 */
	byte[] keysHeld;
	/**
	 * The resource path readResourceText reads next; every caller sets it right before reading.
	 */
	String resourcePath;
	String mapName;
	/**
	 * Current page of the dialog held in lines. readResourceText resets it to 0 and update raises
	 * it when OK is pressed and a next page exists.
	 */
	int dialogPage;
	/**
	 * Right edge of the glowing sweep drawn by drawScanner; it moves one pixel per call and starts
	 * again at scrollX after leaving the panel.
	 */
	int scanX;
	int damageTimer;
	// Off-screen buffer for custom rendering.
	Image bufferImage;
	// Graphics context for the off-screen buffer.
	Graphics bufferGraphics;
	byte[] mapData;
	/**
	 * Per pixel-row state of the banner wobble in animateBars, for 17 rows: the horizontal offset,
	 * its direction (1 or -1) and a tick count that stops the row once it reaches 25.
	 */
	int[] waveOffsets;
	int[] waveDirections;
	int[] waveTicks;
	byte[] flags;
	int tickCount;
	/**
	 * Which exit of the stage the player last used, counted from 1. checkTile sets it, it is
	 * saved, and the results screen uses it to place the current-stage mark.
	 */
	byte exitTaken;
	byte weaponLevel;
	/**
	 * Selected weapon slot, 0 to 26. loadWeapon reads /w<slot>.t for it, the gun picture is
	 * /gun<slot>.png, and updateFiring picks the fire rate from its range.
	 */
	byte weaponSlot;
	/**
	 * 1 while a gate is shut. Stepping on switch 113 or 114 clears entry 0 or 1, and the next
	 * drawLevel turns gate tile 97 or 98 into 99 or 100, the exit tiles.
	 */
	byte[] gateLocks;
	/**
	 * 1 while a door is shut. Switches 117 to 120 clear entries 0 to 3, and the next drawLevel
	 * turns door tiles 101 to 104 into floor tile 1.
	 */
	byte[] doorLocks;
	byte direction;
	boolean hit;
	/**
	 * Bullets held outside the current stage. clip is the share drawn for the stage being
	 * played.
	 */
	int reserve;
	int target;
	/**
	 * Seven numbers from the weapon resource: [1] damage per hit, [2] the cells a shot travels
	 * before its hit chance halves, [3] the hit chance in percent, [4] the clip size and [6] the
	 * reload time in drawn frames.
	 */
	int[] weaponStats;
	/**
	 * armor divided by 10, the value shown in the HUD and saved; loadStageAssets rebuilds armor
	 * from it when a stage starts.
	 */
	int armorBar;
	/**
	 * Takes damage before health does, up to 100; a pickup fills it completely.
	 */
	int shield;
	int speed;
	byte[] unlockedWeapons;
	String message;
	/**
	 * Pixel offsets of the exit marks on the results map, row k for stage k and column exit-1;
	 * markerY holds the matching y offsets. The constructor fills the entries used, and the rest
	 * stay 0.
	 */
	byte[][] markerX;
	byte[][] markerY;
	/**
	 * The exit used to leave each stage, counted from 1, with 0 for stages not yet cleared; it is
	 * saved and loaded with the game.
	 */
	byte[] stageExits;
	int bonus;
	int bonusTimer;
	byte bonusType;
	/**
	 * Number of full campaigns cleared. Above 0 it doubles explosion damage, adds 100 health to
	 * revived kind-22 actors and picks the weapon slot unlocked after each clear.
	 */
	int campaignClears;
	boolean gameOver;
	byte menuState;
	/**
	 * 1 for EASY and 3 for HARD; HARD adds 50 health to enemies and 3000 points per cleared stage,
	 * and EASY turns kind 22 into kind 21 at spawn.
	 */
	byte difficulty;
	/**
	 * Left margin that centres the 160-pixel play area on the wider screen; with screenWidth 176
	 * it is 8. Everything drawn in play coordinates translates by it first.
	 */
	int scrollX;
	/**
	 * Boost energy from 0 to 1000. It refills by one every other play tick, drains while boosted
	 * and is rebuilt from armorBar when a stage starts.
	 */
	int armor;
	/**
	 * Counts play ticks in the current stage; loadStageAssets sets it to 0 and the results screen
	 * turns it into the time bonus.
	 */
	long startTime;
	int elapsed;
	boolean completed;
	/**
	 * Labels of the title menu; the position of each label is the menuIndex that update acts on,
	 * so the order must match update.
	 */
	private static String mainMenuItems[] = { "Start", "Continue", "Help", "Options", "About",
			"Exit" };
	private static String difficultyItems[] = { "EASY", "HARD", "CANCEL" };
	private static boolean rowLit;
	/**
	 * A caption per level, indexed by level 0 to 9, shown on the briefing page and on the map tab
	 * of the status screen.
	 */
	private static String missionBriefs[] = { "03:00. Night Storm Platoon",
			"Near Old Bosra : Dawn", "GPS not working 14:00", "LOC302332 23:11",
			"Near the target 5:20", "Near Daghbad 19:00", "Near Daghbad 22:00",
			"Inside the base 11:00", "Inside the base 16:00", "GPS not working 00:00" };
	/**
	 * Operation label per level, indexed like missionBriefs.
	 */
	private static String operationNames[] = { "OPS", "SHOCK", "TRACKING", "HORROR",
			"RETAKE", "UGLY", "TEARS", "CRISIS", "BERSERK", "RETURN" };
	/**
	 * Sector name per level; levels above 0 are shown as "SECTOR" plus the name on the chapter
	 * screens.
	 */
	private static String levelNames[] = { "PROLOGUE", "ALPHA", "BRAVO", "CHARLIE", "DELTA",
			"ECHO", "FOXTROT", "X-RAY", "YANKEE", "ZULU" };
	/**
	 * Kept for vibrate; the constructor sets it after loading the game and sound.
	 */
	static Display display;
	Graphics graphics;
	byte keyState;
	byte lastKey;
	SoundManager sound;
	/**
	 * 1 for sound on and 0 for off. playSound does nothing while it is 0, and it is stored alone
	 * in record 2 so the options screen can save it without rewriting the progress.
	 */
	byte soundOn;
	Image faceImage;
	Image playerSprites[];
	/**
	 * Turned on by key 1 while armor is above 0. It halves incoming damage, makes walks take two
	 * 8-pixel steps, draws the trail and drains armor until it reaches 0, which turns it off.
	 */
	boolean boosted = false;
	/**
	 * Ticks since the boost began; drawPlayer shows the start effect while it is 3 or less.
	 */
	int effectFrame;
	/**
	 * Ticks of poison left after touching a kind-23 actor; every fifth tick removes one point of
	 * shield or, with no shield, health.
	 */
	int poisonTimer;
	/**
	 * 10 plus a gate number or 20 plus a door number, set by checkTile and shown by
	 * drawLockMessage.
	 */
	byte lockMessage;
	/**
	 * The exitTaken value from before the latest exit tile, which is the exit of the previous
	 * stage; the results screen stores it in stageExits.
	 */
	byte previousExit;
	byte[] tileSheetIds;
	/**
	 * Above 0, isBlocked lets the player walk through everything inside a room; at 2 updateScreen
	 * also pins health, armor and clip every play tick.
	 */
	byte gameMode;
	/**
	 * Ticks since the last shot; updateScreen raises it every tick, and updateFiring fires only
	 * once it reaches the weapon's rate and then resets it.
	 */
	int animFrame;
	/**
	 * Bullets loaded in the weapon; each shot costs one, reloading draws from reserve, and the
	 * results screen returns the rest to reserve.
	 */
	int clip;
	byte menuIndex;
	/**
	 * 0 for the weapon tab and 1 for the map tab of the status screen; left and right switch it.
	 */
	byte tabIndex = 0;
	/**
	 * When set, the next play tick writes exit tile 99 under the player and clears it again.
	 */
	boolean mapEdit;
	int baseY;
	boolean actorsSpawned;
	/**
	 * Page of the help text, 0 or 1, read from /h<page>.t.
	 */
	byte helpPage = 0;
	/**
	 * Event number 1 to 8 of the last event tile stepped on; buildStagePath puts it in the dialog
	 * resource name.
	 */
	int pendingKey;
	/**
	 * Field 7 of the weapon resource, shown on the status screen and in the reward text.
	 */
	String weaponName;
	/**
	 * Top of the scanner row in the HUD; drawHud sets it from screenHeight and drawScanner draws
	 * there.
	 */
	int scannerY;
	byte[] visitedRooms;
	/**
	 * The highest event tile value from 105 to 112 found while loading the map.
	 */
	byte lastDoor;
	byte doorLockColour;

	/**
	 * Fixes the room geometry and pool sizes, allocates every array the game uses, then reads the
	 * saved game. screenWidth and screenHeight are set to 176 by 220 here and not read from the
	 * canvas, so scrollX is (176 - 160) / 2 = 8 for the whole run.
	 */
	public GameCanvas(BGMidlet midlet) {
		TILE_WIDTH = 16;
		TILE_HEIGHT = 16;
		DISPLAY_WIDTH = 160;
		DISPLAY_HEIGHT = 144;
		ROW_COUNT = 10;
		TILE_ROWS = 9;
		TILES_PER_IMAGE = 40;
		MAX_ENEMIES = 4;
		MAX_EFFECTS = 15;
		MAX_DROPS = 8;
		MAX_BULLETS = 3;
		MAX_ACTORS = 7;
		MAX_PROJECTILES = 15;
		MAX_PICKUPS = 15;
		MAX_DOORS = 27;
		DOOR_ROW_COUNT = 9;
		MAX_TICKS = 250;
		level = 0;
		currentRoom = 0;
		scanX = 0;
		// The off-screen image is exactly one room, 160 by 144; drawLevel, drawItems and tile
		// redraws paint into it, and drawBuffer copies it to the screen at scrollX.
		bufferImage = Image.createImage(DISPLAY_WIDTH, DISPLAY_HEIGHT);
		bufferGraphics = bufferImage.getGraphics();
		exitTaken = 1;
		weaponLevel = 1;
		weaponSlot = 0;
		message = "";
		bonus = 0;
		bonusTimer = 0;
		bonusType = 0;
		campaignClears = 0;
		gameOver = false;
		menuState = 0;
		difficulty = 1;
		scrollX = 0;
		completed = false;
		graphics = null;
		soundOn = 1;
		setFullScreenMode(true);
		this.midlet = midlet;
		// Room capacity is 40, so gridCols times gridRows in a map must not exceed 40; every room
		// is 9 rows by 10 columns.
		levelGrid = new byte[40][9][10];

		waveOffsets = new int[17];
		waveDirections = new int[17];
		waveTicks = new int[17];
		gateLocks = new byte[3];
		doorLocks = new byte[4];
		unlockedWeapons = new byte[27];

		// stageExits must exist before loadGame reads into it, and all entries start at 0, meaning
		// no stage cleared.
		stageExits = new byte[ROW_COUNT];
		for (int idx = 0; idx < ROW_COUNT; idx++)
			stageExits[idx] = 0;
		// Exit marks for the results map: one row per stage 0 to 8 and up to three exits each.
		// Stages 2, 4, 5 and 7 have more than one mark, matching the stages where checkTile can
		// record exit 2 or 3.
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
		// Weapon slot 0 is unlocked from the start, and a new game unlocks it again after clearing
		// the others.
		unlockedWeapons[0] = 1;
		// bullets and drops are both sized by MAX_EFFECTS, 15, which the loops in spawnEffect,
		// drawEffects, spawnParticle and updateParticles use as a literal.
		bullets = new PositionState[MAX_EFFECTS];
		for (int idx = 0; idx < MAX_EFFECTS; idx++) {
			bullets[idx] = new PositionState();
		}
		drops = new PositionState[MAX_EFFECTS];
		for (int idx = 0; idx < MAX_EFFECTS; idx++) {

			drops[idx] = new PositionState();
		}
		bomb = new PositionState();
		weaponStats = new int[7];
		// The player and every actor and trail slot are created once here and reused for every
		// level; spawnActors and loadStageAssets only rewrite their fields.
		player = new FrameState();
		player.resetCounters();
		actors = new FrameState[MAX_ACTORS];
		for (int idx = 0; idx < MAX_ACTORS; idx++) {
			actors[idx] = new FrameState();
			actors[idx].resetCounters();
		}
		trail = new FrameState[3];
		for (int idx = 0; idx < 3; idx++) {
			trail[idx] = new FrameState();
			trail[idx].resetCounters();
		}

		// The screen size is fixed here; drawing code everywhere else uses these two fields for
		// clips and layout.
		screenHeight = 220;
		screenWidth = 176;
		scrollX = (screenWidth - DISPLAY_WIDTH) / 2;
		random = new Random();
		hudImages = new Image[40];
		bossSprites = new Image[4];
		playerSprites = new Image[4];
		tileImages = new Image[15];
		spriteImages = new Image[25];
		objectImages = new Image[1];
		itemImages = new Image[1];
		frameImages = new Image[5];
		boostedSprites = new Image[8];
		// TILES_PER_IMAGE * 1 + 20 gives 60 entries, enough for keyAction codes up to 19 and for
		// the 60-entry clear done on the loading screen.
		keysHeld = new byte[TILES_PER_IMAGE * 1 + 20];
		// Must follow the allocation of player, unlockedWeapons and stageExits, because loading writes
		// into them.
		loadGame();
		initSound();
		System.gc();
		// Display.getDisplay needs the MIDlet, so this runs after midlet is stored.
		display = Display.getDisplay(this.midlet);
	}

	/**
	 * Passes the duration in milliseconds to Display.vibrate; contact with kinds 23 and 26 calls
	 * it with 10.
	 */
	public void vibrate(int duration) {
		display.vibrate(duration);
	}

	/**
	 * Creates fresh slots for all 40 rooms, seven each; loadLevel calls it before reading the slot
	 * bytes, so nothing from the previous level survives.
	 */
	public void createRoomSlots() {
		roomSlots = null;
		roomSlots = new ByteBuffer[TILES_PER_IMAGE][7];
		for (int idx = 0; idx < TILES_PER_IMAGE; idx++) {
			for (int idx2 = 0; idx2 < 7; idx2++) {
				roomSlots[idx][idx2] = new ByteBuffer();
			}
		}
	}

	/**
	 * Releases the stage images so the garbage collector can reclaim them before the next set
	 * loads; hudImages, frameImages and boostedSprites are released by releaseLevelImages, and
	 * playerSprites keep their images.
	 */
	public void releaseImages() {
		for (int idx = 0; idx < bossSprites.length; idx++) {
			bossSprites[idx] = null;
		}

		for (int idx = 0; idx < tileImages.length; idx++) {
			tileImages[idx] = null;
		}

		for (int idx = 0; idx < objectImages.length; idx++) {
			// Uses objectImages.length to clear itemImages too, so itemImages must be at least as
			// long; both hold 1 entry.
			itemImages[idx] = null;
			objectImages[idx] = null;
		}

		for (int idx = 0; idx < spriteImages.length; idx++) {
			spriteImages[idx] = null;
		}

		gunImage = null;
		System.gc();
	}

	/**
	 * Releases the HUD, frame and boost images; screens call it before loading their own pictures
	 * into the same hudImages slots.
	 */
	public void releaseLevelImages() {
		for (int idx = 0; idx < hudImages.length; idx++) {
			hudImages[idx] = null;
		}
		for (int idx = 0; idx < frameImages.length; idx++) {
			frameImages[idx] = null;
		}
		for (int idx = 0; idx < boostedSprites.length; idx++) {
			boostedSprites[idx] = null;
		}
		System.gc();
	}

	/**
	 * Saves to the record store: record 1 holds the game progress, record 2
	 * the sound setting. A non-zero mode rewrites only record 2.
	 */
	public void saveGame(int mode) {
		try {
			// The store is opened with create set to true, so the first save creates it.
			recordStore = RecordStore.openRecordStore("bghost", true);
			ByteArrayOutputStream progressBytes = new ByteArrayOutputStream();
			DataOutputStream progressOut = new DataOutputStream(
					progressBytes);
			ByteArrayOutputStream soundBytes = new ByteArrayOutputStream();
			DataOutputStream soundOut = new DataOutputStream(
					soundBytes);
			// The field order is fixed: loadGame reads exactly these fields in this order, so a
			// change here must be made there too.
			if (mode == 0) {
				progressOut.writeInt(level);
				progressOut.writeByte(exitTaken);
				progressOut.writeInt(player.health);
				progressOut.writeInt(armorBar);
				progressOut.writeInt(shield);
				progressOut.writeByte(weaponSlot);
				progressOut.writeInt(reserve);
				progressOut.writeLong(score);
				progressOut.writeInt(campaignClears);
				// Always 27 bytes, the length of unlockedWeapons.
				for (int idx = 0; idx < 27; idx++) {
					progressOut.writeByte(unlockedWeapons[idx]);
				}
				for (int idx = 0; idx < ROW_COUNT; idx++) {
					progressOut.writeByte(stageExits[idx]);
				}

				progressOut.writeByte(difficulty);
				soundOut.writeByte(soundOn);

				byte[] progressData = progressBytes.toByteArray();
				byte[] soundData = soundBytes.toByteArray();
				// An empty store gets the progress record and then the sound record, which gives
				// them IDs 1 and 2; later saves overwrite those two in place.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(progressData, 0, progressData.length);
					recordStore.addRecord(soundData, 0, soundData.length);
				} else {
					recordStore.setRecord(1, progressData, 0, progressData.length);
					recordStore.setRecord(2, soundData, 0, soundData.length);
				}
				progressOut.close();
			} else {
				// setRecord needs record 2 to exist; when the store has none, the exception lands
				// in the catch below and nothing is written.
				soundOut.writeByte(soundOn);
				byte[] soundData = soundBytes.toByteArray();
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
		// failed stays true unless every read succeeds, so a missing record or a record that is
		// too short both lead to a fresh save below.
		boolean failed = true;
		try {
			recordStore = RecordStore.openRecordStore("bghost", true);
			// On the first run the store is empty and getRecord throws, which takes the failure
			// path.
			byte[] progressData = recordStore.getRecord(1);
			byte[] soundData = recordStore.getRecord(2);
			DataInputStream progressIn = new DataInputStream(
					new ByteArrayInputStream(progressData));
			level = progressIn.readInt();
			exitTaken = progressIn.readByte();
			player.health = progressIn.readInt();
			armorBar = progressIn.readInt();
			shield = progressIn.readInt();
			weaponSlot = progressIn.readByte();
			reserve = progressIn.readInt();
			score = progressIn.readLong();
			campaignClears = progressIn.readInt();
			for (int idx = 0; idx < 27; idx++) {
				unlockedWeapons[idx] = progressIn.readByte();
			}
			for (int idx = 0; idx < ROW_COUNT; idx++) {
				stageExits[idx] = progressIn.readByte();
			}

			difficulty = progressIn.readByte();
			DataInputStream soundIn = new DataInputStream(
					new ByteArrayInputStream(soundData));

			soundOn = soundIn.readByte();

			failed = false;
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			// Ignore recoverable errors in this routine, but close the store that was opened.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
		}
		// The save written here holds the current fields, which on a first run are the
		// constructor's defaults.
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
		// Returns null when the resource cannot be read.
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
		// Only the off-screen buffer's clip changes; the screen Graphics keeps its own clip.
		bufferGraphics.setClip(x, y, width, height);
	}

	/**
	 * Draws the background of the canvas
	 */
	public void drawBackground() {
		// Tiles the screen with hudImages[39] in 32-pixel steps, one extra row and column to cover
		// the remainder; for 176 by 220 that is 6 by 7 tiles. The tiles are drawn to the current
		// clip, so callers set a smaller clip to repaint just one area.
		int cols = (screenWidth >> 5) + 1;
		int rows = (screenHeight >> 5) + 1;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				graphics.drawImage(hudImages[39], col << 5,
						row << 5, 20);
			}
		}
	}

	public void drawBorders() {
		// The side strips stop 10 pixels plus the corner height above the bottom; with a 20-pixel
		// corner on a 220-pixel screen that is y 190, covered by (190 >> 4) + 1 = 12 strips of 16
		// pixels.
		int bottomY = screenHeight - frameImages[2].getHeight() - 10;
		int count = (bottomY >> 4) + 1;
		graphics.setClip(0, 0, screenWidth, bottomY);
		for (int idx = 0; idx < count; idx++) {
			// The left strip ends at the left edge of the play area and the right one starts at
			// its right edge, framing the 160-pixel room.
			graphics.drawImage(frameImages[0], scrollX - 8, idx << 4, 20);
			graphics.drawImage(frameImages[1], screenWidth - scrollX, idx << 4,
					20);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(frameImages[2], scrollX - 8, bottomY, 20);
		graphics.drawImage(frameImages[3], screenWidth - scrollX, bottomY, 20);
	}

	/**
	 * Frame loop for the canvas thread: sleep what is left of 70 ms since the previous frame
	 * started, then repaint and wait for paint to finish.
	 */
	public void run() {

		try {
			while (midlet.running) {
				frameEnd = System.currentTimeMillis();
				// Pace frames at about 70 ms each.
				try {
					// When the last frame took longer than 70 ms the argument is negative,
					// Thread.sleep throws IllegalArgumentException, and the catch lets the loop
					// carry on at once.
					Thread.sleep(70L - frameEnd + frameStart);
				} catch (Exception e) {
					// Ignore recoverable errors in this routine.
				}
				frameStart = System.currentTimeMillis();
				if (!paused) {
					// serviceRepaints blocks until paint has run, so each tick finishes before the
					// next sleep begins.
					repaint();
					serviceRepaints();
				}
			}
		} catch (Exception e) {
			// Ignore recoverable errors in this routine.
		}

	}

	/**
	 * All game logic runs inside paint: updateScreen both updates and draws with g. Any exception
	 * ends the tick where it happened, leaving that frame partly drawn.
	 */
	public void paint(Graphics g) {
		try {
			graphics = g;
			if (paused) {
				return;
			}
			updateScreen();
		} catch (Exception e) {
			// Ignore recoverable errors in this routine.
		}

	}

    // Picks the tile set of the current level and loads its images.
    public void loadTiles() {
        // If level is outside 0..9, tileSheetIds stays null and the loop below throws
        // NullPointerException.
        tileSheetIds = null;
        // Only slot 1 differs between levels: 101 for levels 0-2 and 5, 102 for 3, 4 and 6, and
        // 103 for 7-9. For example, level 3 loads "/tile102.png" into tileImages[0].
        if (level >= 0 && level <= 2) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 101;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        } else if (level == 3) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 102;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        } else if (level == 4) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 102;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        } else if (level == 5) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 101;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        } else if (level == 6) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 102;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        } else if (level == 7) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 103;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        } else if (level == 8) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 103;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        } else if (level == 9) {
            byte[] ids = new byte[16];
            ids[0] = -1;
            ids[1] = 103;
            ids[2] = 2;
            ids[3] = 3;
            ids[4] = 4;
            ids[5] = 5;
            ids[6] = 6;
            ids[7] = 7;
            ids[8] = 8;
            ids[9] = 9;
            ids[10] = 10;
            ids[13] = 13;
            ids[15] = 15;
            tileSheetIds = ids;
        }
        // Slot N loads into tileImages[N-1]. Slots 11, 12 and 14 stay 0 and are not loaded. ids[0] is
        // never read by this loop.
        for (int slot = 1; slot <= 15; slot++) {
            if (tileSheetIds[slot] != 0) {
                tileImages[slot - 1] = loadImage(new StringBuffer("/tile").append(tileSheetIds[slot]).append(".png").toString());
            }
        }
    }

    // Returns 1 when the neighbouring cell in the given direction cannot be entered, else 0.
    public int isBlocked(int direction, int col, int row, int mode) {
        // Mode 0 checks a player move and any other mode an actor move. Directions are 1 up, 2
        // right, 3 down and 4 left; any other value leaves dx and dy at 0 and tests the start cell
        // itself.
        int result = 0;
        int dx = 0;
        int dy = 0;
        if (direction == 2) {
            // At the room edge the player (mode 0) may walk on, and updatePlayer then moves it to
            // the next room; actors are stopped at the edge.
            if (col == 9) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dx = 1;
        } else if (direction == 4) {
            if (col == 0) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dx = -1;
        } else if (direction == 1) {
            if (row == 0) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dy = -1;
        } else if (direction == 3) {
            if (row == 8) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
            dy = 1;
        }
        int targetCol = col + dx;
        int targetRow = row + dy;
        // gameMode above 0 lets the player pass walls, gates, doors and actors alike.
        if (mode == 0 && gameMode > 0) {
            return 0;
        }
        // Floor values 1 to 24 only leave result at 0; the actor checks below can still block the
        // cell.
        if (levelGrid[currentRoom][targetRow][targetCol] >= 1 && levelGrid[currentRoom][targetRow][targetCol] <= 24) {
            result = 0;
        } else {
            // Walls 25 to 80, gates 97 and 98 and doors 101 to 104 block everyone; exits 99 and
            // 100, event tiles 105 to 112 and other values fall through to the actor checks.
            if (levelGrid[currentRoom][targetRow][targetCol] >= 25 && levelGrid[currentRoom][targetRow][targetCol] <= 80) {
                return 1;
            }
            if (levelGrid[currentRoom][targetRow][targetCol] >= 97 && levelGrid[currentRoom][targetRow][targetCol] <= 98) {
                return 1;
            }
            if (levelGrid[currentRoom][targetRow][targetCol] >= 101 && levelGrid[currentRoom][targetRow][targetCol] <= 104) {
                return 1;
            }
            // Switches 113 to 120 can be stepped on by the player only; actors treat them as
            // solid.
            if (levelGrid[currentRoom][targetRow][targetCol] >= 113 && levelGrid[currentRoom][targetRow][targetCol] <= 120) {
                if (mode == 0) {
                    return 0;
                }
                return 1;
            }
        }
        // The first actor of kind 11 or above in the target cell decides: kinds 21 and 22 in a
        // state above 90 and kinds 23, 24, 26, 27 and 37 can be walked into, so their contact
        // effects in checkCollisions can happen, and every other kind blocks.
        if (mode == 0) {
            for (int index = 0; index < 7; index++) {
                if (actors[index].kind >= 11 && col + dx == actors[index].col && row + dy == actors[index].row) {
                    if (actors[index].kind != 21 && actors[index].kind != 22 || actors[index].state <= 90) {
                        if (actors[index].kind != 23 && actors[index].kind != 24 && actors[index].kind != 26
                                && actors[index].kind != 27 && actors[index].kind != 37) {
                            return 1;
                        }
                        return 0;
                    }
                    return 0;
                }
            }
            return result;
        }
        // In other modes, cells held by a roomSlots entry with data[0] in 1..9, or by an actor of
        // kind 1..19, 28 or 29, block.
        for (int index = 0; index < 7; index++) {
            if (roomSlots[currentRoom][index].data[0] >= 1 && roomSlots[currentRoom][index].data[0] <= 9
                    && col + dx == roomSlots[currentRoom][index].data[1]
                    && row + dy == roomSlots[currentRoom][index].data[2]) {
                return 1;
            }
            if (actors[index].kind >= 1 && actors[index].kind <= 19) {
                if (col + dx == actors[index].col && row + dy == actors[index].row) {
                    return 1;
                }
            } else if ((actors[index].kind == 28 || actors[index].kind == 29) && col + dx == actors[index].col
                    && row + dy == actors[index].row) {
                return 1;
            }
        }
        return result;
    }

    // Traces a shot cell by cell from the given cell until it hits a wall, leaves the map or reaches an actor.
    public void fire(int col, int row, int direction) {
        // Walks one cell at a time from the shooter's cell along the direction and resolves the
        // first actor that lies on the path and within one cell of the player's line of fire; the
        // start cell is tested on the first pass.
        int startCol = col;
        int startRow = row;
        int dx = 0;
        int dy = 0;
        int steps = -1;
        if (direction == 2) {
            dx = 1;
        } else if (direction == 4) {
            dx = -1;
        } else if (direction == 1) {
            dy = -1;
        } else if (direction == 3) {
            dy = 1;
        }
        while (true) {
            // steps counts the cells moved; the first pass tests the starting cell with steps 0.
            if (++steps > 0) {
                col += dx;
                row += dy;
            }
            // Leaving the room ends the shot with no spark.
            if (col < 0 || col == 10 || row < 0 || row == 9) {
                int range = 10000;
                return;
            }
            // A wall stops the shot; the spark is placed after the loop at the distance reached.
            if (levelGrid[currentRoom][row][col] >= 25 && levelGrid[currentRoom][row][col] <= 80) {
                break;
            }
            int hit = 0;
            for (int index = 0; index < 7; index++) {
                int inLine = 0;
                // Only live actors of kind 11 to 39 can be hit, in either their current or their
                // next cell, so an actor moving between two cells can be hit from both.
                if (actors[index].kind >= 11 && actors[index].kind <= 39 && actors[index].state < 90
                        && (col == actors[index].col && row == actors[index].row
                        || col == actors[index].nextCol && row == actors[index].nextRow)) {
                    // The actor must also be ahead of the player and within a cell of its column
                    // or row; heading 1 with the player in column 4 needs the actor's x between 48
                    // and 80, exclusive, and its y above the player's.
                    if (player.direction == 1) {
                        if (actors[index].y < player.y && actors[index].x > (player.col - 1) * 16
                                && actors[index].x < (player.col + 1) * 16) {
                            inLine++;
                        }
                    } else if (player.direction == 3) {
                        if (actors[index].y > player.y && actors[index].x > (player.col - 1) * 16
                                && actors[index].x < (player.col + 1) * 16) {
                            inLine++;
                        }
                    } else if (player.direction == 2) {
                        if (actors[index].x > player.x && actors[index].y > (player.row - 1) * 16
                                && actors[index].y < (player.row + 1) * 16) {
                            inLine++;
                        }
                    } else if (player.direction == 4 && actors[index].x < player.x
                            && actors[index].y > (player.row - 1) * 16 && actors[index].y < (player.row + 1) * 16) {
                        inLine++;
                    }
                    if (inLine > 0) {
                        damageMultiplier = 1;
                        // A shot that travelled more than weaponStats[2] cells halves the hit
                        // chance. With weaponStats[3]=80, the chance is 80 near and 40 far.
                        if (steps > weaponStats[2]) {
                            damageMultiplier = 2;
                        }
                        // A hit deals weaponStats[1] and shows a puff, type 3 for kinds 21, 22,
                        // 23, 25 and 38 and type 4 for the others; a miss shows a spark one cell
                        // further out than steps.
                        if (randomInt(100) < weaponStats[3] / damageMultiplier) {
                            hitActor(col, row, index, weaponStats[1]);
                            if (actors[index].kind != 21 && actors[index].kind != 22 && actors[index].kind != 23
                                    && actors[index].kind != 25 && actors[index].kind != 38) {
                                spawnEffect(actors[index].x, actors[index].y, actors[index].direction, 0, 4);
                            } else {
                                spawnEffect(actors[index].x, actors[index].y, actors[index].direction, 0, 3);
                            }
                        } else {
                            spawnEffect(startCol, startRow, direction, steps + 1, 1);
                        }
                        hit = 1;
                        break;
                    }
                }
            }
            if (hit != 0) {
                return;
            }
        }
        // Reached only through a wall, so the spark is placed at the wall's distance from the
        // start cell.
        spawnEffect(startCol, startRow, direction, steps, 1);
    }

    /**
     * Applies damage to a live actor, one with state below 90, and handles its death by kind.
     * Objects up to kind 19 vanish with the floor redrawn under them for 100 points; enemies
     * either vanish with an explosion or enter the dying state 99, and each of them adds 10 points
     * per kind number.
     */
    public void hitActor(int col, int row, int index, int damage) {
        if (actors[index].state < 90) {
            actors[index].health -= damage;
            if (actors[index].health <= 0) {
                if (actors[index].kind <= 19) {
                    // Recovers the sheet and column of the floor tile under the object: value 10
                    // gives sheet (10-1)>>3 = 1 and column 9 % 8 = 1; drawTileFrame repaints that
                    // cell in the room buffer so the object disappears.
                    int tileIndex = levelGrid[currentRoom][actors[index].row][actors[index].col] - 1 >> 3;
                    int frame = (levelGrid[currentRoom][actors[index].row][actors[index].col] - 1) % 8;
                    FrameState actor = actors[index];
                    FrameState actorRef = actors[index];
                    // Clearing the entry's kind keeps spawnActors from creating the actor again
                    // when the player comes back to this room.
                    roomSlots[currentRoom][index].data[0] = 0;
                    actorRef.kind = 0;
                    actor.state = 0;
                    spawnEffect(actors[index].x, actors[index].y, 0, 0, 2);
                    drawTileFrame(col, row, tileIndex, frame);
                    score += 100L;
                } else {
                    if (actors[index].kind != 21 && actors[index].kind != 22) {
                        if (actors[index].kind == 23) {
                            actors[index].state = 99;
                            actors[index].step = 0;
                            playSound(10);
                        } else if (actors[index].kind >= 24 && actors[index].kind <= 29) {
                            if (actors[index].kind == 29 && actors[index].state == 10) {
                                measureGauges(index);
                            }
                            FrameState actor = actors[index];
                            FrameState actorRef = actors[index];
                            roomSlots[currentRoom][index].data[0] = 0;
                            actorRef.kind = 0;
                            actor.state = 0;
                            spawnEffect(actors[index].x, actors[index].y, 0, 0, 2);
                        } else if (actors[index].kind == 37) {
                            FrameState actor = actors[index];
                            FrameState actorRef = actors[index];
                            roomSlots[currentRoom][index].data[0] = 0;
                            actorRef.kind = 0;
                            actor.state = 0;
                            spawnEffect(actors[index].x, actors[index].y, 0, 0, 2);
                        } else if (actors[index].kind == 38) {
                            actors[index].state = 99;
                            actors[index].step = 0;
                            playSound(4);
                        }
                    } else {
                        // Kinds 21 and 22 die through state 99 instead of vanishing at once;
                        // updateActors removes kind 21 after four steps and brings kind 22 back to
                        // life.
                        actors[index].state = 99;
                        actors[index].step = 0;
                        playSound(4);
                    }
                    score += actors[index].kind * 10;
                }
            }
        }
    }

    /**
     * Draws one tile from sheet tileIndex, column frame, into the room buffer at cell (col, row)
     * by clipping to the cell and shifting the strip left by frame times 16.
     */
    public void drawTileFrame(int col, int row, int tileIndex, int frame) {
        int x = col * 16;
        int y = row * 16;
        setClipRegion(x, y, 16, 16);
        bufferGraphics.drawImage(tileImages[tileIndex], x - frame * 16, y, 20);
        setClipRegion(0, 0, screenWidth, screenHeight);
    }

    // Starts an effect in the first free slot; type 1 takes cell coordinates, the others pixels.
    public void spawnEffect(int posX, int posY, int direction, int distance, int type) {
        // Type 1 takes cell coordinates and uses distance as the number of cells between the
        // shooter and the spark; types 2, 3 and 4 take pixels and ignore direction and distance.
        int cells = distance;
        // Effects are created only when screen is 1000. They are dropped silently if all 15
        // slots are in use.
        if (screen != 1000) {
            return;
        }
        for (int index = 0; index < 15; index++) {
            if (bullets[index].kind == 0) {
                if (type == 1) {
                    bullets[index].kind = 1;
                    bullets[index].frame = 0;
                    // param selects the hudImages strip for the spark: direction + 3 gives strips
                    // 4 to 7, one per heading.
                    bullets[index].param = direction + 3;
                    if (direction == 1) {
                        // A distance of 1 is raised to 2 so the spark does not land on the
                        // shooter's own cell. Heading 1 from row 5 with distance 3 puts the spark
                        // at y 80 - 48 + 16 = 48, row 3, before the random 0 to 15 minus 2
                        // scatters it inside the cell.
                        if (distance == 1) {
                            cells++;
                        }
                        bullets[index].x = posX * 16 + randomInt(16) - 2;
                        bullets[index].y = posY * 16 - cells * 16 + 16 + randomInt(16) - 2;
                        return;
                    }
                    if (direction == 2) {
                        if (distance == 1) {
                            cells++;
                        }
                        bullets[index].x = posX * 16 + (cells - 1) * 16 + randomInt(16) - 2;
                        bullets[index].y = posY * 16 + randomInt(16) - 2;
                        return;
                    }
                    if (direction == 3) {
                        if (distance == 1) {
                            cells++;
                        }
                        bullets[index].x = posX * 16 + randomInt(16) - 2;
                        bullets[index].y = posY * 16 + cells * 16 - 16 + randomInt(16) - 2;
                        return;
                    }
                    if (direction == 4) {
                        if (distance == 1) {
                            cells++;
                        }
                        bullets[index].x = posX * 16 - cells * 16 + 16 + randomInt(16) - 2;
                        bullets[index].y = posY * 16 + randomInt(16) - 2;
                    }
                    return;
                }
                if (type == 2) {
                    // Type 2 is the explosion, with its sound; drawEffects applies its damage when
                    // its frame count reaches 2.
                    playSound(3);
                    bullets[index].kind = 10;
                    bullets[index].frame = 0;
                    bullets[index].param = 1;
                    bullets[index].x = posX;
                    bullets[index].y = posY;
                    return;
                }
                if (type == 3) {
                    // Type 3 is a puff placed 5 pixels up and left of the given point with 0 or 1
                    // pixel of jitter; its frames are 30 pixels wide.
                    bullets[index].kind = 20;
                    bullets[index].frame = 0;
                    bullets[index].param = 14;
                    bullets[index].x = posX - 5 + randomInt(2);
                    bullets[index].y = posY - 5 + randomInt(2);
                    return;
                }
                if (type == 4) {
                    // Type 4 is a smaller puff scattered up to 4 pixels either way; its frames are
                    // 13 pixels wide.
                    bullets[index].kind = 30;
                    bullets[index].frame = 0;
                    bullets[index].param = 15;
                    bullets[index].x = posX - 4 + randomInt(8);
                    bullets[index].y = posY - 4 + randomInt(8);
                    return;
                }
            }
        }
    }

    public void drawEffects() {
        // overflow trims each clip so an effect never draws past y 143 into the HUD: an explosion
        // at y 130 reaches 130 - 2 + 20 = 148, so overflow is 5 and the clip is 15 pixels high,
        // ending at y 142.
        int overflow = 0;
        for (int index = 0; index < 15; index++) {
            overflow = 0;
            if (bullets[index].kind == 1) {
                // Frames advance only on screen 1000, so when a menu or dialog redraws the board
                // the effects stay on their current frame.
                if (screen == 1000) {
                    bullets[index].frame++;
                    if (bullets[index].frame == 3) {
                        bullets[index].kind = 0;
                    }
                }
                graphics.translate(scrollX, 0);
                graphics.setClip(bullets[index].x, bullets[index].y, 5, 5);
                // Spark frames are 5 pixels wide, so frame n shifts the strip left by 5n inside
                // the 5-pixel clip; after three frames the slot is freed.
                graphics.drawImage(hudImages[bullets[index].param], bullets[index].x - bullets[index].frame * 5,
                        bullets[index].y, 20);
                // Translating by minus the current x offset undoes the scrollX shift whatever it
                // was.
                graphics.translate(-graphics.getTranslateX(), 0);
            } else if (bullets[index].kind == 10) {
                graphics.translate(scrollX, 0);
                if (bullets[index].y - 2 + 20 >= 144) {
                    overflow = bullets[index].y - 2 + 20 - 144 + 1;
                }
                graphics.setClip(bullets[index].x - 2, bullets[index].y - 2, 20, 20 - overflow);
                graphics.drawImage(hudImages[bullets[index].param],
                        bullets[index].x - 2 - bullets[index].frame * 20, bullets[index].y - 2, 20);
                graphics.translate(-graphics.getTranslateX(), 0);
                if (screen == 1000) {
                    bullets[index].frame++;
                    if (bullets[index].frame == 4) {
                        // After four frames the slot becomes 110, which keeps it busy for one more
                        // tick without drawing and then frees it.
                        bullets[index].kind = 110;
                    } else if (bullets[index].frame == 2) {
                        // The explosion damages every actor and the player close to it.
                        for (int actorIndex = 0; actorIndex < 7; actorIndex++) {
                            // The blast box reaches 8 pixels beyond each side of the 14-pixel
                            // effect; actors of kind 11 to 37 overlapping it take 100 damage, or
                            // 200 once a campaign has been cleared.
                            if (actors[actorIndex].kind >= 11 && actors[actorIndex].kind <= 37
                                    && actors[actorIndex].x < bullets[index].x + 14 + 8
                                    && actors[actorIndex].x + 16 > bullets[index].x - 8
                                    && actors[actorIndex].y < bullets[index].y + 14 + 8
                                    && actors[actorIndex].y + 16 > bullets[index].y - 8) {
                                if (campaignClears > 0) {
                                    hitActor(actors[actorIndex].col, actors[actorIndex].row, actorIndex, 200);
                                } else {
                                    hitActor(actors[actorIndex].col, actors[actorIndex].row, actorIndex, 100);
                                }
                            }
                        }
                        int marginX = 5;
                        int marginY = 5;
                        // The player box uses a 5-pixel margin and a fixed 20 damage, which
                        // takeDamage reduces to 15.
                        if (player.x < bullets[index].x + 16 + marginX && player.x + 16 > bullets[index].x - marginX
                                && player.y < bullets[index].y + 16 + marginY
                                && player.y + 16 > bullets[index].y - marginY) {
                            // The clip is reset before takeDamage so any drawing there is not
                            // confined to this effect's clip.
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            takeDamage(20);
                        }
                    }
                }
            } else if (bullets[index].kind == 110) {
                bullets[index].kind = 0;
            } else if (bullets[index].kind == 20) {
                // Puff 20 is hidden while the player is dying, and its frames stop advancing then
                // too.
                if (player.state != 99) {
                    graphics.translate(scrollX, 0);
                    if (bullets[index].y - 1 + 30 >= 144) {
                        overflow = bullets[index].y - 1 + 30 - 144 + 1;
                    }
                    graphics.setClip(bullets[index].x, bullets[index].y, 30, 30 - overflow);
                    graphics.drawImage(hudImages[bullets[index].param],
                            bullets[index].x - bullets[index].frame * 30, bullets[index].y, 20);
                    graphics.translate(-graphics.getTranslateX(), 0);
                    if (screen == 1000) {
                        bullets[index].frame++;
                        if (bullets[index].frame == 3) {
                            bullets[index].kind = 210;
                        }
                    }
                }
            } else if (bullets[index].kind == 210) {
                bullets[index].kind = 0;
            } else if (bullets[index].kind == 30) {
                graphics.translate(scrollX, 0);
                if (bullets[index].y - 1 + 12 >= 144) {
                    overflow = bullets[index].y - 1 + 12 - 144 + 1;
                }
                graphics.setClip(bullets[index].x, bullets[index].y, 13, 12 - overflow);
                graphics.drawImage(hudImages[bullets[index].param],
                        bullets[index].x - bullets[index].frame * 13, bullets[index].y, 20);
                graphics.translate(-graphics.getTranslateX(), 0);
                if (screen == 1000) {
                    bullets[index].frame++;
                    if (bullets[index].frame == 3) {
                        bullets[index].kind = 0;
                    }
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public void updateFiring() {
        // Shots fire only while the player stands exactly on a cell, so holding fire during a walk
        // waits for the walk to end.
        if (onGrid) {
            if (clip > 0) {
                // Higher weapon slots fire faster. Below slot 7 a shot needs 5 frames, from 7 to
                // 14 it needs 3, and above 14 it needs 2. Each shot costs one bullet of the clip.
                if (weaponSlot < 7 && animFrame >= 5) {
                    playSound(0);
                    animFrame = 0;
                    // state 9 shows the single-shot pose; update sets the player back to state 0
                    // as soon as fire is no longer the key of the tick.
                    player.state = 9;
                    fire(player.col, player.row, player.direction);
                    clip--;
                    spawnParticle(player.x, player.y, player.direction);
                    playSound(0);
                } else if (weaponSlot >= 7 && weaponSlot <= 14 && animFrame >= 3 || weaponSlot > 14 && animFrame >= 2) {
                    player.state = 10;
                    animFrame = 0;
                    fire(player.col, player.row, player.direction);
                    // burstSoundPlayed makes sound 2 play only on the first fast shot. It is cleared only
                    // when the clip runs out.
                    if (!burstSoundPlayed) {
                        playSound(2);
                        burstSoundPlayed = true;
                    }
                    clip--;
                    spawnParticle(player.x, player.y, player.direction);
                }
            } else {
                burstSoundPlayed = false;
            }
        }
    }
	public void handleDirection(int direction)
	{
		// Turns first and walks second: a press toward the current heading starts a one-cell walk,
		// a press in another direction only turns. During a walk a different direction takes
		// effect only once step has reached stepCount, exactly on the cell.
		int index = 0;
		// Mode 0 asks whether the player may enter the neighbouring cell, including walking off
		// the room edge.
		int move = isBlocked(direction, player.col, player.row, 0);
		if(move == 0)
		{
			if(player.state == 0)
			{
				if(direction == player.direction)
				{
					player.state = 5;
					player.step = 0;
					// A boosted walk takes 2 steps of 8 pixels and a normal one 4 steps of 4, both
					// one 16-pixel cell.
					if(boosted) player.stepCount = 2;
					else player.stepCount = 4;
				}
				else
				{
					player.direction = direction;
					player.step = 0;
				}
			}
			else if(player.state == 5)
			{
				// Holding the same direction when a walk ends restarts step instead, so the walk
				// continues into the next cell without a pause; update runs before updatePlayer,
				// so this wins over the stop there.
				if(direction != player.direction && player.step == player.stepCount)
				{
					player.direction = direction;
					player.state = 0;
					player.step = 0;
				}
				else if(player.step == player.stepCount) player.step = 0;
			}
		}
		else if(move == 1 && direction != player.direction)
		{
			// Pushing into a blocked cell still turns the player to face it, and does nothing when
			// it already faces that way.
			if(player.state == 0)
			{
				player.direction = direction;
				player.step = 0;
			}
			else if(player.state == 5 && player.step == player.stepCount)
			{
				player.direction = direction;
				player.state = 0;
				player.step = 0;
			}
		}
	}

	public void drawLockMessage()
	{
		// Draws a 34-pixel band across the screen centre. lockMessage 11 and 12 read as gate
		// numbers and 21 to 24 as door numbers, so 22 shows "Door Lock-2" above "Released".
		graphics.setColor(0);
		graphics.fillRect(0, screenHeight / 2 - 17, screenWidth, 34);
		graphics.setColor(36, 255, 0);
		graphics.drawRect(0, screenHeight / 2 - 17, screenWidth - 1, 33);
		if(lockMessage >= 10)
		{
			if(lockMessage < 20)
			{
				drawText(new StringBuffer("Gate Lock-").append(lockMessage - 10).toString(), screenWidth >> 1, screenHeight / 2 - 15 + 1, 17);
				graphics.drawString("Released", screenWidth >> 1, screenHeight / 2 - 15 + 1 + 15, 17);
			}
			else if(lockMessage < 30)
			{
				drawText(new StringBuffer("Door Lock-").append(lockMessage - 20).toString(), screenWidth >> 1, screenHeight / 2 - 15 + 1, 17);
				graphics.drawString("Released", screenWidth >> 1, screenHeight / 2 - 15 + 1 + 15, 17);
			}
		}
	}

	public int checkTile()
	{
		// Acts on the tile under the player while it stands on a cell and returns what
		// updateScreen should do: 1 starts an event dialog, 99 ends the stage, 80 or 81 show a
		// lock message, and 0 continues play.
		int result = 0;
		if(!onGrid) return result;
		if(levelGrid[currentRoom][player.row][player.col] >= 105 && levelGrid[currentRoom][player.row][player.col] <= 112)
		{
			// Event tiles 105 to 112 map to pendingKey 1 to 8; the tile is reset to 1 so each event
			// fires only once.
			pendingKey = levelGrid[currentRoom][player.row][player.col] - 104;
			levelGrid[currentRoom][player.row][player.col] = 1;
			return 1;
		}
		else if(levelGrid[currentRoom][player.row][player.col] == 99 || levelGrid[currentRoom][player.row][player.col] == 100)
		{
			// previousExit keeps the exit recorded for the previous stage, which the results
			// screen stores once this stage ends.
			previousExit = exitTaken;
			// Levels 2, 4 and 7 have two exits, tile 99 being exit 1 and tile 100 exit 2. On level
			// 5 an earlier exit 1 gives exit 1 or 2, and any other earlier exit shifts these to 2
			// or 3. All other levels have a single exit.
			if(level == 2 || level == 4 || level == 7) exitTaken = (byte)(levelGrid[currentRoom][player.row][player.col] - 98);
			else if(level == 5)
			{
				if(exitTaken == 1) exitTaken = (byte)(levelGrid[currentRoom][player.row][player.col] - 98);
				else exitTaken = (byte)(levelGrid[currentRoom][player.row][player.col] - 98 + 1);
			}
			else exitTaken = 1;
			return 99;
		}
		else if(levelGrid[currentRoom][player.row][player.col] == 113 || levelGrid[currentRoom][player.row][player.col] == 114)
		{
			drawTileFrame(player.col, player.row, 14, 2);
			// Switch 113 opens gate lock 0 and 114 lock 1; the tile becomes 115, which no branch
			// here handles, so each switch fires once, and the lock message reads 11 or 12.
			gateLocks[levelGrid[currentRoom][player.row][player.col] - 113] = 0;
			lockMessage = (byte)(10 + levelGrid[currentRoom][player.row][player.col] - 112);
			levelGrid[currentRoom][player.row][player.col] = 115;
			playSound(6);
			return 80;
		}
		else if(levelGrid[currentRoom][player.row][player.col] >= 117 && levelGrid[currentRoom][player.row][player.col] <= 120)
		{
			drawTileFrame(player.col, player.row, 14, 3);
			// Switches 117 to 120 open door locks 0 to 3 and become 116, which also fires nothing
			// more; the message reads 21 to 24.
			doorLocks[levelGrid[currentRoom][player.row][player.col] - 117] = 0;
			lockMessage = (byte)(20 + levelGrid[currentRoom][player.row][player.col] - 116);
			levelGrid[currentRoom][player.row][player.col] = 116;
			playSound(6);
			return 81;
		}
		else
		{
			// tile image position of the floor under the player
			int column = levelGrid[currentRoom][player.row][player.col] - 1 >> 3;
			int row = (levelGrid[currentRoom][player.row][player.col] - 1) % 8;
			for(int i = 0; i < 7; i++)
			{
				// A pickup is a roomSlots entry of kind 1 to 9 on this cell; only the first one
				// found is taken in a tick, and kinds 5 to 9 are not collected here.
				if(roomSlots[currentRoom][i].data[0] >= 1 && roomSlots[currentRoom][i].data[0] <= 9 && player.col == roomSlots[currentRoom][i].data[1] && player.row == roomSlots[currentRoom][i].data[2])
				{
					if(roomSlots[currentRoom][i].data[0] == 1)
					{
						// Kind 1 adds 50 bullets to the reserve, up to 250, then redraws the
						// reserve counter in the colour drawStatusRow would use: green while the
						// clip holds bullets, otherwise blinking yellow and orange.
						reserve += 50;
						if(reserve > 250) reserve = 250;
						roomSlots[currentRoom][i].data[0] = 0;
						drawTileFrame(player.col, player.row, column, row);
						if(clip > 0)
						{
							drawStatusBar(59, 167, reserve, 0);
						}
						else if(frame % 2 == 0)
						{
							drawStatusBar(59, 167, reserve, 1);
						}
						else
						{
							drawStatusBar(59, 167, reserve, 2);
						}
						playSound(2);
						return result;
					}
					if(roomSlots[currentRoom][i].data[0] == 2)
					{
						// Kind 2 heals 30 health, up to 200.
						player.health += 30;
						if(player.health > 200) player.health = 200;
						roomSlots[currentRoom][i].data[0] = 0;
						drawTileFrame(player.col, player.row, column, row);
						drawPlayerHealth();
						playSound(2);
						return result;
					}
					if(roomSlots[currentRoom][i].data[0] == 3)
					{
						// Kind 3 adds 300 boost energy, up to 1000, and updates the gauge at once.
						armor += 300;
						if(armor > 1000) armor = 1000;
						armorBar = armor / 10;
						drawArmor();
						roomSlots[currentRoom][i].data[0] = 0;
						drawTileFrame(player.col, player.row, column, row);
						playSound(2);
						return result;
					}
					if(roomSlots[currentRoom][i].data[0] == 4)
					{
						// Kind 4 fills the shield to 100 whatever it held before.
						shield += 100;
						if(shield > 100) shield = 100;
						roomSlots[currentRoom][i].data[0] = 0;
						drawTileFrame(player.col, player.row, column, row);
						drawShield();
						playSound(2);
						return result;
					}
				}
			}
		}
		return result;
	}

	public void takeDamage(int damage)
	{
		// Ignored while the hurt timer runs or the player is dying. Each hit lands 5 less than
		// asked, halved while boosted, and goes to the shield while it holds anything, with any
		// excess over the shield dropped; 20 while boosted takes (20 - 5) >> 1 = 7.
		if(player.hurtTimer == 0 && player.state < 90)
		{
			damage -= 5;
			if(boosted) damage >>= 1;
			if(shield > 0)
			{
				shield -= damage;
				if(shield < 0) shield = 0;
				drawShield();
			}
			else
			{
				player.health -= damage;
				if(player.health < 0) player.health = 0;
				drawPlayerHealth();
			}
			// Death starts state 99 with an explosion; any other hit starts 12 ticks in which
			// further hits are ignored and drawPlayer blinks the sprite.
			if(player.health <= 0)
			{
				player.health = 0;
				player.state = 99;
				player.step = 0;
				spawnEffect(player.x, player.y, player.direction, 0, 2);
			}
			else
			{
				player.hurtTimer = 12;
			}
		}
	}

	public void updatePlayer()
	{
		// in boosted mode each trail segment follows the one ahead of it
		if(boosted)
		{
			player.prevFacing = player.sprite; player.prevX = player.x; player.prevY = player.y;
			for(int i = 0; i < 3; i++)
			{
				trail[i].prevFacing = trail[i].sprite; trail[i].prevX = trail[i].x; trail[i].prevY = trail[i].y;
				if(i == 0) { trail[i].sprite = player.prevFacing; trail[i].x = player.prevX; trail[i].y = player.prevY; }
				else { trail[i].sprite = trail[i - 1].prevFacing; trail[i].x = trail[i - 1].prevX; trail[i].y = trail[i - 1].prevY; }
			}
		}
		if(player.state != 0)
		{
			if(player.state == 5)
			{
				// Walk speed follows stepCount, which handleDirection fixed when the walk began,
				// not the current boost state.
				int speed = 4;
				if(player.stepCount == 2) speed = 8;
				// Speed times stepCount is always one 16-pixel tile, 4 x 4 normally and 8 x 2 when
				// the walk began boosted, so a walk ends exactly on the tile grid even when the
				// boost starts or ends on the way.
				if(player.step == player.stepCount) { player.state = 0; player.step = 0; }
				else
				{
					if(player.direction == 1) { player.y -= speed; }
					else if(player.direction == 2) { player.x += speed; }
					else if(player.direction == 3) { player.y += speed; }
					else if(player.direction == 4) { player.x -= speed; }
				}
			}
			else if(player.state == 99 && player.step == 6)
			{
				// Six steps after death the game-over screen 1900 takes over, with its two
				// pictures loaded here.
				screen = 1900;
				frame = -1;
				redraw = true;
				hudImages[26] = loadImage("/pause0.png");
				hudImages[39] = loadImage("/restart.png");
				// state 100 keeps this branch from running a second time.
				player.state = 100;
			}
		}
		if(player.hurtTimer > 0)
		{
			player.hurtTimer--;
		}
		if(poisonTimer > 0)
		{
			poisonTimer--;
			// Poison takes effect on every fifth tick, shield first and health once the shield is
			// empty, and shows a small puff each time.
			if(poisonTimer % 5 == 0)
			{
				if(shield > 0)
				{
					shield--;
					drawShield();
				}
				else player.health--;
				if(player.health <= 0)
				{
					poisonTimer = 0;
					player.health = 0;
					player.state = 99;
					player.step = 0;
					spawnEffect(player.x, player.y, player.direction, 0, 2);
				}
				drawPlayerHealth();
				spawnEffect(player.x, player.y, player.direction, 0, 3);
			}
		}
		int roomWidth = 160;
		// Rooms are 160 pixels wide in a grid gridCols wide and 40 rooms in total; leaving at
		// one edge places the player just past the opposite edge of the next room, and bullets are
		// cleared so none carry over.
		if(player.direction == 2 && player.x == roomWidth - 8)
		{
			// The right edge is x 152. The player moves to the next room only when this room is
			// not in the last column of the map; otherwise it is held at x 144.
			if(currentRoom % gridCols != gridCols - 1)
			{
				currentRoom++; player.x = -8;
				frame = 0; redraw = true; actorsSpawned = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].param = 0; }
			}
			else { player.x = roomWidth - 16; }
		}
		else if(player.direction == 4 && player.x == -8)
		{
			if(currentRoom % gridCols != 0)
			{
				currentRoom--; player.x = roomWidth - 8; frame = 0; redraw = true; actorsSpawned = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].param = 0; }
			}
			else { player.x = 0; }
		}
		else if(player.direction == 1 && player.y == -8)
		{
			if(currentRoom - gridCols >= 0)
			{
				// Moving up lands at y 136, the trigger position for the bottom edge, so a step
				// down would take the player straight back.
				currentRoom -= gridCols; player.y = 136; frame = 0; redraw = true; actorsSpawned = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].param = 0; }
			}
			else { player.y = 0; }
		}
		else if(player.direction == 3 && player.y == 136)
		{
			// Moving down needs the room below to lie within levelGrid's 40 rooms; the player then
			// starts at y -8.
			if(currentRoom + gridCols < 40)
			{
				currentRoom += gridCols; player.y = -8; frame = 0; redraw = true; actorsSpawned = false;
				for(int i = 0; i < 15; i++)
				{ bullets[i].kind = 0; bullets[i].param = 0; }
			}
			else { player.y = 128; }
		}
		// A room change sets redraw, and then the trail copies are snapped onto the player so the
		// boost trail does not stretch across the room.
		if(redraw)
		{
			for(int i = 0; i < 3; i++)
			{
				trail[i].sprite = player.sprite; trail[i].x = player.x; trail[i].y = player.y;
			}
			// frame 0 skips drawPlayer, which counts the walk's steps, on this tick.
			player.step++;
			return;
		}
	}

	public void drawPlayer()
	{
		int index = 0;
		// Headings 1 to 4 pick strips 0 to 3.
		player.sprite = player.direction - 1;
		// A blink frame draws nothing but still counts a walk's step, so the walk ends on its tile.
		if(player.hurtTimer > 0 && player.hurtTimer % 2 == 0) { if(player.state == 5) player.step++; return; }
		graphics.translate(scrollX, 0);
		if(boosted)
		{
			if(effectFrame <= 3)
			{
				int effectHeight = 32;
				// The boost start effect is 32 pixels square around the player and its height is
				// cut so it stops at y 144.
				if(player.y + 32 >= 144) effectHeight = 144 - (player.y - 8);
				graphics.setClip(player.x - 8, player.y - 8, 32, effectHeight);
				graphics.drawImage(hudImages[11], player.x - 8 - (effectFrame - 1) * 32, player.y - 8, 20);
			}
			int segmentHeight = 16;
			for(int i = 2; i >= 0; i--)
			{
				if((player.x != trail[i].x || player.y != trail[i].y) && trail[i].y < 144)
				{
					if(trail[i].y + 16 > 144) segmentHeight = 144 - trail[i].y;
					graphics.setClip(trail[i].x, trail[i].y, 16, segmentHeight);
					// Trail copy i draws column i of strip 4 + heading, so each copy shows a
					// different frame, and copies resting on the player are skipped.
					graphics.drawImage(boostedSprites[4 + player.sprite], trail[i].x - i * 16, trail[i].y, 20);
				}
			}
		}
		int clipHeight = 16;
		// The clip stops the sprite at y 144; a player at 144 or below, as during a room change,
		// is not drawn.
		if(player.y >= 144) clipHeight = 0;
		else if(player.y + 16 >= 144) clipHeight = 144 - player.y;
		graphics.setClip(player.x, player.y, 16, clipHeight);
		if(player.state == 0) //normal
		{
			if(boosted) graphics.drawImage(boostedSprites[player.sprite], player.x, player.y, 20);
			else graphics.drawImage(playerSprites[player.sprite], player.x, player.y, 20);
		}
		else if(player.state == 2)
		{
			if(boosted) graphics.drawImage(boostedSprites[player.sprite], player.x - 112, player.y, 20);
			else graphics.drawImage(playerSprites[player.sprite], player.x - 112, player.y, 20);
		}
		else if(player.state == 5) //walk
		{
			if(boosted)
			{
				// Walk columns: steps 0 and 2 draw columns 0 and 2 through step times 16, step 1
				// draws column 1 and step 3 or more column 2.
				if(player.step != 0 && player.step != 2)
				{
					if(player.step == 1) graphics.drawImage(boostedSprites[player.sprite], player.x - 16, player.y, 20);
					else graphics.drawImage(boostedSprites[player.sprite], player.x - 32, player.y, 20);
				}
				else graphics.drawImage(boostedSprites[player.sprite], player.x - player.step * 16, player.y, 20);
			}
			else if(player.step != 0 && player.step != 2)
			{
				if(player.step == 1) graphics.drawImage(playerSprites[player.sprite], player.x - 16, player.y, 20);
				else graphics.drawImage(playerSprites[player.sprite], player.x - 32, player.y, 20);
			}
			else graphics.drawImage(playerSprites[player.sprite], player.x - player.step * 16, player.y, 20);
		}
		else if(player.state == 9) //fire
		{
			// Column 6 is the single-shot pose; drawArrow then adds the small hudImages 2 or 3
			// picture at the edge of the cell on the heading side.
			if(boosted) graphics.drawImage(boostedSprites[player.sprite], player.x - 96, player.y, 20);
			else graphics.drawImage(playerSprites[player.sprite], player.x - 96, player.y, 20);
			drawArrow(player.x, player.y, player.direction, 11);
			graphics.translate(-graphics.getTranslateX(), 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The clip counter is drawn in screen coordinates, so the translation and clip are
			// reset around it and scrollX is restored for the rest of the method.
			drawStatusBar(36, 167, clip, 0);
			graphics.translate(scrollX, 0);
		}
		else if(player.state == 10) //fire more
		{
			// Burst fire alternates columns 8 and 9 with frame.
			if(boosted) graphics.drawImage(boostedSprites[player.sprite], player.x - (8 + frame % 2) * 16, player.y, 20);
			else graphics.drawImage(playerSprites[player.sprite], player.x - (8 + frame % 2) * 16, player.y, 20);
			drawArrow(player.x, player.y, player.direction, 9);
			graphics.translate(-graphics.getTranslateX(), 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawStatusBar(36, 167, clip, 0);
			graphics.translate(scrollX, 0);
		}
		else if(player.state == 20) //recharge from reserve
		{
			if(boosted) graphics.drawImage(boostedSprites[player.sprite], player.x - 112, player.y, 20);
			else graphics.drawImage(playerSprites[player.sprite], player.x - 112, player.y, 20);
			// Charge and reserve are pooled and charge is refilled up to weaponStats[4]; with
			// charge 10, reserve 30 and a cap of 25 the result is charge 25, reserve 15.
			if(player.step == weaponStats[6])
			{
				reserve += clip; clip = 0;
				if(reserve < weaponStats[4]) { clip = reserve; reserve = 0; }
				else { clip = weaponStats[4]; reserve -= clip; }
				graphics.translate(-graphics.getTranslateX(), 0);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// drawStatusRow(0) repaints the row green, which ends the empty-clip blink.
				drawStatusRow(0); player.state = 0;
				graphics.translate(scrollX, 0);
			}
		}
		else if(player.state == 99) //death
		{
			if(boosted)
			{
				// Dying shows column 3 for the first three steps, then column 4.
				if(player.step < 3) graphics.drawImage(boostedSprites[player.sprite], player.x - 48, player.y, 20);
				else graphics.drawImage(boostedSprites[player.sprite], player.x - 64, player.y, 20);
			}
			else if(player.step < 3) graphics.drawImage(playerSprites[player.sprite], player.x - 48, player.y, 20);
			else graphics.drawImage(playerSprites[player.sprite], player.x - 64, player.y, 20);
		}
		graphics.translate(-graphics.getTranslateX(), 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// step counts every drawn frame and is set back to 100 past 100000 so it keeps a bounded
		// value.
		player.step++;
		if(player.step > 100000) player.step = 100;
	}

	public void drawArrow(int x, int y, int direction, int offset)
	{
		// offset places the picture along the edge of the 16-pixel cell. The 5-pixel clip picks
		// one column: hudImages 2 and 3 alternate with frame, and the extra image shifts choose
		// columns 0, 2, 1 and 3 for headings 1 to 4.
		if(direction == 1)
		{
			graphics.setClip(x + offset - 2, y - 5, 5, 5);
			graphics.drawImage(hudImages[2 + (frame + 1) % 2], x + offset - 2, y - 5, 20);
		}
		else if(direction == 2)
		{
			graphics.setClip(x + 16, y + offset - 2, 5, 5);
			graphics.drawImage(hudImages[2 + (frame + 1) % 2], x + 16 - 10, y + offset - 2, 20);
		}
		else if(direction == 3)
		{
			// Heading down is skipped when the player is on the bottom row, where the picture
			// would fall on the HUD.
			if(player.y / 16 < 8)
			{
				graphics.setClip(x + (16 - offset - 1) - 2, y + 16, 5, 5);
				graphics.drawImage(hudImages[2 + (frame + 1) % 2], x + (16 - offset - 1) - 2 - 5, y + 16, 20);
			}
		}
		else if(direction == 4)
		{
			graphics.setClip(x - 5, y + (16 - offset - 1) - 2, 5, 5);
			graphics.drawImage(hudImages[2 + (frame + 1) % 2], x - 5 - 15, y + (16 - offset - 1) - 2, 20);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public void drawItems()
	{
		// Paints pickups (kinds 1 to 9) from itemImages and objects (kinds 11 to 19) from
		// objectImages into the room buffer; a pickup of kind k draws column k and an object
		// column k - 10.
		for(int i = 0; i < 7; i++)
		{
			if(roomSlots[currentRoom][i].data[0] >= 1 && roomSlots[currentRoom][i].data[0] <= 9)
			{
				int x = roomSlots[currentRoom][i].data[1] * 16;
				int y = roomSlots[currentRoom][i].data[2] * 16;
				setClipRegion(x, y, 16, 16);
				bufferGraphics.drawImage(itemImages[0], x - roomSlots[currentRoom][i].data[0] * 16, y, 20);
			}
			else if(roomSlots[currentRoom][i].data[0] >= 11 && roomSlots[currentRoom][i].data[0] <= 19)
			{
				int x = roomSlots[currentRoom][i].data[1] * 16;
				int y = roomSlots[currentRoom][i].data[2] * 16;
				setClipRegion(x, y, 16, 16);
				bufferGraphics.drawImage(objectImages[0], x - (roomSlots[currentRoom][i].data[0] - 10) * 16, y, 20);
			}
		}
	}

	public void drawDialog(int page)
	{
		// Draws a three-field dialog page: lines[3p] is the face id and lines[3p+1] and
		// lines[3p+2] are the text. page 0 writes the text and the "OK : Next" hint, and any other
		// page draws only the panel and the face.
		String name = "";
		String text = "";
		int line = 0;
		int panelHeight = 49;
		graphics.setColor(68, 68, 68);
		graphics.fillRect(0, screenHeight - panelHeight, screenWidth, panelHeight);
		graphics.setColor(187, 187, 187);
		graphics.drawRect(0, screenHeight - panelHeight, screenWidth - 1, panelHeight - 1);
		graphics.setColor(0);
		graphics.drawRect(1, screenHeight - panelHeight + 1, screenWidth - 2 - 1, panelHeight - 2 - 1);
		// each dialog entry is three lines: face id, first text line, second text line
		String firstLine = lines[dialogPage * 3 + 1];
		String secondLine = lines[dialogPage * 3 + 2];
		if(page == 0)
		{
			graphics.setColor(16777215);
			drawText(firstLine, 5, screenHeight - panelHeight + 7 - 1, 20);
			drawText(secondLine, 5, screenHeight - panelHeight + 7 + 15 - 1, 20);
			graphics.setColor(16776960);
			drawText("OK : Next", 5, screenHeight - panelHeight + 5 + 30, 20);
		}
		faceImage = null;
		System.gc();
		// Face ids "100" and "4" have no picture; the others load /face<id>.png each call, and the
		// previous picture is dropped first to free memory.
		if(!lines[dialogPage * 3].equals("100") && !lines[dialogPage * 3].equals("4"))
		{
			faceImage = loadImage(new StringBuffer("/face").append(lines[dialogPage * 3]).append(".png").toString());
			graphics.translate(scrollX, 0);
			// The face sits on top of the panel at the right edge of the play area.
			graphics.drawImage(faceImage, 160 - faceImage.getWidth(), screenHeight - panelHeight - faceImage.getHeight(), 20);
			graphics.translate(-graphics.getTranslateX(), 0);
		}
	}
    public void drawDialog() {
        // Four-field version used by the briefing and ending pages: lines[4p] is the speaker id
        // and the next three are text lines, where "a" leaves a line blank. It also redraws the
        // chapter banner and a speaker label above the box.
        int boxY = this.screenHeight - 58;
        int boxHeight = 49;
        int bannerOffset = 20;
        if(this.frame == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, boxY, this.screenWidth, boxHeight);
        }

        this.graphics.setColor(68, 68, 68);
        this.graphics.fillRect(0, boxY, this.screenWidth, boxHeight);
        this.graphics.setColor(187, 187, 187);
        this.graphics.drawRect(0, boxY, this.screenWidth - 1, boxHeight - 1);
        this.graphics.setColor(0);
        this.graphics.drawRect(0 + 1, boxY + 1, this.screenWidth - 0 - 2 - 1, boxHeight - 2 - 1);
        // each dialog entry takes four slots: speaker, then three text lines
        String line1 = this.lines[this.dialogPage * 4 + 1];
        String line2 = this.lines[this.dialogPage * 4 + 2];
        String line3 = this.lines[this.dialogPage * 4 + 3];
        this.graphics.setColor(16777215);
        if(!line1.equals("a")) {
            this.drawText(line1, 0 + 5, boxY + 5 - 1, 20);
        }

        if(!line2.equals("a")) {
            this.drawText(line2, 0 + 5, boxY + 5 + 14 - 1, 20);
        }

        if(!line3.equals("a")) {
            this.drawText(line3, 0 + 5, boxY + 5 + 28 - 1, 20);
        }

        this.graphics.setColor(0);
        // Fills the strip right of the banner with black when the banner is narrower than the
        // screen.
        if((this.screenWidth - this.hudImages[0].getWidth()) / 2 > 0) {
            this.graphics.fillRect(this.screenWidth - this.scrollX, 0 + 26 + bannerOffset - 5, (this.screenWidth - this.hudImages[0].getWidth()) / 2, this.hudImages[0].getHeight());
        }

        this.graphics.fillRect(0, 0 + 26 + bannerOffset + 40, this.screenWidth, boxY - (0 + 26 + bannerOffset + 40));
        this.graphics.setClip(0, 0 + 26 + bannerOffset, this.screenWidth, this.hudImages[0].getHeight());
        this.graphics.drawImage(this.hudImages[0], (this.screenWidth - this.hudImages[0].getWidth()) / 2, 0 + 26 + bannerOffset - 5, 20);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(16777215);
        // Speaker ids 0 and 1 share one label, 2, 3 and 4 each have their own, and any other id
        // gets none.
        if(!this.lines[this.dialogPage * 4].equals("0") && !this.lines[this.dialogPage * 4].equals("1")) {
            if(this.lines[this.dialogPage * 4].equals("2")) {
                this.drawText("J", 2, boxY - 14, 20);
            } else if(this.lines[this.dialogPage * 4].equals("3")) {
                this.drawText("Captain", 2, boxY - 14, 20);
            } else if(this.lines[this.dialogPage * 4].equals("4")) {
                this.drawText("Igor", 2, boxY - 14, 20);
            }
        } else {
            this.drawText("T", 2, boxY - 14, 20);
        }

        this.faceImage = null;
        System.gc();
        if(!this.lines[this.dialogPage * 4].equals("100") && !this.lines[this.dialogPage * 4].equals("4")) {
            this.faceImage = this.loadImage(new StringBuffer("/face").append(this.lines[this.dialogPage * 4]).append(".png").toString());
            this.graphics.drawImage(this.faceImage, this.screenWidth - this.faceImage.getWidth(), boxY - this.faceImage.getHeight(), 20);
        }
    }

    public void animateBars() {
        int startX = 0;
        // The banner band sits 37 pixels above the screen bottom and is as tall as hudImages[0].
        int startY = this.screenHeight - 18 - 17 - 2;
        this.graphics.setColor(0);
        this.graphics.fillRect(0, startY, this.screenWidth, this.hudImages[0].getHeight());
        if(this.frame == 0) {
            // frame 0 resets the wave: rows 0 to 8 start at offsets 0 to 8 moving right, rows 9 to
            // 16 at 7 down to 0 moving left, and each row's tick starts at its index, so lower
            // rows stop sooner.
            for(int row = 0; row < 17; ++row) {
                this.waveTicks[row] = row;
                if(row <= 8) {
                    this.waveOffsets[row] = row;
                    this.waveDirections[row] = 1;
                } else if(row <= 16) {
                    this.waveOffsets[row] = 16 - row;
                    this.waveDirections[row] = -1;
                } else {
                    this.waveOffsets[row] = 7;
                    this.waveDirections[row] = 1;
                }
            }
        }

        // draw the banner two pixel rows at a time, each row shifted by its own wave offset
        for(int row = 0; row < 17; ++row) {
            // Each row clips a 2-pixel slice of the banner at its own offset, so neighbouring
            // slices overlap by one pixel.
            this.graphics.setClip(startX + this.waveOffsets[row], startY + row, this.hudImages[0].getWidth(), 2);
            this.graphics.drawImage(this.hudImages[0], startX + this.waveOffsets[row], startY, 20);
            // Offsets bounce between 0 and 8: reaching 8 turns the row left and reaching 0 turns
            // it right.
            if(this.waveOffsets[row] == 8) {
                this.waveDirections[row] = -1;
            } else if(this.waveOffsets[row] == 0) {
                this.waveDirections[row] = 1;
            }

            // Each row moves only while its tick is below 25, so row r moves 24 - r times and the
            // whole banner settles after 24 frames. Ticks are only reset when frame is 0.
            ++this.waveTicks[row];
            if(this.waveTicks[row] < 25) {
                if(this.waveDirections[row] == 1) {
                    ++this.waveOffsets[row];
                } else if(this.waveDirections[row] == -1) {
                    --this.waveOffsets[row];
                }
            }
        }

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    public void drawBuffer() {
        // Copies the whole room buffer onto the screen at scrollX, which also erases the sprites
        // drawn on the previous tick.
        this.graphics.drawImage(this.bufferImage, this.scrollX, 0, 20);
    }

    public void drawLevel() {

        // Repaints every cell of the current room into the off-screen buffer. 0 and values of 127
        // or more, which are negative as bytes, draw black; any other value v draws sheet (v-1)>>3
        // at column (v-1)%8.
        for(int row = 0; row < 9; ++row) {
            int tileY = row * 16;

            for(int col = 0; col < 10; ++col) {
                int tileX = col * 16;
                boolean fixedFrame = false;
                if(this.levelGrid[this.currentRoom][row][col] != 0 && this.levelGrid[this.currentRoom][row][col] < 127) {
                    if(this.levelGrid[this.currentRoom][row][col] < 127) {
                        int sheet;
                        if(this.levelGrid[this.currentRoom][row][col] >= 101 && this.levelGrid[this.currentRoom][row][col] <= 104) {
                            // An opened door is turned into floor value 1 here, permanently for
                            // this level.
                            if(this.doorLocks[this.levelGrid[this.currentRoom][row][col] - 101] == 0) {
                                this.levelGrid[this.currentRoom][row][col] = 1;
                            }

                            sheet = this.levelGrid[this.currentRoom][row][col] - 1 >> 3;
                        } else if(this.levelGrid[this.currentRoom][row][col] != 97 && this.levelGrid[this.currentRoom][row][col] != 98) {
                            // Event tiles 105 to 112 all draw column 0 of sheet 0, the same
                            // picture as floor value 1.
                            if(this.levelGrid[this.currentRoom][row][col] >= 105 && this.levelGrid[this.currentRoom][row][col] <= 112) {
                                sheet = 0;
                                fixedFrame = true;
                            } else {
                                sheet = this.levelGrid[this.currentRoom][row][col] - 1 >> 3;
                            }
                        } else {
                            // An open gate is turned into 99 or 100, the exit tiles, so from this
                            // redraw on it both looks and acts as an exit.
                            if(this.gateLocks[this.levelGrid[this.currentRoom][row][col] - 97] == 0) {
                                this.levelGrid[this.currentRoom][row][col] += 2;
                            }

                            sheet = this.levelGrid[this.currentRoom][row][col] - 1 >> 3;
                        }

                        int frame;
                        if(fixedFrame == true) {
                            frame = 0;
                        } else {
                            frame = (this.levelGrid[this.currentRoom][row][col] - 1) % 8;
                        }

                        this.setClipRegion(tileX, tileY, 16, 16);
                        this.bufferGraphics.drawImage(this.tileImages[sheet], tileX - frame * 16, tileY, 20);
                    }
                } else {
                    this.setClipRegion(tileX, tileY, 16, 16);
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.fillRect(tileX, tileY, 16, 16);
                }
            }
        }

        this.setClipRegion(0, 0, this.screenWidth, this.screenHeight);
    }

    public void readLevelHeader(String path) {
        // Reads a map header into buffer so that each index equals its file offset: bytes 0 to 3
        // are skipped and bytes 4 and 5 go to gridCols and gridRows, so buffer[0..5] stay 0; then
        // come the fixed fields up to offset 21 and one flag per room.
        InputStream in = this.getClass().getResourceAsStream(path);

        try {
            // 4 skipped bytes, then width and height, then one flag byte per room
            in.skip(4L);
            this.gridCols = in.read();
            this.gridRows = in.read();
            // For a 4 by 3 map that is 22 + 12 = 34 bytes in all, of which 28 are read into
            // buffer[6..33].
            int remaining = 22 + this.gridCols * this.gridRows;
            this.buffer = new byte[remaining];
            int offset = 6;
            remaining -= 6;

            int read;
            // InputStream.read may return fewer bytes than asked, so the loop reads again until
            // all are in.
            for(; remaining != 0; remaining -= read) {
                read = in.read(this.buffer, offset, remaining);
                offset += read;
            }

            in.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadLevel(String path) {
        // The header goes through its own stream; the file is then opened a second time and
        // skipped past the header before the room data.
        this.readLevelHeader(path);
        int roomCount = this.gridCols * this.gridRows;
        this.visitedRooms = null;
        this.visitedRooms = new byte[roomCount];

        for(int room = 0; room < roomCount; ++room) {
            this.visitedRooms[room] = 0;
        }

        try {
            InputStream in = this.getClass().getResourceAsStream(path);

            // skip may skip fewer bytes than asked, so the loop repeats until all 22 header bytes
            // and the room flags are passed.
            for(long toSkip = 22 + roomCount; toSkip > 0L; toSkip -= in.skip(toSkip)) {
                ;
            }

            this.lastDoor = 0;
            this.doorLockColour = 105;

            for(int room = 0; room < roomCount; ++room) {
                // Only rooms whose flag is 0 have 90 tile bytes (9 rows of 10) in the file; other
                // rooms keep whatever levelGrid already held.
                if(this.buffer[22 + room] == 0) {
                    for(int row = 0; row < 9; ++row) {
                        for(int col = 0; col < 10; ++col) {
                            byte tile = (byte)in.read();
                            this.levelGrid[room][row][col] = tile;
                            // lastDoor keeps the highest event tile value seen across the rooms
                            // read.
                            if(tile >= 105 && tile <= 112 && this.lastDoor < tile) {
                                this.lastDoor = tile;
                            }
                        }
                    }
                }
            }

            // The slot data follows the tiles: 7 slots of 5 bytes for every room, including rooms
            // whose flag skipped their tile data.
            this.createRoomSlots();

            for(int room = 0; room < roomCount; ++room) {
                for(int slot = 0; slot < 7; ++slot) {
                    for(int index = 0; index < 5; ++index) {
                        this.roomSlots[room][slot].data[index] = (byte)in.read();
                    }
                }
            }

            in.close();
            // Fills in the pixel positions of pickups now that every slot is read.
            this.updateTileFrames();
            return;
        } catch (Exception e) {
        }
    }

    public void checkCollisions() {
        // Tests the player's 16-pixel box against each actor of kind 21 or above. Live kinds 21,
        // 22, 25 and 38 hurt for 20; kind 23 poisons for 100 ticks and dies; kind 24 explodes for
        // 20 and kinds 27 and 37 for 30; kind 26 hurts for 20 and switches to state 10, unless it
        // is already there or the player is dying.
        for(int i = 0; i < 7; ++i) {
            if(this.actors[i].kind >= 21 && this.player.x < this.actors[i].x + 16 && this.player.x + 16 > this.actors[i].x && this.player.y < this.actors[i].y + 16 && this.player.y + 16 > this.actors[i].y) {
                if(this.actors[i].kind <= 22) {
                    if(this.actors[i].state < 90) {
                        this.takeDamage(20);
                    }
                } else if(this.actors[i].kind == 23) {
                    if(this.actors[i].state < 90) {
                        this.actors[i].state = 99;
                        this.actors[i].step = 0;
                        this.poisonTimer = 100;
                        this.vibrate(10);
                    }
                } else if(this.actors[i].kind == 24) {
                    if(this.actors[i].state < 90) {
                        FrameState touched = this.actors[i];
                        FrameState touchedCopy = this.actors[i];
                        this.roomSlots[this.currentRoom][i].data[0] = 0;
                        touchedCopy.kind = 0;
                        touched.state = 0;
                        this.spawnEffect(this.actors[i].x, this.actors[i].y, 0, 0, 2);
                        this.takeDamage(20);
                    }
                } else if(this.actors[i].kind != 25 && this.actors[i].kind != 38) {
                    if(this.actors[i].kind == 26) {
                        if(this.actors[i].state != 10 && this.player.state != 99) {
                            this.takeDamage(20);
                            this.actors[i].state = 10;
                            this.actors[i].step = 0;
                            this.vibrate(10);
                        }
                    } else if(this.actors[i].kind == 27) {
                        if(this.actors[i].state < 90) {
                            FrameState touched = this.actors[i];
                            FrameState touchedCopy = this.actors[i];
                            this.roomSlots[this.currentRoom][i].data[0] = 0;
                            touchedCopy.kind = 0;
                            touched.state = 0;
                            this.spawnEffect(this.actors[i].x, this.actors[i].y, 0, 0, 2);
                            this.takeDamage(30);
                        }
                    } else if(this.actors[i].kind == 37 && this.actors[i].state < 90) {
                        FrameState touched = this.actors[i];
                        FrameState touchedCopy = this.actors[i];
                        this.roomSlots[this.currentRoom][i].data[0] = 0;
                        touchedCopy.kind = 0;
                        touched.state = 0;
                        this.spawnEffect(this.actors[i].x, this.actors[i].y, 0, 0, 2);
                        this.takeDamage(30);
                    }
                } else if(this.actors[i].state < 90) {
                    this.takeDamage(20);
                }
            }
        }
    }

    public void spawnActors() {
        // On difficulty 3 every enemy gets 50 more health, doubled for types 28 and 29.
        int bonus = 0;
        if(this.difficulty == 3) {
            bonus = 50;
        }

        for(int i = 0; i < 7; ++i) {
            FrameState actor = this.actors[i];
            FrameState actorCopy = this.actors[i];
            // Every slot is cleared first, so slots whose room entry is below 11 stay empty.
            this.actors[i].kind = 0;
            actorCopy.step = 0;
            actor.state = 0;
            this.actors[i].attacked = 0;
            // Entries of 11 and above become actors on their cell, aligned to the grid, in state 1
            // with step 0 so they act on the first tick.
            if(this.roomSlots[this.currentRoom][i].data[0] >= 11) {
                this.actors[i].state = 1;
                this.actors[i].kind = this.roomSlots[this.currentRoom][i].data[0];
                this.actors[i].col = this.actors[i].nextCol = this.roomSlots[this.currentRoom][i].data[1];
                this.actors[i].row = this.actors[i].nextRow = this.roomSlots[this.currentRoom][i].data[2];
                this.actors[i].x = this.actors[i].col * 16;
                this.actors[i].y = this.actors[i].row * 16;
                if(this.actors[i].kind <= 19) {
                    // Objects up to kind 19 get 10 health and no heading.
                    this.actors[i].health = 10;
                } else if(this.actors[i].kind == 26) {
                    this.actors[i].health = 100 + bonus;
                    this.actors[i].direction = this.randomInt(4) + 1;
                } else if(this.actors[i].kind == 21) {
                    if(this.level == 9) {
                        this.actors[i].health = 1200 + bonus;
                        this.actors[i].direction = this.randomInt(4) + 1;
                        // On level 9 the kind-21 entry becomes the boss, kind 38, and bossState 1
                        // holds it until its dialog has been read.
                        this.actors[i].kind = 38;
                        this.bossState = 1;
                    } else {
                        this.actors[i].health = 20 + bonus;
                        this.actors[i].direction = this.randomInt(4) + 1;
                    }
                } else if(this.actors[i].kind == 22) {
                    // On difficulty 1 this type is demoted to 21 but still gets the type-22 health.
                    if(this.difficulty == 1) {
                        this.actors[i].kind = 21;
                    }

                    this.actors[i].health = 30 + bonus;
                    this.actors[i].direction = this.randomInt(4) + 1;
                } else if(this.actors[i].kind == 23) {
                    this.actors[i].health = 60 + bonus;
                    this.actors[i].direction = this.randomInt(4) + 1;
                } else if(this.actors[i].kind == 24) {
                    this.actors[i].health = 40 + bonus;
                    this.actors[i].direction = this.randomInt(4) + 1;
                } else if(this.actors[i].kind == 25) {
                    this.actors[i].health = 50 + bonus;
                    this.actors[i].direction = this.randomInt(4) + 1;
                } else if(this.actors[i].kind == 27) {
                    if(this.level == 5) {
                        // this level turns the spawner into five staggered actors at the same spot
                        for(int j = 0; j < 5; ++j) {
                            // Slots 0 to 4 are overwritten with five kind-37 segments on the
                            // spawner's cell; steps 0 to 4 stagger when each one starts moving.
                            this.actors[j].state = 1;
                            this.actors[j].kind = 37;
                            this.actors[j].col = this.actors[j].nextCol = this.roomSlots[this.currentRoom][i].data[1];
                            this.actors[j].row = this.actors[j].nextRow = this.roomSlots[this.currentRoom][i].data[2];
                            this.actors[j].x = this.actors[j].col * 16;
                            this.actors[j].y = this.actors[j].row * 16;
                            this.actors[j].health = 60 + bonus;
                            this.actors[j].direction = this.randomInt(4) + 1;
                            this.actors[j].step = j * 1;
                        }

                        // i becomes 4 and the loop's ++ moves on to slot 5, so slots 5 and 6 are
                        // still filled from the room.
                        i = 4;
                    } else {
                        this.actors[i].health = 50 + bonus;
                        this.actors[i].direction = this.randomInt(4) + 1;
                    }
                } else if(this.actors[i].kind == 28) {
                    this.actors[i].health = 200 + bonus * 2;
                    this.actors[i].direction = this.randomInt(4) + 1;
                    this.actors[i].step = this.randomInt(5);
                } else if(this.actors[i].kind == 29) {
                    this.actors[i].health = 250 + bonus * 2;
                    this.actors[i].direction = this.randomInt(4) + 1;
                    this.actors[i].step = 0;
                }
            }
        }
    }

    public int distanceToPlayer(int monsterDir, int monsterX, int monsterY) {
        // Casts a ray from the given cell along monsterDir and returns how many cells away the
        // player is, or 0 when the room edge, a wall, gate, door or blocking actor comes first.
        // The neighbouring cell is tested first, at distance 1.
        int distance = 0;
        int stepX = 0;
        int stepY = 0;
        if(monsterDir == 2) {
            stepX = 1;
        } else if(monsterDir == 4) {
            stepX = -1;
        } else if(monsterDir == 1) {
            stepY = -1;
        } else if(monsterDir == 3) {
            stepY = 1;
        }

        while(true) {
            ++distance;
            monsterX += stepX;
            monsterY += stepY;
            if(monsterX < 0 || monsterX > 9 || monsterY < 0 || monsterY > 8) {
                return 0;
            }

            if(this.levelGrid[this.currentRoom][monsterY][monsterX] >= 25 && this.levelGrid[this.currentRoom][monsterY][monsterX] <= 80) {
                return 0;
            }

            if(this.levelGrid[this.currentRoom][monsterY][monsterX] >= 97 && this.levelGrid[this.currentRoom][monsterY][monsterX] <= 98) {
                return 0;
            }

            if(this.levelGrid[this.currentRoom][monsterY][monsterX] >= 101 && this.levelGrid[this.currentRoom][monsterY][monsterX] <= 104) {
                return 0;
            }

            for(int i = 0; i < 7; ++i) {
                // Actors block sight as they block walking, except kinds 21 and 22 in a state
                // above 90; the shooter's own cell is never tested, so it does not block itself.
                if(this.actors[i].kind >= 11 && monsterX == this.actors[i].col && monsterY == this.actors[i].row && (this.actors[i].kind != 21 && this.actors[i].kind != 22 || this.actors[i].state <= 90)) {
                    return 0;
                }
            }

            // The player counts in its current or its next cell, so a player halfway between two
            // cells can be seen in either.
            if(monsterX == this.player.col && monsterY == this.player.row || monsterX == this.player.nextCol && monsterY == this.player.nextRow) {
                if(this.onGrid) {
                    return distance;
                }

                // When the player is off the grid, it must also be less than a tile off the line on the
                // cross axis. For a horizontal check in row 3, that means 32 < y < 64.
                if(monsterDir != 1 && monsterDir != 3) {
                    if(this.player.y > (monsterY - 1) * 16 && this.player.y < (monsterY + 1) * 16) {
                        return distance;
                    }
                } else if(this.player.x > (monsterX - 1) * 16 && this.player.x < (monsterX + 1) * 16) {
                    return distance;
                }
            }
        }
    }

    public int countClearSteps(int monsterDir, int monsterX, int monsterY) {
        // Counts the free cells from the given cell along the direction until the edge, a wall,
        // gate, door, an object up to kind 19 or a kind-28 or 29 actor; other enemies and the
        // player do not stop it. An empty row from column 2 heading right gives 7.
        int freeCells = 0;
        int stepX = 0;
        int stepY = 0;
        if(monsterDir == 2) {
            stepX = 1;
        } else if(monsterDir == 4) {
            stepX = -1;
        } else if(monsterDir == 1) {
            stepY = -1;
        } else if(monsterDir == 3) {
            stepY = 1;
        }

        while(true) {
            monsterX += stepX;
            monsterY += stepY;
            if(monsterX < 0 || monsterX > 9 || monsterY < 0 || monsterY > 8) {
                return freeCells;
            }

            if(this.levelGrid[this.currentRoom][monsterY][monsterX] >= 25 && this.levelGrid[this.currentRoom][monsterY][monsterX] <= 80) {
                return freeCells;
            }

            if(this.levelGrid[this.currentRoom][monsterY][monsterX] >= 97 && this.levelGrid[this.currentRoom][monsterY][monsterX] <= 98) {
                return freeCells;
            }

            if(this.levelGrid[this.currentRoom][monsterY][monsterX] >= 101 && this.levelGrid[this.currentRoom][monsterY][monsterX] <= 104) {
                return freeCells;
            }

            for(int i = 0; i < 7; ++i) {
                if(this.actors[i].kind >= 11 && monsterX == this.actors[i].col && monsterY == this.actors[i].row) {
                    if(this.actors[i].kind <= 19) {
                        return freeCells;
                    }

                    if(this.actors[i].kind == 28 || this.actors[i].kind == 29) {
                        return freeCells;
                    }
                }
            }

            ++freeCells;
        }
    }
	/*!
	 * Runs one step of every enemy's behaviour: picks headings,
	 * attacks the player when in line of sight and advances
	 * the dying and respawn timers.
	 */
	public void updateActors()
	{
		// Exactly seven slots are scanned. actors and roomSlots[currentRoom] both need at least seven
		// entries, since slot a of each is used together.
		for( int a = 0; a < 7; a++ )
		{
			// only enemy types are handled here
			if( actors[a].kind >= 21 )
			{
				// if aligned to the 16 pixel grid...
				if( actors[a].x % 16 == 0 &&
					actors[a].y % 16 == 0 )
				{
					// update real grid coords
					actors[a].col =
						actors[a].nextCol = actors[a].x/16;
					// Rows follow the same rule as columns; both are exact here because the actor
					// is on the grid.
					actors[a].row =
						actors[a].nextRow = actors[a].y/16;
					
					// Kind 21 sees the player along its heading, attacks for two steps, waits, and
					// otherwise roams at 2 pixels a tick.
					if( actors[a].kind == 21 )
					{
						if( actors[a].state != 10 && actors[a].state < 90 )
						{
							// distance is the number of cells to the player along the heading, 0
							// when out of sight; it decides the switch to attacking and the hit
							// chance.
							actors[a].distance = distanceToPlayer(actors[a].direction, actors[a].col, actors[a].row);
							if( actors[a].distance > 0 )
							{
								// An actor in state 1 with step still above 0 finishes its
								// current wait before line of sight can switch it to attacking or
								// roaming.
								if( !( actors[a].state == 1 &&
								       actors[a].step > 0 ) )
								{
									// No new attack starts while the player's state is 99.
									if( player.state != 99 )
									{
										actors[a].state = 10; 
										actors[a].step = 2;
									}
								}
							}
							else if( actors[a].state != 5 )
							{
								if( !( actors[a].state == 1 &&
								       actors[a].step > 0 ) )
								{
									actors[a].state = 5;
									actors[a].step = ( 3 + randomInt(3));
								}
							}
						}
						if( actors[a].state == 1 )
						{
							// A waiting actor turns only once its wait has run out and the cell
							// ahead is blocked; pickDirection mode 0 returns a random open
							// heading.
							if( actors[a].step <= 0 &&
								isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
							{
								actors[a].direction =
									pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
							}
							actors[a].step--;
						}
						else if( actors[a].state == 10 )
						{
							actors[a].step--;
							
							// attackChance is a shared field rewritten before every roll, so it
							// only holds the latest one. Type 21 rolls against 40, or 20 when distance
							// is above 3. A miss spawns an effect instead of dealing damage.
							attackChance = 40;
							if( actors[a].distance > 3 ) attackChance = 20;
							if( randomInt(100) < attackChance )
							{
								// 10 damage, which takeDamage reduces to 5, or 2 while boosted.
								takeDamage(10);
							}
							else spawnEffect(actors[a].col, actors[a].row, actors[a].direction, actors[a].distance, 1);
							
							// Entering state 10 sets step to 2, so the attack lasts two steps
							// before state 1 with a four-step wait.
							if( actors[a].step <= 0 )
							{
								actors[a].state = 1;
								actors[a].step = 4;
							}
							
							spawnParticle(actors[a].x, actors[a].y, actors[a].direction);
							playSound(1);
						}
						else if( actors[a].state == 5 )
						{
							// Roaming ends early in state 1 when isBlocked reports 1 ahead. When
							// the countdown runs out instead, the actor gets state 1 with a
							// two-step wait.
							actors[a].step--;
							if( actors[a].step > 0 )
							{
								// A blocked cell ends the roam at once with a 3 to 5 step wait
								// facing a new heading; otherwise the actor moves 2 pixels, and
								// the off-grid branch carries it on until it is back on the grid.
								if(isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
								{
									actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
									actors[a].state = 1;
									actors[a].step = ( 3 + randomInt(3));
								}
								else moveUnit(a, 2);
							}
							else 
							{
								actors[a].state = 1;
								actors[a].step = 2;
							}
						}
						else if( actors[a].state == 99 )
						{
							// The == test needs step at or below 3 on entering state 99. At 4
							// the tile entry for this slot is cleared and kind becomes 0,
							// which drops the slot out of this method's >= 21 check.
							actors[a].step++;
							if( actors[a].step == 4 )
							{
								roomSlots[currentRoom][a].data[0] = 0;
								actors[a].kind = 0;
								actors[a].state = 0;
							}
						}
					}
					else if( actors[a].kind == 22 )
					{
						if( actors[a].state != 10 && actors[a].state < 90 )
						{
							actors[a].distance = distanceToPlayer(actors[a].direction, actors[a].col, actors[a].row);
							if( actors[a].distance > 0 )
							{
								if( !( actors[a].state == 1 &&
									   actors[a].step > 0 ) )
								{
									if( player.state != 99 )
									{
										// attacked marks that this actor has attacked. From then on
										// state 5 hands over to chooseHeading instead of roaming.
										// This method only ever sets it to 1.
										actors[a].attacked = 1;
										actors[a].state = 10; 
										actors[a].step = 2;
									}
								}
							}
							else if( actors[a].state != 5 )
							{
								if( !( actors[a].state == 1 &&
									   actors[a].step > 0 ) )
								{
									actors[a].state = 5;
									actors[a].step = ( 3 + randomInt(3));
								}
							}
						}
	
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 &&
								isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
							{
								// Kind 22 turns with mode 1, the first open heading clockwise from
								// its current one.
								actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 1);
							}
							actors[a].step--;
						}
						else if( actors[a].state == 10 )
						{
							actors[a].step--;

							attackChance = 50;
							if( actors[a].distance > 4 ) attackChance = 25;
							if( randomInt(100) < attackChance )
							{
								// 17 damage, rolled against 50, or 25 beyond four cells.
								takeDamage(17);
							}
							else spawnEffect(actors[a].col, actors[a].row, actors[a].direction, actors[a].distance, 1);

							if( actors[a].step <= 0 )
							{
								actors[a].state = 1;
								actors[a].step = 4;
							}

							spawnParticle(actors[a].x, actors[a].y, actors[a].direction);
							playSound(1);
						}
						else if( actors[a].state == 5 )
						{
							if( actors[a].attacked == 0 )
							{
								actors[a].step--;
								if( actors[a].step > 0 )
								{
									if(isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
									{
										actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 1);
										actors[a].state = 1;
										actors[a].step = (3 + randomInt(3));
									}
									else moveUnit(a, 2);
								}
								else 
								{
									actors[a].state = 1;
									actors[a].step = 2;
								}
							}
							else chooseHeading(a);
						}
						else if( actors[a].state == 98 )
						{
							// State 99 counts to 50 on the grid, then state 98 counts to 4. The
							// actor then returns to state 5 with health 40, or 140 when campaignClears is
							// above 0.
							actors[a].step++;

							if( actors[a].step == 4 )
							{
								actors[a].state = 5;
								actors[a].step = 2;
								actors[a].health = 40;
								if( campaignClears > 0 )
								{
									actors[a].health += 100;
								}
							}
						}
						else if( actors[a].state == 99 )
						{
							actors[a].step++;

							if( actors[a].step == 50 )
							{
								actors[a].state = 98;
								actors[a].step = 0;
							}
						}
					}
					else if( actors[a].kind == 23 )
					{
						if( actors[a].state < 90 )
						{
							if( actors[a].state != 5 )
							{
								if( !( actors[a].state == 1 &&
									   actors[a].step > 0 ) )
								{
									actors[a].state = 5;
									// Kind 23 never attacks from here; it only roams for 2 to 5
									// steps and waits, and its poison comes from contact in
									// checkCollisions.
									actors[a].step = ( 2 + randomInt(4));
								}
							}
						}
	
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 &&
								isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
							{
								actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
							}
							actors[a].step--;
						}
						else if( actors[a].state == 5 )
						{
							actors[a].step--;
							if( actors[a].step > 0 )
							{
								if(isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
								{
									actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
									actors[a].state = 1;
									actors[a].step = (2 + randomInt(3));
								}
								else moveUnit(a, 2);
							}
							else 
							{
								actors[a].state = 1;
								actors[a].step = 4;
							}
						}
						else if( actors[a].state == 99 )
						{
							actors[a].step++;
							if( actors[a].step == 4 )
							{
								roomSlots[currentRoom][a].data[0] = 0;
								actors[a].kind = 0;
								actors[a].state = 0;
							}
						}
					}
					else if( actors[a].kind == 24 )
					{
						if( actors[a].state < 90 )
						{
							if( actors[a].state != 5 )
							{
								if( !( actors[a].state == 1 &&
									   actors[a].step > 0 ) )
								{
									actors[a].state = 5;
									// Kind 24 roams 4 to 7 steps at 8 pixels a tick, so it crosses
									// a cell in two ticks.
									actors[a].step = (4 + randomInt(4));
								}
							}
						}
	
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 &&
								isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
							{
								actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
							}
							actors[a].step--;
						}
						else if( actors[a].state == 5 )
						{
							actors[a].step--;
							if( actors[a].step > 0 )
							{
								if(isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
								{
									actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
									actors[a].state = 1;
									// step may be 0 here, so the next state-1 step can turn at
									// once.
									actors[a].step = randomInt(3);
								}
								else moveUnit(a, 8);
							}
							else 
							{
								actors[a].state = 1;
								actors[a].step = 4;
							}
						}
					}
					else if( actors[a].kind == 25 )
					{
						if( actors[a].state != 10 && actors[a].state < 90 )
						{
							actors[a].distance = distanceToPlayer(actors[a].direction, actors[a].col, actors[a].row);
							if( actors[a].distance > 0 )
							{
								if( !( actors[a].state == 1 &&
								       actors[a].step > 0 ) )
								{
									if( player.state != 99 )
									{
										actors[a].attacked = 1;
										actors[a].state = 10; 
										
										// Kind 25 attacks for three steps.
										actors[a].step = actors[a].kind == 25 ?
												   3 : 4;
									}
								}
							}
							else if( actors[a].state != 5 )
							{
								if( !( actors[a].state == 1 &&
								       actors[a].step > 0 ) )
								{
									actors[a].state = 5;
									actors[a].step = ( 3 + randomInt(3));
								}
							}
						}
	
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 &&
								isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
							{
								actors[a].direction =
									pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
							}
							actors[a].step--;
						}
						else if( actors[a].state == 10 )
						{
							actors[a].step--;
							
							attackChance = 40;
							if( actors[a].kind == 25 && actors[a].distance > 5 ) attackChance = 20;
							if( randomInt(100) < attackChance )
							{
								if( actors[a].kind == 25 )
								{
									// 25 damage, which takeDamage reduces to 20.
									takeDamage(25);
								}
							}
							else spawnEffect(actors[a].col, actors[a].row, actors[a].direction, actors[a].distance, 1);
	
							if( actors[a].step <= 0 )
							{
								actors[a].state = 1;
								// After attacking, kind 25 waits three steps.
								actors[a].step = 3;
							}
	
							spawnParticle(actors[a].x, actors[a].y, actors[a].direction);
							playSound(1);
						}
						else if( actors[a].state == 5 )
						{
							if( actors[a].attacked == 0 )
							{
								actors[a].step--;
								if( actors[a].step > 0 )
								{
									if(isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
									{
										actors[a].direction = pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
										actors[a].state = 1;
										actors[a].step = (3 + randomInt(3));
									}
									else moveUnit(a, 4);
								}
								else 
								{
									actors[a].state = 1;
									actors[a].step = ( actors[a].kind == 25 ? 2 : 1);
								}
							}
							else chooseHeading(a);
						}
					}
					else if( actors[a].kind == 26 )
					{
						if( actors[a].state == 1 )
						{
							// Type 26 leaves state 1 only when step runs out. pickDirection gets
							// randomInt(5) as its last argument, so its mode varies on every turn.
							if( actors[a].step <= 0 )
							{
								actors[a].direction =
									pickDirection(actors[a].col,
										      actors[a].row,
										      actors[a].direction, randomInt(5));

								// Decremented right after, so step ends this step at 3 +
								// randomInt(5).
								actors[a].step = 4 + randomInt(5);
								actors[a].state = 5;
							}
							actors[a].step--;
						}
						else if( actors[a].state == 5 )
						{
							actors[a].step--;
							if( actors[a].step > 0 )
							{
								if(isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
								{
									actors[a].direction =
									pickDirection(actors[a].col,
										      actors[a].row,
										      actors[a].direction, randomInt(5));
									
									actors[a].state = 1;
									// A blocked turn waits only one step before moving again.
									actors[a].step = 1;
								}
								else moveUnit(a, 4);
							}
							else 
							{
								actors[a].state = 1;
								actors[a].step = 1;
							}
						}
						else if( actors[a].state == 10 )
						{
							// State 10 counts step up to 7. On the grid it then returns to state
							// 1 with a five-step wait; off the grid it goes to state 5 instead.
							actors[a].step++;

							if( actors[a].step == 7 )
							{
								actors[a].state = 1;
								actors[a].step = 5;
							}
						}
					}
					else if( actors[a].kind == 28 )
					{
						if( actors[a].state != 10 && actors[a].state < 90 )
						{
							actors[a].distance = distanceToPlayer(actors[a].direction, actors[a].col, actors[a].row);
							if( actors[a].distance > 0 )
							{
								// Kind 28 never moves: it turns clockwise every 25 waiting steps
								// and keeps attacking while the player stays in line.
								actors[a].state = 10; 
							}
						}
	
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 )
							{
								actors[a].direction =
									pickDirection(actors[a].col, actors[a].row, actors[a].direction, 1);

								// The wait restarts at 25 and is decremented at once, so the next
								// turn comes 25 grid ticks later.
								actors[a].step = 25;
							}
							actors[a].step--;
						}
						
						else if( actors[a].state == 10 )
						{
							// State 10 has no timer for type 28. The attack repeats every step
							// while distanceToPlayer stays above 0, and ends when it drops to 0.
							actors[a].distance = distanceToPlayer(actors[a].direction, actors[a].col, actors[a].row);
							if( actors[a].distance > 0 )
							{
								attackChance = 50;
								if( actors[a].distance > 4 ) attackChance = 25;
								if( randomInt(100) < attackChance )
								{
									// 35 damage, rolled against 50, or 25 when distance is above 4.
									takeDamage(35);
								}
								else spawnEffect(actors[a].col, actors[a].row, actors[a].direction, actors[a].distance, 1);

								playSound(1);
							}
							else actors[a].state = 1;
						}
					}
					else if( actors[a].kind == 29 )
					{
						if( actors[a].state == 1 )
						{
							// State 1 waits step steps (20 after an attack cycle). State 9 then
							// waits 8 more, with sound 5 at its start, before state 10 runs.
							if(--actors[a].step <= 0 )
							{
								actors[a].step = 8;
								actors[a].state = 9;
								playSound(5);
							}
						}
						else if( actors[a].state == 9 )
						{
							if(--actors[a].step <= 0 )
							{
								actors[a].step = 20;
								actors[a].state = 10;
								
								// measure the clear distance in each of the four directions
								for( int b = 0; b < 4; b++ )
								{
									actors[a].beams[b] =
										(byte)countClearSteps(b+1, actors[a].col, actors[a].row);
								}
							}
						}
						else if( actors[a].state == 10 )
						{
							// step starts at 20 and is decremented first. Damage checks
							// therefore run on 19 steps, and the 20th calls measureGauges and
							// returns to state 1.
							actors[a].step--;
							if( actors[a].step > 0 )
							{
								for( int b = 0; b < 4; b++ )
								{
									// Each direction is checked on its own, and every one with a
									// positive distanceToPlayer deals 45 damage in the same step.
									if( actors[a].beams[b] > 0 )
									{
										actors[a].distance = distanceToPlayer(b+1, actors[a].col, actors[a].row);
										if( actors[a].distance > 0 )
										{
											// 45 becomes 40 after takeDamage's reduction, and the
											// 12-tick hurt timer limits how often it can land.
											takeDamage( 45 );
										}
									}
								}
							}
							else
							{
								measureGauges(a);

								actors[a].step = 20;
								actors[a].state = 1;
							}
						}
					}
					else if( actors[a].kind == 37 )
					{
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 )
							{
								// Only the lead in slot 0 picks a heading, and only when
								// isBlocked reports 1 ahead.
								if( a == 0 )
								{
									if( isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
									{
										actors[a].direction =
										pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
									}
								}
								else
								{
									// Followers copy the heading of the segment in the slot before
									// them, so the five segments spawned together move as a chain.
									actors[a].direction = actors[a-1].direction;
								}
								actors[a].state = 5;
								// Moving at once takes the segment off the grid, so this branch
								// runs again only after it has crossed a full cell.
								moveUnit(a, 4);
							}
	
							actors[a].step--;
						}
						else if( actors[a].state == 5 )
						{
							int[] dirs = new int[4];
							int dirCount = 0;
							int dir = actors[a].direction;
							
							// the lead segment picks its own heading,
							// the others copy the heading of the segment ahead
							if( a == 0 )
							{
								// collect the open directions
								for( int d = 0; d < 4; d++ )
								{
									// Tries each direction 1..4 once, starting after the current
									// heading and ending with it. For direction 2, d = 0..3 gives 3, 4,
									// 1, 2. Here isBlocked returning 0 counts as open. Elsewhere
									// a 1 for the heading ahead prompts a new heading.
									int dTest = (dir+d) % 4 + 1;
									if( isBlocked(dTest, actors[a].col, actors[a].row, 1) 
										== 0 )
									{
										dirs[dirCount] = dTest;
										dirCount++;
									}
								}
								// At dead ends and corridors, mode 2 takes the first open heading
								// counter-clockwise, and mode 3 or 4 keeps the heading when it is
								// open and otherwise turns.
								if( dirCount <= 1 )
								{
									actors[a].direction =
									pickDirection(actors[a].col, actors[a].row, actors[a].direction, 2);
								}
								else if( dirCount == 2 )
								{
									actors[a].direction =
									pickDirection(actors[a].col, actors[a].row, actors[a].direction, 3+randomInt(2));
								}
								else if( dirCount >= 3 )
								{
									// junction: steer towards the player
									int found = 0;
									
									if( actors[a].y == player.y )
									{
										// same row: head east or west towards the player
										if( actors[a].x < player.x )
										{
											for( int d = 0; d < dirCount; d++ )
											{
												if( dirs[d] == 2 )
												{
													found = 2;
													break;
												}
											}
											
											if( found > 0 )
												actors[a].direction = found;
											else
												actors[a].direction = (dirs[randomInt(dirCount)]);
										}
										else
										{
											for( int d = 0; d < dirCount; d++ )
											{
												if( dirs[d] == 4 )
												{
													found = 4;
													break;
												}
											}
											
											if( found > 0 )
												actors[a].direction = found;
											else
												actors[a].direction = (dirs[randomInt(dirCount)]);
										}
									}
									else if( actors[a].y < player.y )
									{
										// player is below
										if( actors[a].direction == 1 )
										{
											if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 1);
											}
											else
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 2);
											}
										}
										else if( actors[a].direction == 2 )
										{
											if( actors[a].x == player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 1);
											}
											else if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 3);
											}
											else
											{
												actors[a].direction =
														pickDirection(actors[a].col, 
																	  actors[a].row,
																	  actors[a].direction, 1);
											}
										}
										else if( actors[a].direction == 3 )
										{
											if( actors[a]
											    .x == player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 3);
											}
											else if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 4);
											}
											else
											{
												actors[a].direction =
														pickDirection(actors[a].col, 
																	  actors[a].row,
																	  actors[a].direction, 3);
											}
										}
										else if( actors[a].direction == 4 )
										{
											if( actors[a].x == player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 2);
											}
											else if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 2);
											}
											else
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 4);
											}
										}
									}
									else
									{
										// player is above
										if( actors[a].direction == 1 )
										{
											if( actors[a].x == player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 3);
											}
											else if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 3);
											}
											else
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 4);
											}
										}
										else if( actors[a].direction == 2 )
										{
											if( actors[a].x == player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 2);
											}
											else if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 4);
											}
											else
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 2);
											}
										}
										else if( actors[a].direction == 3 )
										{
											if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 2);
											}
											else
											{
												actors[a].direction =
														pickDirection(actors[a].col, 
																	  actors[a].row,
																	  actors[a].direction, 1);
											}
										}
										else if( actors[a].direction == 4 )
										{
											if( actors[a].x == player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
															  actors[a].direction, 1);
											}
											else if( actors[a].x < player.x )
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 1);
											}
											else
											{
												actors[a].direction =
												pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 3);
											}
										}
									}
								}
								
								moveUnit(a, 4);
							}
							else
							{
								actors[a].direction = actors[a-1].direction;
								moveUnit(a, 4);
							}
							
							actors[a].step--;
						}
					}
					else if( actors[a].kind == 27 )
					{
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 )
							{
								if( isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
								{
									actors[a].direction =
										pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
								}
							}
							// Kind 27 leaves state 1 on its first grid tick and from then on stays
							// in state 5, choosing a heading at every cell.
							actors[a].state = 5;
							actors[a].step--;
							moveUnit(a, 4);
						}
						else if( actors[a].state == 5 )
						{
							int[] dirs = new int[4];
							int dirCount = 0;
							int dir = actors[a].direction;
							
							// collect the open directions
							for( int d = 0; d < 4; d++ )
							{
								// Same rotation as the lead segment: for direction 4 the order is 1, 2,
								// 3, 4.
								int dTest = (dir+d) % 4 + 1;
								if( isBlocked(dTest, actors[a].col, actors[a].row, 1)
										== 0 )
								{
									dirs[dirCount] = dTest;
									dirCount++;
								}
							}
							if( dirCount <= 1 )
							{
								actors[a].direction =
								pickDirection(actors[a].col, actors[a].row, actors[a].direction, 2);
							}
							else if( dirCount == 2 )
							{
								actors[a].direction =
								pickDirection(actors[a].col, actors[a].row, actors[a].direction, 3+randomInt(2));
							}
							else if( dirCount >= 3 )
							{
								// junction: steer towards the player
								int found = 0; 
								if( actors[a].y == player.y )
								{
									// same row: head east or west towards the player
									if( actors[a].x < player.x )
									{
										for( int d = 0; d < dirCount; d++ )
										{
											if( dirs[d] == 2 )
											{
												found = 2;
												break;
											}
										}
										
										if( found > 0 )
											actors[a].direction = found;
										else
											actors[a].direction = (dirs[randomInt(dirCount)]);
									}
									else
									{
										for( int d = 0; d < dirCount; d++ )
										{
											if( dirs[d] == 4 )
											{
												found = 4;
												break;
											}
										}
										
										if( found > 0 )
											actors[a].direction = found;
										else
											actors[a].direction = (dirs[randomInt(dirCount)]);
									}
								}
								else if( actors[a].y < player.y )
								{
									// player is below
									if( actors[a].direction == 1 )
									{
										if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 1);
										}
										else
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 2);
										}
									}
									else if( actors[a].direction == 2 )
									{
										if( actors[a].x == player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 1);
										}
										else if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 3);
										}
										else
										{
											actors[a].direction =
													pickDirection(actors[a].col, 
																  actors[a].row,
																  actors[a].direction, 1);
										}
									}
									else if( actors[a].direction == 3 )
									{
										if( actors[a]
										    .x == player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 3);
										}
										else if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 4);
										}
										else
										{
											actors[a].direction =
													pickDirection(actors[a].col, 
																  actors[a].row,
																  actors[a].direction, 3);
										}
									}
									else if( actors[a].direction == 4 )
									{
										if( actors[a].x == player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 2);
										}
										else if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 2);
										}
										else
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 4);
										}
									}
								}
								else
								{
									// player is above
									if( actors[a].direction == 1 )
									{
										if( actors[a].x == player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 3);
										}
										else if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 3);
										}
										else
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 4);
										}
									}
									else if( actors[a].direction == 2 )
									{
										if( actors[a].x == player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 2);
										}
										else if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 4);
										}
										else
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 2);
										}
									}
									else if( actors[a].direction == 3 )
									{
										if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 2);
										}
										else
										{
											actors[a].direction =
													pickDirection(actors[a].col, 
																  actors[a].row,
																  actors[a].direction, 1);
										}
									}
									else if( actors[a].direction == 4 )
									{
										if( actors[a].x == player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
														  actors[a].direction, 1);
										}
										else if( actors[a].x < player.x )
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 1);
										}
										else
										{
											actors[a].direction =
											pickDirection(actors[a].col, actors[a].row,
													  actors[a].direction, 3);
										}
									}
								}
							}
							moveUnit(a, 4);
						}
					}
					else if( actors[a].kind == 38 && bossState == 2 )
					{
						// The boss acts on the grid only once bossState is 2; before that it
						// stands still.
						if( actors[a].state != 10 && actors[a].state < 90 )
						{
							actors[a].distance = distanceToPlayer(actors[a].direction, actors[a].col, actors[a].row);
							if( actors[a].distance > 0 )
							{
								actors[a].state = 10;
								// step restarts at 0, so the first step in state 10 reads 1 and
								// launches the blast.
								actors[a].step = 0;
							}
							else if( actors[a].state != 5 )
							{
								if( !( actors[a].state == 1 &&
									   actors[a].step > 0 ) )
								{
									actors[a].state = 5;
									actors[a].step = ( 3 + randomInt(3));
								}
							}
						}
	
						if( actors[a].state == 1 )
						{
							if( actors[a].step <= 0 &&
								isBlocked(actors[a].direction, actors[a].col, actors[a].row, 1) == 1 )
							{
								actors[a].direction =
									pickDirection(actors[a].col, actors[a].row, actors[a].direction, 0);
							}
							actors[a].state = 5;
							actors[a].step--;
							moveUnit(a, 4);
						}
						else if( actors[a].state == 10 )
						{
							actors[a].step++;

							if( actors[a].step == 1 )
							{
								bomb.kind = actors[a].direction;
								bomb.x = actors[a].x;
								bomb.y = actors[a].y;
								// param is the number of tiles the blast travels; it stops once
								// frame reaches it.
								bomb.param =
									countClearSteps(actors[a].direction, actors[a].col, actors[a].row);
								bomb.frame = 0;
		
								spawnParticle(actors[a].x, actors[a].y, actors[a].direction);
							}
							else if( actors[a].step == 30 )
							{
								// Thirty steps after the blast was launched the boss resumes with
								// state 1, and the blast may still be moving.
								actors[a].state = 1;
								actors[a].step = 0;
							}
							if( bomb.kind > 0 )
							{
								int dx = 0;
								int dy = 0;
								
								// Direction codes: 1 lowers y, 2 raises x, 3 raises y
								// and 4 lowers x. direction uses the same codes, and so do the b+1
								// values passed in the type-29 loops.
								if( bomb.kind == 1 ) dy = -1;
								else if( bomb.kind == 2 ) dx = 1;
								else if( bomb.kind == 3 ) dy = 1;
								else if( bomb.kind == 4 ) dx = -1;
								
								// advance the blast one tile every second step
								if( actors[a].step % 2 == 0 )
								{
									++bomb.frame;
									// The blast position in pixels is the start plus frame tiles
									// of 16. Starting at x 64 heading 2, frame 3 lands at x
									// 112.
									spawnEffect( bomb.x + bomb.frame * dx * 16,
												bomb.y + bomb.frame * dy * 16,
												actors[a].direction, 0, 2 );
		
									if( bomb.frame == bomb.param ) bomb.kind = 0;
								}
							}
						}
						else if( actors[a].state == 99 )
						{
							// The boss's death opens the ending dialog on screen 4000, with its
							// pages read from /tk_end1.t.
							lines = null;
							screen = 4000;
							frame = -1;
							redraw = true;
							
							resourcePath = "/tk_end1.t";
							lines = splitPipes( readResourceText() );
						}
						else if( actors[a].state == 5 )
						{
							chooseHeading( a );
						}
					}
				}
				else
				{
					// Off the grid
					actors[a].col = actors[a].x/16;
					actors[a].row = actors[a].y/16;
					// col/row round the pixel position down, and nextCol/nextRow give the following
					// cell. For x 40 that is col 2 and nextCol 3.
					actors[a].nextCol = (actors[a].x+16)/16;
					actors[a].nextRow = (actors[a].y+16)/16;
	
					if( actors[a].state < 90 )
					{
						// Type 26 keeps its own state off the grid. Every other type with state
						// below 90 is forced into state 5.
						if( actors[a].kind == 26 )
						{
							if( actors[a].state == 10 )
							{
								actors[a].step++;
		
								if( actors[a].step == 7 )
								{
									actors[a].state = 5;

									actors[a].step = 1 + randomInt(3);
								}
							}
							else moveUnit(a, 4);
						}
						else 
						{
							actors[a].state = 5;
							
							if( actors[a].kind == 21 ||
								actors[a].kind == 22 ||
								actors[a].kind == 23 )
							{
								// Off-grid speeds match each kind's on-grid roam speed, so an
								// actor always reaches the next cell boundary exactly.
								moveUnit(a, 2);
							}
							else if( actors[a].kind == 24 )
							{
								moveUnit(a, 8);
							}
							else if( actors[a].kind == 25 )
							{
								moveUnit(a, 4);
							}
							else if( actors[a].kind == 27 || 
									 actors[a].kind == 37 )
							{
								moveUnit(a, 4);
							}
							else if( actors[a].kind == 38 )
							{
								moveUnit(a, 4);
							}
						}
					}
					else
					{
						if( actors[a].kind == 21 )
						{
							if( actors[a].state == 99 )
							{
								// Dying kinds 21 and 23 keep counting off the grid too, so a death
								// during a move still ends after four steps.
								if( ++actors[a].step == 4 )
								{
									roomSlots[currentRoom][a].data[0] = 0;
									actors[a].kind = 0;
									actors[a].state = 0;
								}
							}
						}
						else if( actors[a].kind == 22 )
						{
							if( actors[a].state == 98 )
							{
								actors[a].step++;

								if( actors[a].step == 4 )
								{
									actors[a].state = 5;
									actors[a].step = 2;
									actors[a].health = 40;
									if( campaignClears > 0 )
									{
										actors[a].health += 100;
									}
								}
							}
							else if( actors[a].state == 99 )
							{
								actors[a].step++;
								
								// Off the grid the revive wait is 40 steps instead of 50.
								if( actors[a].step == 40 )
								{
									actors[a].state = 98;
									actors[a].step = 0;
								}
							}
						}
						else if( actors[a].kind == 23 )
						{
							if( actors[a].state == 99 )
							{
								if( ++actors[a].step == 4 )
								{
									roomSlots[currentRoom][a].data[0] = 0;
									actors[a].kind = 0;
									actors[a].state = 0;
								}
							}
						}
						else if( actors[a].kind == 38 && actors[a].state == 99 )
						{
							lines = null;
							screen = 4000;
							frame = -1;
							redraw = true;
							
							resourcePath = "/tk_end1.t";
							lines = splitPipes( readResourceText() );
						}
					}
				}
			}
		}
	}
	// PICKS A NEW HEADING FOR THE ACTOR, STEERING TOWARD THE PLAYER WHEN SEVERAL WAYS ARE OPEN
	public void chooseHeading(int i) {

		int count;
		int[] dirs;
		int turn, heading, candidate;
		dirs = new int[4];
		count = 0;
		heading = actors[i].direction;

		// COLLECT THE OPEN DIRECTIONS
		for (turn = 0; turn < 4; turn++) {
			// CHECKS ALL FOUR HEADINGS, STARTING ONE CLOCKWISE FROM direction. FOR direction = 1 THE ORDER
			// IS 2, 3, 4, 1.
			candidate = ((heading + turn) % 4) + 1;
			if (isBlocked(candidate, actors[i].col, actors[i].row, 1) == 0) {
				dirs[count] = candidate;
				count++;
			}
		}

		if (count <= 1) { // ONE OPTION

			// MODE 2 TRIES EVERY HEADING BUT direction AND THEN FALLS BACK TO direction. WITH ONE OPENING
			// THE RESULT IS THAT OPENING, AND WITH NONE THE HEADING STAYS direction.
			actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 2);

		} else if (count == 2) { // TWO OPTIONS: COIN FLIP

			actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 3 + randomInt(2));

		} else if (count >= 3) { // THREE OR FOUR OPTIONS: HEAD TOWARD THE PLAYER

			// y IS THE Y POSITION AND x IS THE X POSITION, AS moveUnit SHOWS.
			if (actors[i].y == player.y) { // SAME ROW

				if (actors[i].x < player.x) { // ON THE LEFT
					actors[i].direction = 2;
				} else {
					actors[i].direction = 4; // ON THE RIGHT
				}

				// When the heading toward the player is blocked, pickDirection gets a random mode
				// from 0 to 4, so the fallback differs from turn to turn.
				if (isBlocked(actors[i].direction, actors[i].col, actors[i].row, 1) == 1) {
					actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, randomInt(5));
				}

			} else if (actors[i].x == player.x) { // SAME COL

				if (actors[i].y < player.y) { // ON TOP
					actors[i].direction = 3;
				} else {
					actors[i].direction = 1; // ON THE BOTTOM
				}

				// Same fallback as for a shared row when the way along the column is blocked.
				if (isBlocked(actors[i].direction, actors[i].col, actors[i].row, 1) == 1) {
					actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, randomInt(5));
				}

			} else {

				if (actors[i].y < player.y) // ABOVE
				{

					if (actors[i].direction == 1) { // HEADING UP

						if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 1);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 2);
						}

					} else if (actors[i].direction == 2) { // HEADING RIGHT

						if (actors[i].x == player.x) {
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 1);
						} else if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 3);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 1);
						}

					} else if (actors[i].direction == 3) { // HEADING DOWN

						if (actors[i].x == player.x) {
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 3);
						} else if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 4);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 3);
						}

					} else if (actors[i].direction == 4) { // HEADING LEFT

						if (actors[i].x == player.x) {
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 2);
						} else if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 2);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 4);
						}

					}

				} else { // BELOW

					if (actors[i].direction == 1) { // HEADING UP

						if (actors[i].x == player.x) {
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 3);
						} else if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 3);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 4);
						}

					} else if (actors[i].direction == 2) { // HEADING RIGHT

						if (actors[i].x == player.x) {
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 2);
						} else if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 4);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 2);
						}

					} else if (actors[i].direction == 3) { // HEADING DOWN

						if (actors[i].x == player.x) {
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 1);
						} else if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 2);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 1);
						}

					} else if (actors[i].direction == 4) { // HEADING LEFT

						if (actors[i].x == player.x) {
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 1);
						} else if (actors[i].x < player.x) { // LEFT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 1);
						} else { // RIGHT
							actors[i].direction = pickDirection(actors[i].col, actors[i].row, actors[i].direction, 3);
						}

					}

				}

			}

		}

		// A POSITIVE DISTANCE STARTS THE state 10 STATE WITH step AT ZERO. OTHERWISE TYPES 38, 22
		// AND 25 ARE NUDGED BY A STEP THAT DEPENDS ON THE TYPE, AND ALL OTHER TYPES STAY WHERE
		// THEY ARE.
		actors[i].distance = distanceToPlayer(actors[i].direction, actors[i].col, actors[i].row);
		if (actors[i].distance > 0) {
			actors[i].state = 10;
			actors[i].step = 0; // START OFF AT ZERO
		} else {
			if (actors[i].kind == 38) {
				moveUnit(i, 4);
			} else if (actors[i].kind == 22) {
				moveUnit(i, 2);
			} else if (actors[i].kind == 25) {
				moveUnit(i, 4);
			}
		}

	}

	/**
	 * MOVES ACTOR index BY pixels ALONG direction. UP AND LEFT SUBTRACT. A direction OUTSIDE 1..4 LEAVES THE ACTOR IN
	 * PLACE.
	 */
	public void moveUnit(int index, int pixels) {
		if (actors[index].direction == 1) {
			actors[index].y -= pixels;
		} else if (actors[index].direction == 2) {
			actors[index].x += pixels;
		} else if (actors[index].direction == 3) {
			actors[index].y += pixels;
		} else if (actors[index].direction == 4) {
			actors[index].x -= pixels;
		}
	}

	// RETURNS AN OPEN HEADING (1 UP, 2 RIGHT, 3 DOWN, 4 LEFT) BY THE GIVEN SEARCH MODE
	public int pickDirection(int col, int row, int heading, int mode) {

		int dir;
		dir = 0;

		if (mode == 0) { // RANDOM OPEN DIRECTION
			do {
				dir = randomInt(4) + 1;
			} while (isBlocked(dir, col, row, 1) != 0);
			return dir;
		} else if (mode == 1) { // CLOCKWISE PREFERENCE

			dir = heading;
			int i;
			for (i = 0; i < 3; i++) {
				// SKIPS heading ITSELF: FOR heading = 1 THIS TRIES 2, 3, 4. IF ALL OF THEM ARE BLOCKED, heading IS
				// RETURNED EVEN IF IT IS BLOCKED TOO.
				dir = ((heading + i) % 4) + 1;
				if (isBlocked(dir, col, row, 1) == 0) {
					return dir;
				}
			}
			return heading;

		} else if (mode == 2) { // COUNTER-CLOCKWISE PREFERENCE

			dir = heading;
			int i;
			for (i = 1; i < 4; i++) {
				// ALSO SKIPS heading: FOR heading = 1 THIS TRIES 4, 3, 2. heading + 3 - i NEVER DROPS BELOW heading, SO %
				// NEVER GETS A NEGATIVE VALUE.
				dir = ((heading + 3 - i) % 4) + 1;
				if (isBlocked(dir, col, row, 1) == 0) {
					return dir;
				}
			}
			return heading;

		} else if (mode == 3) { // KEEP HEADING, THEN CLOCKWISE

			dir = heading;
			int i;
			for (i = 0; i < 4; i++) {
				// i = 0 WRAPS BACK TO heading ITSELF, THEN THE SEARCH TURNS CLOCKWISE. FOR heading = 1 THE
				// ORDER IS 1, 2, 3, 4.
				dir = ((heading + (3 + i)) % 4) + 1;
				if (isBlocked(dir, col, row, 1) == 0) {
					return dir;
				}
			}
			return heading;

		} else if (mode == 4) { // KEEP HEADING, THEN COUNTER-CLOCKWISE

			dir = heading;
			int i;
			for (i = 0; i < 4; i++) {
				// i = 0 GIVES heading, THEN EACH STEP TURNS ONE MORE COUNTER-CLOCKWISE. FOR heading = 1 THE
				// ORDER IS 1, 4, 3, 2.
				dir = (((heading + (3 - i)) % 4) + 1);
				if (isBlocked(dir, col, row, 1) == 0) {
					return dir;
				}
			}
			return heading;

		}

		return dir;
	}

	public void renderBoard() {

		int i;

		// Draws the actors over the buffered room in two passes, each clipped to its 16-pixel cell
		// and shifted by scrollX: first kind 26, then every kind from 21 up by its own branch.
		graphics.translate(scrollX, 0);
		for (i = 0; i < 7; i++) {

			if (actors[i].kind == 26) {

				graphics.setClip(actors[i].x, actors[i].y, 16, 16);
				// Kind 26 walks with columns 0 to 2 of tile sheet 0 and uses sprite strip 8 in
				// state 10: step 1 draws column 1, step 2 column 3, and steps 3 to 6 columns 3
				// down to 0.
				actors[i].sprite = 8;

				if (actors[i].state == 1 || actors[i].state == 5) {

					graphics.setClip(actors[i].x, actors[i].y, 16, 16);
					graphics.drawImage(tileImages[0], actors[i].x - ((frame % 3) * 16), actors[i].y,
							Graphics.TOP | Graphics.LEFT);

				} else if (actors[i].state == 10) {

					graphics.setClip(actors[i].x, actors[i].y, 16, 16);

					if (actors[i].step == 1) {
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - 16, actors[i].y,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].step == 2) {
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - 48, actors[i].y,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].step >= 3 && actors[i].step <= 6) {
						// step 3 TO 6 PLAYS COLUMNS 3 DOWN TO 0. OTHER VALUES OF step DRAW
						// NOTHING.
						graphics.drawImage(spriteImages[actors[i].sprite],
								actors[i].x - ((6 - actors[i].step) * 16), actors[i].y,
								Graphics.TOP | Graphics.LEFT);
					}

				}

			}

		}

		// RESET TRANSLATION AND CLIP TO THE FULL CANVAS
		graphics.translate(-graphics.getTranslateX(), 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// DRAW OBJECTS
		for (i = 0; i < 7; i++) {

			if (actors[i].kind >= 21) {

				graphics.translate(scrollX, 0);
				graphics.setClip(actors[i].x, actors[i].y, 16, 16);

				if (actors[i].kind == 21) {

					// HEADINGS 1..4 PICK SPRITES 0..3, SO direction MUST NOT BE 0 HERE.
					actors[i].sprite = actors[i].direction - 1;

					if (actors[i].state == 1) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].state == 5) {

						drawSprite(i);

					} else if (actors[i].state == 10) {

						// Attacking kinds 21 and 22 alternate columns 3 and 4 with frame.
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - ((3 + (frame % 2)) * 16),
								actors[i].y, Graphics.TOP | Graphics.LEFT);

						drawArrow(actors[i].x, actors[i].y, actors[i].direction, 9);

					} else if (actors[i].state == 99) {

						actors[i].sprite = 0;
						// THERE IS NO CAP HERE: THE COLUMN IS 4 + step AND KEEPS MOVING WHILE
						// step GROWS.
						graphics.drawImage(spriteImages[actors[i].sprite],
								actors[i].x - ((4 + actors[i].step) * 16), actors[i].y,
								Graphics.TOP | Graphics.LEFT);
					}

				} else if (actors[i].kind == 22) {

					actors[i].sprite = actors[i].direction - 1;

					if (actors[i].state == 1) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].state == 5) {

						drawSprite(i);

					} else if (actors[i].state == 10) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - ((3 + (frame % 2)) * 16),
								actors[i].y, Graphics.TOP | Graphics.LEFT);

						drawArrow(actors[i].x, actors[i].y, actors[i].direction, 9);

					} else if (actors[i].state == 98) {
						actors[i].sprite = 0;

						// THE COLUMN COUNTS DOWN FROM 8 TO 5 AS step GOES FROM 0 TO 3. FROM
						// step = 4 ON, NOTHING IS DRAWN.
						if (actors[i].step < 4) {
							graphics.drawImage(spriteImages[actors[i].sprite],
									actors[i].x - ((8 - actors[i].step) * 16), actors[i].y,
									Graphics.TOP | Graphics.LEFT);
						}
					} else if (actors[i].state == 99) {

						actors[i].sprite = 0;
						// COLUMNS 4 TO 7 AS step GOES FROM 0 TO 3, THEN THE IMAGE HOLDS ON
						// COLUMN 7.
						if (actors[i].step < 4) {
							graphics.drawImage(spriteImages[actors[i].sprite],
									actors[i].x - ((4 + actors[i].step) * 16), actors[i].y,
									Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - (7 * 16),
									actors[i].y, Graphics.TOP | Graphics.LEFT);
						}
					}

				} else if (actors[i].kind == 23) {

					// Kind 23 uses strip 12 whatever its heading.
					actors[i].sprite = 12;

					if (actors[i].state == 1) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].state == 5) {

						drawSprite(i);

					} else if (actors[i].state == 99) {

						// COLUMN 3 FOR step 0 AND 1, COLUMN 4 FOR 2 TO 4, AND NOTHING AFTER
						// THAT.
						if (actors[i].step < 2) {
							graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - (3 * 16),
									actors[i].y, Graphics.TOP | Graphics.LEFT);
						} else if (actors[i].step < 5) {
							graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - (4 * 16),
									actors[i].y, Graphics.TOP | Graphics.LEFT);
						}

					}

				}

				else if (actors[i].kind == 24) {

					actors[i].sprite = 13;

					if (actors[i].state == 1 || actors[i].state == 5) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - ((frame % 3) * 16),
								actors[i].y, Graphics.TOP | Graphics.LEFT);

					}

				}

				else if (actors[i].kind == 25) {

					int w;
					w = 4;
					if (actors[i].kind == 26) {
						w = 8;
					}

					// w stays 4 for kind 25, so the strip is 4 plus heading minus 1, strips 4 to
					// 7.
					actors[i].sprite = w + (actors[i].direction - 1);

					if (actors[i].state == 1) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].state == 5) {

						drawSprite(i);

					} else if (actors[i].state == 10) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - ((3 + (frame % 2)) * 16),
								actors[i].y, Graphics.TOP | Graphics.LEFT);

						drawArrow(actors[i].x, actors[i].y, actors[i].direction, 10);

					}

				}

				else if (actors[i].kind == 27 || actors[i].kind == 37) {

					// SPRITE 17 FOR UP/DOWN, 18 FOR RIGHT/LEFT
					actors[i].sprite = 17 + ((actors[i].direction - 1) % 2);

					if (actors[i].state == 1) {
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].state == 5) {
						// Headings 1 and 4 play the four columns forward and headings 2 and 3
						// backward.
						if (actors[i].direction == 1 || actors[i].direction == 4) {
							graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - ((frame % 4) * 16),
									actors[i].y, Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(spriteImages[actors[i].sprite],
									actors[i].x - ((3 - (frame % 4)) * 16), actors[i].y,
									Graphics.TOP | Graphics.LEFT);
						}
					}

				}

				else if (actors[i].kind == 28) {

					actors[i].sprite = 21;

					if (actors[i].state == 1) {
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);
					} else if (actors[i].state == 10) {
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);
						drawArrow(actors[i].x, actors[i].y, actors[i].direction, 7);
					}

					// SHORT BAR TOWARD THE HEADING
					graphics.setColor(0);
					// EACH BAR IS 2 BY 8 PIXELS AND RUNS FROM THE CELL CENTRE TO THE EDGE ON THE
					// HEADING SIDE. IT IS DRAWN AFTER THE SPRITE SO IT STAYS ON TOP, WHATEVER state
					// IS.
					if (actors[i].direction == 1) {

						graphics.fillRect(actors[i].x + 7, actors[i].y + 0, 2, 8);

					} else if (actors[i].direction == 2) {

						graphics.fillRect(actors[i].x + 8, actors[i].y + 7, 8, 2);

					} else if (actors[i].direction == 3) {

						graphics.fillRect(actors[i].x + 7, actors[i].y + 8, 2, 8);

					} else if (actors[i].direction == 4) {

						graphics.fillRect(actors[i].x + 0, actors[i].y + 7, 8, 2);

					}

				}

				else if (actors[i].kind == 29) {

					actors[i].sprite = 21;

					if (actors[i].state == 1) {

						// Kind 29 draws column 1 of strip 21 in every state, while kind 28 draws
						// column 0 of the same strip.
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - 16, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

					}

					else if (actors[i].state == 9) {

						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - 16, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

						// While charging, strip 22 plays four columns on top of the body.
						graphics.drawImage(spriteImages[22], actors[i].x - ((frame % 4) * 16), actors[i].y,
								Graphics.TOP | Graphics.LEFT);

					}

					else if (actors[i].state == 10) {
						graphics.drawImage(spriteImages[actors[i].sprite], actors[i].x - 16, actors[i].y,
								Graphics.TOP | Graphics.LEFT);
						graphics.setClip(0, 0, screenWidth, screenHeight);
						// The beams reach beyond the cell, so the clip opens to the whole screen
						// first while the scrollX translation stays in place.
						drawGauges(i);

					}

				}

				else if (actors[i].kind == 38) {

					actors[i].sprite = actors[i].direction - 1;

					if (actors[i].state == 1) {

						graphics.drawImage(bossSprites[actors[i].sprite], actors[i].x, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

					} else if (actors[i].state == 5) {

						// The walking boss shows columns 0, 1, 0 and 2 over four frames.
						if (frame % 4 == 0 || frame % 4 == 2) {
							graphics.drawImage(bossSprites[actors[i].sprite], actors[i].x, actors[i].y,
									Graphics.TOP | Graphics.LEFT);
						} else if (frame % 4 == 1) {
							graphics.drawImage(bossSprites[actors[i].sprite], actors[i].x - 16, actors[i].y,
									Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.drawImage(bossSprites[actors[i].sprite], actors[i].x - 32, actors[i].y,
									Graphics.TOP | Graphics.LEFT);
						}

					} else if (actors[i].state == 10) {
						graphics.drawImage(bossSprites[actors[i].sprite], actors[i].x - 48, actors[i].y,
								Graphics.TOP | Graphics.LEFT);

						// THE ARROW SHOWS ONLY WHILE step IS 1.
						if (actors[i].step == 1) {
							drawArrow(actors[i].x, actors[i].y, actors[i].direction, 9);

						}

					} else if (actors[i].state == 99) {

						graphics.drawImage(bossSprites[actors[i].sprite], actors[i].x - (7 * 16), actors[i].y,
								Graphics.TOP | Graphics.LEFT);
					}

				}

				graphics.translate(-graphics.getTranslateX(), 0);

			}

		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

	}

	public void measureGauges(int i) {

		int length;

		if (actors[i].beams[0] > 0) {

			length = (actors[i].beams[0] * 16);

		}

		if (actors[i].beams[1] > 0) {

			length = (actors[i].beams[1] * 16);

		}

		if (actors[i].beams[2] > 0) {

			length = (actors[i].beams[2] * 16);

		}

		if (actors[i].beams[3] > 0) {

			length = (actors[i].beams[3] * 16);

		}

	}

	/**
	 * EACH beams ENTRY ABOVE ZERO DRAWS A BEAM OUT FROM THE CELL EDGE. ENTRIES COUNT 16-PIXEL
	 * CELLS, SO beams[1] = 3 GIVES A 48-PIXEL BEAM STARTING AT x + 16. ZERO OR NEGATIVE
	 * ENTRIES DRAW NOTHING.
	 */
	public void drawGauges(int i) {
		int length;

		// ONE BEAM PER DIRECTION (UP, RIGHT, DOWN, LEFT); THICKER AS step GROWS

		graphics.setColor(255, 0, 0);
		if (actors[i].beams[0] > 0) {

			length = (actors[i].beams[0] * 16);

			// step ABOVE 4 GIVES A 5-PIXEL RED BAND WITH A 3-PIXEL WHITE CORE. 3 OR 4 GIVES 3
			// RED PIXELS WITH 1 WHITE. LOWER VALUES GIVE A SINGLE RED LINE.
			if (actors[i].step > 4) {
				// The up beam ends at the top edge of the cell and reaches length pixels above it.
				graphics.fillRect(actors[i].x + 6, actors[i].y - length, 5, length);
				graphics.setColor(0xffffff);
				graphics.fillRect(actors[i].x + 7, actors[i].y - length, 3, length);
			} else if (actors[i].step > 2) {
				graphics.fillRect(actors[i].x + 7, actors[i].y - length, 3, length);
				graphics.setColor(0xffffff);
				graphics.fillRect(actors[i].x + 8, actors[i].y - length, 1, length);
			} else {
				graphics.fillRect(actors[i].x + 8, actors[i].y - length, 1, length);
			}

		}

		graphics.setColor(255, 0, 0);
		if (actors[i].beams[1] > 0) {

			length = (actors[i].beams[1] * 16);

			if (actors[i].step > 4) {
				graphics.fillRect(actors[i].x + 16, actors[i].y + 6, length, 5);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].x + 16, actors[i].y + 7, length, 3);
			} else if (actors[i].step > 2) {
				graphics.fillRect(actors[i].x + 16, actors[i].y + 7, length, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].x + 16, actors[i].y + 8, length, 1);
			} else {
				graphics.fillRect(actors[i].x + 16, actors[i].y + 8, length, 1);
			}

		}

		graphics.setColor(255, 0, 0);
		if (actors[i].beams[2] > 0) {

			length = (actors[i].beams[2] * 16);

			if (actors[i].step > 4) {
				graphics.fillRect(actors[i].x + 6, actors[i].y + 16, 5, length);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].x + 7, actors[i].y + 16, 3, length);
			} else if (actors[i].step > 2) {
				graphics.fillRect(actors[i].x + 7, actors[i].y + 16, 3, length);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].x + 8, actors[i].y + 16, 1, length);
			} else {
				graphics.fillRect(actors[i].x + 8, actors[i].y + 16, 1, length);
			}

		}

		graphics.setColor(255, 0, 0);
		if (actors[i].beams[3] > 0) {

			length = (actors[i].beams[3] * 16);

			if (actors[i].step > 4) {
				graphics.fillRect(actors[i].x - length, actors[i].y + 6, length, 5);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].x - length, actors[i].y + 7, length, 3);
			} else if (actors[i].step > 2) {
				graphics.fillRect(actors[i].x - length, actors[i].y + 7, length, 3);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(actors[i].x - length, actors[i].y + 8, length, 1);
			} else {
				graphics.fillRect(actors[i].x - length, actors[i].y + 8, length, 1);
			}

		}

	}

    public void drawSprite( int index ) {
        // Walking frames for renderBoard: kinds up to 22 alternate columns 1 and 2 with frame, and
        // kinds 23 to 27 and kind 37 cycle columns 0, 1, 0, 2.
        int cycle = frame % 4;
        if ( actors[index].kind <= 22 ) {
            graphics.drawImage( spriteImages[actors[index].sprite], actors[index].x - ( 1 + frame % 2 ) * 16, actors[index].y, 20 );
        }
        else if ( actors[index].kind >= 23 && actors[index].kind <= 27 ) {
            if ( cycle == 0 || cycle == 2 ) {
                graphics.drawImage( spriteImages[actors[index].sprite], actors[index].x + 0, actors[index].y, 20 );
            }
            else if ( cycle == 1 ) {
                graphics.drawImage( spriteImages[actors[index].sprite], actors[index].x - 16, actors[index].y, 20 );
            }
            else {
                graphics.drawImage( spriteImages[actors[index].sprite], actors[index].x - 32, actors[index].y, 20 );
            }
        }
        else if ( actors[index].kind == 37 ) {
            if ( cycle == 0 || cycle == 2 ) {
                graphics.drawImage( spriteImages[actors[index].sprite], actors[index].x + 0, actors[index].y, 20 );
            }
            else if ( cycle == 1 ) {
                graphics.drawImage( spriteImages[actors[index].sprite], actors[index].x - 16, actors[index].y, 20 );
            }
            else {
                graphics.drawImage( spriteImages[actors[index].sprite], actors[index].x - 32, actors[index].y, 20 );
            }
        }
        return;
    }

    public void updateTileFrames() {
        int total = gridCols * gridRows;
        // The room index runs to gridCols*gridRows, so roomSlots needs that many rooms of at least 7
        // slots.
        for ( int room = 0; room < total; ++room )
            for ( int slot = 0; slot < 7; ++slot )
                if ( roomSlots[room][slot].data[0] >= 1 && roomSlots[room][slot].data[0] <= 9 ) {
                    // Stores 16 times the pickup's column and row, its pixel position, cast to
                    // byte in data[3] and data[4].
                    roomSlots[room][slot].data[3] = ( byte )( roomSlots[room][slot].data[1] * 16 );
                    roomSlots[room][slot].data[4] = ( byte )( roomSlots[room][slot].data[2] * 16 );
                }
        return;
    }

    private void drawCorners() {
        // Puts hudImages[1] in the four corners of the screen, 2 pixels in from the left and top
        // and 5 from the right and bottom.
        graphics.drawImage( hudImages[1], 2, 2, 20 );
        graphics.drawImage( hudImages[1], screenWidth - 5, 2, 20 );
        graphics.drawImage( hudImages[1], 2, screenHeight - 5, 20 );
        graphics.drawImage( hudImages[1], screenWidth - 5, screenHeight - 5, 20 );
        return;
    }

    public void drawHud() {
        // Paints the panel below the room, from y 144 to the bottom of the screen: three boxes
        // with their icons, the gun picture and the status row, plus a button strip at the bottom
        // when the screen is at least 202 pixels high.
        int top = 0;
        final int panelTop = 144;
        final int panelHeight = screenHeight - panelTop;
        graphics.setColor( 0 );
        graphics.fillRect( 0, panelTop, 160, panelHeight );
        if ( screenHeight >= 202 ) {
            graphics.setColor( 11, 73, 0 );
            graphics.fillRect( 0, screenHeight - 10, screenWidth, 1 );
            graphics.drawImage( hudImages[23], 1, screenHeight - 8, 20 );
            graphics.drawImage( hudImages[24], screenWidth - hudImages[24].getWidth() - 2, screenHeight - 8, 20 );
        }
        graphics.translate( scrollX, 0 );
        graphics.setColor( 136, 136, 136 );
        graphics.drawRect( 0, panelTop, 159, 33 );
        graphics.setColor( 11, 73, 0 );
        graphics.fillRect( 2, panelTop + 2, 26, 18 );
        graphics.fillRect( 29, panelTop + 2, 26, 18 );
        graphics.fillRect( 56, panelTop + 2, 26, 18 );
        graphics.drawImage( hudImages[20], 22, panelTop + 12, 20 );
        graphics.drawImage( hudImages[20], 49, panelTop + 12, 20 );
        graphics.drawImage( hudImages[20], 76, panelTop + 12, 20 );
        graphics.setColor( 0, 182, 0 );
        graphics.fillRect( 2, panelTop + 21, 3, 11 );
        graphics.fillRect( 80, panelTop + 21, 3, 11 );
        graphics.drawImage( hudImages[17], 12, panelTop + 4, 20 );
        graphics.drawImage( hudImages[18], 38, panelTop + 4, 20 );
        graphics.drawImage( hudImages[19], 66, panelTop + 4, 20 );
        graphics.drawImage( gunImage, 83, panelTop + 2, 20 );
        if ( screenHeight >= 202 && screenHeight < 222 ) {
            // Centres the scanner row between the 34-pixel panel and the 10-pixel bottom strip.
            // For screenHeight 208 and a 14-pixel image that is 178 + (64-34-10-14)/2 = 181. Below
            // 202, scannerY keeps its previous value.
            scannerY = panelTop + 34 + ( panelHeight - 34 - 10 - hudImages[25].getHeight() ) / 2;
        }
        else if ( screenHeight >= 222 ) {
            scannerY = panelTop + 34 + ( panelHeight - 34 - 10 - 17 - hudImages[25].getHeight() ) / 2;
            graphics.drawImage( frameImages[4], 0, screenHeight - 10 - 17, 20 );
        }
        graphics.translate( -graphics.getTranslateX(), 0 );
        // The values come from their own methods, which other code also calls to refresh a single
        // box.
        drawStatusRow( 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        drawPlayerHealth();
        drawArmor();
        drawShield();
        return;
    }

    public void drawStatusRow( int mode ) {
        graphics.translate( scrollX, 0 );
        // Mode 0 draws green, 1 yellow and any other value orange, and the clip and reserve
        // counters are redrawn in the same colour.
        if ( mode == 0 ) {
            graphics.setColor( 0, 146, 0 );
        }
        else if ( mode == 1 ) {
            graphics.setColor( 255, 255, 0 );
        }
        else {
            graphics.setColor( 255, 150, 0 );
        }
        graphics.fillRect( 5, 165, 75, 11 );
        graphics.drawImage( hudImages[22], 10, 168, 20 );
        graphics.drawImage( hudImages[21], 54, 167, 20 );
        graphics.translate( -graphics.getTranslateX(), 0 );
        drawStatusBar( 36, 167, clip, mode );
        drawStatusBar( 59, 167, reserve, mode );
        return;
    }

    public void drawPlayerHealth() {
        graphics.translate( scrollX, 0 );
        graphics.setColor( 11, 73, 0 );
        // Clears the 17 by 7 digit area of the first box and writes health as three digits.
        graphics.fillRect( 4, 156, 17, 7 );
        drawThreeDigits( hudImages[8], 4, 156, player.health );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawArmor() {
        graphics.translate( scrollX, 0 );
        graphics.setColor( 11, 73, 0 );
        graphics.fillRect( 31, 156, 17, 7 );
        drawThreeDigits( hudImages[8], 31, 156, armorBar );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawShield() {
        graphics.translate( scrollX, 0 );
        graphics.setColor( 11, 73, 0 );
        graphics.fillRect( 58, 156, 17, 7 );
        drawThreeDigits( hudImages[8], 58, 156, shield );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawStatusBar( int x, int y, int value, int mode ) {
        graphics.translate( scrollX, 0 );
        // A mode outside 0 to 2 keeps whatever colour was set last.
        if ( mode == 0 ) {
            graphics.setColor( 0, 146, 0 );
        }
        else if ( mode == 1 ) {
            graphics.setColor( 255, 255, 0 );
        }
        else if ( mode == 2 ) {
            graphics.setColor( 255, 150, 0 );
        }
        graphics.fillRect( x, y, 17, 7 );
        drawThreeDigits( hudImages[8], x, y, value );
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void spawnParticle( int x, int y, int dir ) {
        // Uses the first free slot of 15 (kind 0). When all are busy nothing spawns. A dir of
        // zero or less is stored as inactive.
        for ( int i = 0; i < 15; ++i ) {
            if ( drops[i].kind == 0 ) {
                if ( dir == 1 ) {
                    drops[i].x = x + 7;
                    drops[i].y = y + 2;
                }
                else if ( dir == 2 ) {
                    drops[i].x = x + 10;
                    drops[i].y = y + 7;
                }
                else if ( dir == 3 ) {
                    drops[i].x = x + 4;
                    drops[i].y = y + 10;
                }
                else {
                    drops[i].x = x + 1;
                    drops[i].y = y + 4;
                }
                // kind stores the shot heading so updateParticles knows which way to drift, and
                // frame is the lifetime, 4 or 5 ticks.
                drops[i].kind = dir;
                drops[i].frame = randomInt( 2 ) + 4;
                break;
            }
        }
        return;
    }

    public void updateParticles() {
        int dx = 0;
        int dy = 0;
        graphics.translate( scrollX, 0 );
        for ( int i = 0; i < 15; ++i ) {
            if ( drops[i].kind > 0 ) {
                dx = 0;
                dy = 0;
                // A particle from a heading-1 shot drifts right, heading 2 down, heading 3 left
                // and heading 4 up, at a speed equal to its remaining life capped at 4, with a
                // one-in-three chance of a 1-pixel sideways step.
                if ( drops[i].kind == 1 ) {
                    dx = drops[i].frame;
                    if ( drops[i].frame > 4 ) {
                        dx = 4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dy = 1;
                    }
                } else if ( drops[i].kind == 2 ) {
                    dy = drops[i].frame;
                    if ( drops[i].frame > 4 ) {
                        dy = 4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dx = -1;
                    }
                } else if ( drops[i].kind == 3 ) {
                    dx = -drops[i].frame;
                    if ( drops[i].frame > 4 ) {
                        dx = -4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dy = -1;
                    }
                } else if ( drops[i].kind == 4 ) {
                    dy = -drops[i].frame;
                    if ( drops[i].frame > 4 ) {
                        dy = -4;
                    }
                    if ( randomInt( 3 ) == 0 ) {
                        dx = 1;
                    }
                }
                drops[i].x += dx;
                drops[i].y += dy;
                // Particles at y 143 or below are not drawn, so they never cover the HUD, but they
                // still age out.
                if ( drops[i].y < 143 ) {
                    graphics.setClip( drops[i].x, drops[i].y, 2, 2 );
                    // Particles with more than 2 ticks of life show columns 0 or 1 of the strip
                    // and younger ones columns 2 or 3, alternating with frame.
                    if ( drops[i].frame > 2 ) {
                        graphics.drawImage( hudImages[13], drops[i].x - frame % 2 * 2, drops[i].y, 20 );
                    }
                    else {
                        graphics.drawImage( hudImages[13], drops[i].x - ( 2 + frame % 2 ) * 2, drops[i].y, 20 );
                    }
                }
                --drops[i].frame;
                if ( drops[i].frame <= 0 ) {
                    drops[i].kind = 0;
                }
            }
        }
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawScanner() {
        int rowY = scannerY;
        graphics.translate( scrollX, 0 );
        graphics.setColor( 0 );
        // Erases the 16 pixels left of scanX, where the sweep was drawn on the last call.
        graphics.fillRect( scanX - 16, scannerY, 16, 14 );
        int x0 = scanX - 16;
        int w = 16;
        // Clamps the clip to the 160-pixel panel, e.g. scanX 5 gives x0 0 and width 5.
        if ( x0 < 0 ) {
            x0 = 0;
            w = scanX;
        }
        else if ( scanX > 159 ) {
            w = 160 - x0;
        }
        graphics.setClip( x0, scannerY, w, 14 );
        // Column scanX-15 is darkest (level 10) and column scanX is brightest (15*15+10 =
        // 235). The hue runs green, yellow, orange, then red as player.health drops past 150, 100
        // and 50.
        for ( int s = 15; s >= 0; --s ) {
            if ( player.health > 150 ) {
                graphics.setColor( 0, ( 15 - s ) * 15 + 10, 0 );
            }
            else if ( player.health > 100 ) {
                graphics.setColor( ( 15 - s ) * 15 + 10, ( 15 - s ) * 15 + 10, 0 );
            }
            else if ( player.health > 50 ) {
                graphics.setColor( ( 15 - s ) * 15 + 10, ( 15 - s ) * 8, 0 );
            }
            else {
                graphics.setColor( ( 15 - s ) * 15 + 10, 0, 0 );
            }
            graphics.fillRect( scanX - s, scannerY, 1, 14 );
        }
        final int count = 5;
        for ( int k = 0; k < count; ++k ) {
            // Five copies of hudImages[25], 33 pixels apart, are drawn over the sweep.
            graphics.drawImage( hudImages[25], k * 33, scannerY, 20 );
        }
        ++scanX;
        // scanX runs until 15 pixels past the 160-pixel panel so the tail leaves the right edge,
        // then starts again at scrollX.
        if ( scanX >= scrollX + 160 + 15 ) {
            scanX = scrollX;
        }
        graphics.translate( -graphics.getTranslateX(), 0 );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawThreeDigits( Image image, int x, int y, int value ) {
        // Pads with two zeros and keeps the last three characters, so 7 shows as 007 and 1234 as
        // 234.
        String padded = new StringBuffer( "00" ).append( value ).toString();
        int length = padded.length();
        String digits = padded.substring( length - 3, length );
        for ( int d = 0; d < 3; ++d ) {
            int offset = d * 6;
            graphics.setClip( x + offset, y, 5, 7 );
            int digit = Integer.parseInt( digits.substring( d, 1 + d ) );
            // Each digit is a 5-pixel column of the strip, and digits are placed 6 pixels apart.
            graphics.drawImage( image, x + offset - digit * 5, y, 20 );
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawScoreDigits( Image image, int x, int y ) {
        // Seven-digit version for the score: 123 shows as 0000123, and longer scores keep their
        // last seven digits.
        String padded = new StringBuffer( "000000" ).append( score ).toString();
        int length = padded.length();
        String digits = padded.substring( length - 7, length );
        for ( int d = 0; d < 7; ++d ) {
            int offset = d * 6;
            graphics.setClip( x + offset, y, 5, 7 );
            int digit = Integer.parseInt( digits.substring( d, 1 + d ) );
            graphics.drawImage( image, x + offset - digit * 5, y, 20 );
        }
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        return;
    }

    public void drawHelpText( int y ) {
        graphics.setColor( 73, 219, 0 );
        resourcePath = new StringBuffer( "/h" ).append( helpPage ).append( ".t" ).toString();
        String[] helpLines = splitPipes( readResourceText() );
        for ( int i = 0; i < helpLines.length; ++i ) {
            drawText( helpLines[i], 15, y + 5 + 15 * i, 20 );
        }
        return;
    }

    public void drawMenu() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, screenHeight - 80, 100, 80 );
        graphics.setColor( 36, 255, 0 );
        graphics.drawRect( 1, screenHeight - 80 + 1, 97, 78 );
        graphics.setColor( 36, 130, 0 );
        // The four rows are 16 pixels apart and menuIndex selects the highlighted row; update
        // handles the same order of items.
        graphics.fillRect( 2, screenHeight - 75 + menuIndex * 16, 96, 14 );
        graphics.setColor( 36, 255, 0 );
        drawText( "Continue", 5, screenHeight - 75 + 1, 20 );
        drawText( "Help", 5, screenHeight - 75 + 1 + 16, 20 );
        drawText( new StringBuffer( "Sound [" ).append( soundOn == 0 ? "Off" : "On" ).append( "]" ).toString(), 5, screenHeight - 75 + 1 + 32, 20 );
        drawText( "Main Menu", 5, screenHeight - 75 + 1 + 48, 20 );
        return;
    }

    public void updateKeyAction() {
        // Picks one held key with right, left, up, down and fire in that order of priority, and
        // leaves keyAction as it was when none is held.
        if ( keysHeld[15] == 1 ) {
            keyAction = 15;
        }
        else if ( keysHeld[14] == 1 ) {
            keyAction = 14;
        }
        else if ( keysHeld[12] == 1 ) {
            keyAction = 12;
        }
        else if ( keysHeld[13] == 1 ) {
            keyAction = 13;
        }
        else if ( keysHeld[11] == 1 ) {
            keyAction = 11;
        }
        return;
    }

    protected void keyPressed( int keyCode ) {
        if ( paused ) {
            return;
        }
        if ( keyCode == -6 ) {
            keyAction = 16;
        }
        if ( keyCode == -7 ) {
            keyAction = 17;
        }
        // Game actions are tested before digits, so on a device that maps a digit key to a
        // direction the direction is what the game sees.
        int gameAction = getGameAction( keyCode );
        if ( gameAction == DOWN ) {
            keyAction = 13;
        }
        else if ( gameAction == RIGHT ) {
            keyAction = 15;
        }
        else if ( gameAction == LEFT ) {
            keyAction = 14;
        }
        else if ( gameAction == UP ) {
            keyAction = 12;
        }
        else if ( gameAction == FIRE ) {
            keyAction = 11;
        }
        else if ( keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9 ) {
            // Digit keys 1 to 9 become 1 to 9 by their distance from KEY_NUM0, whose code is the
            // character '0'.
            keyAction = keyCode - KEY_NUM0;
        }
        else if ( keyCode == KEY_NUM0 ) {
            keyAction = 10;
        }
        else if ( keyCode == -6 ) {
            keyAction = 16;
        }
        else if ( keyCode == -7 ) {
            keyAction = 17;
        }
        else {
            keyAction = 19;
        }
        // getGameAction may map the '2' key to UP; while exitPrompt is set or screen is 1900 it
        // is forced back to digit 2, overriding the game action.
        if ( ( exitPrompt || screen == 1900 ) && keyCode == KEY_NUM2 ) {
            keyAction = 2;
        }
        // keysHeld must hold at least 20 entries, since keyAction reaches 19 here.
        keysHeld[keyAction] = 1;
        return;
    }

    protected void keyReleased( int keyCode ) {
        if ( paused ) {
            return;
        }
        // Any release clears every held key, so letting go of one of two held keys stops both.
        for ( int i = 0; i < keysHeld.length; ++i ) {
            keysHeld[i] = 0;
        }
        return;
    }

    public void initSound() {
        sound = new SoundManager();
        return;
    }

    public void playSound( int id ) {
        if ( soundOn > 0 ) {
            sound.requestTrack( id );
        }
        return;
    }

    public void pauseSound() {
        sound.stopPlayback();
        return;
    }

    public void resumeSound() {
        sound.replayCurrent();
        return;
    }

    public void hideNotify() {
        pauseSound();
        paused = true;
        keyAction = 0;
        return;
    }

    public void showNotify() {
        redraw = true;
        paused = false;
        // Music resumes only on screens 99, 110, 4100 and 4200, the text pages; play resumes
        // without it until the next sound is requested.
        if ( screen == 99 || screen == 110 || screen == 4100 || screen == 4200 ) {
            resumeSound();
        }
        return;
    }

    public void buildStagePath() {
        // Level 2 with event 3 gives /tk_s2_3.t.
        resourcePath = new StringBuffer( "/tk_s" ).append( level ).append( "_" ).append( pendingKey ).append( ".t" ).toString();
        return;
    }

    public String readResourceText() {
        String text = "";
        // Reading any resource also resets dialogPage to 0.
        dialogPage = 0;
        try {
            InputStream resourceAsStream = this.getClass().getResourceAsStream( resourcePath );
            // At most 2000 bytes are read, in a single read call, and decoded with the platform's
            // default encoding; any failure leaves text empty.
            byte[] array = new byte[2000];
            int read = resourceAsStream.read( array, 0, 2000 );
            text = new String( array, 0, read );
            resourceAsStream.close();
        }
        catch ( Exception ex ) {
        }
        return text;
    }

    public void loadWeapon( int slot ) {
        resourcePath = new StringBuffer( "/w" ).append( slot ).append( ".t" ).toString();
        // The /w<slot>.t resource needs at least eight pipe-separated fields, the first seven
        // integers, or parseInt or the array index throws.
        lines = splitPipes( readResourceText() );
        for ( int i = 0; i < 7; ++i ) {
            weaponStats[i] = Integer.parseInt( lines[i] );
        }
        weaponName = lines[7];
        return;
    }

    public String[] splitPipes( String text ) {
        int count = -1;
        int pos = -1;
        if ( text == null ) {
            return null;
        }
        // Counts the pipes first and then cuts the text into one more field than pipes: "a|b||c"
        // gives a, b, an empty field and c, and text without a pipe gives one field.
        do {
            ++count;
            ++pos;
        } while ( ( pos = text.indexOf( "|", pos ) ) != -1 );
        ++count;
        String[] parts = new String[count];
        int start = 0;
        for ( int p = 0; p < count; ++p ) {
            int indexOf = text.indexOf( "|", start );
            if ( indexOf == -1 ) {
                parts[p] = text.substring( start );
            }
            else {
                parts[p] = text.substring( start, indexOf );
            }
            start = indexOf + 1;
        }
        return parts;
    }

    public int randomInt( int bound ) {
        // The unsigned shift clears the sign bit, so the remainder is 0 to bound - 1; bound must
        // be above 0.
        return ( random.nextInt() >>> 1 ) % bound;
    }

    public void drawText( String text, int x, int y, int anchor ) {
        // Every label uses the same font: face 32, style 0 and size 8 are FACE_MONOSPACE,
        // STYLE_PLAIN and SIZE_SMALL.
        graphics.setFont( Font.getFont( 32, 0, 8 ) );
        graphics.drawString( text, x, y, anchor );
        return;
    }

    public void releaseSound() {
        sound.release();
        return;
    }

    /**
     * Runs one tick: update() first, then the branch for screen, then the frame counters.
     * Early returns in the play branch skip the counter step.
     */
    private void updateScreen() {
        update();
        if (screen == 1000) {
            // On entry or after a room change the whole room is painted into the buffer, the
            // actors are spawned and the HUD drawn once; later ticks copy the buffer and draw only
            // what moves.
            if (redraw) {
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                drawLevel();
                // actorsSpawned keeps spawnActors to once per level. The chapter phases 100, 120 and 121
                // clear it.
                if (!actorsSpawned) {
                    spawnActors();
                    actorsSpawned = true;
                }
                drawItems();
                drawHud();
                redraw = false;
                dirty2 = true;
                System.gc();
            }

            if (mapEdit) {
                levelGrid[currentRoom][player.row][player.col] = 99;
                mapEdit = false;
            }

            // The tile is checked before anything moves, on the cell the player reached last tick.
            int code = checkTile();
            if (code == 1) {
                lines = null;
                // An event tile opens dialog screen 2000 with the text for this level and event.
                screen = 2000;
                frame = 0;
                redraw = true;
                buildStagePath();
                lines = splitPipes(readResourceText());
                return;
            } else if (code >= 80 && code < 90) {
                // A switch shows its lock message on screen 2100 until OK is pressed.
                screen = 2100;
                frame = 0;
                redraw = true;
                return;
            } else if (code == 99) {
                screen = 5000;
                redraw = true;
                frame = 0;
                lastStage = level;
                // This return also skips the closing frame++, so phase 5000 first runs with frame
                // 0: the scoring, the kill record and the stage reward all happen on that tick.
                // redraw is set so the results screen is drawn in the same tick.
                return;
            } else {
                // Play order: the buffer copy erases last tick's sprites, then contact damage,
                // actor moves and the player move are applied, the energy gauges updated, and the
                // sprites and HUD drawn on top.
                drawBuffer();
                checkCollisions();
                updateActors();
                updatePlayer();

                // armor counts 0–1000, one step every other tick, and armorBar shows it as armor /
                // 10. drawArmor is called only when that tenth changes.
                if (armor < 1000) {
                    int previousBar = armorBar;
                    if (frame % 2 == 0) {
                        armor++;
                    }
                    if (armor % 10 == 0) {
                        armorBar = armor / 10;
                        if (previousBar != armorBar) {
                            drawArmor();
                        }
                    }
                }
                // While boosted, armor drains by 2 per tick. Below 1000 the normal rise offsets
                // part of it, for about 1.5 per tick: 100 drains in about 67 ticks, while 1000
                // needs 500. The boost ends when armor hits 0.
                if (boosted) {
                    int previousBar = armorBar;
                    effectFrame++;
                    armor -= 2;
                    if (armor < 0) {
                        armor = 0;
                    }
                    armorBar = armor / 10;
                    if (previousBar != armorBar) {
                        drawArmor();
                    }
                    if (armor <= 0) {
                        boosted = !boosted;
                    }
                }
                if (clip <= 0) {
                    // The status row alternates between variants 1 and 2 each tick while clip is
                    // 0 or less.
                    if (frame % 2 == 0) {
                        drawStatusRow(1);
                    } else {
                        drawStatusRow(2);
                    }
                }

                // On frame 0, after a room change, the sprite layer is skipped for one tick.
                if (frame > 0) {
                    renderBoard();
                    drawPlayer();
                    drawEffects();
                    updateParticles();
                }
                drawScanner();

                startTime++;
                drawBorders();

                // In gameMode 2, health, armor, armorBar and clip are pinned each tick after the
                // normal update.
                if (gameMode == 2) {
                    player.health = 100;
                    armor = 1000;
                    armorBar = 100;
                    clip = 30;
                    drawPlayerHealth();
                    drawArmor();
                }
            }
        } else if (screen == 0) {
            // Title sequence: frames 0 to 58 show the credit picture on white, 59 blanks the
            // screen and starts the music, 60 draws the title and sets up seven falling lines, 61
            // the picture, and from 62 the lines grow and the prompt blinks; update accepts a key
            // from frame 62.
            if (frame == 0) {
                damageMultiplier = 4;
                releaseLevelImages();
                hudImages[1] = loadImage("/cred.png");
                hudImages[0] = loadImage("/p.png");

                for (int idx = 31; idx <= 34; idx++) {
                    hudImages[idx] = loadImage(new StringBuffer().append("/title").append(idx - 30).append(".png").toString());
                }

                hudImages[39] = loadImage("/bgtile.png");
                baseY = (screenHeight >> 1) - 40;
            }

            if (redraw) {
                redraw = false;
                dirty2 = true;
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                frame = 0;

                if (frame < 60) {
                    graphics.drawImage(hudImages[1], screenWidth / 2, screenHeight / 2, 3);
                }
            }
            if (frame == 59) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                for (int idx = 0; idx < 15; idx++) {
                    drops[idx].frame = 0;
                }
                playSound(11);
            } else if (frame == 60) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                baseY = 23;
                drawBackground();

                graphics.drawImage(hudImages[31], (screenWidth - hudImages[31].getWidth()) / 2, baseY, 0x14);
                graphics.drawImage(hudImages[32], (screenWidth - hudImages[32].getWidth()) / 2,
                        baseY + hudImages[31].getHeight() + 5, 0x14);
                graphics.drawImage(hudImages[34], (screenWidth - hudImages[34].getWidth()) / 2, screenHeight - 22, 0x14);

                // falling red lines below the title picture
                int startX = ((screenWidth - hudImages[0].getWidth()) / 2) + 23;
                for (int idx = 0; idx < 7; idx++) {
                    drops[idx].x = startX + randomInt(10);
                    drops[idx].y = baseY + 53 + 36;
                    drops[idx].param = 1 + idx / 3;
                    drops[idx].frame = 1;
                }
            } else if (frame == 61) {
                graphics.drawImage(hudImages[0], (screenWidth - hudImages[0].getWidth()) / 2, baseY + 53, 0x14);
            } else if (frame >= 62) {
                graphics.setClip(0, screenHeight - 33, screenWidth, hudImages[33].getHeight());
                drawBackground();
                graphics.setClip(((screenWidth - hudImages[0].getWidth()) / 2) + 23, baseY + 53 + 36, 10,
                        screenHeight - (baseY + 53 + 36));
                drawBackground();

                graphics.drawImage(hudImages[0], (screenWidth - hudImages[0].getWidth()) / 2, baseY + 53, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00ff0000);
                for (int idx = 0; idx < 7; idx++) {
                    graphics.fillRect(drops[idx].x, drops[idx].y, 1, drops[idx].frame);
                    // Lines stop growing once they reach the screen height.
                    if (frame % drops[idx].param == 0 && drops[idx].frame < screenHeight) {
                        drops[idx].frame++;
                    }
                }
                if (frame % 4 < 2) {
                    graphics.drawImage(hudImages[33], (screenWidth - hudImages[33].getWidth()) / 2,
                            screenHeight - 33, 0x14);
                }
                graphics.drawImage(hudImages[34], (screenWidth - hudImages[34].getWidth()) / 2, screenHeight - 22, 0x14);
            }
        } else if (screen == 10) {
            // Main menu: six rows 15 pixels apart, centred, with the selected row blinking.
            int rowY = ((screenHeight >> 1) - 45) - 7;
            int colX = (screenWidth >> 1) - 33;
            if (redraw) {
                redraw = false;
                dirty2 = true;
                if (frame == 0) {
                    releaseLevelImages();
                    hudImages[1] = loadImage("/menumark.png");
                    hudImages[2] = loadImage("/menuok.png");
                    hudImages[3] = loadImage("/arrow.png");
                    hudImages[39] = loadImage("/bgtile.png");
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawBackground();
                drawCorners();
                frame = 0;
            }
            // Later ticks repaint the background behind the rows so the blink can switch off.
            if (frame > 0) {
                graphics.setClip(colX, rowY, 80, 105);
                drawBackground();
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            for (int idx = 0; idx < 6; idx++) {
                // rowLit holds whether row idx is drawn highlighted on this tick. The selected
                // row blinks every 2 ticks.
                rowLit = frame % 4 < 2 && menuIndex == idx;
                if (rowLit) {
                    graphics.setColor(0x0024ff00);
                } else {
                    graphics.setColor(0x00106e00);
                }
                drawText(mainMenuItems[idx], colX, rowY + idx * 15, 0x14);
            }
            int pos = 0;
            for (int step = -1; step < 2; step++) {
                int neighbor = menuIndex + step;
                if (neighbor < 0) {
                    int wrap = 6;
                } else if (neighbor > 6) {
                    int wrap = 0;
                }
            }
        } else if (screen == 30 || screen == 1110) {
            // Help screen, reached from the title (30) or from the pause menu (1110); it is drawn
            // once per page change.
            int titleY = 25;
            if (redraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                redraw = false;
                dirty2 = true;
                hudImages[39] = loadImage("/bgtile.png");
                drawBackground();
                hudImages[1] = loadImage("/menumark.png");
                drawCorners();
                graphics.setColor(0x0049db00);
                drawText("Help", screenWidth >> 1, titleY, 0x11);
                graphics.setColor(0x00004900);
                graphics.fillRect(0, screenHeight - 10, screenWidth, 10);
                int okIdx = 2;
                // From the pause menu the OK and arrow pictures come from slots 16 and 12, loaded
                // by loadStageAssets, because slots 2 and 3 hold play pictures then.
                if (screen == 1110) {
                    okIdx = 16;
                }
                graphics.drawImage(hudImages[okIdx], screenWidth >> 1, screenHeight - 8, 0x11);
                graphics.setClip(2, screenHeight - 8, 7, 7);
                int arrowIdx = 3;
                if (screen == 1110) {
                    arrowIdx = 12;
                }
                graphics.drawImage(hudImages[arrowIdx], 2, screenHeight - 8, 0x14);
                graphics.setClip(screenWidth - 9, screenHeight - 8, 7, 7);
                graphics.drawImage(hudImages[arrowIdx], (screenWidth - 9) - 7, screenHeight - 8, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawHelpText(titleY + 16);
            }
        } else if (screen == 40) {
            int titleY = 25;
            int lineH = 18;
            if (redraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                redraw = false;
                dirty2 = true;
                drawBackground();
                drawCorners();
                graphics.setColor(0x0049db00);
                drawText("Options", screenWidth >> 1, titleY, 0x11);
                graphics.setColor(0x00004900);
                graphics.fillRect(0, screenHeight - 10, screenWidth, 10);
                graphics.drawImage(hudImages[2], screenWidth >> 1, screenHeight - 8, 0x11);
            }
            // The sound row is redrawn every tick, so a toggle shows at once.
            int centerX = screenWidth / 2;
            int soundY = titleY + (10 + lineH);
            graphics.setClip(10, soundY, screenWidth - 20, screenHeight - (soundY + 10));
            drawBackground();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x0024ff00);
            drawText("Sound", centerX, soundY, 0x11);
            drawText(new StringBuffer().append("< ").append(soundOn == 0 ? "Off" : "On").append(" >").toString(), centerX,
                    soundY + lineH, 0x11);
        } else if (screen == 60) {
            if (redraw) {
                hudImages[1] = loadImage("/cred.png");
                redraw = false;
                dirty2 = true;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[1], screenWidth / 2, (screenHeight / 2) - 5, 3);
                graphics.setColor(0);
                // The version comes from the MIDlet-Version property of the application.
                drawText(new StringBuffer().append("Ver ").append(midlet.getAppProperty("MIDlet-Version")).toString(), 5,
                        screenHeight - 15, 0x14);
                drawText("Back", screenWidth - 30, screenHeight - 15, 0x14);
            }
        } else if (screen == 90) {
            int textX = (screenWidth >> 1) - 30;
            int textY = (screenHeight >> 1) - 35;
            if (redraw) {
                redraw = false;
                dirty2 = true;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawBackground();
                drawCorners();
            }
            graphics.setClip(0, textY, screenWidth, 60);
            drawBackground();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Difficulty menu: EASY, HARD and CANCEL, with the selected row blinking like the main
            // menu.
            for (int idx = 0; idx < 3; idx++) {
                rowLit = (frame % 4 < 2) && menuIndex == idx;
                if (rowLit) {
                    graphics.setColor(0x0024ff00);
                } else {
                    graphics.setColor(0x00106e00);
                }
                drawText(difficultyItems[idx], textX, textY + idx * 15, 0x14);
            }
        } else if (screen == 99) {
            if (redraw) {
                redraw = false;
                dirty2 = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The prologue text from /prologue.t is drawn one centred field per row, 15 pixels
                // apart.
                if (frame == 0) {
                    lines = null;
                    releaseLevelImages();
                    resourcePath = "/prologue.t";
                    lines = splitPipes(readResourceText());
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x0049d800);
                for (int idx = 0; idx < lines.length; idx++) {
                    drawText(lines[idx], screenWidth >> 1, 50 + idx * 15, 0x11);
                }
                playSound(11);
            }
        } else if (screen == 100) {
            // Intro before the first chapter: the banner wobbles for 30 frames, a red bar fills
            // halfway at frame 30, and at 31 the briefing for level 0 starts.
            if (redraw) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                redraw = false;
                dirty2 = true;
                frame = 0;
                releaseLevelImages();
                releaseImages();
                hudImages[0] = loadImage("/chapter_b.png");
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                actorsSpawned = false;
                graphics.setColor(0x00770000);
                graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                pauseSound();
                playSound(4);
            }
            animateBars();
            if (frame >= 30) {
                graphics.setColor(0x00ff0000);
                if (frame == 30) {
                    graphics.fillRect(0, screenHeight - 2, screenWidth / 2, 2);
                } else if (frame == 31) {
                    releaseImages();
                    releaseLevelImages();
                    // frame -1, raised by this tick's frame++, makes the next screen start at
                    // frame 0.
                    frame = -1;
                    redraw = true;
                    screen = 110;
                    level = 0;
                    graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                }
            }
        } else if (screen == 110 || screen == 4100 || screen == 4200) {
            // Briefing (110) and ending pages (4100, 4200) share this branch; each page change
            // sets redraw and draws the next page.
            if (redraw) {
                redraw = false;
                dirty2 = true;
                graphics.setColor(0x0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                releaseLevelImages();
                releaseImages();
                if (screen == 110) {
                    hudImages[0] = loadImage("/result0.png");
                } else if (screen == 4100) {
                    hudImages[0] = loadImage("/end1.png");
                } else if (screen == 4200) {
                    hudImages[0] = loadImage("/end2.png");
                }
                hudImages[1] = loadImage("/skip.png");
                hudImages[2] = loadImage("/ok.png");
                if (frame == 0) {
                    lines = null;
                    // Briefings read /v<level>.t; for the endings update sets resourcePath before
                    // entering.
                    if (screen == 110) {
                        resourcePath = new StringBuffer().append("/v").append(level).append(".t").toString();
                    }
                    lines = splitPipes(readResourceText());
                }
                if (screen == 110) {
                    pauseSound();
                    playSound(13);
                    graphics.setColor(0x00ff00);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawText(missionBriefs[level], 3, 24, 0x14);
                }
                graphics.drawImage(hudImages[2], 1, screenHeight - 8, 0x14);
                graphics.drawImage(hudImages[1], screenWidth - hudImages[1].getWidth() - 2, screenHeight - 8, 0x14);
                drawDialog();
            }
            if (frame == 0) {
                drawDialog();
            }
        } else if (screen == 120) {
            if (redraw) {
                redraw = false;
                dirty2 = true;
                frame = 0;
                releaseLevelImages();
                hudImages[0] = loadImage(new StringBuffer().append("/chapter").append(level).append(".png").toString());
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                actorsSpawned = false;
                graphics.setColor(0x00770000);
                graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                pauseSound();
                playSound(4);
            }
            // sector name fades in, then dims
            if (frame <= 15) {
                // Red rises by 18 per frame, capped at 255 from frame 15 on, then falls by 18 per
                // frame to a floor of 125, reached at frame 23.
                int red = frame * 18;
                if (red > 255) {
                    red = 255;
                }
                graphics.setColor(red, 0, 0);
            } else {
                int red = 255 - (frame - 15) * 18;
                if (red < 125) {
                    red = 125;
                }
                graphics.setColor(red, 0, 0);
            }
            String s = levelNames[level];
            if (level != 0) {
                s = new StringBuffer().append("SECTOR ").append(s).toString();
            }
            drawText(s, 6, screenHeight - 18, 0x14);
            animateBars();
            if (frame >= 30) {
                frame = -1;
                screen = 121;
            }
        } else if (screen == 121) {
            String s;
            if (redraw) {
                redraw = false;
                dirty2 = true;
                frame = 0;
                releaseLevelImages();
                hudImages[0] = loadImage(new StringBuffer().append("/chapter").append(level).append(".png").toString());
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                actorsSpawned = false;
                graphics.setColor(0x00770000);
                graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
                graphics.setColor(0x007d0000);
                s = levelNames[level];
                if (level != 0) {
                    s = new StringBuffer().append("SECTOR ").append(s).toString();
                }
                drawText(s, 6, screenHeight - 18, 0x14);
                graphics.drawImage(hudImages[0], 0, (screenHeight - 18) - 17 - 2, 0x14);
            }
            // Frames 0 to 5 load one part each through loadStageAssets, and frame 7 starts play;
            // the red bar grows by 20 pixels per frame to show progress.
            if (frame >= 0) {
                if (frame == 0) {
                    releaseImages();
                    releaseLevelImages();
                }
                loadStageAssets();
                // The 60 bytes of keysHeld are cleared on each of the loading ticks.
                for (int idx = 0; idx < 60; idx++) {
                    keysHeld[idx] = 0;
                }
                if (frame == 7) {
                    // Loads min(reserve, stats[4]) bullets. Example: with reserve 250 and stats[4]
                    // 60, clip becomes 60 and reserve 190. With reserve 40, clip becomes 40
                    // and reserve 0.
                    if (reserve >= weaponStats[4]) {
                        clip = weaponStats[4];
                        reserve -= clip;
                    } else {
                        clip = reserve;
                        reserve = 0;
                    }
                    frame = -1;
                    redraw = true;
                    screen = 1000;
                    pauseSound();
                    playSound(8);
                }
                graphics.setColor(0x00ff0000);
                graphics.fillRect(0, screenHeight - 2, frame * 20, 2);
            }
        } else if (screen == 1900) {
            // Game over: state 99 with step 100 keeps the dying frame, and every tick the board is
            // redrawn with two slices of hudImages[26], its columns 0 to 29 and 72 to 101, and the
            // restart picture on top.
            if (redraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                redraw = false;
                dirty2 = true;
                player.state = 99;
                player.step = 100;
                drawBuffer();
                drawHud();
                renderBoard();
                drawPlayer();
                drawEffects();
                updateParticles();
            }
            if (frame == 0) {
                pauseSound();
                playSound(15);
            }
            renderBoard();
            drawPlayer();
            drawEffects();
            graphics.setColor(0);
            graphics.fillRect(0, 46, screenWidth, 25);
            graphics.translate(scrollX, 0);
            graphics.setClip(50, 49, 30, 9);
            graphics.drawImage(hudImages[26], 50, 49, 0x14);
            graphics.setClip(83, 49, 30, 9);
            graphics.drawImage(hudImages[26], 11, 49, 0x14);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(hudImages[39], (160 - hudImages[39].getWidth()) / 2, 62, 0x14);
            graphics.translate(-graphics.getTranslateX(), 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawBorders();
        } else if (screen == 1500) {
            // Status screen. The map tab draws 2 pixels per cell, so one room is 20 by 18 pixels
            // and a 5 by 5 map fills the 100 by 90 board exactly, with gridX 13.
            int boardY = 53 + ((screenHeight - 53 - 29) - 90) / 2;
            int gridX = 13 + ((100 - gridCols * 10 * 2) / 2);
            int gridY = boardY + ((90 - gridRows * 9 * 2) / 2);
            if (redraw) {
                redraw = false;
                dirty2 = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00096100);
                graphics.fillRect(0, 13, 9, 9);
                graphics.fillRect(85, 13, screenWidth - 85, 9);
                graphics.setClip(11, 13, 71, 9);
                graphics.drawImage(hudImages[26], 11, 13, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[27], 11, 26, 0x14);
                drawScoreDigits(hudImages[8], 46, 26);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[32], 129, boardY - 2, 0x14);
                graphics.drawImage(hudImages[33], 129, (boardY - 2) + 32, 0x14);
                graphics.drawImage(hudImages[34], 129, (boardY - 2) + 64, 0x14);
                for (int idx = 0; idx < 3; idx++) {
                    graphics.setColor(0, 44, 0);
                    graphics.fillRect(129, ((boardY - 2) + 13) + idx * 32, 39, 18);
                    graphics.setColor(0x00096100);
                    graphics.fillRect(131, ((boardY - 2) + 13) + idx * 32, 35, 16);
                    graphics.drawImage(hudImages[20], 156, (((boardY - 2) + 13) + 6) + idx * 32, 0x14);
                }
                drawThreeDigits(hudImages[8], 134, ((boardY - 2) + 13) + 6, player.health);
                drawThreeDigits(hudImages[8], 134, (((boardY - 2) + 13) + 32) + 6, armorBar);
                drawThreeDigits(hudImages[8], 134, (((boardY - 2) + 13) + 64) + 6, shield);
                graphics.drawImage(hudImages[9], 1, screenHeight - 8, 0x14);
                frame = 0;
            }
            if (frame == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 37, screenWidth, 14);
                graphics.fillRect(13, boardY, 100, 90);
                graphics.setColor(0x00096100);
                graphics.fillRect(0, 38, screenWidth, 11);
                graphics.drawRect(13, boardY, 99, 89);
                graphics.setColor(0x00ffd800);
                graphics.fillRect(9 + tabIndex * 39, 37, 39, 12);
                graphics.fillRect(0, 49, screenWidth, 2);
                graphics.drawImage(hudImages[30], 11, 40, 0x14);
                graphics.drawImage(hudImages[31], 60, 40, 0x14);
                graphics.setColor(0x00999999);
                graphics.fillRect(0, (screenHeight - 10) - 19, screenWidth, 19);
                graphics.setColor(0x004e4e4e);
                graphics.drawRect(0, (screenHeight - 10) - 19, screenWidth - 1, 18);
            }
            if (tabIndex == 0) {
                if (frame == 0) {
                    // loadWeapon(weaponSlot) runs before stats and weaponName are read below.
                    loadWeapon(weaponSlot);
                    graphics.fillRect(19, 52 + boardY, 88, 1);
                    graphics.fillRect(19, 66 + boardY, 88, 1);
                    graphics.setColor(0x00ff0000);
                    graphics.fillRect(64, boardY + 3, 2, 1);
                    graphics.fillRect(63, boardY + 4, 4, 1);
                    graphics.fillRect(62, boardY + 5, 6, 1);
                    graphics.fillRect(62, boardY + 84, 6, 1);
                    graphics.fillRect(63, boardY + 85, 4, 1);
                    graphics.fillRect(64, boardY + 86, 2, 1);
                    graphics.drawImage(hudImages[36], 19, 43 + boardY, 0x14);
                    graphics.drawImage(hudImages[37], 19, 57 + boardY, 0x14);
                    graphics.drawImage(hudImages[38], 19, 71 + boardY, 0x14);
                    graphics.setColor(0x0024ff00);
                    // Bars are 2 pixels per 5 points: damage 50 gives 20 pixels, and the range bar
                    // first scales cells by 16, so 4 cells give 64 / 5 * 2 = 24 pixels.
                    graphics.fillRect(67, boardY + 43, (weaponStats[1] / 5) * 2, 7);
                    graphics.fillRect(67, boardY + 57, (weaponStats[3] / 5) * 2, 7);
                    graphics.fillRect(67, boardY + 71, (weaponStats[2] << 4) / 5 * 2, 7);
                    Image image = loadImage(new StringBuffer().append("/gun").append(weaponSlot).append(".png").toString());
                    graphics.drawImage(image, 13 + ((100 - image.getWidth()) / 2), 7 + boardY, 0x14);
                    Object o = null;
                    graphics.setColor(0x00ffffff);
                    if (weaponSlot < 7) {
                        drawText(new StringBuffer().append(weaponName).append("/").append("Pistol").toString(), 5,
                                ((screenHeight - 10) - 19) + 2, 0x14);
                    } else if (weaponSlot >= 7 && weaponSlot <= 14) {
                        drawText(new StringBuffer().append(weaponName).append("/").append("SMG").toString(), 5,
                                ((screenHeight - 10) - 19) + 2, 0x14);
                    } else {
                        drawText(new StringBuffer().append(weaponName).append("/").append("MG").toString(), 5,
                                ((screenHeight - 10) - 19) + 2, 0x14);
                    }
                }
            } else {
                if (frame == 0) {
                    int[] xs = new int[4];
                    int[] ys = new int[4];
                    int count = 0;
                    int cells = gridCols * gridRows;
                    // Walls become green dots, and gate and exit cells 97 to 100 are collected and
                    // drawn afterwards as white 4-pixel squares.
                    for (int cell = 0; cell < cells; cell++) {
                        for (int row = 0; row < 9; row++) {
                            for (int col = 0; col < 10; col++) {
                                if (levelGrid[cell][row][col] >= 25 && levelGrid[cell][row][col] <= 80) {
                                    graphics.setColor(0, 180, 0);
                                    graphics.fillRect(gridX + (cell % gridCols * 10 + col) * 2,
                                            gridY + (cell / gridCols * 9 + row) * 2, 2, 2);
                                } else if (levelGrid[cell][row][col] >= 97 && levelGrid[cell][row][col] <= 100) {
                                    xs[count] = gridX + (cell % gridCols * 10 + col) * 2;
                                    ys[count] = gridY + (cell / gridCols * 9 + row) * 2;
                                    count++;
                                }
                            }
                        }
                    }
                    graphics.setColor(0x00ffffff);
                    for (int k = 0; k < count; k++) {
                        graphics.fillRect(xs[k] - 1, ys[k] - 1, 4, 4);
                    }
                    graphics.setColor(0x00ffffff);
                    drawText(missionBriefs[level], 5, ((screenHeight - 10) - 19) + 3, 0x14);
                }
                // The player's cell blinks as a red square that dims by 50 each frame, repeating
                // every six frames.
                int markX = gridX + (currentRoom % gridCols * 10 + player.col) * 2;
                int markY = gridY + (currentRoom / gridCols * 9 + player.row) * 2;
                graphics.setColor(255 - frame % 6 * 50, 0, 0);
                graphics.fillRect(markX - 1, markY - 1, 4, 4);
            }
        } else if (screen == 1600) {
            // Full-screen map reached with key 7, using the same 2-pixel cells centred on the 160
            // by 96 area above the HUD.
            int gridX = 0 + ((160 - gridCols * 10 * 2) / 2);
            int gridY = (96 - gridRows * 9 * 2) / 2;
            if (redraw) {
                redraw = false;
                dirty2 = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int[] xs = new int[4];
                int[] ys = new int[4];
                int count = 0;
                int cells = gridCols * gridRows;
                for (int cell = 0; cell < cells; cell++) {
                    for (int row = 0; row < 9; row++) {
                        for (int col = 0; col < 10; col++) {
                            if (levelGrid[cell][row][col] >= 25 && levelGrid[cell][row][col] <= 80) {
                                graphics.setColor(0, 200, 0);
                                graphics.fillRect(scrollX + gridX + (cell % gridCols * 10 + col) * 2,
                                        gridY + (cell / gridCols * 9 + row) * 2, 2, 2);
                            } else if (levelGrid[cell][row][col] >= 97 && levelGrid[cell][row][col] <= 100) {
                                xs[count] = gridX + (cell % gridCols * 10 + col) * 2;
                                ys[count] = gridY + (cell / gridCols * 9 + row) * 2;
                                count++;
                            }
                        }
                    }
                }
                drawText("7 : Exit", screenWidth / 2, 142, 0x21);
                graphics.setColor(0x00ffffff);
                for (int k = 0; k < count; k++) {
                    graphics.fillRect(scrollX + xs[k] - 1, ys[k] - 1, 4, 4);
                }
                drawHud();
                drawScanner();
                drawBorders();
            }
            int markX = gridX + (currentRoom % gridCols * 10 + player.col) * 2;
            int markY = gridY + (currentRoom / gridCols * 9 + player.row) * 2;
            graphics.setColor(255 - frame % 6 * 50, 0, 0);
            graphics.fillRect(scrollX + markX, markY, 4, 4);
        } else if (screen == 1100) {
            // Pause menu: the board is drawn once, and the menu and exit question are drawn on top
            // every tick.
            if (redraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                redraw = false;
                dirty2 = true;
                drawBuffer();
                drawHud();
                renderBoard();
                drawPlayer();
                drawEffects();
                updateParticles();
                drawScanner();
                drawBorders();
            }
            drawMenu();
            // The exit prompt is a 50-px box starting 30 px above the screen centre, redrawn over
            // the menu each tick while exitPrompt is set.
            if (exitPrompt) {
                int centerY = screenHeight >> 1;
                graphics.setColor(0);
                graphics.fillRect(0, centerY - 30, screenWidth, 50);
                graphics.setColor(0x0024ff00);
                graphics.drawRect(0, centerY - 30, screenWidth - 1, 49);
                drawText("Exit the game?", screenWidth >> 1, (centerY - 30) + 6, 0x11);
                drawText("1.Yes  2.No", screenWidth >> 1, ((centerY - 30) + 6) + 18 + 5, 0x11);
            }
        } else if (screen == 2000) {
            // Event dialog: the board is drawn once under the panel, and page changes redraw the
            // panel and face.
            if (redraw) {
                redraw = false;
                dirty2 = true;
                player.state = 0;
                player.step = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawBuffer();
                drawHud();
                renderBoard();
                drawPlayer();
                drawEffects();
                updateParticles();
                drawScanner();
                drawBorders();
                drawDialog(0);
            }
            // update sets frame to 0 on each page turn, so this also runs then: the room corner
            // behind the face is restored from the buffer before the new page is drawn.
            if (frame == 0) {
                graphics.translate(scrollX, 0);
                graphics.setClip(124, (screenHeight - 49) - 34, 36, 34);
                graphics.drawImage(bufferImage, 0, 0, 0x14);
                graphics.translate(-graphics.getTranslateX(), 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                renderBoard();
                drawPlayer();
                drawEffects();
                drawHud();
                drawBorders();
                drawDialog(0);
            }
        } else if (screen == 2100) {
            if (redraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                redraw = false;
                dirty2 = true;
                player.state = 0;
                player.step = 0;
                drawBuffer();
                drawHud();
                renderBoard();
                drawPlayer();
                drawEffects();
                updateParticles();
                drawBorders();
            }
            // The lock message is redrawn every tick until OK returns to play.
            drawLockMessage();
        } else if (screen == 4000) {
            if (redraw) {
                redraw = false;
                dirty2 = true;
                player.state = 0;
                player.step = 0;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawBuffer();
                drawHud();
                renderBoard();
                drawPlayer();
                drawEffects();
                updateParticles();
                drawScanner();
                drawBorders();
                drawDialog(0);
            }
            // Same page handling as the event dialog, for the boss's ending text.
            if (frame == 0) {
                drawBorders();
                player.state = 0;
                player.step = 0;
                graphics.setClip(screenWidth - 36, (screenHeight - 49) - 34, 36, 34);
                graphics.drawImage(bufferImage, 0, 0, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                renderBoard();
                drawPlayer();
                drawEffects();
                pauseSound();
                drawDialog(0);
            }
        } else if (screen == 5000) {
            // Results screen: everything is drawn once, and the scoring, exit record, reward and
            // save happen when it is entered with frame 0.
            if (redraw) {
                redraw = false;
                dirty2 = true;
                releaseLevelImages();
                releaseImages();
                for (int idx = 0; idx < 5; idx++) {
                    hudImages[idx] = loadImage(new StringBuffer().append("/result").append(idx).append(".png").toString());
                }
                hudImages[8] = loadImage("/su1.png");
                hudImages[9] = loadImage("/pause1.png");
                hudImages[10] = loadImage("/face1.png");
                hudImages[11] = loadImage("/ok.png");
                hudImages[12] = loadImage("/mark0.png");
                int imgX = (screenWidth - hudImages[0].getWidth()) / 2;
                int imgY = ((screenHeight - hudImages[0].getHeight()) / 2) - 10;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00106e00);
                graphics.fillRect(0, 7, 2, 7);
                graphics.fillRect(104, 7, screenWidth - 104, 7);
                graphics.drawImage(hudImages[1], 4, 6, 0x14);
                graphics.drawImage(hudImages[2], 65, 6, 0x14);
                if (lastStage >= 1) {
                    graphics.setClip(53, 6, 8, 9);
                    graphics.drawImage(hudImages[3], 53 - (lastStage - 1) * 8, 6, 0x14);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if (frame == 0) {
                    // The time bonus is 3000 minus a tenth of the play ticks, never below 0: 12000
                    // ticks give 1800. Health, the armor gauge and the shield are added on top,
                    // and HARD adds 3000 more.
                    long timeBonus = 3000L - startTime / 10L;
                    if (timeBonus < 0L) {
                        timeBonus = 0;
                    }
                    score += timeBonus + player.health + armorBar + shield;
                    if (difficulty == 3) {
                        score += 3000L;
                    }
                }
                graphics.drawImage(hudImages[9], 4, 20, 0x14);
                drawScoreDigits(hudImages[8], 38, 20);
                graphics.setClip(84, 23, 18, 4);
                graphics.drawImage(hudImages[4], 61, 20, 0x14);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(hudImages[0], imgX, imgY, 0x14);
                graphics.drawImage(hudImages[11], 1, screenHeight - 8, 0x14);
                graphics.drawImage(hudImages[4], (screenWidth - hudImages[4].getWidth()) - 2, screenHeight - 8, 0x14);
                graphics.drawImage(hudImages[10], (screenWidth - hudImages[10].getWidth()) - 2,
                        (((screenHeight - 10) - 35) - hudImages[10].getHeight()), 0x14);
                graphics.setColor(187, 187, 187);
                graphics.drawRect(0, screenHeight - 47, screenWidth - 1, 37);
                graphics.setColor(68, 68, 68);
                graphics.fillRect(2, screenHeight - 45, screenWidth - 4, 34);

                if (lastStage >= 1) {
                    if (frame == 0) {
                        if (lastStage < 9) {
                            // Records the exit taken out of the previous stage at index lastStage
                            // - 1.
                            stageExits[lastStage - 1] = previousExit;
                        } else {
                            stageExits[8] = previousExit;
                        }
                    }

                    // Every stageExits[k] below lastStage is read 1-based, so it must be at least
                    // 1; a 0 indexes -1 and throws ArrayIndexOutOfBoundsException.
                    for (int k = 0; k < lastStage; k++) {
                        graphics.setClip((markerX[k][stageExits[k] - 1] - 2) + imgX - 7,
                                (markerY[k][stageExits[k] - 1] + imgY) - 39 - 2, 8, 8);
                        graphics.drawImage(hudImages[12],
                                (markerX[k][stageExits[k] - 1] - 2) + imgX - 7,
                                (markerY[k][stageExits[k] - 1] + imgY) - 39 - 2, 0x14);
                    }
                }
                // Only stages below 9 have a row for a current-stage mark; exitTaken is 1-based
                // like stageExits.
                if (lastStage < 9) {
                    // The current stage's mark is drawn 8 pixels left of its clip, so it shows the
                    // strip's second column.
                    graphics.setClip(
                            (markerX[lastStage][exitTaken - 1] - 2) + imgX - 7,
                            (markerY[lastStage][exitTaken - 1] + imgY) - 39 - 2, 8, 8);
                    graphics.drawImage(hudImages[12],
                            ((markerX[lastStage][exitTaken - 1] - 2) - 8) + imgX - 7,
                            (markerY[lastStage][exitTaken - 1] + imgY) - 39 - 2, 0x14);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                // reward for the cleared stage: a new weapon, or 100 bullets when none is left
                if (frame == 0) {
                    pauseSound();
                    playSound(14);
                    damageMultiplier = 0;
                    // level is raised here, so the reward text and the saved game already refer to
                    // the next stage.
                    level++;
                    if (level > 9) {
                        // Past level 9 each clear unlocks slot 15 + campaignClears % 12. That cycles
                        // through slots 15–26 and starts again at 15 after twelve clears.
                        unlockedWeapons[15 + campaignClears % 12] = 1;
                        loadWeapon(15 + campaignClears % 12);
                        campaignClears++;
                    } else if (level == 3) {
                        int slot = -1;
                        // Clearing into level 3 unlocks the first locked slot among 0 to 6, and
                        // into level 6 among 7 to 14; when all are unlocked the reward becomes 100
                        // reserve bullets, up to 250.
                        for (int idx = 0; idx < 7; idx++) {
                            if (unlockedWeapons[idx] == 0) {
                                slot = idx;
                                break;
                            }
                        }
                        if (slot == -1) {
                            damageMultiplier = 100;
                        } else {
                            unlockedWeapons[slot] = 1;
                            loadWeapon(slot);
                        }
                    } else if (level == 6) {
                        int slot = -1;
                        for (int idx = 7; idx < 15; idx++) {
                            if (unlockedWeapons[idx] == 0) {
                                slot = idx;
                                break;
                            }
                        }
                        if (slot == -1) {
                            damageMultiplier = 100;
                        } else {
                            unlockedWeapons[slot] = 1;
                            loadWeapon(slot);
                        }
                    }
                    // The loaded clip goes back into the reserve, and the loading screen fills the
                    // clip from there for the next stage.
                    reserve += clip;
                    clip = 0;
                    if (level != 3 && level != 6) {
                        if (level > 9 && score > bestScore) {
                            bestScore = score;
                        }
                    } else if (damageMultiplier == 100) {
                        reserve += 100;
                        if (reserve > 250) {
                            reserve = 250;
                        }
                    }
                    // Saved with the new level, so Continue resumes at the next stage.
                    saveGame(0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x00ffffff);
                drawText("Mission Complete!!", 5, (screenHeight - 47) + 4, 0x14);
                graphics.setColor(0x00ffff00);
                // The reward line shows the new weapon's name, or the bullets when no weapon was
                // left to unlock.
                if (level > 9) {
                    drawText(new StringBuffer().append("Got ").append(weaponName).toString(), 5,
                            ((screenHeight - 47) + 4) + 14, 0x14);
                } else if (level == 3 || level == 6) {
                    if (damageMultiplier == 100) {
                        drawText("Got 100 bullets!", 5, ((screenHeight - 47) + 4) + 14, 0x14);
                    } else {
                        drawText(new StringBuffer().append("Got ").append(weaponName).toString(), 5,
                                ((screenHeight - 47) + 4) + 14, 0x14);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (exitPrompt) {
                    int centerY = screenHeight >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, centerY - 30, screenWidth, 50);
                    graphics.setColor(0x0024ff00);
                    graphics.drawRect(0, centerY - 30, screenWidth - 1, 49);
                    drawText("Exit the game?", screenWidth >> 1, (centerY - 30) + 6, 0x11);
                    drawText("1.Yes  2.No", screenWidth >> 1, ((centerY - 30) + 6) + 18 + 5, 0x11);
                }
            }
        } else if (screen == 10000) {
            // interlaced fade to black, then switch to the pending state
            graphics.setColor(0);
            // Frame 0 blacks the even rows and frame 1 the odd rows, giving a two-step interlaced
            // fade.
            if (frame == 0) {
                for (int row = 0; row < screenHeight; row++) {
                    if (row % 2 == 0) {
                        graphics.fillRect(0, row, screenWidth, 1);
                    }
                }
            } else if (frame == 1) {
                for (int row = 0; row < screenHeight; row++) {
                    if (row % 2 == 1) {
                        graphics.fillRect(0, row, screenWidth, 1);
                    }
                }
            } else if (frame == 2) {
                // On frame 2 it enters the phase held in nextScreen, with redraw set and frame at -1
                // so that phase starts at 0.
                screen = nextScreen;
                frame = -1;
                redraw = true;
            }
        }
        // onGrid lasts one tick; update sets it again when the player is on a cell.
        onGrid = false;
        frame++;
        animFrame++;
        // frame is set back to 100, not 0, so one-time work keyed to frame 0 does not run again.
        if (frame == 100000) {
            frame = 100;
        }
    }

	/**
	 * Runs first in every tick: reads the key that keyPressed stored and moves between the
	 * screens. A pressed key is used once; movement and fire act while they are held. During play
	 * it also keeps the player's tile in step with its pixels, as updateActors does for actors.
	 */
	public void update() {
		int key = keyAction;
		keyAction = 0;
		if (screen == 0) {
			if (frame >= 62 && key != 0) {
				fadeTo(10);
			}
		} else if (screen == 10) {
			if (key == 12 || key == 13) {
				// Up and down move the highlight over the six items, wrapping at both ends.
				menuIndex = stepMenu(key, 6);
			} else if (key == 11 || key == 16) {
				if (menuIndex == 0) {
					fadeTo(90);
				} else if (menuIndex == 1) {
					// Continue reloads the save and goes straight to the chapter screen for the
					// saved level.
					loadGame();
					enterPhase(120);
				} else if (menuIndex == 2) {
					helpPage = 0;
					fadeTo(30);
				} else if (menuIndex == 3) {
					fadeTo(40);
				} else if (menuIndex == 4) {
					fadeTo(60);
				} else {
					releaseSound();
					midlet.quit();
				}
			}
		} else if (screen == 30 || screen == 1110) {
			// Left and right page through help pages 0 and 1.
			if (key == 14 && helpPage > 0 || key == 15 && helpPage < 1) {
				helpPage += key == 14 ? -1 : 1;
				redraw = true;
			} else if (key == 11 || key == 16) {
				if (screen == 30) {
					fadeTo(10);
				} else {
					// The help page borrowed this play slot for its corner mark.
					hudImages[1] = loadImage("/hud1.png");
					enterPhase(1100);
				}
			}
		} else if (screen == 40) {
			if (key == 14 || key == 15) {
				// Left or right toggles sound, and OK saves only the sound record before returning
				// to the title.
				soundOn = (byte) (1 - soundOn);
				if (soundOn == 0) {
					pauseSound();
				}
			} else if (key == 11 || key == 16) {
				saveGame(1);
				fadeTo(10);
			}
		} else if (screen == 60) {
			if (key == 17) {
				fadeTo(10);
			}
		} else if (screen == 90) {
			if (key == 12 || key == 13) {
				menuIndex = stepMenu(key, 3);
			} else if (key == 11 || key == 16) {
				// CANCEL returns to the title menu.
				if (menuIndex == 2) {
					fadeTo(10);
				} else {
					// EASY is difficulty 1 and HARD 3; either starts a new game from stage 0.
					difficulty = (byte) (menuIndex == 0 ? 1 : 3);
					level = 0;
					player.health = 100;
					reserve = 250;
					score = 0L;
					weaponSlot = 0;
					exitTaken = 1;
					for (int idx = 0; idx < 27; idx++) {
						unlockedWeapons[idx] = 0;
					}
					unlockedWeapons[0] = 1;
					for (int idx = 0; idx < ROW_COUNT; idx++) {
						stageExits[idx] = 0;
					}
					campaignClears = 0;
					armor = 0;
					armorBar = 0;
					shield = 0;
					saveGame(0);
					fadeTo(99);
				}
			}
		} else if (screen == 99) {
			if (key == 11 || key == 16) {
				enterPhase(100);
			}
		} else if (screen == 110 || screen == 4100 || screen == 4200) {
			// Pages are four fields each: OK shows the next one, SKIP or OK on the last page moves on.
			if ((key == 11 || key == 16) && (dialogPage + 2) * 4 <= lines.length) {
				dialogPage++;
				redraw = true;
			} else if (key == 11 || key == 16 || key == 17) {
				if (screen == 110) {
					enterPhase(120);
				} else if (screen == 4100) {
					resourcePath = "/tk_end3.t";
					enterPhase(4200);
					// These pages read their text on frame 0 of their redraw.
					frame = 0;
				} else {
					// Entered as the exit tile enters it, so the results score this stage, and the
					// exit taken before is recorded as checkTile records it.
					previousExit = exitTaken;
					screen = 5000;
					redraw = true;
					frame = 0;
					lastStage = level;
				}
			}
		} else if (screen == 1000) {
			if (player.x % 16 == 0 && player.y % 16 == 0) {
				onGrid = true;
				player.col = player.nextCol = player.x / 16;
				player.row = player.nextRow = player.y / 16;
			} else {
				// Between two tiles: col/row round down and nextCol/nextRow give the following cell.
				player.col = player.x / 16;
				player.row = player.y / 16;
				player.nextCol = (player.x + 16) / 16;
				player.nextRow = (player.y + 16) / 16;
			}
			if (key == 10) {
				// Key 0 starts a reload while standing still, when the clip is not full and the
				// reserve holds bullets; drawPlayer completes it after weaponStats[6] steps.
				if (player.state == 0 && clip < weaponStats[4] && reserve > 0) {
					player.state = 20;
					player.step = 0;
				}
			} else if (key == 1) {
				// Key 1 starts the boost only while there is energy left.
				if (armor > 0) {
					boosted = true;
					effectFrame = 0;
				}
			} else if (key == 7) {
				// Key 7 opens the full-screen map; the same key closes it again.
				enterPhase(1600);
			} else if (key == 16) {
				menuIndex = 0;
				enterPhase(1100);
			} else if (key == 17) {
				// The right soft key opens the status screen, loading its pictures into the play
				// slots they share.
				tabIndex = 0;
				hudImages[9] = loadImage("/ok.png");
				hudImages[26] = loadImage("/pause0.png");
				hudImages[27] = loadImage("/pause1.png");
				for (int idx = 30; idx <= 38; idx++) {
					if (idx != 35) {
						hudImages[idx] = loadImage(new StringBuffer().append("/hud").append(idx).append(".png").toString());
					}
				}
				enterPhase(1500);
			} else {
				// A tapped direction or fire counts once; a held one wins.
				keyAction = key;
				updateKeyAction();
				key = keyAction;
				keyAction = 0;
				if (key == 12) {
					handleDirection(1);
				} else if (key == 15) {
					handleDirection(2);
				} else if (key == 13) {
					handleDirection(3);
				} else if (key == 14) {
					handleDirection(4);
				} else if (key == 11 && player.state < 90) {
					updateFiring();
				}
			}
			// Any tick without fire puts the firing poses back to idle, so they last as long as
			// fire is held.
			if (key != 11 && (player.state == 9 || player.state == 10)) {
				player.state = 0;
			}
		} else if (screen == 1100) {
			if (exitPrompt) {
				if (key == 1) {
					exitPrompt = false;
					fadeTo(10);
				} else if (key == 2) {
					exitPrompt = false;
					redraw = true;
				}
			} else if (key == 12 || key == 13) {
				menuIndex = stepMenu(key, 4);
			} else if (key == 11 || key == 16) {
				if (menuIndex == 0) {
					enterPhase(1000);
				} else if (menuIndex == 1) {
					helpPage = 0;
					enterPhase(1110);
				} else if (menuIndex == 2) {
					soundOn = (byte) (1 - soundOn);
					saveGame(1);
				} else {
					exitPrompt = true;
				}
			}
		} else if (screen == 1500) {
			if (key == 14 || key == 15) {
				// Switching tabs sets frame to 0 so the new tab draws its contents.
				tabIndex = (byte) (1 - tabIndex);
				frame = 0;
			} else if (tabIndex == 0 && (key == 12 || key == 13)) {
				// Steps to the previous or next unlocked weapon slot, wrapping over the 27.
				int slot = weaponSlot;
				do {
					slot = (slot + (key == 12 ? 26 : 1)) % 27;
				} while (unlockedWeapons[slot] == 0);
				weaponSlot = (byte) slot;
				frame = 0;
			} else if (key == 11 || key == 16 || key == 17) {
				// Leaving the status screen loads the chosen weapon's stats and picture; the clip
				// keeps its current count.
				loadWeapon(weaponSlot);
				gunImage = loadImage(new StringBuffer().append("/gun").append(weaponSlot).append(".png").toString());
				enterPhase(1000);
			}
		} else if (screen == 1600) {
			if (key == 7) {
				enterPhase(1000);
			}
		} else if (screen == 1900) {
			if (key == 1) {
				loadGame();
				enterPhase(120);
			} else if (key == 2) {
				fadeTo(10);
			}
		} else if (screen == 2000 || screen == 4000) {
			// Entries are three fields each: face and two lines.
			if (key == 11 || key == 16) {
				if ((dialogPage + 2) * 3 <= lines.length) {
					dialogPage++;
					frame = 0;
				} else if (screen == 2000) {
					// The boss in this room wakes once its dialog is read.
					if (bossState == 1) {
						bossState = 2;
					}
					enterPhase(1000);
				} else {
					resourcePath = "/tk_end2.t";
					enterPhase(4100);
					frame = 0;
				}
			}
		} else if (screen == 2100) {
			if (key == 11 || key == 16) {
				enterPhase(1000);
			}
		} else if (screen == 5000) {
			if (exitPrompt) {
				if (key == 1) {
					exitPrompt = false;
					fadeTo(10);
				} else if (key == 2) {
					exitPrompt = false;
					redraw = true;
				}
			} else if (key == 17) {
				exitPrompt = true;
				redraw = true;
			} else if (key == 11 || key == 16) {
				// After the last stage the campaign starts again from stage 0.
				if (level > 9) {
					// Campaigns run through levels 0 to 9, and the next one starts from 0 with the
					// save updated.
					level = 0;
					saveGame(0);
				}
				enterPhase(110);
				frame = 0;
			}
		}
	}

	/**
	 * Moves to a screen: its branch runs in this tick at frame -1, which the tick's frame++ brings
	 * to 0, and redraw asks for its one-time setup and full redraw.
	 */
	public void enterPhase(int target) {
		screen = target;
		frame = -1;
		// Play counts the player's steps only on frames above 0, so a walk that a screen
		// interrupted goes on from frame 1.
		if (target == 1000) {
			frame = 1;
		}
		redraw = true;
	}

	/**
	 * Moves among the title and menu screens through the fade of phase 10000.
	 */
	public void fadeTo(int target) {
		nextScreen = target;
		screen = 10000;
		frame = 0;
	}

	/**
	 * Up (12) moves menuIndex to the item above and down to the one below, wrapping over count.
	 */
	public byte stepMenu(int key, int count) {
		// With count 6, up from 0 gives (0 + 5) % 6 = 5, and down from 5 gives 6 % 6 = 0.
		return (byte) ((menuIndex + (key == 12 ? count - 1 : 1)) % count);
	}

	/**
	 * Loads the stage in phase 121, one part on each of the frames 0 to 5, and puts the player at
	 * the map's start.
	 */
	public void loadStageAssets() {
		if (frame == 0) {
			// Frame 0 loads the tile sheets chosen for the level.
			loadTiles();
		} else if (frame == 1) {
			// The enemy sprites that renderBoard and drawSprite draw.
			int[] slots = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 12, 13, 17, 18, 21, 22 };
			for (int idx = 0; idx < slots.length; idx++) {
				spriteImages[slots[idx]] = loadImage(new StringBuffer().append("/spr").append(slots[idx]).append(".png").toString());
			}
			for (int idx = 0; idx < 4; idx++) {
				bossSprites[idx] = loadImage(new StringBuffer().append("/boss").append(idx).append(".png").toString());
				playerSprites[idx] = loadImage(new StringBuffer().append("/player").append(idx).append(".png").toString());
			}
			for (int idx = 0; idx < boostedSprites.length; idx++) {
				boostedSprites[idx] = loadImage(new StringBuffer().append("/boost").append(idx).append(".png").toString());
			}
			objectImages[0] = loadImage("/obj.png");
			itemImages[0] = loadImage("/item.png");
		} else if (frame == 2) {
			// The play images: effects, arrows, particles, HUD; 12 and 16 serve help from pause.
			int[] slots = { 1, 2, 3, 4, 5, 6, 7, 11, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 24, 25 };
			for (int idx = 0; idx < slots.length; idx++) {
				hudImages[slots[idx]] = loadImage(new StringBuffer().append("/hud").append(slots[idx]).append(".png").toString());
			}
			hudImages[8] = loadImage("/su1.png");
			hudImages[12] = loadImage("/arrow.png");
			hudImages[16] = loadImage("/menuok.png");
			for (int idx = 0; idx < frameImages.length; idx++) {
				frameImages[idx] = loadImage(new StringBuffer().append("/frame").append(idx).append(".png").toString());
			}
		} else if (frame == 3) {
			// Frame 3 reads /m<level>.map, so level 4 loads /m4.map, and fills levelGrid and
			// roomSlots.
			mapName = new StringBuffer().append("/m").append(level).append(".map").toString();
			loadLevel(mapName);
		} else if (frame == 4) {
			// The map header holds the start: room, column and row.
			currentRoom = buffer[6];
			// Bytes 6 to 8 of the map file give the start room, column and row, and the player
			// starts there facing down.
			player.col = player.nextCol = buffer[7];
			player.row = player.nextRow = buffer[8];
			player.x = player.col * 16;
			player.y = player.row * 16;
			player.direction = 3;
			player.resetCounters();
			player.hurtTimer = 0;
			for (int idx = 0; idx < trail.length; idx++) {
				trail[idx].x = player.x;
				trail[idx].y = player.y;
			}
			// Every gate and door starts shut at the beginning of a stage.
			for (int idx = 0; idx < gateLocks.length; idx++) {
				gateLocks[idx] = 1;
			}
			for (int idx = 0; idx < doorLocks.length; idx++) {
				doorLocks[idx] = 1;
			}
			bossState = 0;
			boosted = false;
			poisonTimer = 0;
			startTime = 0;
			// Effects, particles and the boss blast from the last stage are cleared.
			for (int idx = 0; idx < MAX_EFFECTS; idx++) {
				bullets[idx].kind = 0;
				drops[idx].kind = 0;
			}
			bomb.kind = 0;
			// The save keeps the armour as its gauge.
			armor = armorBar * 10;
		} else if (frame == 5) {
			loadWeapon(weaponSlot);
			gunImage = loadImage(new StringBuffer().append("/gun").append(weaponSlot).append(".png").toString());
		}
	}
}
