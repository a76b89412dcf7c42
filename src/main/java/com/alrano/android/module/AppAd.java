/*
 * Holds one ad: HTML or video source, pixel size and a cache value from the server, plus the save
 * time and expiry that AppModuleCache sets through setters.
 */
package com.alrano.android.module;

import org.json.JSONObject;

public class AppAd {

	private String html, video;
	private int width, height, cache;
	/**
	 * timeStamp is in milliseconds and cacheExpiry in seconds, as AppModuleCache compares them; an
	 * expiry of 0 never lapses.
	 */
	private long timeStamp, cacheExpiry;

	// a stand-in: the SDK's decoder is not in this source
	public static String decode(String s) {
		return s;
	}

	/**
	 * Null JSON gives null; missing keys give null strings and zero numbers, so an ad with neither
	 * html nor video still comes back.
	 */
	public static AppAd createWithJsonData(JSONObject json) {
		if (json == null) {
			return null;
		}
		AppAd ad = new AppAd();
		ad.html = json.optString("html", null);
		ad.video = json.optString("video", null);
		ad.width = json.optInt("width");
		ad.height = json.optInt("height");
		ad.cache = json.optInt("cache");
		return ad;
	}

	public boolean isVideo() {
		// Any non-null video makes this a video ad, even if html is set too.
		return video != null;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getCache() {
		return cache;
	}

	public void setCache(int cache) {
		this.cache = cache;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getCacheExpiry() {
		return cacheExpiry;
	}

	public void setCacheExpiry(long cacheExpiry) {
		this.cacheExpiry = cacheExpiry;
	}
}
