/*
 * OK sets the network's busy flag before it starts run on a new thread, and both OK and Back
 * return the display to the canvas at once, so the canvas is current while the upload runs. run
 * sends the nickname and sumValues joined by a comma through uploadResult, and only when
 * uploadDone is set does it wrap the reply text onto the canvas at width 90.
 */
package BelnoZa;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the player's nickname and uploads it with the summed best scores. The upload runs on its
 * own thread while the canvas shows the network status.
 */
class ScoreUploadForm extends Form implements CommandListener, Runnable {

	Display display;
	RacingCanvas canvas;
	TextField nickname = new TextField("昵称", "", 12, TextField.ANY);
	Command ok = new Command("确定", Command.OK, 1);
	Command back = new Command("返回", Command.BACK, 1);

	public ScoreUploadForm(Display display, RacingCanvas canvas) {
		super("上传分数");
		this.display = display;
		this.canvas = canvas;
		append(nickname);
		addCommand(ok);
		addCommand(back);
		setCommandListener(this);
	}

	public void show() {
		display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == ok) {
			canvas.network.busy = true;
			new Thread(this).start();
		}
		display.setCurrent(canvas);
	}

	public void run() {
		NetworkClient network = canvas.network;
		// GameServer in the tests splits this at the last comma, so a comma typed in the nickname
		// stays part of the name.
		network.uploadResult(nickname.getString() + "," + network.sumValues());
		if (network.uploadDone) {
			canvas.wrapText(network.uploadText.toString(), 90);
		}
	}
}
