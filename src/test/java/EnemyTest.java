/*
 * Tests on stage 0, which setUp starts afresh each time. The first places room 1's soldier four
 * tiles above the player, facing down, and waits for its shot. It then makes the player's hits
 * certain and kills the soldier with two shots. The second brings the player to 5 health twice
 * next to an attacking soldier. At game over, key '1' restarts from the saved game and key '2'
 * leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * A soldier's attack and death, and the player's death, game over and restart, on stage 0.
 */
public class EnemyTest {
	GameCanvas canvas;

	@Before
	public void setUp() {
		canvas = Game.start();
		Game.startStage(0);
	}

	/** Enters room 1, where a soldier stands at (5, 2), with the player at (5, 6) facing up. */
	void faceTheSoldier() {
		Game.enterRoom(1, 5, 6, 1);
		Game.hold();
		FrameState soldier = canvas.actors[0];
		assertEquals(21, soldier.kind);
		// Pixel (80, 32) is tile (5, 2) at 16 pixels a tile, and direction 3 faces down toward the
		// player.
		soldier.x = 80;
		soldier.y = 32;
		soldier.direction = 3;
		soldier.state = 1;
		soldier.step = 0;
		Game.resume();
	}

	@Test
	public void aSoldierInLineShootsThePlayerAndDiesToTwoHits() {
		faceTheSoldier();
		Game.waitFor("the soldier's hit", new Game.Check() {
			public boolean done() {
				return canvas.player.health < 100;
			}
		});
		// Several hits may land before the wait sees one, so only the 5-point step of each hit is
		// checked.
		assertEquals("each hit costs 10 less 5", 0, (100 - canvas.player.health) % 5);
		Game.hold();
		// A range of 9 covers the four tiles to the soldier, and a chance of 100 makes both shots
		// hit.
		canvas.weaponStats[2] = 9;
		canvas.weaponStats[3] = 100;
		Game.resume();
		Game.shoot();
		assertEquals(10, canvas.actors[0].health);
		Game.shoot();
		assertEquals(99, canvas.actors[0].state);
		Game.waitFor("the body to go", new Game.Check() {
			public boolean done() {
				return canvas.actors[0].kind == 0;
			}
		});
		// A cleared first slot record means the soldier no longer spawns in room 1.
		assertEquals(0, canvas.roomSlots[1][0].data[0]);
		assertTrue(canvas.score >= 210);
	}

	@Test
	public void deathLeadsToGameOverWhereOneRestartsTheStageAndTwoLeaves() {
		Game.hold();
		// The save holds 100 health, which the '1' branch expects to get back.
		canvas.saveGame(0);
		Game.resume();
		for (int key : new int[] { '1', '2' }) {
			Game.hold();
			// At 5 health with no shield and no blinking, the soldier's next hit of 10 less 5
			// empties it.
			canvas.player.health = 5;
			canvas.shield = 0;
			canvas.player.hurtTimer = 0;
			FrameState soldier = canvas.actors[0];
			soldier.kind = 21;
			soldier.state = 1;
			soldier.step = 9;
			soldier.x = canvas.player.x;
			soldier.y = canvas.player.y;
			Game.resume();
			Game.waitPhase(1900);
			Game.ticks(2);
			assertEquals(0, canvas.player.health);
			assertEquals("drawn in its last dying frame", 99, canvas.player.state);
			assertNotNull(canvas.hudImages[39]);
			// Key '1' passes through phases 120 and 1000 back into play, and key '2' goes to phase
			// 10.
			Game.tap(key);
			if (key == '1') {
				Game.waitPhase(120);
				Game.waitPhase(1000);
				assertEquals("health as saved", 100, canvas.player.health);
				assertEquals(0, canvas.player.state);
				// Two ticks let the restarted stage run before the next pass holds it.
				Game.ticks(2);
			} else {
				Game.waitPhase(10);
			}
		}
	}
}
