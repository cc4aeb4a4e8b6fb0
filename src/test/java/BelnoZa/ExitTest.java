/*
 * UP from the first menu item wraps the cursor to the last item, the exit, and FIRE there must end
 * the MIDlet: the emulator drops its context and the canvas loop's running flag ends up false.
 */
package BelnoZa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitFromTheMenuDestroysTheMIDlet() {
		RacingCanvas canvas = Emulator.menu();
		Emulator.action(canvas, Canvas.UP);
		Emulator.action(canvas, Canvas.FIRE);
		Emulator.waitFor("the exit", () -> MIDletBridge.getMIDletContext(BelnoZa.getInstance()) == null);
		assertFalse(canvas.running);
	}
}
