/*
 * Points AppTracker at a local AdServer, shows and closes one ad, then caches another, stops the
 * server and shows that one from the cache. PrintingListener records each callback; await polls
 * for an event while running the main looper, where the SDK posts its callbacks.
 */
package com.alrano.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.module.AppModuleLoader;
import com.alrano.android.track.AppTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdServer;

/** The SDK as an app uses it, against the stand-in ad server: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static class PrintingListener implements AppModuleListener {
		public final List<String> events = new ArrayList<>();

		private void on(String event) {
			System.out.println("ad " + event);
			events.add(event);
		}

		public void onModuleFailed(String placement, String error, boolean isToCache) {
			on("failed " + placement + " " + error);
		}

		public void onModuleCached(String placement) {
			on("cached " + placement);
		}

		public void onModuleLoaded(String placement) {
			on("loaded " + placement);
		}

		public void onModuleClosed(String placement) {
			on("closed " + placement);
		}

		public void await(String event) throws InterruptedException {
			// Up to 1000 rounds of 10 ms, about ten seconds; idling the main looper each round
			// runs callbacks the SDK's threads posted.
			for (int i = 0; i < 1000 && !events.contains(event); i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			// Removing the event means a second await for the same text needs a new callback.
			assertTrue(event, events.remove(event));
		}
	}

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		AppTracker.init("example-key", server.url());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppModuleLoader loader = new AppModuleLoader();
		PrintingListener listener = new PrintingListener();
		loader.setListener(listener);

		loader.loadingModule(activity, "welcome");
		listener.await("loaded welcome");
		// Dismissing the dialog is what triggers the closed callback.
		loader.destroyModule();
		listener.await("closed welcome");

		loader.loadingModuleToCache(activity, "banner");
		listener.await("cached banner");
		// Stopping the server before the load shows that the banner comes from the cache.
		server.stop();
		loader.loadingModule(activity, "banner");
		listener.await("loaded banner");
		loader.destroyModule();
		listener.await("closed banner");
	}
}
