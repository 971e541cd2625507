/*
 * Keeps one Matrix that maps the drawable onto the view, plus a zoom factor relative to the fitted
 * scale. fit resets both whenever the drawable or the size changes. Pinches and double taps go
 * through zoomBy, which clamps the zoom to 1..4, scales about the focus point, and then calls
 * keepInside to centre the picture or close gaps. Drags translate the picture only while zoomed.
 * onTouchEvent feeds both detectors and then decides whether the parent may intercept.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture that fits the view and can be zoomed (pinch, or a double tap between 1x and 2x, up to
 * 4x) and moved while zoomed. At its left or right edge a sideways drag goes to the parent, so a
 * pager of pictures still turns pages.
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix = new Matrix();
	/**
	 * 1 means the fitted size; zoomBy clamps it, so it never goes below 1 or above MAX_ZOOM.
	 */
	private float zoom = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The matrix scale type is needed for setImageMatrix to take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Above 1x the factor 1/zoom returns the picture to 1x; at 1x it doubles. E.g.
				// zoom 3 gives factor 1/3, so the target is 1.
				zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (zoom > 1f) {
					// dx and dy run opposite to the finger, hence the negation; keepInside then
					// undoes any part of the move that would open a gap.
					matrix.postTranslate(-dx, -dy);
					keepInside();
					setImageMatrix(matrix);
				}
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Every new picture starts fitted. Before the first size pass fit returns early, and
		// onSizeChanged fits the picture later.
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Back to 1x: the whole picture centred in the view. */
	private void fit() {
		Drawable d = getDrawable();
		// There is nothing to fit without a drawable, a laid-out view, or a drawable with an
		// intrinsic size (plain colours report -1).
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// Scales uniformly so the whole picture fits, and centres it; e.g. 1000x500 in a 500x800
		// view scales by 0.5 to 500x250, with its top at 275.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float x, float y) {
		// E.g. zoom 3 and factor 2 give 6, which is clamped to 4; the matrix then scales by 4/3,
		// so the total stays relative to the fit.
		float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
		// An unchanged zoom, such as pinching out at 4x or in at 1x, does nothing.
		if (getDrawable() == null || target == zoom) {
			return;
		}
		matrix.postScale(target / zoom, target / zoom, x, y);
		zoom = target;
		keepInside();
		setImageMatrix(matrix);
	}

	private RectF imageRect() {
		Drawable d = getDrawable();
		// Maps the drawable's bounds through the matrix to find where the picture lies in the
		// view.
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(rect);
		return rect;
	}

	/** No gap at an edge when the picture is larger than the view; centred when smaller. */
	private void keepInside() {
		RectF r = imageRect();
		float dx = 0, dy = 0;
		// E.g. a 400 px wide image with left 30 in a 500 px view moves by 100/2 - 30 = 20, to left
		// 50.
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2 - r.left;
		} else if (r.left > 0) {
			// A wider image that shows a gap at its left is pulled to 0; in the same way a gap at
			// the right is closed to the view's right edge.
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2 - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		if (getParent() != null) {
			// The parent may take the gesture only at 1x or at a side edge.
			RectF r = imageRect();
			// At 1x, or with the picture's left or right edge within 1 px of the view's side, the
			// parent may intercept. Two or more fingers always keep the gesture here.
			boolean atEdge = zoom <= 1f || r.left >= -1 || r.right <= getWidth() + 1;
			getParent().requestDisallowInterceptTouchEvent(!atEdge || event.getPointerCount() > 1);
		}
		// The event is always consumed while a picture is shown, so double taps and drags keep
		// arriving.
		return true;
	}
}
