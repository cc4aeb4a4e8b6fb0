/*
 * startServer launches GameServer once on a free port and points the JVM's HTTP proxy properties
 * at it, so the client's own URLs reach it unchanged. Each test gets a fresh canvas and client on
 * the shared Display; the fault test repoints the proxy and puts it back at its end so later tests
 * still reach the server.
 */
package BelnoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import example.portal.GameServer;

/** NetworkClient and ScoreUploadForm against the game server stand-in, reached through the HTTP proxy setting. */
public class NetworkTest {

	static HttpServer server;
	RacingCanvas canvas = new RacingCanvas(Emulator.start().canvas.display);
	NetworkClient network = canvas.network;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.start(0);
		proxy(server.getAddress().getPort());
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@Test
	public void theScoresScreenUploadsOnceAllStagesArePassedAndDownloadsTheRanking() {
		RacingCanvas menu = Emulator.menu();
		NetworkClient client = menu.network;
		Emulator.open(menu, 4);
		Emulator.action(menu, Canvas.DOWN);
		Emulator.action(menu, Canvas.DOWN);
		// values[13] counts the passed stages: at 9 the '0' key leaves the canvas current, and at
		// 10 it opens the upload form.
		client.values[13] = 9;
		Emulator.key(menu, '0');
		// A fixed pause, since a refused upload changes nothing that could be waited on.
		Emulator.pause(300);
		assertEquals(menu, menu.display.getCurrent());
		client.values[13] = 10;
		Emulator.key(menu, '0');
		Emulator.waitFor("the upload form", () -> menu.display.getCurrent() instanceof ScoreUploadForm);
		ScoreUploadForm form = (ScoreUploadForm) menu.display.getCurrent();
		form.nickname.setString("ace");
		// Calling commandAction directly plays the OK press: it sets busy, starts the upload
		// thread and returns the display to the canvas.
		form.commandAction(form.ok, form);
		Emulator.waitFor("the canvas again", () -> menu.display.getCurrent() == menu);
		// upload.php answers with text starting 上传成功 when the upload has a comma, and wrapText
		// puts its first line in textLines[0].
		Emulator.waitFor("the reply", () -> menu.textLines[0].toString().startsWith("上传成功"));
		assertEquals(2, client.status);
		Emulator.action(menu, Canvas.UP);
		Emulator.key(menu, '0');
		// score.php lists ranks from 1 and marks the row whose id matches the caller's CA_STR
		// header with " <-", which is how this player's own upload is found.
		Emulator.waitFor("the ranking", () -> client.scoreReady);
		String ranking = "";
		for (int i = 0; i < menu.lineCount; i++) {
			ranking += menu.textLines[i];
		}
		assertTrue(ranking.contains("1 ace " + client.sumValues() + " <-"));
	}

	@Test
	public void theFetchedIdIsStoredAndLoadedBackOnce() {
		// fetchCaData asks ca.php for an id; its length is kept in values[14] beside it.
		network.fetchCaData();
		String id = network.caData.toString();
		assertTrue(id.length() > 0);
		assertEquals(id.length(), network.values[14]);
		network.values[3] = 77;
		network.saveRecord();
		// A new client on the same canvas plays a restart; two loadRecord calls must still give
		// the id once, not appended twice to caData.
		NetworkClient restarted = new NetworkClient(canvas);
		restarted.loadRecord();
		restarted.loadRecord();
		assertEquals(id, restarted.caData.toString());
		assertEquals(77, restarted.values[3]);
	}

	@Test
	public void aRefusedConnectionOrA404EndsOnTheFaultStatus() throws Exception {
		// A port just freed by closing its socket refuses the connection.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		network.fetchScore();
		assertEquals(3, network.status);
		// An HttpServer with no contexts answers every path with 404, the second fault case.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.start();
		proxy(empty.getAddress().getPort());
		network.fetchScore();
		assertEquals(3, network.status);
		empty.stop(0);
		proxy(server.getAddress().getPort());
	}
}
