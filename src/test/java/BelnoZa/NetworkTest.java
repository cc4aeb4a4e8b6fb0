package BelnoZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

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
	public void anUploadShowsItsRankAndThenStandsInTheDownloadedRanking() {
		network.values[0] = 1500;
		network.values[1] = 700;
		ScoreUploadForm form = new ScoreUploadForm(canvas.display, canvas);
		form.show();
		form.nickname.setString("ace");
		form.commandAction(form.ok, form);
		assertTrue(network.busy);
		Emulator.waitFor("the canvas again", () -> canvas.display.getCurrent() == canvas);
		Emulator.waitFor("the reply", () -> canvas.textLines[0].length() > 0);
		assertEquals(2, network.status);
		assertTrue(network.uploadText.toString().contains("排名第1名"));
		network.fetchScore();
		assertTrue(network.scoreReady);
		assertTrue(network.scoreText.toString().contains("\n1 ace 2200 <-\n"));
	}

	@Test
	public void theFetchedIdIsStoredAndLoadedBackOnce() {
		network.fetchCaData();
		String id = network.caData.toString();
		assertTrue(id.length() > 0);
		assertEquals(id.length(), network.values[14]);
		network.values[3] = 77;
		network.saveRecord();
		NetworkClient restarted = new NetworkClient(canvas);
		restarted.loadRecord();
		restarted.loadRecord();
		assertEquals(id, restarted.caData.toString());
		assertEquals(77, restarted.values[3]);
	}

	@Test
	public void aRefusedConnectionOrA404EndsOnTheFaultStatus() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		network.fetchScore();
		assertEquals(3, network.status);
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.start();
		proxy(empty.getAddress().getPort());
		network.fetchScore();
		assertEquals(3, network.status);
		empty.stop(0);
		proxy(server.getAddress().getPort());
	}
}
