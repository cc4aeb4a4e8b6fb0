/*
 * Each test builds a fresh canvas, either standalone on the shared Display for direct calls such
 * as projection and key polling, or through Emulator.menu for tests that go through the loop.
 * After each key the test checks the canvas or game fields that key should change.
 */
package BelnoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menus and the race screen, driven by key presses through the canvas's own loop. */
public class RacingCanvasTest {

	@Test
	public void projectionPlacesARaisedObjectOnTheRoadNearerLower() {
		RacingCanvas canvas = new RacingCanvas(Emulator.start().canvas.display);
		RoadProjector ship = canvas.game.ship;
		canvas.game.reset();
		ship.cullDistance = 1100;
		// Moving cullDistance to 1100 before spawnObjects loads the objects near that depth; the
		// gate taken is the last slot in state 1.
		canvas.game.spawnObjects();
		RaceState gate = null;
		for (int i = 0; i < ship.maxObjects; i++) {
			if (ship.objects[i].state == 1) {
				gate = ship.objects[i];
			}
		}
		ship.update();
		for (int corner = 0; corner < 8; corner++) {
			assertTrue(gate.points[corner][1] > ship.roadTop && gate.points[corner][1] < ship.roadBottom);
		}
		// Screen y grows downward, so corner 0 below corners 4 and 2 means the near base is drawn
		// lower than the far base and the raised corner.
		assertTrue(gate.points[0][1] > gate.points[4][1]);
		assertTrue(gate.points[0][1] > gate.points[2][1]);
		int farther = gate.points[0][1];
		// Coming 50 nearer moves the same corner further down the screen.
		ship.cullDistance += 50;
		ship.update();
		assertTrue(gate.points[0][1] > farther);
		// A zero height and a height that rounds to zero both project at angle 0.
		gate.corners[2][1] = 0;
		ship.altitude = 1;
		ship.update();
		assertEquals(gate.points[0][1], gate.points[2][1]);
		// Altitude 1 still puts the ship on the ground line, 10 above roadBottom.
		assertEquals(ship.roadBottom - 10, ship.shipScreenY);
		// The pickup at depth 2000 is projected only once its depth is within viewRange.
		int[] pickup = ship.rows[0];
		assertEquals(0, pickup[6]);
		// pickup[4] holds its depth and pickup[6] its screen y, 0 until it is projected; 200 short
		// of that depth puts it within range.
		ship.cullDistance = pickup[4] - 200;
		ship.update();
		assertTrue(pickup[6] > ship.roadTop);
	}

	@Test
	public void sideKeyWithFireBecomesADiagonalJump() {
		RacingCanvas canvas = new RacingCanvas(Emulator.start().canvas.display);
		// Both keys of a pair arrive before one poll; side plus FIRE in either order becomes key1
		// for left or key3 for right, and the plain flags and keyCount are cleared.
		int[][] pairs = { { Canvas.LEFT, Canvas.FIRE }, { Canvas.FIRE, Canvas.RIGHT } };
		for (int[] pair : pairs) {
			// resetKeys clears what the previous pair left before the next one is pressed.
			canvas.resetKeys();
			for (int action : pair) {
				canvas.keyPressed(canvas.getKeyCode(action));
				canvas.keyReleased(canvas.getKeyCode(action));
			}
			canvas.pollKeys();
			assertEquals(pair[0] == Canvas.LEFT, canvas.key1);
			assertEquals(pair[1] == Canvas.RIGHT, canvas.key3);
			assertFalse(canvas.keyFire || canvas.keyLeft || canvas.keyRight);
			assertEquals(0, canvas.keyCount);
		}
	}

