/*
 * Draws a row of five-pointed stars as a rating, with the lit ones first. setData clamps the count
 * and the rating, sets the star size, then asks for a new measure and draw. onMeasure sizes the
 * row from those values, and onDraw builds each star as a path and fills it.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of rating stars: value lit stars out of total, the rest grey.
 */
public class EvaluateView extends View {

	private static final int COLOR_LIT = 0xFFFFA000;
	private static final int COLOR_EMPTY = 0xFFD6D6D6;

	/**
	 * Defaults until setData is called: five stars, none lit, 12dp each.
	 */
	private int total = 5;
	private int value;
	private boolean onlyLit;
	private float starSize;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path star = new Path();

	public EvaluateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		starSize = 12 * getResources().getDisplayMetrics().density;
	}

	/**
	 * Small stars for the per-level rows of a rating breakdown: only the lit ones are drawn, in
	 * a row as wide as total stars, so rows of different levels line up.
	 */
	public void setData(int total, int value, boolean onlyLit) {
		this.onlyLit = onlyLit;
		set(total, value, 8);
	}

	/** Stars of sizeDp each. */
	public void setData(int total, int value, int sizeDp) {
		onlyLit = false;
		set(total, value, sizeDp);
	}

	private void set(int total, int value, int sizeDp) {
		this.total = Math.max(0, total);
		// Value is kept within 0..total; example: setData(5, 7, 16) lights all five stars,
		// setData(5, -1, 16) none.
		this.value = Math.max(0, Math.min(value, this.total));
		starSize = sizeDp * getResources().getDisplayMetrics().density;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each star takes 1.2 star sizes, the extra fifth being the gap; example: 5 stars of 12dp
		// at density 2 are 24px each, so 5 * 24 * 1.2 = 144px plus padding.
		int width = (int) (total * starSize * 1.2f) + getPaddingLeft() + getPaddingRight();
		int height = (int) starSize + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = starSize / 2;
		float cy = getPaddingTop() + r;
		for (int i = 0; i < total; i++) {
			// In onlyLit mode the grey stars are skipped, but the measured width still covers
			// total stars.
			if (onlyLit && i >= value) {
				break;
			}
			float cx = getPaddingLeft() + i * starSize * 1.2f + r;
			star.reset();
			// Five outer and five inner corners, the first pointing up.
			for (int k = 0; k < 10; k++) {
				// Corners come every 36 degrees, starting at -90 (straight up); even k lies on the
				// outer radius, odd k on an inner radius of 0.4 r.
				double angle = Math.PI / 5 * k - Math.PI / 2;
				float radius = k % 2 == 0 ? r : r * 0.4f;
				float x = cx + (float) (radius * Math.cos(angle));
				float y = cy + (float) (radius * Math.sin(angle));
				if (k == 0) {
					star.moveTo(x, y);
				} else {
					star.lineTo(x, y);
				}
			}
			star.close();
			paint.setColor(i < value ? COLOR_LIT : COLOR_EMPTY);
			canvas.drawPath(star, paint);
		}
	}
}
