// Stand-in for the HTTP back ends of the gateway connectors (DP, CSB, ESB, SMS, UnionPay, WYHL, the open platform).
package backend.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 that answers every request from what it received or from the reply
 * file the run supplies: the file of the reply directory named by the request path's last segment,
 * as it is; without one, the request's body (an echo; for a GET, its query).
 */
public class HttpBackend implements HttpHandler {

	private final int port;

	private final File replyDir;

	private final Map<String, String> lastRequests = new ConcurrentHashMap<String, String>();

	private HttpServer server;

	public HttpBackend(int port, File replyDir) {
		this.port = port;
		this.replyDir = replyDir;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The body (for a GET, the query) of the last request to the path, or null.
	 */
	public String lastRequest(String path) {
		return lastRequests.get(path);
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		byte[] body = in.readAllBytes();
		String path = exchange.getRequestURI().getPath();
		byte[] request = "GET".equals(exchange.getRequestMethod()) ? String.valueOf(exchange.getRequestURI().getRawQuery())
				.getBytes("UTF-8") : body;
		lastRequests.put(path, new String(request, "UTF-8"));
		File reply = new File(replyDir, path.substring(path.lastIndexOf('/') + 1));
		byte[] answer = reply.isFile() ? Files.readAllBytes(reply.toPath()) : request;
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		new HttpBackend(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("HTTP back end stand-in: 127.0.0.1:" + args[0] + ", replies from " + args[1]);
	}
}