	@Test
	public void mainMenuCyclesBothWaysAndEachItemOpensAndReturns() {
		RacingCanvas canvas = Emulator.menu();
		int[] steps = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT };
		// menuIndex runs 0 to 5 and wraps: UP from 0 gives 5, DOWN from 5 gives 0, and LEFT and
		// RIGHT move the same way.
		int[] expected = { 5, 0, 5, 0 };
		for (int i = 0; i < steps.length; i++) {
			Emulator.action(canvas, steps[i]);
			assertEquals(expected[i], canvas.menuIndex);
		}
		for (int item = 0; item < 5; item++) {
			// Item 0 is opened with SOFT_RIGHT from the menu as well as by FIRE.
			if (item == 0) {
				Emulator.key(canvas, Emulator.SOFT_RIGHT);
				Emulator.settled(canvas, 2);
			} else {
				Emulator.open(canvas, item);
			}
			assertEquals(item, canvas.menuIndex);
			Emulator.key(canvas, Emulator.SOFT_LEFT);
			Emulator.inMenu(canvas);
		}
	}

	@Test
	public void characterCarAndTrackChoiceGoOnAndBack() {
		RacingCanvas canvas = Emulator.menu();
		Emulator.open(canvas, 0);
		for (int i = 0; i < 4; i++) {
			Emulator.action(canvas, Canvas.DOWN);
		}
		// Four DOWNs select character 4, which scrolls the list by one, and its description wraps
		// onto more than one line.
		assertEquals(4, canvas.game.selected);
		assertEquals(1, canvas.game.scrollOffset);
		assertTrue(canvas.characterDescs[4].startsWith(canvas.textLines[0].toString()));
		assertTrue(canvas.lineCount > 1);
		Emulator.action(canvas, Canvas.FIRE);
		Emulator.waitFor("the car screen", () -> canvas.subPhase == 1 && canvas.menuOffsetX == 0);
		Emulator.action(canvas, Canvas.DOWN);
		assertEquals(1, canvas.game.carType);
		assertTrue(canvas.carDescs[1].startsWith(canvas.textLines[0].toString()));
		Emulator.action(canvas, Canvas.FIRE);
		Emulator.waitFor("the track screen", () -> canvas.subPhase == 2 && canvas.menuOffsetX == 0);
		// Without unlocks RIGHT reaches track 1; with values[13] at 2, four more presses stop at
		// track 3.
		Emulator.action(canvas, Canvas.RIGHT);
		assertEquals(1, canvas.game.selectedTrack);
		canvas.network.values[13] = 2;
		for (int i = 0; i < 4; i++) {
			Emulator.action(canvas, Canvas.RIGHT);
		}
		assertEquals(3, canvas.game.selectedTrack);
		// Each SOFT_LEFT goes back one screen: track to car to character to the menu.
		Emulator.key(canvas, Emulator.SOFT_LEFT);
		Emulator.waitFor("the car screen", () -> canvas.subPhase == 1 && canvas.menuOffsetX == 0);
		Emulator.key(canvas, Emulator.SOFT_LEFT);
		Emulator.waitFor("the character screen", () -> canvas.subPhase == 0 && canvas.menuOffsetX == 0);
		Emulator.key(canvas, Emulator.SOFT_LEFT);
		Emulator.inMenu(canvas);
	}

	@Test
	public void raceKeysChangeGearJumpAndRestart() {
		RacingCanvas canvas = Emulator.menu();
		Emulator.race(canvas, 1);
		int time = canvas.game.fuel;
		// Two FIRE presses shift up twice and DOWN shifts down once, leaving gear 1.
		Emulator.action(canvas, Canvas.FIRE);
		Emulator.action(canvas, Canvas.FIRE);
		Emulator.action(canvas, Canvas.DOWN);
		assertEquals(1, canvas.game.gear);
		Emulator.waitFor("the car to move", () -> canvas.game.ship.cullDistance > 200);
		Emulator.action(canvas, Canvas.UP);
		Emulator.waitFor("the jump", () -> canvas.game.ship.altitude > 0);
		Emulator.waitFor("the landing", () -> !canvas.game.airborne);
		Emulator.waitFor("the clock", () -> canvas.game.fuel < time);
		// '#' restarts the track: gear 0, the car back near the start and the clock reset to at
		// least its starting value less one tick.
		Emulator.key(canvas, '#');
		assertEquals(0, canvas.game.gear);
		assertTrue(canvas.game.ship.cullDistance < 200);
		assertTrue(canvas.game.fuel >= time - 1);
	}

	@Test
	public void fallingOffTheRoadPlaysTheTuneVibratesAndRestarts() {
		RacingCanvas canvas = Emulator.menu();
		Emulator.race(canvas, 1);
		Emulator.clearOutput();
		// Up to 20 RIGHT presses steer off the edge; the fall plays the 36-byte tune, vibrates,
		// and then restarts with the car centred on the ground.
		for (int i = 0; i < 20 && !canvas.game.finished; i++) {
			Emulator.action(canvas, Canvas.RIGHT);
		}
		assertTrue(canvas.game.finished);
		assertTrue(Emulator.output().contains("Sound: played tune of 36 bytes"));
		assertTrue(Emulator.output().contains("DeviceControl: vibrated"));
		Emulator.waitFor("the restart", () -> !canvas.game.finished);
		assertEquals(0, canvas.game.ship.lateralOffset);
		assertEquals(0, canvas.game.ship.altitude);
	}

	@Test
	public void leavingARaceAndResumingItFromTheMenu() {
		RacingCanvas canvas = Emulator.menu();
		Emulator.race(canvas, 1);
		Emulator.action(canvas, Canvas.FIRE);
		Emulator.waitFor("the car to move", () -> canvas.game.ship.cullDistance > 300);
		// SOFT_RIGHT leaves the race for the menu with canRace set; SOFT_LEFT there resumes the
		// same level without rewinding the distance or the gear.
		Emulator.key(canvas, Emulator.SOFT_RIGHT);
		Emulator.inMenu(canvas);
		int distance = canvas.game.ship.cullDistance;
		assertTrue(canvas.canRace);
		Emulator.key(canvas, Emulator.SOFT_LEFT);
		Emulator.waitFor("the race", () -> canvas.state == 3 && !canvas.loading);
		assertEquals(1, canvas.game.level);
		assertTrue(canvas.game.ship.cullDistance >= distance);
		assertEquals(1, canvas.game.gear);
	}

	@Test
	public void settingsStepTheVolumeWithABeepAndSwitchVibration() {
		RacingCanvas canvas = Emulator.menu();
		Emulator.open(canvas, 1);
		Emulator.clearOutput();
		// One RIGHT raises the volume from 3 to 4 and plays a beep at the new gain.
		Emulator.action(canvas, Canvas.RIGHT);
		assertEquals(4, SoundManager.getVolume());
		assertTrue(Emulator.output().contains("Sound: played tone 1047 Hz for 200 ms at gain 48"));
		while (canvas.volumeLevel < 10) {
			Emulator.action(canvas, Canvas.RIGHT);
		}
		Emulator.clearOutput();
		// At volume 10 a further RIGHT changes nothing and plays no beep.
		Emulator.action(canvas, Canvas.RIGHT);
		assertEquals(10, SoundManager.getVolume());
		assertEquals("", Emulator.output());
		// DOWN moves to the vibration row, where LEFT turns it off so vibrate prints nothing and
		// RIGHT turns it back on.
		Emulator.action(canvas, Canvas.DOWN);
		Emulator.action(canvas, Canvas.LEFT);
		assertFalse(SoundManager.vibrationEnabled);
		SoundManager.vibrate();
		assertEquals("", Emulator.output());
		Emulator.action(canvas, Canvas.RIGHT);
		assertTrue(SoundManager.vibrationEnabled);
		Emulator.key(canvas, Emulator.SOFT_LEFT);
		Emulator.inMenu(canvas);
	}

	@Test
	public void helpAndPromotionTextsAreWrappedAndPaged() {
		RacingCanvas canvas = Emulator.menu();
		for (int item = 2; item <= 3; item++) {
			Emulator.open(canvas, item);
			String text = item == 2 ? canvas.helpText : canvas.promoText;
			assertTrue(text.startsWith(canvas.textLines[0].toString()));
			assertTrue(canvas.lineCount > 10);
			// Pages count from 0: two DOWNs reach page 2 and UP goes back to page 1.
			Emulator.action(canvas, Canvas.DOWN);
			Emulator.action(canvas, Canvas.DOWN);
			assertEquals(2, canvas.page);
			Emulator.action(canvas, Canvas.UP);
			assertEquals(1, canvas.page);
			Emulator.key(canvas, Emulator.SOFT_LEFT);
			Emulator.inMenu(canvas);
		}
	}

	@Test
	public void localBestScoresShowTwoPages() {
		RacingCanvas canvas = Emulator.menu();
		Emulator.open(canvas, 4);
		assertEquals(0, canvas.subMenu);
		// There are two rank pages, so a second RIGHT stays on page 1.
		Emulator.action(canvas, Canvas.RIGHT);
		Emulator.action(canvas, Canvas.RIGHT);
		assertEquals(1, canvas.rankPage);
		Emulator.action(canvas, Canvas.LEFT);
		assertEquals(0, canvas.rankPage);
	}
}
