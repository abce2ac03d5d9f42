/*
 * Calls GameCanvas's rule methods directly on a canvas held in room 0 of stage 0, with no keys or
 * waits. setUp empties the 7 actor slots and room 0's slot records, so only the figures a test
 * places take part. The actor and player helpers put figures on tile coordinates at 16 pixels a
 * tile, standing still. tearDown puts back an ordinary Random and resumes the ticks, so a rigged
 * roll cannot leak into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the held canvas in room 0 of stage 0.
 */
public class RulesTest {
	GameCanvas canvas;

	@Before
	public void setUp() {
		canvas = Game.start();
		Game.startStage(0);
		Game.hold();
		for (int slot = 0; slot < 7; slot++) {
			canvas.actors[slot].kind = 0;
			canvas.roomSlots[0][slot].data[0] = 0;
		}
	}

	@After
	public void tearDown() {
		canvas.random = new Random();
		Game.resume();
	}

	/**
	 * Sets col equal to nextCol and row equal to nextRow, so the actor stands on its tile rather
	 * than mid-step. It gets 20 health and faces up.
	 */
	void actor(int slot, int kind, int col, int row) {
		FrameState actor = canvas.actors[slot];
		actor.kind = (byte) kind;
		actor.state = 1;
		actor.step = 1;
		actor.health = 20;
		actor.direction = 1;
		actor.x = col * 16;
		actor.y = row * 16;
		actor.col = actor.nextCol = col;
		actor.row = actor.nextRow = row;
	}

	void player(int col, int row, int direction) {
		canvas.player.x = col * 16;
		canvas.player.y = row * 16;
		canvas.player.col = canvas.player.nextCol = col;
		canvas.player.row = canvas.player.nextRow = row;
		canvas.player.direction = direction;
		canvas.player.state = 0;
		// Marks the player as standing on a tile.
		canvas.onGrid = true;
	}

	@Test
	public void isBlockedByTileRangeEdgeAndActor() {
		int[] open = { 1, 24 };
		int[] walls = { 25, 80, 97, 98, 101, 104 };
		for (int value : open) {
			canvas.levelGrid[0][5][5] = (byte) value;
			// isBlocked takes a direction, the starting column and row, and 0 for the player or 1
			// for an actor. Direction 2 from (4, 5) tests tile (5, 5), which the grid stores at
			// row 5, column 5.
			assertEquals(0, canvas.isBlocked(2, 4, 5, 0));
			assertEquals(0, canvas.isBlocked(2, 4, 5, 1));
		}
		for (int value : walls) {
			canvas.levelGrid[0][5][5] = (byte) value;
			assertEquals("tile " + value, 1, canvas.isBlocked(2, 4, 5, 0));
		}
		for (int value : new int[] { 113, 120 }) {
			canvas.levelGrid[0][5][5] = (byte) value;
			assertEquals("switches are walked on", 0, canvas.isBlocked(2, 4, 5, 0));
			assertEquals("but block actors", 1, canvas.isBlocked(2, 4, 5, 1));
		}
		canvas.levelGrid[0][5][5] = 1;
		// From column 9 the right step leaves the room, which only the player may do.
		assertEquals("the player may leave the room", 0, canvas.isBlocked(2, 9, 5, 0));
		assertEquals("actors may not", 1, canvas.isBlocked(2, 9, 5, 1));
		actor(0, 21, 5, 5);
		assertEquals(1, canvas.isBlocked(2, 4, 5, 0));
		// State 99 is the dying state, and a soldier in it no longer blocks.
		canvas.actors[0].state = 99;
		assertEquals("a dying soldier is walked over", 0, canvas.isBlocked(2, 4, 5, 0));
		actor(0, 23, 5, 5);
		assertEquals(0, canvas.isBlocked(2, 4, 5, 0));
		canvas.actors[0].kind = 0;
		// A slot record holds a kind, a column and a row. Here it sets pickup kind 1 on (5, 5).
		canvas.roomSlots[0][1].data[0] = 1;
		canvas.roomSlots[0][1].data[1] = 5;
		canvas.roomSlots[0][1].data[2] = 5;
		assertEquals("actors walk around pickups", 1, canvas.isBlocked(2, 4, 5, 1));
		assertEquals(0, canvas.isBlocked(2, 4, 5, 0));
	}

	@Test
	public void hitChanceHalvesPastTheWeaponsRange() {
		// randomInt(100) is 50 on every roll
		canvas.random = new Random() {
			public int nextInt() {
				return 100;
			}
		};
		canvas.weaponStats[1] = 5;
		canvas.weaponStats[2] = 2;
		canvas.weaponStats[3] = 80;
		// With the player at column 2, the target at column 4 is 2 tiles away, within range 2. The
		// hit takes damage 5, so health goes from 20 to 15.
		player(2, 4, 2);
		actor(0, 21, 4, 4);
		canvas.fire(2, 4, 2);
		assertEquals("within range 50 < 80 hits", 15, canvas.actors[0].health);
		// At 4 tiles away the target is past range 2, so the chance halves from 80 to 40. The roll
		// of 50 misses.
		actor(0, 21, 6, 4);
		// The bullet slot is cleared so that the miss's marker can be seen.
		canvas.bullets[0].kind = 0;
		canvas.fire(2, 4, 2);
		assertEquals("past range 50 < 40 misses", 20, canvas.actors[0].health);
		assertEquals("the miss shows where it fell", 1, canvas.bullets[0].kind);
	}

