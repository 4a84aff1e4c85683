/*
 * Opens a websocket through WebSocketTransport as soon as it is built, sending the application key
 * and package name as headers. Incoming text is parsed as JSON: PreviewVariant sets a preview in
 * ExperimentRepository, Refresh runs a full SdkController refresh, and other types are ignored.
 * The nested Logger gathers level-filtered Android logging, a shared endpoint rotation and file
 * logging over Storage.
 */
package com.apptimize.core.realtime;

import android.util.Log;

import com.apptimize.core.common.Storage;
import com.apptimize.core.common.WebSocketClient.WebSocketListener;
import com.apptimize.core.control.SdkController;
import com.apptimize.core.experiments.ExperimentRepository;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
	The link to the realtime server, for test preview/dry-run
*/
public class RealtimeConnection implements WebSocketListener {

	private static String logTag = "ApptimizeRealtime";

	private final WebSocketTransport transport;

	private final ExperimentRepository experimentRepository;

	private final SdkController sdkController;

	public RealtimeConnection(String applicationKey, String packageName, WebSocketTransport transport, ExperimentRepository experimentRepository, SdkController sdkController) {
		this.transport = transport;
		this.experimentRepository = experimentRepository;
		this.sdkController = sdkController;
		transport.connect(this, Arrays.asList(new BasicNameValuePair("X-App-Key", applicationKey), new BasicNameValuePair("X-Package-Name", packageName)));
	}

	public void send(JSONObject message) {
		transport.send(message.toString());
	}

	public void onOpen() {
		Logger.info(logTag, "Connected.");
	}

	public void onMessage(String message) {
		try {
			JSONObject root = new JSONObject(message);
			String type = root.getString("type");
			if (type.equals("PreviewVariant")) {
				experimentRepository.previewVariant(root.getString("experiment"), root.getString("variant"));
			} else if (type.equals("Refresh")) {
				// This runs on the socket's callback thread and waits for the controller's lock
				// and its network calls.
				sdkController.refresh();
			}
		} catch (JSONException e) {
			Logger.error(logTag, "Unreadable: " + message);
		}
	}

	public void onClose(String reason) {
		Logger.info(logTag, "Closed: " + reason);
	}

	/**
	 * Static methods log at or above the level that applyProperties set; an instance, on Storage.
	 */
	public static class Logger {

		/**
		 * Android levels rise with severity (VERBOSE 2, INFO 4, ERROR 6), so a message prints when
		 * the set level is at or below its own; ERROR hides info and v.
		 */
		private static int level = Log.INFO;

		private static int nextEndpoint;

		private final Storage storage;

		public Logger(Storage storage) {
			this.storage = storage;
		}

		public static void setLevel(int newLevel) {
			level = newLevel;
		}

		public static void v(String tag, String message) {
			if (level <= Log.VERBOSE) {
				Log.v(tag, message);
			}
		}

		public static void info(String tag, String message) {
			if (level <= Log.INFO) {
				Log.i(tag, message);
			}
		}

		public static void error(String tag, String message) {
			if (level <= Log.ERROR) {
				Log.e(tag, message);
			}
		}

		public static synchronized String selectEndpoint(String[] endpoints) {
			// Rotates across calls from any caller, e.g. three endpoints give indexes 0, 1, 2, 0;
			// an empty array throws ArithmeticException.
			return endpoints[nextEndpoint++ % endpoints.length];
		}

		public void log(String line) throws IOException {
			storage.append(line);
		}

		public List<String> lines() throws IOException {
			return storage.readLines();
		}
	}
}
