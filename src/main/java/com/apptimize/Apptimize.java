package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import com.apptimize.core.ApptimizeCore;
import com.apptimize.core.ApptimizeCore.ConfigException;
import com.apptimize.core.api.ApiClient;
import com.apptimize.core.api.ApiClient.ApiConfig;
import com.apptimize.core.api.EventStore;
import com.apptimize.core.api.MetadataCache;
import com.apptimize.core.common.Storage;
import com.apptimize.core.common.WebSocketClient;
import com.apptimize.core.common.WebSocketClient.WebSocketListener;
import com.apptimize.core.control.SdkController;
import com.apptimize.core.experiments.ExperimentRepository;
import com.apptimize.core.experiments.ExperimentStore;
import com.apptimize.core.experiments.Randomizer;
import com.apptimize.core.realtime.RealtimeConnection;
import com.apptimize.core.realtime.RealtimeConnection.Logger;
import com.apptimize.core.realtime.WebSocketTransport;
import com.apptimize.core.startup.InitTracker;
import com.apptimize.websocket.WebSocketClientImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
     Apptimize public API
*/
public class Apptimize {

	/**
	 * Set once, under lock, by the first setup call and never cleared. A non-null value means
	 * setup has already started, so later setup calls return immediately, even if that first setup
	 * failed and apptimizeCore is still null.
	 */
	protected static Thread setupThread;

	/*
		private data
	*/

	private static String logTag = "Apptimize";

	/**
	 * Default metadata endpoints. They are used unless apptimize.properties supplies a metadata
	 * URL, which then replaces the whole list.
	 */
	private static final String[] serverUrls = { "https://metadata.example/api/metadata/v3/" };

	/**
	 * Guards apptimizeCore and setupThread. Every public call holds it, so calls are serialized,
	 * and callers on other threads wait while setup is building the core.
	 */
	private static final Object lock = new Object();

	private static ApptimizeCore apptimizeCore;

	/*
		public API
	*/

	/**
	 * Sets up Apptimize with your app key, using the activity's application.
	 * Apptimize must be set up before you can run experiments.
	 *
	 * @param activity        An {@link Activity} of the app.
	 * @param applicationKey   A string representing the application key.
	 */
	public static void setup(final Activity activity, final String applicationKey) {
		// Delegates with the activity's Application, so the core is tied to the application rather
		// than to one activity.
		setup(activity.getApplication(), applicationKey);
	}

