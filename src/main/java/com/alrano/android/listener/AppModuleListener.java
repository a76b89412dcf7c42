/*
 * Per-placement callbacks to the app: an ad failed, was cached, was shown or was closed.
 */
package com.alrano.android.listener;

public interface AppModuleListener {

	void onModuleFailed(String placement, String error, boolean isToCache);

	void onModuleCached(String placement);

	void onModuleLoaded(String placement);

	void onModuleClosed(String placement);
}
