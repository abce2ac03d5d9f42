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
		assertEquals(21, soldier.flagByte);
		soldier.regR = 80;
		soldier.countN = 32;
		soldier.valH = 3;
		soldier.lenA = 1;
		soldier.countB = 0;
		Game.resume();
	}

	@Test
	public void aSoldierInLineShootsThePlayerAndDiesToTwoHits() {
		faceTheSoldier();
		Game.waitFor("the soldier's hit", new Game.Check() {
			public boolean done() {
				return canvas.player.valD < 100;
			}
		});
		assertEquals("each hit costs 10 less 5", 0, (100 - canvas.player.valD) % 5);
		Game.hold();
		canvas.bombStats[2] = 9;
		canvas.bombStats[3] = 100;
		Game.resume();
		Game.shoot();
		assertEquals(10, canvas.actors[0].valD);
		Game.shoot();
		assertEquals(99, canvas.actors[0].lenA);
		Game.waitFor("the body to go", new Game.Check() {
			public boolean done() {
				return canvas.actors[0].flagByte == 0;
			}
		});
		assertEquals(0, canvas.tiles[1][0].data[0]);
		assertTrue(canvas.score >= 210);
	}

	@Test
	public void deathLeadsToGameOverWhereOneRestartsTheStageAndTwoLeaves() {
		Game.hold();
		canvas.saveGame(0);
		Game.resume();
		for (int key : new int[] { '1', '2' }) {
			Game.hold();
			canvas.player.valD = 5;
			canvas.combo = 0;
			canvas.player.hurtTimer = 0;
			FrameState soldier = canvas.actors[0];
			soldier.flagByte = 21;
			soldier.lenA = 1;
			soldier.countB = 9;
			soldier.regR = canvas.player.regR;
			soldier.countN = canvas.player.countN;
			Game.resume();
			Game.waitPhase(1900);
			Game.ticks(2);
			assertEquals(0, canvas.player.valD);
			assertEquals("drawn in its last dying frame", 99, canvas.player.lenA);
			assertNotNull(canvas.hudImages[39]);
			Game.tap(key);
			if (key == '1') {
				Game.waitPhase(120);
				Game.waitPhase(1000);
				assertEquals("health as saved", 100, canvas.player.valD);
				assertEquals(0, canvas.player.lenA);
				Game.ticks(2);
			} else {
				Game.waitPhase(10);
			}
		}
	}
}
