/*
 * Shared image loader for list rows: a single enum instance holds an LRU cache of scaled bitmaps
 * keyed by URL and a weak map from each view to the URL it was last asked for. load shows a cached
 * or placeholder image at once, downloads on the AsyncTask pool, caches the scaled result and
 * posts it to the main thread, where it is set only if the view still wants that URL.
 */
package com.calnemex.amoureuxv2.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads list images in the background, keeps them in memory, and shows a placeholder meanwhile.
 * Rows are recycled, so a loaded image is only set if its view still shows the same URL.
 */
public enum BitmapManager {
	INSTANCE;

	public static final String TAG = "BitmapManager";

	/**
	 * Counts entries, not bytes: at most 100 bitmaps, the least recently used dropped first.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(100);
	/** URL each view was last asked to show */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Bitmap placeholder;

	/** Image shown while loading; the last one set wins. */
	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	/** Shows the cached image, or the placeholder and loads it scaled to width x height. */
	public void loadBitmap(String url, ImageView imageView, int width, int height) {
		load(url, imageView, width, height, false);
	}

	/**
	 * For one's own photos, whose URL stays the same after a new upload: shows the cached image
	 * (or the placeholder) and loads it again in every case.
	 */
	public void loadBitmap2(String url, ImageView imageView, int width, int height) {
		load(url, imageView, width, height, true);
	}

	/** The next load of this URL downloads it again. */
	public void deleteBitmapFromCache(String url) {
		if (url != null) {
			cache.remove(url);
		}
	}

	private void load(final String url, final ImageView imageView, final int width, final int height, boolean refresh) {
		// Recorded before anything else, so that a result still on its way for the view's previous
		// URL is dropped when it arrives: a row asked for U1 and then reused for U2 ignores U1's
		// bitmap.
		imageViews.put(imageView, url);
		Bitmap bitmap = (url == null) ? null : cache.get(url);
		// The placeholder is null until setPlaceholder is called, which leaves the view empty
		// while loading.
		imageView.setImageBitmap(bitmap != null ? bitmap : placeholder);
		if (url == null || (bitmap != null && !refresh)) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = BitmapTools.getBitmapFromURL(url);
				if (bmp == null) {
					Log.d(TAG, "loadBitmap failed " + url);
					return;
				}
				// Scaled to exactly width x height, whatever the source proportions; the cache
				// keeps this size, so a later call for the same URL with another size gets the
				// first one.
				final Bitmap scaled = Bitmap.createScaledBitmap(bmp, width, height, true);
				cache.put(url, scaled);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(scaled);
						}
					}
				});
			}
		});
	}
}
