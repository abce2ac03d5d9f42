/*
 * Plays the title and menu screens through key taps, and setUp gives each test a fresh canvas.
 * fadeInto reaches a phase through fadeTo: it holds the loop, starts the fade, resumes, and waits
 * for the phase and one more tick. choose uses fadeInto to reach phase 10, sets menuIndex and taps
 * fire. Each test then checks screen, page, option or image fields, and a few check drawn text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The title and the menu screens, played through their keys.
 */
public class TitleMenuTest {
	GameCanvas canvas;

	@Before
	public void setUp() {
		canvas = Game.start();
	}

	/** Puts the canvas on a menu screen the way the game moves there: through the fade. */
	void fadeInto(int phase) {
		Game.hold();
		canvas.fadeTo(phase);
		Game.resume();
		Game.waitPhase(phase);
		Game.ticks(1);
	}

	/** Opens a main menu item, as the player does. */
	void choose(int item) {
		fadeInto(10);
		canvas.menuIndex = (byte) item;
		Game.tap(Game.fire());
	}

	@Test
	public void titleWaitsForItsPictureThenAnyKeyOpensTheMenu() {
		fadeInto(0);
		// A key tapped before frame passes 62 leaves the title on screen 0.
		Game.tap('5');
		assertEquals("keys wait for the title's picture", 0, canvas.screen);
		Game.waitFor("the title's prompt", new Game.Check() {
			public boolean done() {
				return canvas.screen == 0 && canvas.frame > 62;
			}
		});
		for (int slot : new int[] { 0, 1, 31, 32, 33, 34, 39 }) {
			assertNotNull("title image " + slot, canvas.hudImages[slot]);
		}
		Game.tap('5');
		Game.waitPhase(10);
		Game.ticks(1);
		assertNotNull(canvas.hudImages[2]);
		assertNotNull(canvas.hudImages[3]);
	}

	@Test
	public void mainMenuWrapsAndOpensEachItem() {
		fadeInto(10);
		canvas.menuIndex = 0;
		Game.tap(Game.up());
		assertEquals("up from Start lands on Exit", 5, canvas.menuIndex);
		Game.tap(Game.down());
		assertEquals(0, canvas.menuIndex);
		// Index is the menu item and value is the phase that item should reach, where -1 skips
		// item 1. Even items open with fire and odd ones with LEFT_SOFT. For example, item 3 gets
		// LEFT_SOFT and must reach phase 40.
		int[] screens = { 90, -1, 30, 40, 60 };
		for (int item = 0; item < screens.length; item++) {
			if (screens[item] < 0) {
				continue;
			}
			fadeInto(10);
			// Down taps step menuIndex forward until it matches, which relies on the wrap shown
			// above.
			while (canvas.menuIndex != item) {
				Game.tap(Game.down());
			}
			Game.tap(item % 2 == 0 ? Game.fire() : Game.LEFT_SOFT);
			Game.waitPhase(screens[item]);
		}
	}

	@Test
	public void helpPagesThroughItsTextsAndGoesBack() {
		choose(2);
		Game.waitPhase(30);
		assertEquals(0, canvas.helpPage);
		// helpPage stays within 0 and 1, so extra left or right taps leave it unchanged.
		Game.tap(Game.left());
		assertEquals("no page before the first", 0, canvas.helpPage);
		Game.tap(Game.right());
		assertEquals(1, canvas.helpPage);
		Game.hold();
		canvas.redraw = true;
		assertTrue(Game.draw().contains("Switches open doors"));
		Game.resume();
		Game.tap(Game.right());
		assertEquals("no page past the last", 1, canvas.helpPage);
		Game.tap(Game.left());
		assertEquals(0, canvas.helpPage);
		Game.tap(Game.fire());
		Game.waitPhase(10);
	}

	@Test
	public void optionsTurnSoundOffAndTheChoiceSurvivesARestart() {
		choose(3);
		Game.waitPhase(40);
		assertEquals(1, canvas.soundOn);
		Game.tap(Game.right());
		assertEquals(0, canvas.soundOn);
		Game.tap(Game.LEFT_SOFT);
		Game.waitPhase(10);
		// A new canvas built from the same midlet reads soundOn back as 0.
		assertEquals("read back from the record store", 0, new GameCanvas(Game.midlet).soundOn);
	}

	@Test
	public void aboutShowsTheSuiteVersionAndBackReturns() {
		choose(4);
		Game.waitPhase(60);
		Game.hold();
		canvas.redraw = true;
		assertTrue(Game.draw().contains("Ver 1.0.0"));
		Game.resume();
		// Fire leaves About on screen 60, and only RIGHT_SOFT returns to phase 10.
		Game.tap(Game.fire());
		assertEquals("only Back leaves", 60, canvas.screen);
		Game.tap(Game.RIGHT_SOFT);
		Game.waitPhase(10);
	}
}
