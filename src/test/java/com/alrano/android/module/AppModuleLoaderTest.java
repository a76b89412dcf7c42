/*
 * Checks AppModuleLoader against a fresh AdServer per test: HTML ads shown and closed, failure
 * texts, cache use with the server gone, and a video downloaded then played. Each step awaits a
 * PrintingListener event, then inspects the latest Robolectric dialog.
 */
package com.alrano.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alrano.android.Example.PrintingListener;
import com.alrano.android.track.AppTracker;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AppModuleLoaderTest {

	private AdServer server;
	private Activity activity;
	/**
	 * JUnit builds a new instance per test, so each test has its own loader and event list.
	 */
	private final AppModuleLoader loader = new AppModuleLoader();
	private final PrintingListener listener = new PrintingListener();

	@Before
	public void setUp() throws Exception {
		server = new AdServer();
		// AppTracker is static, so each test re-points it at its new server's port.
		AppTracker.init("test-key", server.url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		loader.setListener(listener);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static View shownView() {
		// The dialog's content frame holds the view the controller set, so its first child is the
		// WebView or VideoView.
		return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String shownHtml() {
		// Robolectric's WebView shadow records the data of the last loadDataWithBaseURL call, here
		// the ad's HTML.
		return shadowOf((WebView) shownView()).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsAdsAndTakesTheNextLoadAfterClosing() throws Exception {
		loader.loadingModule(activity, "welcome");
		listener.await("loaded welcome");
		assertEquals("<p>Welcome</p>", shownHtml());
		assertTrue(AppModuleLoader.isModuleVisible());
		// A back press dismisses the dialog, which must bring the closed callback and clear
		// visibility.
		ShadowDialog.getLatestDialog().onBackPressed();
		listener.await("closed welcome");
		assertFalse(AppModuleLoader.isModuleVisible());

		loader.loadingModule(activity, "several");
		listener.await("loaded several");
		assertEquals("<p>A</p>", shownHtml());
		assertEquals(3, new File(activity.getCacheDir(), "alrano").list().length);
		loader.destroyModule();
		listener.await("closed several");
		loader.loadingModule(activity, "nothing");
		// A placement with no stub file gets an empty reply, which must surface as no fill.
		listener.await("failed nothing no fill");
	}

	@Test
	public void failuresAreReported() throws Exception {
		loader.loadingModule(activity, "broken");
		listener.await("failed broken data error");
		loader.loadingModule(activity, "nolist");
		listener.await("failed nolist data error");
		// With the server down the connection fails, reported as network error.
		server.stop();
		loader.loadingModule(activity, "welcome");
		listener.await("failed welcome network error");
		// A null active network makes AppTracker.isInternetAvailable report offline, and this load
		// must fail the same way.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		loader.loadingModule(activity, "offline");
		listener.await("failed offline network error");
	}

	@Test
	public void cachedAdShowsWithoutServerButWelcomeAndExpiredDoNot() throws Exception {
		loader.loadingModuleToCache(activity, "banner");
		loader.loadingModule(activity, "welcome"); // refused while busy
		listener.await("cached banner");
		loader.loadingModuleToCache(activity, "welcome");
		listener.await("cached welcome");
		// Saved at time 0 with a one-second expiry, so 0 + 1000 ms is long past and the cache
		// reader deletes it; with no server, loading old must then fail.
		AppAd expired = new AppAd();
		expired.setCacheExpiry(1);
		AppModuleCache.saveAd(AppModuleCache.getAdFileName("old", 0), expired);
		server.stop();

		loader.loadingModuleToCache(activity, "banner");
		listener.await("cached banner");
		loader.loadingModule(activity, "banner");
		listener.await("loaded banner");
		assertEquals("<p>Banner</p>", shownHtml());
		loader.destroyModule();
		listener.await("closed banner");
		// welcome was cached above, yet with the server gone its load must fail rather than show.
		loader.loadingModule(activity, "welcome");
		listener.await("failed welcome network error");
		loader.loadingModule(activity, "old");
		listener.await("failed old network error");
	}

	@Test
	public void videoIsDownloadedThenPlayedFromCache() throws Exception {
		loader.loadingModuleToCache(activity, "video");
		// For a caching request loadVideoFile reports completion only after the copy, so this
		// waits out the download.
		listener.await("cached video");
		loader.loadingModule(activity, "video");
		listener.await("loaded video");
		String path = shadowOf((VideoView) shownView()).getVideoPath();
		// Matching sizes show the played path is the downloaded copy of stubs/ads/video.mp4, read
		// relative to the working directory.
		assertEquals(new File("stubs/ads/video.mp4").length(), new File(path).length());
		loader.destroyModule();
		listener.await("closed video");
	}
}
