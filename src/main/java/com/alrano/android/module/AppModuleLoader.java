/*
 * Fetches ad modules for a placement, either to show one now or to store them in the cache, and
 * hands each chosen ad to a controller. startLoading checks the network and, except for the
 * welcome placement, the cache; otherwise it asks the server, parses the reply in parseResponse
 * and picks what to show or cache in downloadAds. Controllers report back through
 * onModuleCompleted and onModuleDisplayed, which clear the busy flag and pass failures or cache
 * success to the AppModuleListener. Busy state, mode, visibility, timeout handler and last
 * timestamp are static, so every loader instance shares them. Call setListener before loading,
 * because loadAd copies the listener into each new controller.
 */
package com.alrano.android.module;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alrano.android.advert.AppJSInterface;
import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.re.AppWakeLock;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppFileEncryption;
import com.alrano.android.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener {

	/**
	 * startLoading never looks in the cache for this placement, so it always goes to the server.
	 */
	private static final String welcomePlacement = "welcome";

	/**
	 * Replaced by each server reply; downloadAds walks this list.
	 */
	private List<AppAd> ads;
	/**
	 * Set only by loadAd; resume, pause and destroyModule do nothing until an ad has been loaded.
	 */
	private AppModuleControllerBase controller;
	private Context context;
	private AppModuleListener listener;
	/**
	 * Zero means no timeout; it stays zero until a reply supplies a value, and it is used only
	 * when caching video-only replies.
	 */
	private int timeoutSeconds;
	private final boolean enabled;

	/**
	 * Static, so only one load can run in the whole process; every completion and failure path
	 * sets idle back to true.
	 */
	private static boolean idle = true, moduleVisible = false;
	private static boolean moduleToCache = false;
	private String placement;
	/**
	 * Timeout runnables are posted here, and startLoading clears them all before each new load.
	 */
	private static Handler handler = new Handler();
	/**
	 * Kept strictly increasing across all cacheAd calls, so no two cached ads share a timestamp.
	 */
	static long lastTimeStamp = 0;

	/**
	 * Reads an optional timeout and cache lifetime, then the required ads array; if the array is
	 * missing or malformed, the result is null, which onServerSync reports as "data error".
	 */
	private List<AppAd> parseAds(JSONObject responseJSON) {
		Rect rs = getScreenRect();
		int screenHeight = rs.height();
		int screenWidth = rs.width();
		AppJSInterface.decode("");
		AppWakeLock.decode("");
		List<AppAd> retVal = new ArrayList<AppAd>();
		long cacheInSeconds = 1814400; // 21 days
		try {
			if (responseJSON.has(AppJSInterface.decode(""))) {
				try {
					// A bad value is only logged, and the previous timeoutSeconds is kept.
					timeoutSeconds = responseJSON.getInt(AppWakeLock.decode(""));
				} catch (JSONException e) {
					AppLog.e("AlraNo", AppJSInterface.decode("") + e);
				}
			}
			if (responseJSON.has(AppWakeLock.decode(""))) {
				try {
					cacheInSeconds = responseJSON.getLong(AppJSInterface.decode(""));
				} catch (JSONException e) {
					AppLog.e("AlraNo", AppWakeLock.decode("") + e);
				}
			}
			JSONArray adsJsonArray = responseJSON.getJSONArray(AppJSInterface.decode(""));
			int len = adsJsonArray.length();
			for (int i = 0; i < len; i++) {
				// Entries that createWithJsonData rejects with null are skipped without notice.
				AppAd ad = AppAd.createWithJsonData(adsJsonArray.getJSONObject(i));
				if (ad != null) {
					ad.setCacheExpiry(cacheInSeconds);
					// A missing size falls back to the screen size: on a 1080x1920 screen, an ad
					// with width 300 and height 0 becomes 300x1920.
					if (ad.getHeight() == 0) {
						ad.setHeight(screenHeight);
					}
					if (ad.getWidth() == 0) {
						ad.setWidth(screenWidth);
					}
					retVal.add(ad);
				}
			}
		} catch (JSONException e) {
			AppLog.e("AlraNo", AppWakeLock.decode(""));
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Builds at most one ad from the config object and the html field, which are read separately;
	 * a failed read is logged and leaves that value null. An empty list here becomes "no fill" in
	 * onServerSync.
	 */
	private List<AppAd> parseHtmlAds(JSONObject responseJSON) {
		Rect rs = getScreenRect();
		int screenHeight = rs.height();
		int screenWidth = rs.width();
		String html = null;
		JSONObject configJSON = null;
		try {
			configJSON = responseJSON.getJSONObject("config");
		} catch (Exception e) {
			AppLog.e("AlraNo", AppJSInterface.decode("") + e);
		}

		try {
			AppLog.d("AlraNo", AppWakeLock.decode("") + responseJSON.toString());
			// A non-string html value throws ClassCastException, which the catch below absorbs, so
			// html stays null.
			html = (String) responseJSON.get("html");
		} catch (Exception e) {
			AppLog.e("AlraNo", AppJSInterface.decode(""));
		}

		List<AppAd> retVal = new ArrayList<AppAd>();

		AppAd ad = AppAd.createWithJsonData(configJSON);
		if (ad != null) {
			if (ad.getHeight() == 0) {
				ad.setHeight(screenHeight);
			}
			if (ad.getWidth() == 0) {
				ad.setWidth(screenWidth);
			}
			ad.setHtml(html);
			retVal.add(ad);
		}
		return retVal;
	}

	/**
	 * The presence of one key picks the format: with it, the reply is an ad array (and may carry a
	 * session store for AppTracker first); without it, the reply is a single HTML ad.
	 */
	private List<AppAd> parseResponse(JSONObject responseJSON) {
		List<AppAd> ads;
		if (responseJSON.has(AppWakeLock.decode(""))) {
			if (responseJSON.has(AppJSInterface.decode(""))) {
				try {
					JSONObject containerJSON = responseJSON.getJSONObject(AppWakeLock.decode(""));
					String sessionStore = containerJSON.getString(AppJSInterface.decode(""));
					if (sessionStore != null) {
						AppTracker.setSessionStore(sessionStore);
					}
				} catch (Exception e) {
					AppLog.e("AlraNo", AppWakeLock.decode("") + e);
				}
			}
			ads = parseAds(responseJSON);
		} else {
			ads = parseHtmlAds(responseJSON);
		}
		return ads;
	}

	public void resume() {
		if (controller != null)
			controller.resume();

	}

	private void downloadAds() {
		// Passed to cacheAd so that a video already downloading for this placement is not fetched
		// again.
		boolean downloadingVideoForAppPlacement = AppVideoModuleController.isPlacementDownloading(placement);

		// In cache mode every ad is marked and stored; any non-video ad completes the load at
		// once, while a video-only reply completes here only through the timeout.
		if (moduleToCache) {
			// caching ads
			boolean cachedViewModule = false;
			for (AppAd ad : ads) {
				if (!ad.isVideo()) {
					cachedViewModule = true;
				}
				ad.setCache(1);
				cacheAd(ad, downloadingVideoForAppPlacement);
			}
			if (cachedViewModule) {
				// module cached
				onModuleCompleted("ad download ok");
			} else {

				// Check timeout
				if (timeoutSeconds != 0) {
					// If the load has already finished, the late "connection timeout" is ignored,
					// because onModuleCompleted checks idle first.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// failed
							onModuleCompleted("connection timeout");
						}
					}, timeoutSeconds * 1000);
				}
			}
		} else {
			// ad display request
			// check loaded
			boolean drawn = false;
			// First pass: show the first non-video ad whose cache value is 0.
			for (AppAd ad : ads) {
				if (ad.getCache() == 0 && !ad.isVideo()) {
					loadAd(ad);
					drawn = true;
					break;
				}
			}
			// caching other ads
			for (AppAd ad : ads) {

				// Second pass: ads with cache 0 are only display candidates; those with cache 1
				// are always cached; others are cached once something is shown or if they are
				// video, and otherwise the first such non-video ad is shown. For [image with cache
				// 2, video with cache 1], the image is shown and the video cached.
				if (ad.getCache() == 0) {
					continue;
				}

				if (ad.getCache() != 1) {
					// Non-display ad - cache and continue
					if (drawn || ad.isVideo()) {
						cacheAd(ad, downloadingVideoForAppPlacement);
						continue;
					}
				} else {
					cacheAd(ad, downloadingVideoForAppPlacement);
					continue;
				}

				if (!drawn && !ad.isVideo()) {
					drawn = true;
					// Display ad
					loadAd(ad);
				}
			}
			// if failed - no fill
			if (!drawn) {
				// onModuleCompleted turns this into a failure callback and clears idle.
				onModuleCompleted("no fill");
			}
		}

	}

	/**
	 * Steps run in order: refuse if a load is running, store context and placement, mark busy,
	 * record the mode, drop stale timeouts and prepare the cache before any cache lookup.
	 */
	private void startLoading(final Context _context, final String _placement, boolean _isToCache) {
		if (!idle) {
			AppLog.e("AlraNo", AppJSInterface.decode(""));
			return;
		}

		context = _context;
		placement = _placement;

		idle = false;
		moduleToCache = _isToCache;
		// Keeps a timeout from an earlier load from failing this one.
		handler.removeCallbacksAndMessages(null);
		AppModuleCache.init(context);
		if (!AppTracker.isInternetAvailable(context)) {
			idle = true;
			onFailed(listener, _placement, "network error", moduleToCache);
			return;
		}

		if (!_placement.equalsIgnoreCase(welcomePlacement)) {
			// Check cache for this app placement
			AppAd availableInCacheForAppPlacement = AppModuleCache.getAvailableAdFromCache(_placement);

			// A cache hit skips the server, and idle stays false until the controller reports
			// completion.
			if (availableInCacheForAppPlacement != null) {
				// Found ad in cache - display
				loadAd(availableInCacheForAppPlacement);
				return;
			}
		}

		// Request ad from server
		AppListener l = new AppListener() {

			// Each failure branch clears idle itself before notifying; parse results go through
			// onModuleCompleted, which clears it.
			@Override
			public void onServerSync(ArrayList<String> response) {

				if (response != null) {
					// Only the first element of the response list is used.
					String resultStr = getContentFromResponse(response);
					if (resultStr.length() > 0) {
						try {
							JSONObject ads_json = new JSONObject(resultStr);
							ads = parseResponse(ads_json);
							if (ads == null) {
								onModuleCompleted("data error");
							} else {
								if (ads.size() == 0) {
									onModuleCompleted("no fill");
								} else {
									downloadAds();
								}
							}
						} catch (Exception e) {
							AppLog.e("AlraNo", AppAd.decode(""));
							idle = true;
							// Catches exceptions from parsing and also from downloadAds.
							onFailed(listener, _placement, "data error", moduleToCache);
						}
					} else {
						AppLog.e("AlraNo", AppFileEncryption.decode(""));
						idle = true;
						onFailed(listener, _placement, "no fill", moduleToCache);
					}
				} else {
					AppLog.e("AlraNo", AppAd.decode(""));
					idle = true;
					onFailed(listener, _placement, "network error", moduleToCache);
				}

			}
		};

		AppRequest.requestModule(context, AppRequest.TYPE.MODULE, null, AppTracker.getApiKey(), _placement, _isToCache, l);
	}

	/**
	 * Reads one of two asset files, chosen by the flag, and joins its lines without separators;
	 * any IOException gives null.
	 */
	private String readAssetFile(boolean default_assets) {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();

		InputStream stream = null;
		try {
			if (!default_assets) {
				stream = context.getAssets().open(AppJSInterface.decode(""));
			} else{
				stream = context.getAssets().open(AppWakeLock.decode(""));
			}
		} catch (IOException e) {
			return null;
		}

		reader = new BufferedReader(new InputStreamReader(stream));
		String line;

		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			return null;
		}

		try {
			reader.close();
		} catch (IOException e) {
			return null;
		}

		return builder.toString();
	}

	/**
	 * The full display size in pixels, used as the default size for ads.
	 */
	private Rect getScreenRect() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Both controller types get this loader as their listener, so their results come back to
	 * onModuleCompleted.
	 */
	private AppModuleControllerBase createController(AppAd ad) {
		if (!ad.isVideo()) {
			return new AppModuleController(context, this);
		}
		return new AppVideoModuleController(context, this);
	}

	/**
	 * Replaces the current controller without destroying the old one, and sets mode and listener
	 * before loadingModule starts. It returns false only for a null ad.
	 */
	private boolean loadAd(AppAd ad) {

		if (ad == null) {
			AppLog.e("AlraNo", AppWakeLock.decode(""));
			return false;
		}

		controller = createController(ad);
		controller.setModuleToCacheRequest(moduleToCache);
		if (listener != null) {
			controller.setListener(listener);
		}
		controller.loadingModule(context, placement, ad);
		return true;
	}

	public AppModuleLoader() {
		enabled = false;
		timeoutSeconds = 0;
	}

	public void loadingModule(final Context _context, final String _placement) {
		startLoading(_context, _placement, false);
	}

	public void loadingModuleToCache(final Context _context, final String _placement) {
		startLoading(_context, _placement, true);
	}

	@Override
	public void onModuleCompleted(String result) {

		// These two results fail only while a load is running, so duplicate or late reports are
		// dropped.
		if (result.equals("data error") || result.equals("connection timeout")) {
			if (!idle) {
				idle = true;
				AppLog.e("AlraNo", result);
				onFailed(listener, placement, result, moduleToCache);
			}
		} else if (result.equals("ad download ok")) {
			// Counts as a cache success only in cache mode; in display mode nothing is reported.
			if (moduleToCache && !idle) {
				AppLog.e("AlraNo", AppJSInterface.decode(""));
				idle = true;
				if (listener != null) {
					listener.onModuleCached(placement);
				}
			}
		} else if (result.equals("no fill")) {
			AppLog.e("AlraNo", AppWakeLock.decode(""));
			idle = true;
			onFailed(listener, placement, "no fill", moduleToCache);
		} else {
			// Any other result string just ends the load, with no callback.
			idle = true;
		}

	}

	@Override
	public void onModuleDisplayed(boolean adDisplayed) {
		// Static, so it holds the latest report from any controller.
		moduleVisible = adDisplayed;
	}

	/**
	 * Returns true if module is visible else it returns false.
	 * 
	 * @return boolean
	 */
	public static boolean isModuleVisible() {
		return moduleVisible;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	public static void onFailed(AppModuleListener lst, String appPlacementId, String error, boolean isToCache) {
		if (lst != null) {
			lst.onModuleFailed(appPlacementId, error, isToCache);
		}
	}

	public String getContentFromResponse(List<String> response) {
		return response.get(0);
	}

	public void pause() {
		if (controller != null)
			controller.pause();
	}

	public void destroyModule() {
		if (controller != null)
			controller.destroyModule();

	}

	public void setListener(AppModuleListener lst) {
		this.listener = lst;
	}

	/**
	 * Gives each ad a unique, rising timestamp: with lastTimeStamp 1000, an ad stamped 1000
	 * becomes 1001, and a stamp of 0 takes the current time first. Non-video ads are saved under a
	 * name built from placement and timestamp; video files go to the video controller instead.
	 */
	private void cacheAd(AppAd ad, boolean isLoadingVideo) {

		// Validate timestamp
		long adValidTimestamp = 0;
		if (ad.getTimeStamp() == 0) {
			adValidTimestamp = System.currentTimeMillis();
		} else {
			adValidTimestamp = ad.getTimeStamp();
		}
		if (lastTimeStamp >= adValidTimestamp) {
			adValidTimestamp = lastTimeStamp + 1;
		}
		lastTimeStamp = adValidTimestamp;
		ad.setTimeStamp(adValidTimestamp);

		// Saving ad to cache
		if (!ad.isVideo()) {
			String adFileName = AppModuleCache.getAdFileName(placement, ad.getTimeStamp());
			AppModuleCache.saveAd(adFileName, ad);
		} else {
			if (!isLoadingVideo) {
				AppVideoModuleController.loadVideoFile(ad, placement, this, moduleToCache);
			}
		}
	}

}
