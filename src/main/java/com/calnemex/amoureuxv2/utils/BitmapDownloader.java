/*
 * Fetches one image and shows it on one view, doing the network work in the caller's thread and
 * only the view update on the main thread.
 */
package com.calnemex.amoureuxv2.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

/**
 * Downloads an image in the calling (background) thread, then sets it on the view in the UI
 * thread. On failure the view keeps its image.
 */
public class BitmapDownloader {

	public void download(String url, final ImageView imageView) {
		final Bitmap bmp = BitmapTools.getBitmapFromURL(url);
		if (bmp == null) {
			Log.w("BitmapDownloader", "download failed " + url);
			return;
		}
		// Views may only be changed on the main thread, so the bitmap is posted to its looper; a
		// later download to the same view simply overwrites it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				imageView.setImageBitmap(bmp);
			}
		});
	}
}
