/*
 * Drives the running game on stage 0 with keys, each test from the fresh start that setUp makes.
 * Game.step, tap and shoot send keys and wait for the game's own ticks. Where a test needs a
 * set-up it can't reach by keys, it holds the ticks, writes fields and resumes. Some tests call
 * Game.draw on the held canvas to inspect the pixels or the strings of one tick. The tests cover
 * walking, walls, firing and reloading, pickups, the boost, the event dialog, the map, shell
 * particles, the pause menu and the status screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Play on stage 0: the player starts in room 0 at column 2, row 4, facing down. Room 0 holds
 * bullets at (3, 6), health at (4, 6), an object at (6, 6) and an event at (5, 2); it opens to
 * room 1 at (9, 4).
 */
public class PlayTest {
	GameCanvas canvas;

	@Before
	public void setUp() {
		canvas = Game.start();
		Game.startStage(0);
	}

	@Test
	public void arrowsTurnThenWalkTileByTileAndAcrossRooms() {
		// The player starts facing down, so a right tap turns without moving.
		Game.tap(Game.right());
		assertEquals("a new direction only turns", 2, canvas.player.direction);
		Game.waitFor("the turn", new Game.Check() {
			public boolean done() {
				return canvas.player.state == 0;
			}
		});
		assertEquals(32, canvas.player.x);
		Game.step(2);
		assertEquals(48, canvas.player.x);
		assertEquals(3, canvas.player.col);
		// Six steps take column 3 to column 9, at x 144.
		for (int col = 3; col < 9; col++) {
			Game.step(2);
		}
		assertEquals(144, canvas.player.x);
		// A step right from column 9 leaves room 0 and enters room 1 at column 0.
		Game.step(2);
		assertEquals(1, canvas.currentRoom);
		assertEquals("the player enters at the next room's edge", 0, canvas.player.x);
		assertEquals(64, canvas.player.y);
		assertEquals(0, canvas.player.col);
		// Two steps left end on room 0's column 8, at x 128.
		Game.step(4);
		Game.step(4);
		assertEquals(0, canvas.currentRoom);
		assertEquals(128, canvas.player.x);
	}

	@Test
	public void wallsStopTheWalk() {
		// Three steps up from row 4 reach row 1, at y 16.
		Game.step(1);
		Game.step(1);
		Game.step(1);
		assertEquals(16, canvas.player.y);
		// The player already faces up, so this tap tries to step into row 0.
		Game.tap(Game.up());
		Game.ticks(5);
		assertEquals("row 0 is wall", 16, canvas.player.y);
	}

	@Test
	public void fireShootsWhileHeldThenStopsAndZeroReloads() {
		// Turning right first keeps the shots off the tiles below the player.
		Game.tap(Game.right());
		Game.press(Game.fire());
		// Holding fire keeps shooting: three shots take the clip from 12 to 9.
		Game.waitFor("three shots", new Game.Check() {
			public boolean done() {
				return canvas.clip <= 9;
			}
		});
		assertEquals(9, canvas.player.state);
		Game.release(Game.fire());
		Game.ticks(1);
		assertEquals("a released trigger ends the firing", 0, canvas.player.state);
		// Once the trigger is released the clip stays put, so no shot fires unasked.
		int energy = canvas.clip;
		Game.ticks(8);
		assertEquals(energy, canvas.clip);
		int reserve = canvas.reserve;
		// Key '0' fills the clip from the reserve. A clip of 9, for example, takes 3.
		Game.tap('0');
		Game.waitFor("the reload", new Game.Check() {
			public boolean done() {
				return canvas.player.state == 0;
			}
		});
		assertEquals("the clip is full again", 12, canvas.clip);
		assertEquals(reserve - (12 - energy), canvas.reserve);
	}

	@Test
	public void pickupsAreTakenAndAnObjectBreaksUnderFire() {
		// Two steps down reach (2, 6), and a step right takes the bullets at (3, 6), which fill
		// the reserve from 238 to its cap.
		Game.step(3);
		Game.step(3);
		Game.step(2);
		assertEquals("bullets up to the cap", 250, canvas.reserve);
		assertEquals(0, canvas.roomSlots[0][0].data[0]);
		// The health at (4, 6) raises 100 to 130.
		Game.step(2);
		assertEquals(130, canvas.player.health);
		assertEquals(0, canvas.roomSlots[0][1].data[0]);
		Game.hold();
		// With a certain hit, one shot from (4, 6) breaks the object at (6, 6).
		canvas.weaponStats[3] = 100;
		long score = canvas.score;
		Game.resume();
		Game.shoot();
		assertEquals("the object is gone", 0, canvas.actors[2].kind);
		assertEquals(0, canvas.roomSlots[0][2].data[0]);
		assertEquals(score + 100, canvas.score);
		Game.step(2);
		assertEquals("its tile is open", 80, canvas.player.x);
	}

