/*
 * Sends GET and POST requests to URLs formed by appending the application key to an endpoint, with
 * client id and version headers. Every request first blocks until the InitTracker is marked
 * initialized. A metadata fetch keeps the last good response per endpoint in MetadataCache and
 * falls back to it on any failure. An event upload wraps the events with a session id that stays
 * fixed for the life of this instance.
 */
package com.apptimize.core.api;

import com.apptimize.core.realtime.RealtimeConnection.Logger;
import com.apptimize.core.startup.InitTracker;

import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/*
	Requests to the metadata server: the metadata fetch and the event upload
*/
public class ApiClient {

	private static String logTag = "ApptimizeApi";

	private final MetadataCache metadataCache;

	private final DefaultHttpClient httpClient;

	private final InitTracker initTracker;

	private final ApiConfig config;

	private final String applicationKey;

	private final String session;

	public ApiClient(MetadataCache metadataCache, DefaultHttpClient httpClient, Random random, InitTracker initTracker, ApiConfig config, String applicationKey) {
		this.metadataCache = metadataCache;
		this.httpClient = httpClient;
		this.initTracker = initTracker;
		this.config = config;
		this.applicationKey = applicationKey;
		// A random 64-bit value in hex, e.g. -1 gives "ffffffffffffffff"; it is sent with every
		// upload from this client.
		this.session = Long.toHexString(random.nextLong());
	}

	public static class ApiConfig {

		private final String clientId;

		private final String clientVersion;

		public ApiConfig(String clientId, String clientVersion) {
			this.clientId = clientId;
			this.clientVersion = clientVersion;
		}
	}

	/**
	 * @return the metadata at the endpoint, else the copy last fetched from it, else null
	 */
	public JSONObject fetchMetadata(String endpoint) {
		try {
			HttpResponse response = execute(new HttpGet(endpoint + applicationKey));
			// The body is read before the status check so the response is consumed on both paths,
			// leaving the client free for its next request.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (isSuccess(response)) {
				JSONObject metadata = new JSONObject(body);
				metadataCache.put(endpoint, metadata);
				return metadata;
			}
		} catch (Exception e) {
			Logger.error(logTag, "Metadata request failed: " + e);
		}
		// Reached on a non-2xx status, an unparsable body or a network error; gives null if this
		// endpoint never succeeded.
		return metadataCache.get(endpoint);
	}

	public boolean postEvents(String endpoint, List<JSONObject> events) {
		try {
			JSONObject body = new JSONObject().put("session", session).put("events", new JSONArray(events));
			HttpPost post = new HttpPost(endpoint + applicationKey);
			post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
			HttpResponse response = execute(post);
			EntityUtils.consume(response.getEntity());
			return isSuccess(response);
		} catch (Exception e) {
			Logger.error(logTag, "Upload failed: " + e);
			return false;
		}
	}

	private HttpResponse execute(HttpUriRequest request) throws Exception {
		initTracker.awaitInitialized();
		request.setHeader("X-Client-Id", config.clientId);
		request.setHeader("X-Client-Version", config.clientVersion);
		return httpClient.execute(request);
	}

	private static boolean isSuccess(HttpResponse response) {
		// Any 2xx status counts, e.g. 204 / 100 is 2; 301 or 500 do not.
		return response.getStatusLine().getStatusCode() / 100 == 2;
	}
}
