/*
 * A stand-in for the ad server, for the tests and the example: /module?placement=P answers stubs/ads/P.json
 * (empty, no fill, where there is none); other paths serve files of stubs/ads; "{server}" becomes its address.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdServer {

	private final HttpServer server;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean module = path.equals("/module");
			if (module) {
				path = exchange.getRequestURI().getQuery().replaceAll(".*\\bplacement=([^&]*).*", "/$1.json");
			}
			Path file = Paths.get("stubs/ads" + path);
			byte[] body = Files.isRegularFile(file) ? new String(Files.readAllBytes(file), "ISO-8859-1").replace("{server}", url()).getBytes("ISO-8859-1") : new byte[0];
			exchange.sendResponseHeaders(module || body.length > 0 ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
