/*
 * Keeps a thread-safe queue of events. takeAll hands the whole list to the caller and starts a
 * fresh one, so later adds never touch the taken list.
 */
package com.apptimize.core.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/*
	Events waiting for upload
*/
public class EventStore {

	private List<JSONObject> events = new ArrayList<JSONObject>();

	public synchronized void add(JSONObject event) {
		events.add(event);
	}

	public synchronized List<JSONObject> takeAll() {
		List<JSONObject> taken = events;
		events = new ArrayList<JSONObject>();
		return taken;
	}
}
