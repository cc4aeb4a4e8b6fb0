// Stand-in for the game's web server (ca.php, upload.php and score.php), which cannot be had here. It
// serves on the loopback address and is reached through the JVM's HTTP proxy setting, so the game's
// URLs stay as they are. Its main starts it and then the emulator, with http.proxyHost/Port set to it.
package example.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class GameServer implements HttpHandler {

	/** Best first: the uploads, one per player id, as {id, nickname, total}. */
	final List<String[]> ranking = new ArrayList<String[]>();
	int nextId = 0;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new GameServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(0);
		System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.out.println("Game server stand-in on " + server.getAddress());
		org.microemu.app.Main.main(args);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String id = exchange.getRequestHeaders().getFirst("CA_STR");
		String body;
		if (path.equals("/game/ca.php")) {
			id = Long.toString(System.currentTimeMillis(), 36) + (nextId++);
			body = id;
		} else if (path.equals("/game/upload.php")) {
			String upload = exchange.getRequestHeaders().getFirst("UP_STR");
			int comma = upload == null ? -1 : upload.lastIndexOf(',');
			if (comma < 0) {
				body = "上传失败";
			} else {
				String[] entry = { id == null ? upload.substring(0, comma) : id, upload.substring(0, comma),
						upload.substring(comma + 1).trim() };
				body = "上传成功，您现在排名第" + record(entry) + "名";
			}
		} else if (path.equals("/game/score.php")) {
			StringBuffer sb = new StringBuffer("排名 昵称 分数\n");
			for (int i = 0; i < ranking.size() && i < 10; i++) {
				String[] entry = ranking.get(i);
				sb.append(i + 1).append(' ').append(entry[1]).append(' ').append(entry[2]);
				sb.append(entry[0].equals(id) ? " <-\n" : "\n");
			}
			body = ranking.isEmpty() ? "还没有人上传分数" : sb.toString();
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Replaces the player's earlier upload and returns the rank, from 1, that the new total holds. */
	int record(String[] entry) {
		for (int i = 0; i < ranking.size(); i++) {
			if (ranking.get(i)[0].equals(entry[0])) {
				ranking.remove(i);
			}
		}
		long total = Long.parseLong(entry[2]);
		int rank = 0;
		while (rank < ranking.size() && Long.parseLong(ranking.get(rank)[2]) >= total) {
			rank++;
		}
		ranking.add(rank, entry);
		return rank + 1;
	}
}
