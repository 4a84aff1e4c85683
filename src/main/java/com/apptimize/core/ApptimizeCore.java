/*
 * Reads settings from a Properties object and serves experiment values and code blocks from
 * ExperimentRepository. Every lookup goes through ExperimentRepository.getVariant, which may pick
 * and record a variant on first use, so reading a value counts as participation. The numeric
 * getters reuse getString with the default turned into text, and they fall back to the default
 * when the value does not parse. Goal and metric calls pass straight through to the repository.
 */
package com.apptimize.core;

import android.util.Log;

import com.apptimize.ApptimizeExperiment;
import com.apptimize.core.experiments.ExperimentRepository;
import com.apptimize.core.realtime.RealtimeConnection;
import com.apptimize.core.realtime.RealtimeConnection.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/*
	The core behind the public API, and the reading of apptimize.properties
*/
public class ApptimizeCore {

	private final ExperimentRepository experimentRepository;

	private final RealtimeConnection realtimeConnection;

	public ApptimizeCore(ExperimentRepository experimentRepository, RealtimeConnection realtimeConnection) {
		this.experimentRepository = experimentRepository;
		this.realtimeConnection = realtimeConnection;
	}

	public static class ConfigException extends Exception {

		public ConfigException(String message) {
			super(message);
		}
	}

	public static void applyProperties(Properties properties) throws ConfigException {
		String level = properties.getProperty("log_level", "INFO");
		// The match is exact and case-sensitive, so "info" or "DEBUG" gives -1 and a
		// ConfigException.
		int index = Arrays.asList("VERBOSE", "INFO", "ERROR").indexOf(level);
		if (index < 0) {
			throw new ConfigException("log_level: " + level);
		}
		Logger.setLevel(new int[] { Log.VERBOSE, Log.INFO, Log.ERROR }[index]);
	}

	public static String getMetadataUrl(Properties properties) {
		return properties.getProperty("metadata_url");
	}

	public static String getRealtimeUrl(Properties properties) {
		return properties.getProperty("realtime_url");
	}

	public static int getControllerSetting(Properties properties) throws ConfigException {
		// Only a positive whole number is accepted, and the default of 60 applies only when the
		// key is absent: "0" and "1.5" both reach the throw below.
		String interval = properties.getProperty("refresh_interval_seconds", "60");
		try {
			int seconds = Integer.parseInt(interval);
			if (seconds > 0) {
				return seconds;
			}
		} catch (NumberFormatException e) {
		}
		throw new ConfigException("refresh_interval_seconds: " + interval);
	}

	public RealtimeConnection getRealtimeConnection() {
		return realtimeConnection;
	}

	/**
	 * @return the RuntimeException that the experiment threw, or null
	 */
	public RuntimeException runExperiment(String codeBlockName, ApptimizeExperiment experiment) {
		JSONObject variant = experimentRepository.getVariant(codeBlockName);
		try {
			// A block with no experiment in the metadata, or whose variant is named baseline, runs
			// baseline.
			if (variant == null || variant.optString("name").equals("baseline")) {
				experiment.baseline();
			} else {
				experiment.variation(variant.optString("name"));
			}
		} catch (RuntimeException e) {
			// An exception from the caller's code is handed back rather than thrown, so the caller
			// decides whether to rethrow it.
			return e;
		}
		return null;
	}

	public String getString(String codeBlockName, String defaultValue) {
		JSONObject variant = experimentRepository.getVariant(codeBlockName);
		// A variant without a "value" key also yields the default.
		return variant == null ? defaultValue : variant.optString("value", defaultValue);
	}

	public double getDouble(String codeBlockName, double defaultValue) {
		try {
			// The default goes through getString as text, so an absent experiment parses back to
			// it; a served value such as "abc" fails to parse and also gives the default.
			return Double.parseDouble(getString(codeBlockName, Double.toString(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getInt(String codeBlockName, int defaultValue) {
		try {
			// Integer.parseInt rejects decimals, so a served "2.5" returns the default, e.g. 7.
			return Integer.parseInt(getString(codeBlockName, Integer.toString(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public Map<String, String> getAllStrings() {
		Map<String, String> strings = new HashMap<String, String>();
		for (String name : experimentRepository.getValueExperimentNames()) {
			// With a null default, an experiment whose variant lacks a value maps to null; each
			// lookup may also pick and record a variant.
			strings.put(name, getString(name, null));
		}
		return strings;
	}

	public void markAchieved(String goalName) {
		experimentRepository.markAchieved(goalName);
	}

	public void setMetric(String metricName, double value) {
		experimentRepository.setMetric(metricName, value);
	}

	public void addToMetric(String metricName, double changeAmount) {
		experimentRepository.addToMetric(metricName, changeAmount);
	}
}