	@Test
	public void shieldTakesWholeHitsBeforeHealth() {
		canvas.player.health = 100;
		canvas.shield = 10;
		canvas.boosted = false;
		canvas.player.hurtTimer = 0;
		// A shield of 10 absorbs all of a 25 hit and drops to 0.
		canvas.takeDamage(25);
		assertEquals(0, canvas.shield);
		assertEquals("nothing spills over", 100, canvas.player.health);
		canvas.takeDamage(25);
		// The hit that emptied the shield set the hurt timer, so this one is ignored. Each later
		// test clears the timer first.
		assertEquals("blinking after a hit", 100, canvas.player.health);
		canvas.player.hurtTimer = 0;
		canvas.takeDamage(25);
		assertEquals("a hit is 5 less", 80, canvas.player.health);
		canvas.player.hurtTimer = 0;
		canvas.boosted = true;
		// A hit of 25 becomes 20, and the boost halves it to 10, so health goes from 80 to 70.
		canvas.takeDamage(25);
		assertEquals("and halved while boosted", 70, canvas.player.health);
		canvas.player.hurtTimer = 0;
		canvas.takeDamage(200);
		assertEquals(0, canvas.player.health);
		assertEquals(99, canvas.player.state);
	}

	@Test
	public void pickupsStopAtTheirCaps() {
		canvas.reserve = 230;
		canvas.player.health = 190;
		canvas.armor = 900;
		canvas.shield = 50;
		// Each pair is a pickup kind and the cap it should reach from the values set above.
		int[][] expect = { { 1, 250 }, { 2, 200 }, { 3, 1000 }, { 4, 100 } };
		for (int[] pickup : expect) {
			player(3, 3, 3);
			// The player stands on (3, 3), an open tile, with the pickup's record on the same
			// tile.
			canvas.levelGrid[0][3][3] = 1;
			canvas.roomSlots[0][0].data[0] = (byte) pickup[0];
			canvas.roomSlots[0][0].data[1] = 3;
			canvas.roomSlots[0][0].data[2] = 3;
			assertEquals(0, canvas.checkTile());
			assertEquals("taken", 0, canvas.roomSlots[0][0].data[0]);
		}
		assertEquals(250, canvas.reserve);
		assertEquals(200, canvas.player.health);
		assertEquals(1000, canvas.armor);
		assertEquals(100, canvas.armorBar);
		assertEquals(100, canvas.shield);
	}

	/** Runs the results' first tick for a cleared stage. */
	void results(int stage) {
		canvas.lastStage = stage;
		canvas.level = stage;
		canvas.frame = 0;
		canvas.redraw = true;
		canvas.screen = 5000;
		for (int k = 0; k < 9; k++) {
			canvas.stageExits[k] = 1;
		}
		canvas.previousExit = 1;
		canvas.exitTaken = 1;
		Game.resume();
		Game.ticks(1);
		Game.hold();
	}

	@Test
	public void resultsScoreTheStageAndRewardByLevel() {
		for (int slot = 0; slot < 27; slot++) {
			canvas.unlockedWeapons[slot] = 0;
		}
		canvas.unlockedWeapons[0] = 1;
		canvas.score = 0L;
		// A start time of 8000 cuts the time bonus to 3000 - 800 = 2200. Adding health 50, armour
		// bar 10 and shield 5 gives 2265.
		canvas.startTime = 8000;
		canvas.player.health = 50;
		canvas.armorBar = 10;
		canvas.shield = 5;
		canvas.difficulty = 1;
		canvas.clip = 7;
		canvas.reserve = 100;
		results(2);
		assertEquals("time bonus 3000 - 800, health, armour, shield", 2265L, canvas.score);
		assertEquals("the first locked pistol", 1, canvas.unlockedWeapons[1]);
		assertEquals("the clip goes back to the reserve", 107, canvas.reserve);
		canvas.score = 0L;
		// At 40000 the time bonus falls to nothing. The 3065 is 3000 for Hard plus the same 65.
		canvas.startTime = 40000;
		canvas.difficulty = 3;
		canvas.clip = 0;
		canvas.reserve = 180;
		for (int slot = 0; slot < 7; slot++) {
			canvas.unlockedWeapons[slot] = 1;
		}
		results(2);
		assertEquals("no time bonus, hard bonus", 3065L, canvas.score);
		// With slots 0 to 6 won, stage 2 gives 100 bullets instead, and 180 + 100 stops at the cap
		// of 250.
		assertEquals("all pistols won: 100 bullets up to 250", 250, canvas.reserve);
		results(5);
		assertEquals("the first locked SMG", 1, canvas.unlockedWeapons[7]);
		// Stage 9 wins slot 15 + 13 % 12 = 16 and counts one more campaign clear.
		canvas.campaignClears = 13;
		results(9);
		assertEquals("past stage 9 slot 15 + campaignClears % 12", 1, canvas.unlockedWeapons[16]);
		assertEquals(14, canvas.campaignClears);
		assertEquals(canvas.score, canvas.bestScore);
		int reserve = canvas.reserve;
		results(4);
		assertEquals("other stages win nothing", reserve, canvas.reserve);
	}

