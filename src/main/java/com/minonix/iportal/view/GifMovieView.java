/*
 * Shows a drawable resource, and animates it when it is a GIF that Movie can decode.
 * setMovieResource decides by the resource's file name and decodes it into movie; otherwise it
 * falls back to setImageResource. onMeasure and onDraw then follow whichever path was chosen.
 * While a movie is set, onDraw picks the frame from elapsed time and asks for the next frame
 * itself.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * ImageView that plays a GIF resource as an animation (loading spinners, empty-list pictures);
 * any other drawable is shown as a plain image.
 */
public class GifMovieView extends ImageView {

	private Movie movie;
	/**
	 * Uptime of the first drawn frame, 0 until then; the reset in setMovieResource makes a new GIF
	 * start at its first frame.
	 */
	private long movieStart;

	public GifMovieView(Context context) {
		super(context);
	}

	public GifMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(int resId) {
		movie = null;
		TypedValue value = new TypedValue();
		getResources().getValue(resId, value, true);
		// The resolved value's string is the resource's file path, so only .gif files are decoded;
		// other files and failed decodes fall back to a plain image.
		if (value.string != null && value.string.toString().endsWith(".gif")) {
			try {
				InputStream in = getResources().openRawResource(resId);
				movie = Movie.decodeStream(in);
				in.close();
			} catch (Exception e) {
				movie = null;
			}
		}
		if (movie == null) {
			setImageResource(resId);
		} else {
			setImageDrawable(null);
			// Movie draws on a software layer only.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			movieStart = 0;
			requestLayout();
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
					resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		// A zero duration falls back to 1000 so the modulo never divides by zero; example: 2500 ms
		// into a 1000 ms GIF shows time 500.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		movie.setTime((int) ((now - movieStart) % duration));
		// Centred in the view.
		movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
		// Asks for the next frame only while visible, so a hidden view stops the loop.
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
