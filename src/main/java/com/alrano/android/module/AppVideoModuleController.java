/*
 * Downloads video ads into the cache and plays them. loadVideoFile copies the ad's URL to a local
 * file on its own thread, points the ad at that file and saves its JSON beside it, while the
 * static downloading set shows which placements are still in progress. createView plays the ad's
 * path and closes the dialog at its end.
 */
package com.alrano.android.module;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.alrano.android.listener.AppModuleLoaderListener;
import com.alrano.android.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppVideoModuleController extends AppModuleControllerBase {

	/**
	 * Shared by all instances and changed from download threads, hence a concurrent set; a
	 * placement stays in it until its thread ends, on success or failure.
	 */
	private static final Set<String> downloading = ConcurrentHashMap.newKeySet();
	private VideoView videoView;

	public AppVideoModuleController(Context context, AppModuleLoaderListener loaderListener) {
		super(context, loaderListener);
	}

	public static boolean isPlacementDownloading(String placement) {
		return downloading.contains(placement);
	}

	public static void loadVideoFile(AppAd ad, String placement, AppModuleLoaderListener loaderListener, boolean moduleToCache) {
		downloading.add(placement);
		new Thread(() -> {
			// JSON goes to placement.timestamp and the video to that name plus .mp4, so the cache
			// reader never parses the video as an ad.
			String fileName = AppModuleCache.getAdFileName(placement, ad.getTimeStamp());
			String result = "ad download ok";
			try (InputStream in = new URL(ad.getVideo()).openStream()) {
				File file = new File(fileName + ".mp4");
				// Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException if the
				// file is already there, which ends as data error.
				Files.copy(in, file.toPath());
				ad.setVideo(file.getPath());
				// Saved only after the copy succeeds, so no saved JSON points at a video that
				// failed to arrive.
				AppModuleCache.saveAd(fileName, ad);
			} catch (IOException e) {
				AppLog.e("AlraNo", "video download failed: " + e);
				result = "data error";
			}
			downloading.remove(placement);
			String r = result;
			// only a caching request waits for the download
			if (moduleToCache) {
				// Posted to the main Looper, so the loader hears it on the UI thread.
				new Handler(Looper.getMainLooper()).post(() -> loaderListener.onModuleCompleted(r));
			}
		}).start();
	}

	@Override
	protected View createView(Context context, AppAd ad) {
		videoView = new VideoView(context);
		videoView.setOnCompletionListener(mp -> destroyModule());
		videoView.setVideoPath(ad.getVideo());
		videoView.start();
		return videoView;
	}

	@Override
	public void pause() {
		if (videoView != null) {
			videoView.pause();
		}
	}

	@Override
	public void resume() {
		if (videoView != null) {
			videoView.start();
		}
	}
}
