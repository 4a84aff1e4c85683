/*
	Stand-in for the metadata/upload server and the realtime server, on this machine only (see
	README.md); the tests run against it too.
*/
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Answers any GET path with the same metadata file and each POST with an empty body, status 500
 * only while failUploads is set; requests, realtime connections and messages are logged to stdout
 * and printed.
 */
public class StubServer extends WebSocketServer {

	public final List<String> printed = new CopyOnWriteArrayList<String>();

	public volatile boolean failUploads;

	private final File metadata;

	private final HttpServer http;

	public StubServer(int httpPort, int realtimePort, File metadata) throws IOException {
		super(new InetSocketAddress("127.0.0.1", realtimePort));
		this.metadata = metadata;
		setReuseAddr(true);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::serve);
		http.start();
		start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body = Files.readAllBytes(metadata.toPath());
		int status = 200;
		if (exchange.getRequestMethod().equals("POST")) {
			print("upload " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			body = new byte[0];
			status = failUploads ? 500 : 200;
		} else {
			print("metadata " + exchange.getRequestURI());
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void print(String line) {
		System.out.println(line);
		printed.add(line);
	}

	public void close() throws InterruptedException {
		http.stop(0);
		stop();
	}

	public void onOpen(WebSocket socket, ClientHandshake handshake) {
		print("open " + handshake.getFieldValue("X-App-Key") + " " + handshake.getFieldValue("X-Package-Name"));
	}

	public void onMessage(WebSocket socket, String message) {
		print("realtime " + message);
	}

	public void onClose(WebSocket socket, int code, String reason, boolean remote) {
	}

	public void onError(WebSocket socket, Exception e) {
	}

	public void onStart() {
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File("stubs/metadata.json"));
		Scanner input = new Scanner(System.in);
		while (input.hasNextLine()) {
			server.broadcast(input.nextLine());
		}
	}
}
