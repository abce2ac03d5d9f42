/*
 * Plays stage 9 from the boss's waking to a fresh campaign. The player enters room 1 and reads the
 * event beside the entrance, which moves bossState from 1 to 2. The ticks are then held to set the
 * boss beside the player with 10 health and the hit chance at 100, so one shot ends it. Each later
 * phase's dialog is paged with fire until the results record the stage and win slot 15. Fire on
 * the results starts again at level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 9: the boss sleeps in room 1 until the event tile beside the entrance has been read,
 * and its death leads through the endings to the results.
 */
public class BossTest {
	@Test
	public void theBossWakesAfterItsDialogAndItsDeathLeadsThroughTheEndings() {
		final GameCanvas canvas = Game.start();
		Game.startStage(9);
		Game.enterRoom(1, 1, 4, 2);
		assertEquals("soldiers of stage 9 become the boss", 38, canvas.actors[0].kind);
		assertEquals("asleep", 1, canvas.bossState);
		// The player already faces right, so one tap walks a tile onto the event tile, and that
		// opens its dialog in phase 2000.
		Game.tap(Game.right());
		Game.waitPhase(2000);
		Game.ticks(1);
		Game.tap(Game.fire());
		assertEquals(1, canvas.dialogPage);
		assertEquals(2000, canvas.screen);
		Game.tap(Game.fire());
		Game.waitPhase(1000);
		assertEquals("awake", 2, canvas.bossState);

		Game.hold();
		FrameState boss = canvas.actors[0];
		boss.x = 48;
		boss.y = 64;
		boss.col = boss.nextCol = 3;
		boss.row = boss.nextRow = 4;
		boss.direction = 2;
		boss.state = 1;
		boss.step = 0;
		boss.health = 10;
		canvas.player.state = 0;
		canvas.player.health = 100;
		// A hit chance of 100 beats every roll, and animFrame 5 is the value Game.shoot waits for,
		// so the single fire below lands at once.
		canvas.weaponStats[3] = 100;
		canvas.animFrame = 5;
		for (int stage = 0; stage < 8; stage++) {
			canvas.stageExits[stage] = 1;
		}
		canvas.previousExit = 0;
		canvas.paused = false;
		canvas.keyPressed(Game.fire());
		canvas.keyReleased(Game.fire());
		Game.waitPhase(4000);
		Game.ticks(1);
		assertEquals("No... not like this.", canvas.lines[1]);
		// The first ending's dialog has two pages, and each fire closes one.
		for (int page = 0; page < 2; page++) {
			Game.tap(Game.fire());
		}
		Game.waitPhase(4100);
		Game.ticks(1);
		assertEquals("It is over.", canvas.lines[1]);
		Game.tap(Game.fire());
		assertEquals(1, canvas.dialogPage);
		Game.tap(Game.fire());
		Game.waitPhase(4200);
		Game.ticks(1);
		assertEquals("The platoon returns", canvas.lines[1]);
		// The left soft key leaves the last ending for the results, phase 5000.
		Game.tap(Game.LEFT_SOFT);
		Game.waitPhase(5000);
		Game.ticks(1);
		assertEquals(9, canvas.lastStage);
		assertEquals(10, canvas.level);
		assertEquals("stage 8's exit is recorded", 1, canvas.stageExits[8]);
		assertEquals("past stage 9 the MG slots are won", 1, canvas.unlockedWeapons[15]);
		Game.tap(Game.fire());
		Game.waitPhase(110);
		assertEquals("the campaign starts again", 0, canvas.level);
	}
}