	/**
	 * Sets up Apptimize with your app key. Only the first call has an effect.
	 * Apptimize must be set up before you can run experiments.
	 *
	 * @param applicationContext  The application's context (easily gotten by calling {@link Activity#getApplication}).
	 * @param applicationKey      A string representing the application key.
	 */
	public static void setup(final Application applicationContext, final String applicationKey) {
		try {
			final Semaphore s = new Semaphore(0);

			// The check and the assignment sit in one critical section, so two concurrent setup
			// calls cannot both create a setup thread.
			synchronized (lock) {
				if (setupThread != null) {
					return;
				}
				setupThread = new Thread() {
					public final void run() {
						try {
							synchronized (lock) {
								// The permit is released first, before any step that can throw, so
								// the acquire in setup cannot wait on a permit that never comes.
								s.release();

								Logger.v(logTag, "Initializating Apptimize.");

								final InitTracker initTracker = new InitTracker();

								String packageName = ApptimizeSettings.getPackageName(applicationContext);

								Properties properties = loadProperties(applicationContext);

								// Properties are applied before any component is built, so every
								// read below sees the configured values. An empty Properties
								// object, when no file is present, leaves the defaults in place.
								ApptimizeCore.applyProperties(properties);

								// use realtime URL from disk or from source code
								String defaultRealtimeUrl = "wss://realtime.example/websocket";
								String realtimeUrl = ApptimizeCore.getRealtimeUrl(properties);
								if (realtimeUrl == null) {
									realtimeUrl = defaultRealtimeUrl;
								}

								// use metadata URL from disk or from source code
								String[] urls = serverUrls;
								String metadataOverrideUrl = ApptimizeCore.getMetadataUrl(properties);
								if (metadataOverrideUrl != null) {
									urls = new String[]{metadataOverrideUrl};
								}
								String nextEndpoint = Logger.selectEndpoint(urls);

								MetadataCache metadataCache = new MetadataCache();

								EventStore eventStore = new EventStore();

								Logger logger = LoggerFactory.create(applicationContext, Storage.Mode.OnFlash);

								ApiConfig config = new ApiConfig(ApptimizeSettings.getClientId(), ApptimizeSettings.getClientVersion());

								final ApiClient apiClient = new ApiClient(metadataCache, new DefaultHttpClient(), new Random(), initTracker, config, applicationKey);

								ExperimentStore experimentStore = new ExperimentStore(eventStore, logger);

								SecureRandom secureRandom = new SecureRandom();

								ExperimentRepository experimentRepository = new ExperimentRepository(eventStore, apiClient, secureRandom, experimentStore, new Randomizer(secureRandom), applicationKey, packageName, nextEndpoint);

								// Receives the possibly overridden list, so it agrees with the
								// endpoint that the repository was given.
								final SdkController sdkController = new SdkController(apiClient, experimentRepository, urls, eventStore, ApptimizeCore.getControllerSetting(properties));

								// test preview/dry-run through the websocket server is only enabled in debug signed builds
								RealtimeConnection newRealtimeConn = null;
								// When this branch is skipped, the realtime connection stays null.
								// Every realtime send below then becomes a no-op.
								if (ApptimizeSettings.isDebugSigned(applicationContext)) {
									Logger.info(logTag, "This is a debug signed build; connecting to websocket server to enable test preview/dry-run.");
									WebSocketFactory webSocketFactory = new WebSocketFactory();
									WebSocketTransport transport = new WebSocketTransport(realtimeUrl, webSocketFactory, eventStore);
									newRealtimeConn = new RealtimeConnection(applicationKey, packageName, transport, experimentRepository, sdkController);
								} else {
									Logger.info(logTag, "This is not a debug signed build; test preview/dry-run disabled.");
								}

								// The core is published only once it is fully built and while the
								// lock is still held, so no caller ever sees a partially built
								// core.
								apptimizeCore = new ApptimizeCore(experimentRepository, newRealtimeConn);

								// This runs last, so initialization is marked only after
								// apptimizeCore is assigned.
								initTracker.markInitialized();
							}
						} catch (RuntimeException e) {
							Log.w(logTag, "Apptimize threw an exception which wasn't caught (in setup thread); this should not have happened.", e);
						} catch (ConfigException e) {
							Log.e(logTag, "Error in apptimize.properties", e);
							// A malformed apptimize.properties ends the whole process instead of
							// running with partial configuration.
							System.exit(0);
						}
					}
				};
			}
			// run() is called directly, so the setup body executes on the calling thread and has
			// finished before the next line.
			setupThread.run();
			// Because run() has already returned, its permit is available and this does not block.
			s.acquire();

		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		} catch (InterruptedException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
	}

	/**
	 * Runs an experiment and reports it as shown.
	 * An exception handed back by the experiment is rethrown to the caller.
	 *
	 * @param codeBlockName  A string representing the unique ID of the code block you're running.
	 * @param callbackSpecifiedInCode  A callback which tells Apptimize which code is in which variations.
	 */
	public static void runExperiment(String codeBlockName, ApptimizeExperiment callbackSpecifiedInCode) {
		RuntimeException experimentException;
		try {
			synchronized (lock) {

				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return;
				}

				// The core hands back the experiment's exception instead of throwing it, so the
				// shown event below is sent even when the experiment failed.
				experimentException = apptimizeCore.runExperiment(codeBlockName, callbackSpecifiedInCode);

				sendExperimentShown(codeBlockName);
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
			return;
		}
		// thrown outside the try so the catch above does not swallow it
		if (experimentException != null) {
			throw experimentException;
		}
	}

	/**
	 * Returns the string value of an experiment and reports the experiment as shown.
	 *
	 * @param codeBlockName  A string representing the unique ID of the code block you're running.
	 * @param defaultValue  The default string value.
	 * @return the experiment's value, or defaultValue if Apptimize is not set up or an error occurs
	 */
	public static String getExperimentString(String codeBlockName, String defaultValue) {
		try {
			synchronized (lock) {

				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return defaultValue;
				}

				String ret = apptimizeCore.getString(codeBlockName, defaultValue);

				sendExperimentShown(codeBlockName);

				return ret;
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
		return defaultValue;
	}

	/**
	 * Retrieves all remote variables and their values. This counts as an experiment being shown to the user.
	 *
	 * @return A {@link Map} containing variation keys and values, or null if Apptimize is not set up or an error occurs
	 */
	public static Map<String, String> EXPERIMENTAL_retrieveAllExperimentStrings() {
		Map<String, String> ret = null;
		try {
			synchronized (lock) {

				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return ret;
				}

				// Every returned key is reported as shown, including keys the caller may never
				// read.
				ret = apptimizeCore.getAllStrings();

				// A RuntimeException anywhere in this loop discards the map. The method then
				// returns null, not a partial result.
				for (String key : ret.keySet()) {
					sendExperimentShown(key);
				}
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Returns the double value of an experiment and reports the experiment as shown.
	 *
	 * @param codeBlockName  A string representing the unique ID of the code block you're running.
	 * @param defaultValue The default double value.
	 * @return  the experiment's value, or defaultValue if Apptimize is not set up or an error occurs
	 */
	public static double getExperimentDouble(String codeBlockName, double defaultValue) {
		try {
			synchronized (lock) {

				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return defaultValue;
				}
				
				double ret = apptimizeCore.getDouble(codeBlockName, defaultValue);
				
				sendExperimentShown(codeBlockName);

				return ret;
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
		return defaultValue;
	}

	/**
	 * Returns the int value of an experiment and reports the experiment as shown.
	 *
	 * @param codeBlockName  A string representing the unique ID of the code block you're running.
	 * @param defaultValue The default int value.
	 * @return the experiment's value, or defaultValue if Apptimize is not set up or an error occurs
	 */
	public static int getExperimentInt(String codeBlockName, int defaultValue) {
		try {
			synchronized (lock) {

				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return defaultValue;
				}

				int ret = apptimizeCore.getInt(codeBlockName, defaultValue);
				
				sendExperimentShown(codeBlockName);
				
				return ret;
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
		return defaultValue;
	}

	/**
	 * Reports that a goal was achieved.
	 *
	 * @param goalName  A string representing the unique ID of the goal that was achieved.
	 */
	public static void goalAchieved(String goalName) {
		try {
			synchronized (lock) {

				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return;
				}

				apptimizeCore.markAchieved(goalName);

				RealtimeConnection realtimeConn = apptimizeCore.getRealtimeConnection();
				// Realtime messages are best-effort. If the JSON cannot be built, the message is
				// dropped, while the goal already recorded by markAchieved stays recorded.
				if (realtimeConn != null) {
					try {
						JSONObject root = new JSONObject();
						root.put("type", "GoalReached");
						root.put("goal", goalName);
						// Message shape: {"type":"GoalReached","goal":goalName}. The metric
						// methods below follow the same pattern with their own type names.
						realtimeConn.send(root);
					} catch (JSONException e) {
					}
				}
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
	}

	/**
	 * Reports that a metric was achieved.
	 *
	 * @param metricName  A string representing the unique ID of the metric that was achieved.
	 */
	public static void metricAchieved(String metricName) {
		try {
			synchronized (lock) {
				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return;
				}

				apptimizeCore.markAchieved(metricName);

				RealtimeConnection realtimeConn = apptimizeCore.getRealtimeConnection();
				if (realtimeConn != null) {
					try {
						JSONObject root = new JSONObject();
						root.put("type", "MetricReached");
						root.put("metric", metricName);
						realtimeConn.send(root);
					} catch (JSONException e) {
					}
				}
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
	}

	/**
	 * Sets the value of a metric.
	 *
	 * @param metricName  name of the metric
	 * @param value  new value of the metric
	 */
	public static void setMetric(String metricName, double value) {
		try {
			synchronized (lock) {
				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return;
				}

				// The local core is updated before the realtime notice, so a failed send cannot
				// affect the stored metric.
				apptimizeCore.setMetric(metricName, value);

				RealtimeConnection realtimeConn = apptimizeCore.getRealtimeConnection();
				if (realtimeConn != null) {
					try {
						JSONObject root = new JSONObject();
						root.put("type", "SetMetric");
						root.put("metric", metricName);
						root.put("value", value);
						realtimeConn.send(root);
					} catch (JSONException e) {
					}
				}
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
	}

	/**
	 * Adds an amount to a metric.
	 *
	 * @param metricName    The unique ID of the metric to change.
	 * @param changeAmount  Double representing the amount that should be added or subtracted from the metric's base number.
	 */
	public static void addToMetric(String metricName, double changeAmount) {
		try {
			synchronized (lock) {
				if (apptimizeCore == null) {
					Logger.error(logTag, "You must call Apptimize.setup(context, appKey) before anything else.");
					return;
				}

				apptimizeCore.addToMetric(metricName, changeAmount);

				RealtimeConnection realtimeConn = apptimizeCore.getRealtimeConnection();
				if (realtimeConn != null) {
					try {
						JSONObject root = new JSONObject();
						root.put("type", "AddToMetric");
						root.put("metric", metricName);
						root.put("value", changeAmount);
						realtimeConn.send(root);
					} catch (JSONException e) {
					}
				}
			}
		} catch (RuntimeException e) {
			Log.w(logTag, "Apptimize threw an exception which wasn't caught; this should not have happened.", e);
		}
	}

	// private methods

	private static Properties loadProperties(Application applicationContext) {
		AssetManager assets = applicationContext.getAssets();
		Properties ret = new Properties();
		try {
			// A missing file is not an error. The returned Properties is empty and the built-in
			// defaults apply.
			if (Arrays.asList(assets.list("")).contains("apptimize.properties")) {
				try (InputStream propertiesStream = assets.open("apptimize.properties")) {
					ret.load(propertiesStream);
				}
			}
		} catch (IOException e) {
			Log.e(logTag, "Exception when loading apptimize.properties", e);
			// A read failure ends the process, the same as a configuration error during setup.
			System.exit(0);
		}
		return ret;
	}

	/**
	 * Callers must hold lock and must already have checked that apptimizeCore is non-null. This
	 * method dereferences apptimizeCore without a check.
	 */
	private static void sendExperimentShown(String codeBlockName) {
		RealtimeConnection realtimeConn = apptimizeCore.getRealtimeConnection();
		if (realtimeConn != null) {
			try {
				JSONObject root = new JSONObject();
				root.put("type", "ExperimentShown");
				root.put("experimentName", codeBlockName);
				realtimeConn.send(root);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Passed to WebSocketTransport when the realtime connection is built. It creates a new client
	 * on each call and keeps no state.
	 */
	public static class WebSocketFactory {

		public WebSocketClient createWebSocket(URI uri, WebSocketListener listener, List<BasicNameValuePair> headers) {
			return new WebSocketClientImpl(uri, listener, headers);
		}
	}
}
