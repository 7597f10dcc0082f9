/*
 * Supplies drawables for img tags when Html builds a spanned text for the given TextView. Each
 * call returns a two-level drawable showing the loading image and starts one background download.
 * On success it switches the drawable to the downloaded bitmap and sets the text again, so the
 * view measures it anew.
 */
package com.calnemex.amoureuxv2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html.ImageGetter;
import android.widget.TextView;

import com.calnemex.amoureuxv2.R;

/**
 * Images of an HTML message: a placeholder is returned at once, the image is loaded in the
 * background, then it replaces the placeholder and the text view is laid out again.
 */
public class URLImageParser implements ImageGetter {

	private TextView container;
	private Context context;

	public URLImageParser(TextView t, Context c) {
		container = t;
		context = c;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Drawable getDrawable(String source) {
		final LevelListDrawable d = new LevelListDrawable();
		Drawable placeholder = context.getResources().getDrawable(R.drawable.loading);
		d.addLevel(0, 0, placeholder);
		// Html sizes the image span from these bounds, so they must be set before the drawable is
		// returned.
		d.setBounds(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());

		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... urls) {
				return BitmapTools.getBitmapFromURL(urls[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bmp) {
				// A failed download keeps the loading image in place.
				if (bmp == null) {
					return;
				}
				d.addLevel(1, 1, new BitmapDrawable(context.getResources(), bmp));
				d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				d.setLevel(1);
				// Setting the same text forces a new layout, so the span picks up the larger
				// bounds.
				container.setText(container.getText());
			}
		}.execute(source);

		return d;
	}
}
