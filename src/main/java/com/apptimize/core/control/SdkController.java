/*
 * Starts a daemon thread in the constructor that calls refresh at once and then every
 * intervalSeconds, until the thread is interrupted. Each refresh reloads the metadata and then
 * offers the queued events to each URL in order until one upload succeeds.
 */
package com.apptimize.core.control;

import com.apptimize.core.api.ApiClient;
import com.apptimize.core.api.EventStore;
import com.apptimize.core.experiments.ExperimentRepository;

import java.util.List;

import org.json.JSONObject;

/*
	Keeps the metadata fresh and uploads the queued events, on a thread of its own
*/
public class SdkController {

	private final ApiClient apiClient;

	private final ExperimentRepository experimentRepository;

	private final String[] urls;

	private final EventStore eventStore;

	public SdkController(ApiClient apiClient, ExperimentRepository experimentRepository, String[] urls, EventStore eventStore, final int intervalSeconds) {
		this.apiClient = apiClient;
		this.experimentRepository = experimentRepository;
		this.urls = urls;
		this.eventStore = eventStore;
		Thread thread = new Thread("ApptimizeController") {
			public void run() {
				try {
					while (true) {
						refresh();
						// The product is a long, so large intervals don't overflow int
						// milliseconds.
						Thread.sleep(intervalSeconds * 1000L);
					}
				} catch (InterruptedException e) {
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Synchronized, as the http client serves one request at a time.
	 */
	public synchronized void refresh() {
		experimentRepository.refresh();
		List<JSONObject> events = eventStore.takeAll();
		if (events.isEmpty()) {
			return;
		}
		for (String url : urls) {
			if (apiClient.postEvents(url, events)) {
				return;
			}
		}
		// Every URL failed, so the events are queued again, after any added during the attempt,
		// for the next refresh.
		for (JSONObject event : events) {
			eventStore.add(event);
		}
	}
}
