/*
 * Robolectric tests that drive the public Apptimize API against StubServer, which serves the
 * metadata written by setup and records every request and socket message in printed. The
 * assertions poll those printed lines, since uploads and realtime traffic happen on other threads.
 * Each test first resets Apptimize's static state so setup runs anew, and the server is closed
 * afterwards.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;

import com.apptimize.core.ApptimizeCore;
import com.apptimize.core.api.*;
import com.apptimize.core.common.Storage;
import com.apptimize.core.experiments.ExperimentStore;
import com.apptimize.core.realtime.RealtimeConnection.Logger;
import com.apptimize.core.startup.InitTracker;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/*
	Ports as in src/test/assets/apptimize.properties; ' stands for "
*/
@RunWith(RobolectricTestRunner.class)
public class ApptimizeTest {

	private StubServer server;

	@Before
	public void forgetSetup() throws Exception {
		// Clearing both fields lets the next Apptimize.setup start over instead of reusing the
		// previous test's core.
		Apptimize.setupThread = null;
		Field core = Apptimize.class.getDeclaredField("apptimizeCore");
		core.setAccessible(true);
		core.set(null, null);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	private void setup(int realtimePort, boolean debuggable, String applicationKey) throws Exception {
		File metadata = File.createTempFile("metadata", ".json");
		// "price" always gets "cheap" (percents 0 and 100) and carries values; "welcome" splits
		// 50/50 and has no values.
		Files.write(metadata.toPath(), ("{'experiments':[{'name':'price','variants':[{'name':'baseline','percent':0,'value':'1.5'},{'name':'cheap','percent':100,'value':'2.5'}]},"
				+ "{'name':'welcome','variants':[{'name':'baseline','percent':50},{'name':'hi','percent':50}]}]}").replace('\'', '"').getBytes("UTF-8"));
		server = new StubServer(18765, realtimePort, metadata);
		if (debuggable) {
			RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		}
		Apptimize.setup(RuntimeEnvironment.getApplication(), applicationKey);
		// Waits for the first metadata fetch to land, since price has no value before it.
		waitFor(() -> Apptimize.getExperimentString("price", null) != null);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 polls of 100 ms, about ten seconds; a timeout is silent, and await asserts
		// afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	private boolean printed(String text) {
		return server.printed.toString().contains(text.replace('\'', '"'));
	}

	private void await(String text) throws InterruptedException {
		waitFor(() -> printed(text));
		assertTrue(text, printed(text));
	}

	@Test
	public void valuesAndExperimentsFollowTheServedMetadata() throws Exception {
		assertEquals("none", Apptimize.getExperimentString("price", "none"));
		setup(18766, false, "key1");
		assertEquals("2.5", Apptimize.getExperimentString("price", "none"));
		assertEquals(2.5, Apptimize.getExperimentDouble("price", 0), 0);
		// "2.5" does not parse as an int, so the default 7 comes back.
		assertEquals(7, Apptimize.getExperimentInt("price", 7));
		assertEquals("none", Apptimize.getExperimentString("unknown", "none"));
		// Only price is listed, since welcome's first variant has no value.
		assertEquals(Collections.singletonMap("price", "2.5"), Apptimize.EXPERIMENTAL_retrieveAllExperimentStrings());

		final List<String> ran = new ArrayList<String>();
		final RuntimeException failure = new IllegalStateException();
		ApptimizeExperiment experiment = new ApptimizeExperiment() {
			public void baseline() {
				ran.add("baseline");
			}

			public void variation(String variationName) {
				ran.add(variationName);
				throw failure;
			}
		};
		// "unknown" runs baseline, "price" runs cheap, which throws, and all six welcome runs must
		// hit one stored variant.
		for (String name : new String[] { "unknown", "price", "welcome", "welcome", "welcome", "welcome", "welcome", "welcome" }) {
			try {
				Apptimize.runExperiment(name, experiment);
			} catch (RuntimeException e) {
				// runExperiment rethrows the very exception that the variation threw.
				assertSame(failure, e);
			}
		}
		assertEquals(Arrays.asList("baseline", "cheap"), ran.subList(0, 2));
		assertEquals(Collections.nCopies(6, ran.get(2)), ran.subList(2, 8));
		// A non-debuggable build opens no realtime socket.
		assertFalse(printed("open key1"));
	}

	@Test
	public void goalsAndMetricsReachTheServerAndWaitWhileItRefuses() throws Exception {
		// a debug build whose realtime server is down: its messages are dropped
		setup(18767, true, "key2");
		// Uploads now get status 500, yet the stub prints each attempt, so the events appear while
		// they stay queued.
		server.failUploads = true;
		assertEquals("2.5", Apptimize.getExperimentString("price", "none"));
		Apptimize.goalAchieved("signup");
		await("{'type':'participation','name':'price','variant':'cheap'");
		await("'goal','name':'signup'");
		server.printed.clear();
		server.failUploads = false;
		Apptimize.metricAchieved("tap");
		Apptimize.setMetric("spent", 2);
		Apptimize.addToMetric("spent", 3);
		// The signup goal from the refused uploads arrives again once uploads succeed.
		await("'goal','name':'signup'");
		await("'goal','name':'tap'");
		// The trailing comma pins the value to exactly 2; the add of 3 then records the total 5.
		await("'metric','name':'spent','value':2,");
		await("'metric','name':'spent','value':5,");
	}

	@Test
	public void debugBuildsTalkWithTheRealtimeServer() throws Exception {
		setup(18766, true, "key3");
		await("open key3 com.apptimize");
		// the app's side of the socket opens a moment after the server's
		waitFor(() -> Apptimize.getExperimentInt("price", 0) == 0 && printed("'experimentName':'price'"));
		Apptimize.goalAchieved("reached");
		Apptimize.metricAchieved("tapped");
		Apptimize.setMetric("points", 2);
		Apptimize.addToMetric("points", 3);
		await("{'type':'GoalReached','goal':'reached'}");
		await("{'type':'MetricReached','metric':'tapped'}");
		await("{'type':'SetMetric','metric':'points','value':2}");
		await("{'type':'AddToMetric','metric':'points','value':3}");

		// A preview of baseline makes price read 1.5 without changing the stored cheap variant.
		server.broadcast("{\"type\":\"PreviewVariant\",\"experiment\":\"price\",\"variant\":\"baseline\"}");
		waitFor(() -> Apptimize.getExperimentDouble("price", 0) == 1.5);
		assertEquals("1.5", Apptimize.getExperimentString("price", "none"));
		// five fetches, where the 1 s interval gives two at most
		int fetched = Collections.frequency(server.printed, "metadata /metadata/key3") + 5;
		for (int i = 0; i < 5; i++) {
			server.broadcast("{\"type\":\"Refresh\"}");
		}
		Thread.sleep(1500);
		// Refresh messages run refresh directly, so at least five extra fetches show up within 1.5
		// s.
		assertTrue(Collections.frequency(server.printed, "metadata /metadata/key3") >= fetched);
	}

	@Test
	public void rulesOfTheCore() throws Exception {
		// Each line must make applyProperties or getControllerSetting throw: DEBUG is not a level,
		// 0 is not positive and 1.5 is not whole.
		for (String malformed : new String[] { "log_level=DEBUG", "refresh_interval_seconds=0", "refresh_interval_seconds=1.5" }) {
			Properties properties = new Properties();
			properties.load(new StringReader(malformed));
			try {
				ApptimizeCore.applyProperties(properties);
				ApptimizeCore.getControllerSetting(properties);
				fail(malformed);
			} catch (ApptimizeCore.ConfigException e) {
			}
		}

		// a restart: a new store over the same log
		Logger log = new Logger(new Storage(File.createTempFile("log", ""), Storage.Mode.OnFlash));
		ExperimentStore store = new ExperimentStore(new EventStore(), log);
		store.setVariant("welcome", "hi");
		store.addToMetric("spent", 2);
		EventStore events = new EventStore();
		store = new ExperimentStore(events, log);
		store.addToMetric("spent", 3);
		assertEquals("hi", store.getVariant("welcome"));
		// The new store's first queued event holds the replayed 2 plus 3.
		assertEquals(5, events.takeAll().get(0).getDouble("value"), 0);

		InitTracker initTracker = new InitTracker();
		initTracker.markInitialized();
		// The tracker is marked first so this client's requests do not block.
		ApiClient apiClient = new ApiClient(new MetadataCache(), new DefaultHttpClient(), new Random(), initTracker, new ApiClient.ApiConfig("test", "1"), "key4");
		setup(18766, false, "key4");
		String served = apiClient.fetchMetadata("http://127.0.0.1:18765/").toString();
		server.close();
		// With the server closed, the fetch fails and returns the copy cached by the first call.
		assertEquals(served, apiClient.fetchMetadata("http://127.0.0.1:18765/").toString());
	}
}
