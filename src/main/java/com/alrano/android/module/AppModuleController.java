/*
 * Shows an HTML ad: the base class calls createView while building its dialog, which loads the
 * ad's HTML into a new WebView; pause and resume reach that WebView once it exists.
 */
package com.alrano.android.module;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.alrano.android.listener.AppModuleLoaderListener;

public class AppModuleController extends AppModuleControllerBase {

	private WebView webView;

	public AppModuleController(Context context, AppModuleLoaderListener loaderListener) {
		super(context, loaderListener);
	}

	@Override
	protected View createView(Context context, AppAd ad) {
		webView = new WebView(context);
		webView.loadDataWithBaseURL(null, ad.getHtml(), "text/html", "UTF-8", null);
		return webView;
	}

	@Override
	public void pause() {
		// Null until the first display, so a pause before that does nothing.
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void resume() {
		if (webView != null) {
			webView.onResume();
		}
	}
}
