/*
 * Defines a socket abstraction: connect, send text, and a listener for open, message and close.
 */
package com.apptimize.core.common;

public interface WebSocketClient {

	void connect();

	void send(String text);

	interface WebSocketListener {

		void onOpen();

		void onMessage(String message);

		void onClose(String reason);
	}
}
