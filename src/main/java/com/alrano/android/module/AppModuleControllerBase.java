/*
 * A subclass supplies the view; loadingModule puts it in a titleless Dialog sized to the ad and
 * reports display to both listeners, while any dismissal reports the close. setListener and
 * setModuleToCacheRequest take effect only if called before loadingModule.
 */
package com.alrano.android.module;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.listener.AppModuleLoaderListener;

/** Shows an ad in a Dialog over the app's Activity; tells the loader and the app when it shows and closes. */
public abstract class AppModuleControllerBase {

	protected final AppModuleLoaderListener loaderListener;
	/**
	 * May stay null; every call on it is checked.
	 */
	protected AppModuleListener listener;
	protected boolean moduleToCache;
	/**
	 * Only the latest dialog is kept, so destroyModule dismisses that one and does nothing before
	 * the first display.
	 */
	private Dialog dialog;

	public AppModuleControllerBase(Context context, AppModuleLoaderListener loaderListener) {
		this.loaderListener = loaderListener;
	}

	public void setListener(AppModuleListener listener) {
		this.listener = listener;
	}

	public void setModuleToCacheRequest(boolean moduleToCache) {
		this.moduleToCache = moduleToCache;
	}

	protected abstract View createView(Context context, AppAd ad);

	public void loadingModule(Context context, String placement, AppAd ad) {
		if (moduleToCache) {
			// the ad is in the cache already
			loaderListener.onModuleCompleted("ad download ok");
			return;
		}
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(createView(context, ad));
		// Fires however the dialog goes (back press, destroyModule, a video's end), always in this
		// order: not displayed, closed, then completed with ad closed.
		dialog.setOnDismissListener(d -> {
			loaderListener.onModuleDisplayed(false);
			if (listener != null) {
				listener.onModuleClosed(placement);
			}
			loaderListener.onModuleCompleted("ad closed");
		});
		dialog.show();
		// The window takes the ad's width and height as pixels, set once shown.
		dialog.getWindow().setLayout(ad.getWidth(), ad.getHeight());
		loaderListener.onModuleDisplayed(true);
		if (listener != null) {
			listener.onModuleLoaded(placement);
		}
	}

	public abstract void pause();

	public abstract void resume();

	public void destroyModule() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
