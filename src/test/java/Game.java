import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts BGMidlet once per JVM in MicroEmulator, headless, and drives its canvas with keys.
 */
class Game {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	static BGMidlet midlet;
	static GameCanvas canvas;
	/** The screen the last draw() drew. */
	static BufferedImage image;

	static synchronized GameCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "BGMidlet", "--propertiesjad",
					"target/bghost.jad" });
			waitFor("the MIDlet", new Check() {
				public boolean done() {
					return MIDletBridge.getCurrentMIDlet() instanceof BGMidlet
							&& ((BGMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null;
				}
			});
			midlet = (BGMidlet) MIDletBridge.getCurrentMIDlet();
			canvas = midlet.canvas;
		}
		return canvas;
	}

	interface Check {
		boolean done();
	}

	static void waitFor(String what, Check check) {
		long end = System.currentTimeMillis() + 20000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	/** Waits for a screen, and for the tick that moved there to end. */
	static void waitPhase(final int phase) {
		waitFor("phase " + phase + " (at " + canvas.screen + ")", new Check() {
			public boolean done() {
				return canvas.screen == phase;
			}
		});
		ticks(1);
	}

	/** Waits for n more ticks of the canvas's own thread. */
	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			final int animFrame = canvas.animFrame;
			waitFor("a tick", new Check() {
				public boolean done() {
					return canvas.animFrame != animFrame;
				}
			});
		}
	}

	/** Holds the ticks, so that a test can set the fields of a screen. */
	static void hold() {
		canvas.paused = true;
		sleep(250);
	}

	/** Lets the ticks run again and waits for the first one. */
	static void resume() {
		canvas.paused = false;
		ticks(1);
	}

	/** Presses and releases a key; the next tick reads it. */
	static void tap(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		ticks(2);
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
	}

	static void release(int keyCode) {
		canvas.keyReleased(keyCode);
		ticks(1);
	}

	/**
	 * Puts the canvas on stage `level` as a new game starts it, through phase 121, and waits
	 * for play. The player stands on the map's start, facing down.
	 */
	static void startStage(int level) {
		start();
		hold();
		canvas.level = level;
		canvas.player.health = 100;
		canvas.reserve = 250;
		canvas.weaponSlot = 0;
		canvas.armor = 0;
		canvas.armorBar = 0;
		canvas.shield = 0;
		canvas.score = 0L;
		canvas.actorsSpawned = false;
		canvas.redraw = false;
		canvas.frame = 0;
		canvas.screen = 121;
		resume();
		waitPhase(1000);
		ticks(2);
	}

	/** Puts the player on a tile of a room as walking into the room does: its actors spawn. */
	static void enterRoom(int room, int col, int row, int direction) {
		hold();
		canvas.currentRoom = (byte) room;
		canvas.player.x = col * 16;
		canvas.player.y = row * 16;
		canvas.player.direction = direction;
		canvas.redraw = true;
		canvas.actorsSpawned = false;
		resume();
		ticks(1);
	}

	/** Moves the player one tile in direction 1 up, 2 right, 3 down or 4 left, turning first. */
	static void step(int direction) {
		int keyCode = direction == 1 ? up() : direction == 2 ? right() : direction == 3 ? down() : left();
		if (canvas.player.direction != direction) {
			tap(keyCode);
		}
		tap(keyCode);
		waitFor("the step to end", new Check() {
			public boolean done() {
				return canvas.player.state == 0 && canvas.player.x % 16 == 0 && canvas.player.y % 16 == 0;
			}
		});
	}

	/** Shoots once, when the weapon is ready. */
	static void shoot() {
		waitFor("the weapon", new Check() {
			public boolean done() {
				return canvas.animFrame >= 5;
			}
		});
		tap(fire());
		waitFor("the trigger's release", new Check() {
			public boolean done() {
				return canvas.player.state != 9 && canvas.player.state != 10;
			}
		});
	}

	/**
	 * Runs one tick of the held canvas, as paint does, into the emulator's graphics for an
	 * off-screen image, keeping the image and the strings drawn.
	 */
	static List<String> draw() {
		final List<String> texts = new ArrayList<String>();
		image = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
		Graphics2D screen = image.createGraphics();
		screen.setClip(0, 0, 176, 220);
		Graphics recorder = new J2SEDisplayGraphics(screen, new J2SEMutableImage(176, 220)) {
			public void drawString(String text, int x, int y, int anchor) {
				texts.add(text);
				super.drawString(text, x, y, anchor);
			}
		};
		// The tick runs here while the canvas's own ticks stay held.
		canvas.graphics = recorder;
		try {
			Method tick = GameCanvas.class.getDeclaredMethod("updateScreen");
			tick.setAccessible(true);
			tick.invoke(canvas);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return texts;
	}

	static int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	static int up() {
		return key(Canvas.UP);
	}

	static int down() {
		return key(Canvas.DOWN);
	}

	static int left() {
		return key(Canvas.LEFT);
	}

	static int right() {
		return key(Canvas.RIGHT);
	}

	static int fire() {
		return key(Canvas.FIRE);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
