/*
 * Builds a request URL from AppTracker's server address and the arguments, reads the whole reply
 * on a new thread and hands it to the listener on the main thread. AppTracker.init must have set
 * the server URL first.
 */
package com.alrano.android.request;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alrano.android.listener.AppListener;
import com.alrano.android.track.AppTracker;
import com.alrano.android.util.AppLog;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

public class AppRequest {

	public enum TYPE {
		MODULE
	}

	public static void requestModule(Context context, TYPE type, Map<String, String> extra, String apiKey, String placement,
			boolean isToCache, AppListener listener) {
		Uri.Builder uri = Uri.parse(AppTracker.getServerUrl()).buildUpon().appendPath(type.name().toLowerCase())
				.appendQueryParameter("key", apiKey).appendQueryParameter("placement", placement)
				.appendQueryParameter("cache", String.valueOf(isToCache));
		if (AppTracker.getSessionStore() != null) {
			uri.appendQueryParameter("session", AppTracker.getSessionStore());
		}
		if (extra != null) {
			for (Map.Entry<String, String> e : extra.entrySet()) {
				// Extra pairs follow the fixed ones; a repeated key is appended again, not
				// replaced.
				uri.appendQueryParameter(e.getKey(), e.getValue());
			}
		}
		new Thread(() -> {
			ArrayList<String> response = null;
			try (Scanner s = new Scanner(new URL(uri.toString()).openStream(), "UTF-8")) {
				response = new ArrayList<String>();
				// The \A delimiter makes next return the whole stream as one token; an empty body
				// yields one empty string.
				response.add(s.useDelimiter("\\A").hasNext() ? s.next() : "");
			} catch (IOException e) {
				AppLog.e("AlraNo", "request failed: " + e);
			}
			// Stays null when opening the stream throws, so the listener can tell a failed request
			// from an empty reply.
			ArrayList<String> result = response;
			new Handler(Looper.getMainLooper()).post(() -> listener.onServerSync(result));
		}).start();
	}
}
