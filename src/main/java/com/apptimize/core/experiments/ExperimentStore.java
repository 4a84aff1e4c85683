/*
 * Keeps each experiment's chosen variant and each metric's running total in memory. Every change
 * is built as a JSON event, applied to these maps, queued in EventStore for upload and appended to
 * the Logger's file. The constructor replays that file through the same apply step to rebuild the
 * maps.
 */
package com.apptimize.core.experiments;

import com.apptimize.core.api.EventStore;
import com.apptimize.core.realtime.RealtimeConnection.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
	The chosen variants and metric totals; each change is an event, queued and logged, and the log
	is replayed on construction
*/
public class ExperimentStore {

	private static String logTag = "ApptimizeStore";

	private final EventStore eventStore;

	private final Logger logger;

	private final Map<String, String> variants = new HashMap<String, String>();

	private final Map<String, Double> metrics = new HashMap<String, Double>();

	public ExperimentStore(EventStore eventStore, Logger logger) {
		this.eventStore = eventStore;
		this.logger = logger;
		try {
			for (String line : logger.lines()) {
				apply(new JSONObject(line));
			}
		} catch (Exception e) {
			Logger.error(logTag, "Log not replayed: " + e);
		}
	}

	private void apply(JSONObject event) {
		if (event.optString("type").equals("participation")) {
			variants.put(event.optString("name"), event.optString("variant"));
		} else if (event.optString("type").equals("metric")) {
			metrics.put(event.optString("name"), event.optDouble("value"));
		}
	}

	private void record(String type, String name, String key, Object value) {
		try {
			// putOpt skips a null key or value, so a goal event carries only type, name and time.
			JSONObject event = new JSONObject().put("type", type).put("name", name).putOpt(key, value);
			event.put("time", System.currentTimeMillis());
			apply(event);
			// The event is queued before it is logged, so a failed write leaves it applied and
			// queued, just not replayed after a restart.
			eventStore.add(event);
			logger.log(event.toString());
		} catch (Exception e) {
			Logger.error(logTag, "Event not recorded: " + e);
		}
	}

	public synchronized String getVariant(String experimentName) {
		return variants.get(experimentName);
	}

	public synchronized void setVariant(String experimentName, String variantName) {
		record("participation", experimentName, "variant", variantName);
	}

	public synchronized void markAchieved(String goalName) {
		record("goal", goalName, null, null);
	}

	public synchronized void setMetric(String metricName, double value) {
		record("metric", metricName, "value", value);
	}

	public synchronized void addToMetric(String metricName, double changeAmount) {
		Double total = metrics.get(metricName);
		// Replayed totals count: 2 logged before a restart plus 3 now records 5.
		setMetric(metricName, (total == null ? 0 : total) + changeAmount);
	}
}
