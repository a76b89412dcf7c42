/*
 * Controllers report here a result text and whether their ad is on screen.
 */
package com.alrano.android.listener;

public interface AppModuleLoaderListener {

	void onModuleCompleted(String result);

	void onModuleDisplayed(boolean adDisplayed);
}
