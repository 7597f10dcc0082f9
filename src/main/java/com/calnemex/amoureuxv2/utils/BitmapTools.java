/*
 * Stateless image helpers used around photo upload and display: a blocking download,
 * JPEG-to-base64 encoding for POST parameters, and the rotation a picked or captured image needs
 * to stand upright.
 */
package com.calnemex.amoureuxv2.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.URL;

/**
 * Static bitmap helpers: download, base64 encoding for upload, orientation of a picked image.
 */
public class BitmapTools {

	public static final String TAG = "BitmapTools";

	/**
	 * Downloads and decodes the image at this URL in the calling thread. Null for an empty URL,
	 * "empty", a bad URL, a status other than 200 or data that is not an image.
	 */
	public static Bitmap getBitmapFromURL(String url) {
		// An empty or whitespace-only URL, or the word empty, returns null without any network
		// access.
		if (url == null || url.trim().isEmpty() || url.equals("empty")) {
			return null;
		}
		try {
			LoadBitmapTask task = new LoadBitmapTask();
			task.url = new URL(url);
			// doInBackground is called directly, not through execute, so the download runs in this
			// thread and blocks it until done.
			return task.doInBackground((Bitmap) null);
		} catch (Exception e) {
			Log.w(TAG, "getBitmapFromURL " + url + " - " + e.getMessage());
			return null;
		}
	}

	/** JPEG of the bitmap in base64 (no line breaks). The bitmap is not kept. */
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 90 of 100; JPEG drops any transparency.
		image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Rotation in degrees (0, 90, 180 or 270) that shows the image upright: the MediaStore
	 * orientation for a content:// Uri, the EXIF orientation for a file:// Uri, 0 otherwise or on
	 * any failure.
	 */
	public static float rotationForImage(Context context, Uri uri) {
		try {
			if ("content".equals(uri.getScheme())) {
				String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
				Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
				// A null cursor or an empty one falls through to the final return of 0.
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							// The MediaStore column already holds degrees, so it is returned as
							// read.
							return c.getInt(0);
						}
					} finally {
						// Closed in finally, so the cursor is released even when the value is
						// returned from inside the try.
						c.close();
					}
				}
			} else if ("file".equals(uri.getScheme())) {
				ExifInterface exif = new ExifInterface(uri.getPath());
				// Flipped, transposed, normal or missing orientations all fall through to the
				// final 0.
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90f;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180f;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270f;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "rotationForImage " + uri + " - " + e.getMessage());
		}
		return 0f;
	}
}
