/*
 * Adapts the Java-WebSocket client to this package's WebSocketClient and forwards the open,
 * message and close callbacks to the listener given at construction.
 */
package com.apptimize.websocket;

import com.apptimize.core.common.WebSocketClient;
import com.apptimize.core.common.WebSocketClient.WebSocketListener;
import com.apptimize.core.realtime.RealtimeConnection.Logger;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

/*
	WebSocketClient over the Java-WebSocket library
*/
public class WebSocketClientImpl extends org.java_websocket.client.WebSocketClient implements WebSocketClient {

	private static String logTag = "ApptimizeWebSocket";

	private final WebSocketListener listener;

	public WebSocketClientImpl(URI uri, WebSocketListener listener, List<BasicNameValuePair> headers) {
		// The header pairs become a map, so a repeated name keeps its last value.
		super(uri, toMap(headers));
		this.listener = listener;
	}

	private static Map<String, String> toMap(List<BasicNameValuePair> headers) {
		Map<String, String> map = new HashMap<String, String>();
		for (BasicNameValuePair header : headers) {
			map.put(header.getName(), header.getValue());
		}
		return map;
	}

	/**
	 * Realtime is best-effort: text sent while the socket is not open is dropped.
	 */
	public void send(String text) {
		if (isOpen()) {
			super.send(text);
		}
	}

	public void onOpen(ServerHandshake handshake) {
		listener.onOpen();
	}

	public void onMessage(String message) {
		listener.onMessage(message);
	}

	public void onClose(int code, String reason, boolean remote) {
		// The close code and remote flag are dropped; the listener gets only the reason.
		listener.onClose(reason);
	}

	public void onError(Exception e) {
		// Errors are only logged; the listener is not called.
		Logger.error(logTag, "Websocket error: " + e);
	}
}
