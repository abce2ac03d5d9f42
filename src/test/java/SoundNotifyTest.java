/*
 * Checks the music the screens ask for and the canvas's hide and show. The title screen starts
 * track 11 as the first in slotOrder. A separate SoundManager plays track 0 and then track 13, and
 * release closes both. On the briefing, with track 13 playing, hideNotify stops the ticks, ignores
 * a key and stops the music. showNotify brings the ticks back with the key unread, and the track
 * starts again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The music the screens request, and the canvas hidden and shown again.
 */
public class SoundNotifyTest {
	GameCanvas canvas;

	@Before
	public void setUp() {
		canvas = Game.start();
	}

	@Test
	public void theTitleStartsItsTrack() {
		Game.hold();
		// Fading to phase 0, the title, makes the canvas ask for track 11.
		canvas.fadeTo(0);
		Game.resume();
		Game.waitFor("the title's track", new Game.Check() {
			public boolean done() {
				return canvas.sound.players[11] != null && canvas.sound.players[11].getState() == Player.STARTED;
			}
		});
		assertEquals(11, canvas.sound.slotOrder[0]);
	}

	@Test
	public void trackZeroPlaysFirstAndReleaseClosesEveryTrack() {
		// A SoundManager of its own, apart from the canvas's, so that release does not touch the
		// running game.
		final SoundManager sound = new SoundManager();
		sound.requestTrack(0);
		Game.waitFor("track 0", new Game.Check() {
			public boolean done() {
				return sound.players[0] != null;
			}
		});
		sound.requestTrack(13);
		Game.waitFor("track 13", new Game.Check() {
			public boolean done() {
				return sound.players[13] != null && sound.players[13].getState() == Player.STARTED;
			}
		});
		sound.release();
		assertEquals(Player.CLOSED, sound.players[0].getState());
		assertEquals(Player.CLOSED, sound.players[13].getState());
	}

	@Test
	public void hiddenCanvasStopsTicksKeysAndMusicUntilShown() {
		Game.hold();
		canvas.level = 0;
		// Screen 110 with frame 0 and redraw set makes the briefing set itself up on the next
		// tick, asking for track 13.
		canvas.screen = 110;
		canvas.frame = 0;
		canvas.redraw = true;
		Game.resume();
		Game.waitFor("the briefing's track", new Game.Check() {
			public boolean done() {
				return canvas.sound.players[13] != null && canvas.sound.players[13].getState() == Player.STARTED;
			}
		});
		canvas.hideNotify();
		// The pause lets any tick in progress finish before the frame is read.
		Game.sleep(100);
		int frame = canvas.frame;
		canvas.keyPressed(Game.fire());
		Game.sleep(300);
		assertEquals("no ticks while hidden", frame, canvas.frame);
		assertEquals("no keys while hidden", 0, canvas.keyAction);
		assertTrue(canvas.sound.players[13].getState() != Player.STARTED);
		canvas.showNotify();
		Game.ticks(2);
		assertTrue(canvas.frame > frame);
		// A dialog page still at 0 shows that the fire pressed while hidden was never acted on.
		assertEquals(0, canvas.dialogPage);
		Game.waitFor("the track again", new Game.Check() {
			public boolean done() {
				return canvas.sound.players[13].getState() == Player.STARTED;
			}
		});
	}
}
