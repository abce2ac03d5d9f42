/*
 * Fades to the main menu, chooses item 5 with fire, and checks that the MIDlet stops, the music
 * thread ends and the canvas's frame counter stops advancing.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Exit on the main menu ends the MIDlet.
 */
public class ExitTest {
	@Test
	public void exitReleasesTheSoundAndQuits() {
		final GameCanvas canvas = Game.start();
		Game.hold();
		canvas.fadeTo(10);
		Game.resume();
		Game.waitPhase(10);
		Game.ticks(1);
		canvas.menuIndex = 5;
		canvas.keyPressed(Game.fire());
		Game.waitFor("the MIDlet to quit", new Game.Check() {
			public boolean done() {
				return !Game.midlet.running;
			}
		});
		assertFalse("the music's thread ends", canvas.sound.running);
		Game.sleep(200);
		int frame = canvas.frame;
		Game.sleep(300);
		assertFalse("the canvas no longer ticks", canvas.frame != frame);
	}
}