	@Test
	public void oneBoostsWhileArmourLasts() {
		Game.hold();
		// The boost needs armour, and 30 is enough for two steps before it drains.
		canvas.armor = 30;
		Game.resume();
		Game.tap('1');
		assertTrue(canvas.boosted);
		Game.step(2);
		Game.step(2);
		assertEquals("boosted steps are two moves of 8 pixels", 2, canvas.player.stepCount);
		assertEquals(64, canvas.player.x);
		Game.waitFor("the boost to drain the armour", new Game.Check() {
			public boolean done() {
				return !canvas.boosted;
			}
		});
		assertEquals(0, canvas.armor);
		Game.tap('1');
		assertFalse("no boost without armour", canvas.boosted);
		// This sets up a boosted step already under way with 1 armour left, so the armour runs out
		// before the step can finish.
		Game.hold();
		canvas.boosted = true;
		canvas.armor = 1;
		canvas.player.state = 5;
		canvas.player.step = 0;
		canvas.player.stepCount = 2;
		Game.resume();
		Game.waitFor("the boosted step", new Game.Check() {
			public boolean done() {
				return canvas.player.state == 0;
			}
		});
		assertFalse(canvas.boosted);
		assertEquals("a boost that ends mid-step still ends it on a tile", 0, canvas.player.x % 16);
	}

	@Test
	public void aStepBegunWhileHurtEndsOneTileOn() {
		Game.hold();
		// A hurt timer of 12 keeps the player blinking through the step.
		canvas.player.hurtTimer = 12;
		Game.resume();
		// The player faces down from the start, so one tap walks from row 4 to row 5, at y 80.
		Game.tap(Game.down());
		Game.waitFor("the step", new Game.Check() {
			public boolean done() {
				return canvas.player.state == 0;
			}
		});
		assertTrue(canvas.player.hurtTimer > 0);
		assertEquals("the blinking player walks one tile", 80, canvas.player.y);
	}

	@Test
	public void eventTileOpensItsDialogOnce() {
		// These steps reach (4, 2), and the right tap then walks onto the event at (5, 2).
		Game.step(1);
		Game.step(1);
		Game.step(2);
		Game.step(2);
		Game.tap(Game.right());
		Game.waitPhase(2000);
		Game.ticks(1);
		assertEquals("Radio check.", canvas.lines[1]);
		// The event tile now holds 1, one of the open values in RulesTest, so it cannot open its
		// dialog again.
		assertEquals(1, canvas.levelGrid[0][2][5]);
		Game.tap(Game.fire());
		Game.waitPhase(1000);
	}

