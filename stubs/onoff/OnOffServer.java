/*
 * Stand-in for the maker's on/off server, which can't be had here: answers
 * GET /index.php?r=engine/onOff... with the state it was started with ("on" or "off").
 * Run: java -cp target/classes onoff.OnOffServer on 8080
 * and start the app with -Dconnect.onoff.host=127.0.0.1:8080.
 */
package onoff;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class OnOffServer {
	private final HttpServer server;

	public OnOffServer(final String state, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/index.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				boolean onOff = query != null && query.startsWith("r=engine/onOff");
				byte[] body = (onOff ? state : "").getBytes("UTF-8");
				exchange.sendResponseHeaders(onOff ? 200 : 404, body.length == 0 ? -1 : body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
	}

	/** The address to set as connect.onoff.host, e.g. "127.0.0.1:8080". */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		OnOffServer server = new OnOffServer(args.length > 0 ? args[0] : "on",
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("on/off server at " + server.getHost());
	}
}