	@Test
	public void splitPipesKeepsEmptyPieces() {
		// Pieces are kept when empty: a trailing pipe gives a final empty piece, a leading pipe
		// gives a first empty piece, and an empty string gives one empty piece.
		assertArrayEquals(new String[] { "a", "b", "" }, canvas.splitPipes("a|b|"));
		assertArrayEquals(new String[] { "" }, canvas.splitPipes(""));
		assertArrayEquals(new String[] { "", "x" }, canvas.splitPipes("|x"));
		assertNull(canvas.splitPipes(null));
	}

	@Test
	public void saveAndLoadRoundTripTheProgressAndTheSound() {
		canvas.level = 6;
		canvas.exitTaken = 2;
		canvas.player.health = 123;
		canvas.armorBar = 45;
		canvas.shield = 67;
		canvas.weaponSlot = 8;
		canvas.reserve = 199;
		canvas.score = 123456789L;
		canvas.campaignClears = 3;
		canvas.unlockedWeapons[8] = 1;
		canvas.stageExits[4] = 2;
		canvas.difficulty = 3;
		canvas.soundOn = 1;
		// Slot 0 stores the whole progress with the sound on. Slot 1 then stores sound off and
		// level 1.
		canvas.saveGame(0);
		canvas.soundOn = 0;
		canvas.level = 1;
		canvas.saveGame(1);
		canvas.soundOn = 1;
		canvas.exitTaken = 1;
		canvas.player.health = 1;
		canvas.armorBar = 0;
		canvas.shield = 0;
		canvas.weaponSlot = 0;
		canvas.reserve = 0;
		canvas.score = 0L;
		canvas.campaignClears = 0;
		canvas.unlockedWeapons[8] = 0;
		canvas.stageExits[4] = 0;
		canvas.difficulty = 1;
		// The load keeps the progress from slot 0 but takes the sound from slot 1, so level 1
		// never comes back.
		canvas.loadGame();
		assertEquals("a sound save leaves the progress", 6, canvas.level);
		assertEquals(2, canvas.exitTaken);
		assertEquals(123, canvas.player.health);
		assertEquals(45, canvas.armorBar);
		assertEquals(67, canvas.shield);
		assertEquals(8, canvas.weaponSlot);
		assertEquals(199, canvas.reserve);
		assertEquals(123456789L, canvas.score);
		assertEquals(3, canvas.campaignClears);
		assertEquals(1, canvas.unlockedWeapons[8]);
		assertEquals(2, canvas.stageExits[4]);
		assertEquals(3, canvas.difficulty);
		assertEquals(0, canvas.soundOn);
	}

	@Test
	public void enemiesStepThroughTheirStates() {
		player(2, 7, 1);
		actor(0, 21, 5, 2);
		// State 10 with 1 step left is an attack about to end, and it turns into state 1 with a
		// wait of 4.
		canvas.actors[0].state = 10;
		canvas.actors[0].step = 1;
		canvas.actors[0].direction = 4;
		canvas.updateActors();
		assertEquals("an attack ends in a four-step wait", 1, canvas.actors[0].state);
		assertEquals(4, canvas.actors[0].step);
		actor(1, 22, 7, 2);
		canvas.actors[1].state = 99;
		// At step 49, one update brings a fallen actor on a tile to 50, and it turns into state
		// 98. Four more updates raise it to state 5 with 40 health when campaignClears is 0.
		canvas.actors[1].step = 49;
		canvas.campaignClears = 0;
		canvas.updateActors();
		assertEquals("fallen on the grid for 50 steps", 98, canvas.actors[1].state);
		for (int i = 0; i < 4; i++) {
			canvas.updateActors();
		}
		assertEquals("then up again", 5, canvas.actors[1].state);
		assertEquals(40, canvas.actors[1].health);
		actor(2, 22, 7, 5);
		// Shifting 8 pixels leaves the actor between tiles, where 40 steps are enough.
		canvas.actors[2].x += 8;
		canvas.actors[2].state = 99;
		canvas.actors[2].step = 39;
		canvas.updateActors();
		assertEquals("between tiles for 40", 98, canvas.actors[2].state);
		actor(3, 23, 3, 5);
		// Its room slot holds kind 23, and the crawler's death clears that record.
		canvas.roomSlots[0][3].data[0] = 23;
		canvas.actors[3].state = 99;
		canvas.actors[3].step = 3;
		canvas.updateActors();
		assertEquals("a dead crawler is gone", 0, canvas.actors[3].kind);
		assertEquals("for good", 0, canvas.roomSlots[0][3].data[0]);
	}
}
