/*
 * Samples the start-up canvas's state every 5 ms and keeps each distinct value until the main
 * menu, expecting states -2, -1, 0 and 1 in that order and the canvas current at the end. It needs
 * the MIDlet's first canvas, which it only sees because each test class runs in a JVM of its own.
 */
package BelnoZa;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {

	@Test
	public void startRunsSplashLogoAndIntroIntoTheMainMenu() {
		RacingCanvas canvas = Emulator.start().canvas;
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (!(canvas.state == 1 && canvas.subPhase == 4) && System.currentTimeMillis() < end) {
			if (seen.isEmpty() || seen.get(seen.size() - 1) != canvas.state) {
				seen.add(canvas.state);
			}
			Emulator.pause(5);
		}
		Emulator.inMenu(canvas);
		assertEquals("[-2, -1, 0, 1]", seen.toString());
		assertEquals(canvas, canvas.display.getCurrent());
	}
}
