/*
 * setUp fades to the menu, phase 10, before each test. The first test follows a new game on Easy
 * through phases 90, 99, 100, 110, 120 and 121 into play, then checks the loaded stage, its images
 * and the player's start. The others cover Hard with the briefing skipped, Cancel back to the
 * menu, and Continue loading what saveGame stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;

/**
 * A new game from the difficulty screen to play, and Continue from the main menu.
 */
public class NewGameTest {
	GameCanvas canvas;

	@Before
	public void setUp() {
		canvas = Game.start();
		Game.hold();
		// The target is set while the ticks are held, so the next tick sees it whole.
		canvas.fadeTo(10);
		Game.resume();
		Game.waitPhase(10);
		Game.ticks(1);
	}

	@Test
	public void easyLeadsThroughPrologueIntroAndBriefingPagesIntoPlay() {
		canvas.menuIndex = 0;
		// Menu item 0 opens the difficulty screen, phase 90, where item 0 is Easy.
		Game.tap(Game.fire());
		Game.waitPhase(90);
		Game.tap(Game.fire());
		Game.waitPhase(99);
		assertEquals(1, canvas.difficulty);
		assertEquals(100, canvas.player.health);
		Game.tap(Game.fire());
		Game.waitPhase(100);
		Game.waitPhase(110);
		Game.ticks(1);
		assertEquals("two pages of four fields", 8, canvas.lines.length);
		Game.tap(Game.fire());
		assertEquals(1, canvas.dialogPage);
		assertEquals(110, canvas.screen);
		Game.tap(Game.fire());
		Game.waitPhase(120);
		Game.waitPhase(121);
		Game.waitPhase(1000);
		Game.ticks(2);
		assertEquals(0, canvas.level);
		// Drawing the first clip leaves 250 - 12 = 238 in the reserve.
		assertEquals("the clip is drawn from the reserve", 12, canvas.clip);
		assertEquals(238, canvas.reserve);
		assertEquals("wall", 25, canvas.levelGrid[0][0][0]);
		assertEquals("the object of slot 2 stands", 11, canvas.actors[2].kind);
		assertEquals(32, canvas.player.x);
		assertEquals(64, canvas.player.y);
		assertEquals("facing down", 3, canvas.player.direction);
		assertNotNull(canvas.gunImage);
		for (int slot : new int[] { 8, 17, 20, 25 }) {
			assertNotNull("HUD image " + slot, canvas.hudImages[slot]);
		}
		assertNotNull(canvas.frameImages[0]);
		assertNotNull(canvas.tileImages[3]);
	}

	@Test
	public void hardSetsItsDifficultyAndSkipLeavesTheBriefing() {
		canvas.menuIndex = 0;
		Game.tap(Game.fire());
		Game.waitPhase(90);
		// One step down from Easy, then the left soft key, selects Hard, which sets difficulty 3.
		Game.tap(Game.down());
		Game.tap(Game.LEFT_SOFT);
		Game.waitPhase(99);
		assertEquals(3, canvas.difficulty);
		Game.tap(Game.LEFT_SOFT);
		Game.waitPhase(110);
		Game.ticks(1);
		// The right soft key skips the briefing from its first page.
		Game.tap(Game.RIGHT_SOFT);
		Game.waitPhase(120);
		assertEquals("skipped from the first page", 0, canvas.dialogPage);
	}

	@Test
	public void cancelReturnsToTheMenu() {
		canvas.menuIndex = 0;
		Game.tap(Game.fire());
		Game.waitPhase(90);
		Game.tap(Game.up());
		// The three choices run from 0 to 2, so moving up from 0 wraps to 2.
		assertEquals("up from EASY wraps to CANCEL", 2, canvas.menuIndex);
		Game.tap(Game.fire());
		Game.waitPhase(10);
	}

	@Test
	public void continueLoadsTheSavedStage() {
		Game.hold();
		canvas.level = 4;
		canvas.player.health = 77;
		canvas.reserve = 99;
		canvas.unlockedWeapons[5] = 1;
		canvas.weaponSlot = 5;
		// Slot 5 is unlocked before the save, and the fields are changed afterwards so that only a
		// load can bring them back.
		canvas.saveGame(0);
		canvas.level = 0;
		canvas.player.health = 1;
		canvas.weaponSlot = 0;
		Game.resume();
		canvas.menuIndex = 0;
		// Menu item 1, one step down, is Continue.
		Game.tap(Game.down());
		Game.tap(Game.fire());
		Game.waitPhase(120);
		Game.waitPhase(1000);
		assertEquals(4, canvas.level);
		assertEquals(77, canvas.player.health);
		assertEquals(5, canvas.weaponSlot);
		assertEquals("the weapon of slot 5", "Heavy Pistol", canvas.weaponName);
		assertEquals("the clip of slot 5, drawn from the reserve", 12, canvas.clip);
		// Reloading slot 5's clip from the saved 99 leaves 99 - 12 = 87.
		assertEquals(87, canvas.reserve);
	}
}
