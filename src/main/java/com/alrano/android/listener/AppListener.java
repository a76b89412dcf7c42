/*
 * Receives AppRequest's reply on the main thread, or null when the request failed.
 */
package com.alrano.android.listener;

import java.util.ArrayList;

public interface AppListener {

	void onServerSync(ArrayList<String> response);
}
