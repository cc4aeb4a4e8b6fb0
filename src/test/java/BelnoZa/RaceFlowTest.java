/*
 * Each test races through the canvas's own loop from a fresh menu and watches state: 3 is the
 * race, 4 the results, 5 an announcement and 6 the completion screen. topGear presses FIRE six
 * times, each shifting up a gear, and waitForTrack waits for a level to be loaded with or without
 * its intro showing.
 */
package BelnoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Races driven to their finish through the canvas's loop, and what the results lead to. */
public class RaceFlowTest {

	RacingCanvas canvas = Emulator.menu();

	void topGear() {
		for (int i = 0; i < 6; i++) {
			Emulator.action(canvas, Canvas.FIRE);
		}
	}

	void waitForTrack(int level, boolean intro) {
		Emulator.waitFor("track " + level, () -> canvas.state == 3 && canvas.game.level == level && !canvas.loading
				&& canvas.showIntro == intro);
	}

	@Test
	public void firstPlaceTalliesTheTimeStoresTheBestScoreAndGoesOn() {
		Emulator.race(canvas, 1);
		topGear();
		Emulator.waitFor("the results", () -> canvas.state == 4);
		// ticks holds the score; during the tally the time left in fuel is turned into points
		// until it reaches 0, and a top-gear first place on level one adds more than 31 * 40.
		int pickups = canvas.game.ticks;
		Emulator.waitFor("the tally", () -> canvas.game.fuel == 0 && canvas.subPhase == 4);
		// laneIndex 0 is first place, and laneTable[1] at that place holds the player's selected
		// value.
		assertEquals(0, canvas.game.laneIndex);
		assertEquals(canvas.game.selected, canvas.game.laneTable[1][0]);
		assertTrue(canvas.game.ticks > pickups + 31 * 40);
		int score = canvas.game.ticks;
		// First place goes on to level 2 with its intro, keeps the score in values[0] and raises
		// the unlock count values[13] to 1.
		waitForTrack(2, true);
		assertEquals(score, canvas.network.values[0]);
		assertEquals(1, canvas.network.values[13]);
		NetworkClient stored = new NetworkClient(canvas);
		// The saved record is polled with a fresh client, since it may be written after the track
		// change is seen.
		Emulator.waitFor("the stored record", () -> {
			stored.loadRecord();
			return stored.values[13] == 1;
		});
		assertEquals(score, stored.values[0]);
	}

	@Test
	public void aSlowFinishPlacesLowAndRestartsTheSameTrack() {
		Emulator.race(canvas, 1);
		topGear();
		Emulator.waitFor("the last stretch", () -> canvas.game.ship.cullDistance > canvas.game.finishY - 300);
		// Cutting the clock to 3 near the finish makes the run so late that the car places fifth
		// or lower (laneIndex at least 4).
		canvas.game.fuel = 3;
		Emulator.waitFor("the results", () -> canvas.state == 4);
		Emulator.waitFor("the ranking", () -> canvas.subPhase == 4);
		assertTrue(canvas.game.laneIndex >= 4);
		assertEquals(canvas.game.selected, canvas.game.laneTable[1][canvas.game.laneIndex]);
		// A low place restarts level 1 without its intro, near the start, and unlocks nothing.
		waitForTrack(1, false);
		assertTrue(canvas.game.ship.cullDistance < 200);
		assertEquals(0, canvas.network.values[13]);
	}

	@Test
	public void firstPlaceOnLevelsOneToThreeLeadsThroughTheBonusTrackToLevelFour() {
		canvas.game.levelDone[1] = true;
		canvas.game.levelDone[2] = true;
		Emulator.race(canvas, 3);
		for (int i = 0; i < 3; i++) {
			Emulator.action(canvas, Canvas.FIRE);
		}
		// The jump is timed to start six ticks before the car reaches the block at depth 1400 on
		// level 3.
		Emulator.waitFor("the block", () -> canvas.game.ship.cullDistance + 6 * canvas.game.currentSpeed >= 1400);
		Emulator.action(canvas, Canvas.UP);
		Emulator.waitFor("the announcement", () -> canvas.state == 5);
		// First place on levels 1 to 3 announces the bonus track, level 11, before level 4; its
		// result is kept in values[10].
		assertEquals(11, canvas.game.level);
		waitForTrack(11, false);
		topGear();
		waitForTrack(4, true);
		assertEquals(3, canvas.network.values[13]);
		assertTrue(canvas.network.values[10] > 0);
	}

	@Test
	public void passingLevelTenShowsCompletionThenTheMenuWithResume() {
		Emulator.race(canvas, 10);
		topGear();
		Emulator.waitFor("the completion screen", () -> canvas.state == 6);
		// After level 10 the loop returns to the main menu with canRace set and no load left
		// running.
		Emulator.inMenu(canvas);
		assertTrue(canvas.canRace);
		assertEquals(10, canvas.network.values[13]);
		assertFalse(canvas.loading);
	}
}
