/*
 * Maps each endpoint to its last successful metadata, in memory only, with synchronized access so
 * concurrent fetches can share it.
 */
package com.apptimize.core.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/*
	The last metadata fetched from each URL
*/
public class MetadataCache {

	private final Map<String, JSONObject> metadataByUrl = new HashMap<String, JSONObject>();

	public synchronized void put(String url, JSONObject metadata) {
		metadataByUrl.put(url, metadata);
	}

	public synchronized JSONObject get(String url) {
		return metadataByUrl.get(url);
	}
}
