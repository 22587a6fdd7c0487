/*
 * Stacks an ImageView and a centred spinner in a frame. setImageDrawable downloads the picture
 * through WebService.fetch on a new thread, then sets the bitmap and hides the spinner on the
 * thread that created the view.
 */
package com.rentevio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentevio.utilities.WebService;

import java.io.IOException;

/**
 * A picture loaded from a URL off the UI thread, with a spinner while it loads.
 */
public class LoaderImageView extends FrameLayout {

	private ImageView image;
	private ProgressBar spinner;
	/**
	 * Created with the view, so it posts to the looper of the thread that built it, which is the
	 * UI thread for inflated layouts.
	 */
	private Handler handler = new Handler();

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		image = new ImageView(context);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		spinner = new ProgressBar(context);
		addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setImageDrawable(final String url) {
		// Clearing the old picture first keeps it from showing while the spinner runs.
		image.setImageDrawable(null);
		spinner.setVisibility(VISIBLE);
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] bytes = WebService.fetch(url);
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (IOException e) {
					Log.e("LoaderImageView", "picture not loaded: " + url, e);
				}
				// A failed download, or bytes BitmapFactory cannot decode, leaves picture null;
				// that clears the image and still hides the spinner.
				final Bitmap picture = bitmap;
				handler.post(new Runnable() {
					public void run() {
						image.setImageBitmap(picture);
						spinner.setVisibility(GONE);
					}
				});
			}
		}.start();
	}
}
