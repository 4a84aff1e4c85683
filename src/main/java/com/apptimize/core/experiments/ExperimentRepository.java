/*
 * Holds the experiments array from the latest metadata fetch and resolves an experiment name to a
 * variant JSON object. Resolution checks a realtime preview first, then the variant recorded in
 * ExperimentStore, then draws one with Randomizer and records it, so a user keeps the same variant
 * across calls and restarts. Goal and metric calls pass through to ExperimentStore. The
 * experiments and previews fields are guarded by this object's lock.
 */
package com.apptimize.core.experiments;

import com.apptimize.core.api.ApiClient;
import com.apptimize.core.api.EventStore;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*
	The experiments of the latest metadata and the variant that this user gets in each
*/
public class ExperimentRepository {

	private final ApiClient apiClient;

	private final ExperimentStore experimentStore;

	private final Randomizer randomizer;

	private final String endpoint;

	/**
	 * Empty until the first successful fetch, so lookups before then give null.
	 */
	private JSONArray experiments = new JSONArray();

	/** Set over realtime; memory only. */
	private final Map<String, String> previews = new HashMap<String, String>();

	public ExperimentRepository(EventStore eventStore, ApiClient apiClient, SecureRandom secureRandom, ExperimentStore experimentStore, Randomizer randomizer, String applicationKey, String packageName, String endpoint) {
		this.apiClient = apiClient;
		this.experimentStore = experimentStore;
		this.randomizer = randomizer;
		this.endpoint = endpoint;
	}

	public void refresh() {
		// The network fetch runs outside the lock so getVariant callers are not held up by it;
		// only the swap is synchronized.
		JSONObject metadata = apiClient.fetchMetadata(endpoint);
		if (metadata != null) {
			synchronized (this) {
				experiments = metadata.optJSONArray("experiments");
			}
		}
	}

	/**
	 * @return the experiment or variant of that name, or null
	 */
	private static JSONObject find(JSONArray named, String name) {
		// A null name matches nothing, since no string equals null, so a missing preview or stored
		// name gives null.
		for (int i = 0; i < named.length(); i++) {
			if (named.optJSONObject(i).optString("name").equals(name)) {
				return named.optJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The previewed variant, else the stored one, else a new pick, which is stored.
	 *
	 * @return null for an experiment that the metadata does not have
	 */
	public synchronized JSONObject getVariant(String experimentName) {
		JSONObject experiment = find(experiments, experimentName);
		if (experiment == null) {
			return null;
		}
		JSONArray variants = experiment.optJSONArray("variants");
		JSONObject variant = find(variants, previews.get(experimentName));
		if (variant == null) {
			// A stored name that is absent from the current variants also falls through, so a
			// removed variant leads to a fresh pick.
			variant = find(variants, experimentStore.getVariant(experimentName));
		}
		if (variant == null) {
			variant = randomizer.pick(variants);
			experimentStore.setVariant(experimentName, variant.optString("name"));
		}
		return variant;
	}

	public synchronized void previewVariant(String experimentName, String variantName) {
		previews.put(experimentName, variantName);
	}

	public synchronized List<String> getValueExperimentNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < experiments.length(); i++) {
			JSONObject experiment = experiments.optJSONObject(i);
			// Only the first variant is checked: in the test metadata "price" has a value and
			// "welcome" does not.
			if (experiment.optJSONArray("variants").optJSONObject(0).has("value")) {
				names.add(experiment.optString("name"));
			}
		}
		return names;
	}

	public void markAchieved(String goalName) {
		experimentStore.markAchieved(goalName);
	}

	public void setMetric(String metricName, double value) {
		experimentStore.setMetric(metricName, value);
	}

	public void addToMetric(String metricName, double changeAmount) {
		experimentStore.addToMetric(metricName, changeAmount);
	}
}
