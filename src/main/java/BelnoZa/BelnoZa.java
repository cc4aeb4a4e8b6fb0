/*
 * The constructor records the instance for getInstance; startApp builds the RacingCanvas and
 * starts its loop thread only on the first start, and makes it current on every start, so a resume
 * after a pause reuses the same canvas and loop.
 */
package BelnoZa;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BelnoZa extends MIDlet {

	static BelnoZa instance = null;
	RacingCanvas canvas = null;

	public BelnoZa() {
		instance = this;
	}

	public static BelnoZa getInstance() {
		return instance;
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new RacingCanvas(Display.getDisplay(this));
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
