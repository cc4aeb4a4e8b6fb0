/*
 * Drives RaceGame without the canvas: start sets the level, resets, fills the object slots and
 * shifts up gear times, and tick plays one loop step in the order collisions, speed, spawn while
 * tracking the widest track seen. A run ends once goalReached, crashed or exited is set.
 */
package BelnoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race rules of RaceGame on the shipped tracks, driven by the calls the race loop makes each tick. */
public class RaceRulesTest {

	RaceGame game = new RaceGame();
	int maxTrackWidth = 0;

	void start(int level, int gear) {
		game.level = level;
		// reset has to come before spawnObjects, which fills the slots for the level just set.
		game.reset();
		game.spawnObjects();
		for (int i = 0; i < gear; i++) {
			game.accelerate();
		}
	}

	/** One tick of the race loop; false once the run has ended. */
	boolean tick() {
		game.checkCollisions();
		game.updateSpeed();
		game.spawnObjects();
		maxTrackWidth = Math.max(maxTrackWidth, game.trackWidth);
		return !game.goalReached && !game.crashed && !game.exited;
	}

	@Test
	public void everyTrackLoadsWithRoadUnderTheStartAndTheFinishAhead() {
		for (int level = 1; level <= 13; level++) {
			start(level, 0);
			tick();
			assertFalse("level " + level + " has no road under the start", game.airborne || game.exited);
			assertTrue("level " + level, game.finishY > game.ship.cullDistance);
			assertTrue("level " + level, game.gravity >= 1 && game.gravity <= 9);
			// Past the finish every slot frees at once, and the feed stops at the last record.
			game.ship.cullDistance = game.finishY + 1000;
			game.spawnObjects();
			assertTrue("level " + level, game.objectIndex <= game.totalObjects);
		}
	}

	@Test
	public void levelOneDrivenAtTopGearReachesTheFinishInAThirdOfItsTime() {
		Emulator.clearOutput();
		start(1, 6);
		int ticks = 0;
		while (tick()) {
			ticks++;
		}
		assertTrue(game.goalReached);
		// Six ticks make one unit of the level's limit: with a limit of 90 the run must end in at
		// most 179 ticks, since 179 / 6 = 29 < 30.
		assertTrue(ticks / 6 < game.levelLimits[0] / 3);
		// The goal tune is 52 bytes long, and the sound class prints its length when played.
		assertTrue(Emulator.output().contains("Sound: played tune of 52 bytes"));
	}

	@Test
	public void drivingIntoABlockFaceCrashes() {
		// Level 3 has a block face at depth 1400; driving into it at top gear crashes before that
		// depth and drops the gear to 0.
		start(3, 6);
		while (tick()) {
		}
		assertTrue(game.crashed);
		assertEquals(0, game.gear);
		assertTrue(game.ship.cullDistance < 1400);
	}

	@Test
	public void aJumpLandsOnABlockTopWhoseColourShiftsUp() {
		Emulator.clearOutput();
		start(3, 3);
		boolean landed = false;
		while (!landed && tick()) {
			// Jumping when two ticks short of 1400 makes the arc end over the block, whose top is
			// at altitude 20.
			if (!game.airborne && game.ship.altitude == 0 && game.ship.cullDistance + 2 * game.currentSpeed >= 1400) {
				game.jump();
			}
			landed = game.ship.altitude == 20 && !game.airborne;
		}
		assertTrue(landed);
		// Landing on the block shifts the gear up from 3 to 4 and vibrates.
		assertEquals(4, game.gear);
		assertTrue(Emulator.output().contains("DeviceControl: vibrated"));
		for (int i = 0; i < 5; i++) {
			tick();
		}
		assertEquals(20, game.ship.altitude);
	}

	@Test
	public void eachKindOfPickupAppliesItsUpgradeAndAdds200() {
		Emulator.clearOutput();
		// Level 11 holds four pickups, 4 * 200 = 800 points; fuel goes from 50 to 60, boost from 2
		// to 0, and the track widens to 60 before ending at 48.
		start(11, 3);
		game.fuel = 50;
		game.boost = 2;
		while (tick()) {
		}
		assertTrue(game.goalReached);
		assertEquals(800, game.ticks);
		assertEquals(60, game.fuel);
		assertEquals(0, game.boost);
		assertEquals(60, maxTrackWidth);
		assertEquals(48, game.trackWidth);
		assertTrue(Emulator.output().contains("Sound: played tune of 49 bytes"));
		// In first gear the car is still over a pickup on the next tick; it counts once.
		start(11, 1);
		while (tick()) {
		}
		assertEquals(800, game.ticks);
	}

	@Test
	public void steeringOffTheRoadEdgeFallsOut() {
		start(1, 3);
		// Calling bumpForward every tick carries the car past the road edge, where it drops below
		// altitude -200 with a lateral offset over 50.
		while (tick()) {
			game.bumpForward();
		}
		assertTrue(game.exited);
		assertTrue(game.ship.altitude < -200);
		assertTrue(game.ship.lateralOffset > 50);
	}
}
