/*
 * Keeps process-wide static settings read by AppRequest: API key and server URL from init, and an
 * optional session value. Also checks connectivity.
 */
package com.alrano.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppTracker {

	private static String apiKey, serverUrl, sessionStore;

	public static void init(String _apiKey, String _serverUrl) {
		apiKey = _apiKey;
		serverUrl = _serverUrl;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static String getServerUrl() {
		return serverUrl;
	}

	public static String getSessionStore() {
		return sessionStore;
	}

	public static void setSessionStore(String _sessionStore) {
		sessionStore = _sessionStore;
	}

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as offline, as does one present but not connected.
		return info != null && info.isConnected();
	}
}
