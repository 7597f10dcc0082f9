/*
 * Owns the images folder under the app cache directory: the constructor makes sure it exists and
 * clearCache empties it.
 */
package com.calnemex.amoureuxv2.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Image file cache in the application cache folder. The adapters only create it and clear it.
 */
public class ImageLoader {

	private File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/** Deletes the cached image files. */
	public void clearCache() {
		File[] files = cacheDir.listFiles();
		// Null when the folder is missing or cannot be listed.
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
		// The count is of files found, not of files deleted; a failed delete is not reported.
		Log.d("ImageLoader", "clearCache " + files.length);
	}
}
