/*
 * Stores ads as JSON files named placement.timestamp in a folder under the app's cache dir and
 * hands back a fresh one per placement. init must run first, since folder stays null until then.
 * Reading deletes that placement's expired or unreadable files as it scans.
 */
package com.alrano.android.module;

import android.content.Context;

import com.alrano.android.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleCache {

	private static File folder;

	public static void init(Context context) {
		folder = new File(context.getCacheDir(), "alrano");
		folder.mkdirs();
	}

	public static String getAdFileName(String placement, long timeStamp) {
		// The same placement and timestamp give the same path, so a second save overwrites the
		// first.
		return new File(folder, placement + "." + timeStamp).getPath();
	}

	public static void saveAd(String fileName, AppAd ad) {
		try {
			// org.json's put drops a key whose value is null, and optString's null default
			// restores it when read back.
			JSONObject json = new JSONObject().put("html", ad.getHtml()).put("video", ad.getVideo())
					.put("width", ad.getWidth()).put("height", ad.getHeight()).put("cache", ad.getCache())
					.put("timestamp", ad.getTimeStamp()).put("expiry", ad.getCacheExpiry());
			Files.write(new File(fileName).toPath(), json.toString().getBytes("UTF-8"));
		} catch (JSONException | IOException e) {
			AppLog.e("AlraNo", "ad not cached: " + e);
		}
	}

	public static AppAd getAvailableAdFromCache(String placement) {
		// File.list has no defined order, so with several fresh ads for one placement any of them
		// may come back.
		for (String name : folder.list()) {
			// Cuts at the last dot: banner.1700 matches banner, while a video file banner.1700.mp4
			// gives banner.1700 and is skipped.
			if (!name.substring(0, name.lastIndexOf('.')).equals(placement)) {
				continue;
			}
			File file = new File(folder, name);
			try {
				JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
				AppAd ad = AppAd.createWithJsonData(json);
				ad.setTimeStamp(json.getLong("timestamp"));
				ad.setCacheExpiry(json.getLong("expiry"));
				// Zero expiry never lapses; otherwise timeStamp 1000 and expiry 60 keep the ad
				// until the clock passes 61000 ms.
				if (ad.getCacheExpiry() == 0 || ad.getTimeStamp() + ad.getCacheExpiry() * 1000 > System.currentTimeMillis()) {
					return ad;
				}
			} catch (JSONException | IOException e) {
				AppLog.e("AlraNo", "cached ad unreadable: " + e);
			}
			file.delete();
		}
		return null;
	}
}