	@Test
	public void sevenOpensAndClosesTheMap() {
		// Key '7' opens the map, phase 1600, where fire does nothing.
		Game.tap('7');
		Game.waitPhase(1600);
		Game.ticks(2);
		Game.tap(Game.fire());
		assertEquals(1600, canvas.screen);
		Game.hold();
		canvas.redraw = true;
		Game.draw();
		// The map centres the stage's rooms at 20 by 18 pixels each. A room's 10 by 9 tiles are
		// drawn at 2 pixels a tile, so 3 room columns start at (160 - 60) / 2 = 50.
		int gridX = (160 - canvas.gridCols * 20) / 2;
		int gridY = (96 - canvas.gridRows * 18) / 2;
		assertTrue(canvas.scrollX > 0);
		for (int cell = 0; cell < canvas.gridCols * canvas.gridRows; cell++) {
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 10; col++) {
					// Tile values 97 to 100 are the ones whose pixel must be white.
					if (canvas.levelGrid[cell][row][col] >= 97 && canvas.levelGrid[cell][row][col] <= 100) {
						int x = canvas.scrollX + gridX + (cell % canvas.gridCols * 10 + col) * 2;
						int y = gridY + (cell / canvas.gridCols * 9 + row) * 2;
						assertEquals("the exit's mark sits on its tile", 0xffffff, Game.image.getRGB(x, y) & 0xffffff);
					}
				}
			}
		}
		Game.resume();
		Game.tap('7');
		Game.waitPhase(1000);
	}

	@Test
	public void shellsFlyAcrossTheShotDriftingAtMostAPixel() {
		Game.hold();
		// A seed of 1 makes the particles' random values the same on every run.
		canvas.random = new java.util.Random(1);
		canvas.spawnParticle(64, 64, 2);
		canvas.spawnParticle(64, 64, 1);
		for (int step = 0; step < 3; step++) {
			int y = canvas.drops[1].y;
			// Each draw runs one tick of the held canvas, moving the particles once.
			Game.draw();
			assertTrue("a shell thrown right drifts 1 px at most", canvas.drops[1].y - y <= 1);
		}
		Game.resume();
	}

	@Test
	public void pauseMenuItemsAndTheExitPrompt() {
		// The left soft key pauses into phase 1100, and item 0 resumes play with fire.
		Game.tap(Game.LEFT_SOFT);
		Game.waitPhase(1100);
		assertEquals(0, canvas.menuIndex);
		Game.tap(Game.fire());
		Game.waitPhase(1000);
		Game.tap(Game.LEFT_SOFT);
		Game.waitPhase(1100);
		// Item 1 opens phase 1110, and fire there returns to the pause menu.
		Game.tap(Game.down());
		Game.tap(Game.fire());
		Game.waitPhase(1110);
		Game.ticks(1);
		Game.tap(Game.fire());
		Game.waitPhase(1100);
		assertEquals("the play image is back", 80, canvas.hudImages[1].getWidth());
		// From item 1, down reaches item 2, and fire switches the sound off.
		Game.tap(Game.down());
		Game.tap(Game.fire());
		assertEquals(0, canvas.soundOn);
		// A newly built GameCanvas reads 0 as well, so the setting outlives this instance.
		assertEquals(0, new GameCanvas(Game.midlet).soundOn);
		Game.hold();
		assertTrue(Game.draw().contains("Sound [Off]"));
		Game.resume();
		Game.tap(Game.fire());
		assertEquals(1, canvas.soundOn);
		Game.tap(Game.down());
		// Two downs from item 2 pass item 3, Main Menu, and wrap to item 0.
		Game.tap(Game.down());
		assertEquals("down from Main Menu wraps to Continue", 0, canvas.menuIndex);
		Game.tap(Game.up());
		Game.tap(Game.fire());
		assertTrue(canvas.exitPrompt);
		// Key '2' refuses the exit prompt and keeps the pause menu. Fire then reopens the prompt,
		// and key '1' goes to phase 10.
		Game.tap('2');
		assertFalse(canvas.exitPrompt);
		assertEquals(1100, canvas.screen);
		Game.tap(Game.fire());
		Game.tap('1');
		Game.waitPhase(10);
		assertFalse(canvas.exitPrompt);
	}

	@Test
	public void statusScreenChoosesAnUnlockedWeapon() {
		Game.hold();
		// Only slots 0 and 3 are open, so moving down from slot 0 passes over the locked slots 1
		// and 2.
		canvas.unlockedWeapons[3] = 1;
		Game.resume();
		Game.tap(Game.RIGHT_SOFT);
		Game.waitPhase(1500);
		Game.ticks(1);
		assertEquals(0, canvas.tabIndex);
		assertNotNull(canvas.hudImages[26]);
		assertNotNull(canvas.hudImages[38]);
		Game.tap(Game.down());
		assertEquals("locked slots are passed over", 3, canvas.weaponSlot);
		Game.hold();
		// With frame reset to 0, the drawn tick shows the chosen weapon's name.
		canvas.frame = 0;
		assertTrue(Game.draw().contains("Magnum/Pistol"));
		Game.resume();
		Game.tap(Game.right());
		assertEquals(1, canvas.tabIndex);
		Game.tap(Game.left());
		Game.tap(Game.fire());
		Game.waitPhase(1000);
		// Confirming with fire loads slot 3's damage into weaponStats[1].
		assertEquals("the chosen weapon's damage", 16, canvas.weaponStats[1]);
		assertNotNull(canvas.gunImage);
	}
}
