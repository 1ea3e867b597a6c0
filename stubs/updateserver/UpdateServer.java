package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Replacement for the launcher's update server, on this machine: /update.xml is the
 * descriptor (version, url, description) of one file, which it serves at /NAME.
 * Run: UpdateServer FILE [VERSION [PORT]]
 */
public class UpdateServer {

	public static HttpServer start(final File file, final String version, int port) throws IOException {
		final String name = file.getName();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update.xml", exchange -> {
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + name;
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<info>\n"
					+ "<version>" + version + "</version>\n"
					+ "<url>" + url + "</url>\n"
					+ "<description>" + name + " " + version + "</description>\n"
					+ "</info>\n";
			send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/" + name)) {
				send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		File file = new File(args[0]);
		String version = args.length > 1 ? args[1] : "1.0";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8089;
		start(file, version, port);
		System.out.println("Serving http://127.0.0.1:" + port + "/update.xml for " + file);
	}
}
