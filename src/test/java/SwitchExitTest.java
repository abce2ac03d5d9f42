/*
 * Each test starts the game, moves it to a stage, and checks canvas fields after driving it with
 * Game taps, ticks and phase waits. Some tests hold the loop, set fields such as stageExits,
 * startTime or gateLocks directly, and then enter a room at the exit. throwSwitch is shared by the
 * two switch tests and runs its steps in a fixed order. The per-stage test finds each stage's exit
 * by scanning column 8 of every room for a tile from 97 to 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Switches that open locked exits and doors, and an exit that ends the stage in the results.
 * On stages 2 and 3 the switch lies two tiles below the start.
 */
public class SwitchExitTest {
	GameCanvas canvas;

	/** Steps onto the switch below the start and reads the lock message away. */
	void throwSwitch() {
		// Fire is tapped only after phase 2100 is reached and one more tick has run. The helper
		// then waits for phase 1000 before it returns.
		Game.step(3);
		Game.tap(Game.down());
		Game.waitPhase(2100);
		Game.ticks(1);
		Game.tap(Game.fire());
		Game.waitPhase(1000);
	}

	@Test
	public void gateSwitchOpensTheLockedExit() {
		canvas = Game.start();
		Game.startStage(3);
		// Room 1, row 4, column 8 holds tile 97 before the switch and 99 once the room is entered
		// after it.
		assertEquals(97, canvas.levelGrid[1][4][8]);
		throwSwitch();
		assertEquals(0, canvas.gateLocks[0]);
		assertEquals(11, canvas.lockMessage);
		assertEquals("thrown", 115, canvas.levelGrid[0][6][2]);
		Game.enterRoom(1, 2, 6, 3);
		assertEquals("the exit is open", 99, canvas.levelGrid[1][4][8]);
	}

	@Test
	public void doorSwitchOpensTheDoor() {
		canvas = Game.start();
		Game.startStage(2);
		throwSwitch();
		assertEquals(0, canvas.doorLocks[0]);
		assertEquals(21, canvas.lockMessage);
		Game.enterRoom(1, 2, 6, 3);
		assertEquals("the door is floor", 1, canvas.levelGrid[1][4][4]);
	}

	@Test
	public void exitEndsTheStageInTheResultsWithItsReward() {
		canvas = Game.start();
		Game.startStage(2);
		Game.hold();
		// With the loop held, the first exit flag and the start time are set by hand before the
		// room is entered.
		canvas.stageExits[0] = 1;
		canvas.startTime = 0;
		Game.enterRoom(1, 7, 2, 2);
		Game.tap(Game.right());
		Game.waitPhase(5000);
		Game.ticks(1);
		assertEquals(2, canvas.lastStage);
		assertEquals(3, canvas.level);
		assertEquals("the first locked weapon is won", 1, canvas.unlockedWeapons[1]);
		assertEquals("Pistol+", canvas.weaponName);
		// The score must reach at least 3100.
		assertTrue(canvas.score >= 3000 + 100);
		Game.hold();
		canvas.redraw = true;
		List<String> texts = Game.draw();
		assertTrue(texts.contains("Mission Complete!!"));
		assertTrue(texts.contains("Got Pistol+"));
		Game.resume();
		Game.tap(Game.fire());
		Game.waitPhase(110);
		Game.ticks(1);
		assertEquals("the next briefing", "The gate is locked.", canvas.lines[1]);
	}

	@Test
	public void everyStageLoadsAndItsExitEndsIt() {
		canvas = Game.start();
		for (int stage = 0; stage < 10; stage++) {
			Game.startStage(stage);
			Game.hold();
			int room = -1;
			int row = -1;
			// The outer loop ends at the first room with an exit tile, because of room < 0. The
			// inner loop keeps going, so the last matching row is used. If rows 2 and 6 both
			// match, row is 6.
			for (int r = 0; r < canvas.gridCols * canvas.gridRows && room < 0; r++) {
				for (int y = 0; y < 9; y++) {
					if (canvas.levelGrid[r][y][8] >= 97 && canvas.levelGrid[r][y][8] <= 100) {
						room = r;
						row = y;
					}
				}
			}
			assertTrue("stage " + stage + " has an exit", room >= 0);
			// Both gate locks and all nine exit flags are cleared, so any stage's exit can end it.
			canvas.gateLocks[0] = canvas.gateLocks[1] = 0;
			canvas.startTime = 0;
			for (int k = 0; k < 9; k++) {
				canvas.stageExits[k] = 1;
			}
			Game.enterRoom(room, 7, row, 2);
			Game.tap(Game.right());
			Game.waitPhase(5000);
			Game.ticks(1);
			assertEquals(stage, canvas.lastStage);
		}
	}

	@Test
	public void resultsOfferTheExitPrompt() {
		canvas = Game.start();
		Game.startStage(0);
		Game.hold();
		// Screen 5000 is forced as the results screen. RIGHT_SOFT raises exitPrompt, '2' clears it
		// and stays on 5000, and '1' leads on to phase 10.
		canvas.screen = 5000;
		canvas.frame = 0;
		canvas.redraw = true;
		canvas.lastStage = 0;
		Game.resume();
		Game.ticks(1);
		Game.tap(Game.RIGHT_SOFT);
		assertTrue(canvas.exitPrompt);
		Game.tap('2');
		assertEquals(5000, canvas.screen);
		assertTrue(!canvas.exitPrompt);
		Game.tap(Game.RIGHT_SOFT);
		Game.tap('1');
		Game.waitPhase(10);
	}
}
