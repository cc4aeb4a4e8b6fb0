/*
 * Starts the game at most once per JVM in MicroEmulator's headless host, and gives tests helpers
 * that poll canvas fields until a screen is reached, each wait failing after 20 s with the name of
 * what it awaited. Key helpers call keyPressed and keyReleased directly and then wait until the
 * loop has consumed the key, so two presses in a row never reach one poll together. Every write to
 * System.out is also copied into a buffer, so tests can check what the sound and vibration classes
 * printed.
 */
package BelnoZa;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless host inside the test JVM, and drives canvases with
 * key presses. Each test class runs in a JVM of its own.
 */
class Emulator {

	/**
	 * Raw key codes passed straight to keyPressed; in the tests SOFT_LEFT backs out of a screen or
	 * resumes a race, and SOFT_RIGHT opens item 0 from the menu or leaves a race.
	 */
	static final int SOFT_RIGHT = -6;
	static final int SOFT_LEFT = -7;
	static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	static {
		// The real stdout is wrapped, not replaced, so output still shows while each write is also
		// appended under the buffer's lock, the same lock output and clearOutput take.
		System.setOut(new PrintStream(System.out) {
			public void write(byte[] b, int off, int len) {
				synchronized (captured) {
					captured.write(b, off, len);
				}
				super.write(b, off, len);
			}
		});
	}

	static BelnoZa start() {
		// Only the first call starts the host, so later calls in the same JVM reuse the running
		// MIDlet; the host runs on its own thread so this one can poll for the canvas.
		if (BelnoZa.getInstance() == null) {
			new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"--resizableDevice", "128", "128", "BelnoZa.BelnoZa" })).start();
			waitFor("the MIDlet's canvas", () -> BelnoZa.getInstance() != null && BelnoZa.getInstance().canvas != null);
		}
		return BelnoZa.getInstance();
	}

	/** A new current canvas, its loop started at the end of the company intro; returned once the menu takes keys. */
	static RacingCanvas menu() {
		BelnoZa midlet = start();
		// The old canvas's running flag is cleared before a fresh canvas on the same Display
		// becomes current, so each test starts from new canvas state rather than one left by an
		// earlier test.
		midlet.canvas.running = false;
		RacingCanvas canvas = new RacingCanvas(midlet.canvas.display);
		canvas.state = 0;
		canvas.stateTimer = 13;
		canvas.display.setCurrent(canvas);
		new Thread(canvas).start();
		inMenu(canvas);
		return canvas;
	}

	static void inMenu(RacingCanvas canvas) {
		waitFor("the main menu", () -> canvas.state == 1 && canvas.subPhase == 4 && !canvas.loading);
	}

	/** Presses and releases a key by its game action (Canvas.UP, FIRE ...). */
	static void action(RacingCanvas canvas, int gameAction) {
		key(canvas, canvas.getKeyCode(gameAction));
	}

	/** Presses and releases a key by its key code, and waits for the loop to read it. */
	static void key(RacingCanvas canvas, int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// keyCount back at 0 shows the loop has polled the key; the extra 100 ms gives the loop
		// time to act on it before the next press.
		waitFor("the key to be read", () -> canvas.keyCount == 0);
		pause(100);
	}

	/** Opens a main menu item and waits for its screen to settle. */
	static void open(RacingCanvas canvas, int item) {
		// Menu indexes wrap from 5 to 0, so stepping down reaches any item from wherever the
		// cursor is.
		while (canvas.menuIndex != item) {
			action(canvas, Canvas.DOWN);
		}
		action(canvas, Canvas.FIRE);
		settled(canvas, 2);
	}

	/** From the main menu: the first character and car, then the given track (unlocked here), raced once its intro is over. */
	static void race(RacingCanvas canvas, int track) {
		open(canvas, 0);
		action(canvas, Canvas.FIRE);
		waitFor("the car screen", () -> canvas.subPhase == 1 && canvas.menuOffsetX == 0 && canvas.menuOffsetY == 0);
		action(canvas, Canvas.FIRE);
		waitFor("the track screen", () -> canvas.subPhase == 2 && canvas.menuOffsetX == 0 && canvas.menuOffsetY == 0);
		// The track choice is capped at values[13] + 1 (with values[13] = 2, RIGHT stops at track
		// 3 in RacingCanvasTest), so this unlocks exactly the wanted track and no further.
		canvas.network.values[13] = track - 1;
		while (canvas.game.selectedTrack < track) {
			action(canvas, Canvas.RIGHT);
		}
		action(canvas, Canvas.FIRE);
		// Waiting past the track intro as well as the load makes the test's first key reach the
		// race itself.
		waitFor("the race", () -> canvas.state == 3 && !canvas.showIntro && !canvas.loading);
	}

	/** Waits for a menu screen of the given state to slide fully in. */
	static void settled(RacingCanvas canvas, int state) {
		waitFor("the screen to settle", () -> canvas.state == state && !canvas.loading && canvas.menuOffsetX == 0
				&& canvas.menuOffsetY == 0);
	}

	static String output() {
		synchronized (captured) {
			return new String(captured.toByteArray());
		}
	}

	static void clearOutput() {
		synchronized (captured) {
			captured.reset();
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(10);
		}
	}

	static void pause(long millis) {
		try {
			// An interrupt only cuts the pause short.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
