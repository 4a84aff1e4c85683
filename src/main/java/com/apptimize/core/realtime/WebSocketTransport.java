/*
 * Holds the realtime URL and, once connect runs, the socket that the factory built for the given
 * listener and headers; send forwards text to that socket. connect must come before send, and
 * calling connect again replaces the socket.
 */
package com.apptimize.core.realtime;

import com.apptimize.Apptimize.WebSocketFactory;
import com.apptimize.core.api.EventStore;
import com.apptimize.core.common.WebSocketClient;
import com.apptimize.core.common.WebSocketClient.WebSocketListener;

import java.net.URI;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/*
	Carries the realtime connection's text over a websocket to the realtime URL
*/
public class WebSocketTransport {

	private final String url;

	private final WebSocketFactory webSocketFactory;

	private WebSocketClient client;

	public WebSocketTransport(String url, WebSocketFactory webSocketFactory, EventStore eventStore) {
		this.url = url;
		this.webSocketFactory = webSocketFactory;
	}

	public synchronized void connect(WebSocketListener listener, List<BasicNameValuePair> headers) {
		client = webSocketFactory.createWebSocket(URI.create(url), listener, headers);
		client.connect();
	}

	public synchronized void send(String text) {
		client.send(text);
	}
}
