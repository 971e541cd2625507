/*
 * Lays out one child per adapter row side by side and scrolls them by moving the view's own scroll
 * offset, which scrollTo keeps between 0 and maxScroll. The adapter's observer and setAdapter only
 * mark dataChanged and request layout. fillRows, called from onMeasure or onLayout, rebuilds all
 * children when that flag is set. onLayout places the rows in a strip from the left padding, then
 * applies a pending setSelection by moving scrollPos. Touches reach the children first and then
 * the gesture detector, which drags, flings through the Scroller stepped in computeScroll, and
 * maps taps to rows.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * List laid out left to right and scrolled sideways (screenshots, a folder path). Every row is
 * made at once, so it suits short lists. A tap on a row calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Current horizontal offset in pixels, kept within 0..maxScroll() by scrollTo(int,int) and
	 * applied again after each layout.
	 */
	private int scrollPos;
	/**
	 * Row to bring into view at the next layout; -1 means none, and onLayout always resets it.
	 */
	private int pendingSelection = -1;
	private Scroller scroller;
	private GestureDetector gestureDetector;
	/**
	 * Starts true so that the first measure or layout builds the rows.
	 */
	private boolean dataChanged = true;

	/**
	 * Any change or invalidation only marks the rows stale; the rebuild waits for the next layout
	 * pass.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops a running fling, so the finger takes over at the current
				// offset.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A sideways drag is ours; the parent (a ScrollView) may not take it.
				if (Math.abs(dx) > Math.abs(dy)) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// dx is the distance since the previous event and is positive when the finger
				// moves left, so adding it moves the content with the finger; e.g. scrollPos 100
				// and dx 15 give 115, which is then clamped.
				scrollTo(scrollPos + (int) dx);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// The velocity is negated because a leftward fling (negative vx) must raise the
				// offset. The scroller stays within 0..maxScroll(), and invalidate starts the
				// computeScroll loop.
				scroller.fling(scrollPos, 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					// Hit rects are in content coordinates, so the tap's x is shifted by the
					// scroll; e.g. a tap at x 30 with scroll 200 hits the child spanning 180..260.
					// The child index equals the adapter position because fillRows adds one child
					// per row, in order.
					if (rect.contains((int) e.getX() + getScrollX(), (int) e.getY())) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		// The observer moves to the new adapter, so the old one no longer triggers rebuilds; the
		// scroll returns to the start.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrollPos = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the row at position is in view (at the right end if needed). */
	@Override
	public void setSelection(int position) {
		pendingSelection = position;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With an exact height the result from super stands. Otherwise the height is the tallest
		// row plus padding, so the rows must already exist here, before layout.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			fillRows();
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				measureRow(getChildAt(i), heightMeasureSpec);
				height = Math.max(height, getChildAt(i).getMeasuredHeight());
			}
			setMeasuredDimension(getMeasuredWidth(), resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		}
	}

	private void measureRow(View child, int heightMeasureSpec) {
		LayoutParams lp = child.getLayoutParams();
		// A positive layout height or width is used exactly. Otherwise the height may be up to the
		// available size (unbounded if the parent gives none) and the width is left free, so each
		// row takes its natural width. MATCH_PARENT and WRAP_CONTENT are negative and so fall to
		// the second case.
		int hSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		int wSpec = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(wSpec, hSpec);
	}

	/** Makes one child per adapter row, after a data change. */
	private void fillRows() {
		if (!dataChanged) {
			return;
		}
		dataChanged = false;
		// Every child is recreated with no convertView, so each data change inflates every row
		// view anew.
		removeAllViewsInLayout();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			View child = adapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				// Rows without params wrap their width and fill the height.
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fillRows();
		// Rows are measured again against the final inner height, with AT_MOST so that none grows
		// past it.
		int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureRow(child, heightSpec);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// A selection out of range is dropped. If the row's right edge lies past the visible right
		// edge, it is put flush right; e.g. width 300, padding 0 and row right 450 give scrollPos
		// 150. If its left edge is before the visible left, it is put flush left.
		if (pendingSelection >= 0 && pendingSelection < getChildCount()) {
			View child = getChildAt(pendingSelection);
			if (child.getRight() > scrollPos + getWidth() - getPaddingRight()) {
				scrollPos = child.getRight() - getWidth() + getPaddingRight();
			} else if (child.getLeft() < scrollPos + getPaddingLeft()) {
				scrollPos = child.getLeft() - getPaddingLeft();
			}
		}
		pendingSelection = -1;
		// Applied again so that a shrinking list clamps the offset to the new maxScroll.
		scrollTo(scrollPos);
	}

	private int maxScroll() {
		if (getChildCount() == 0) {
			return 0;
		}
		// The content width is the last row's right edge plus the right padding; e.g. last right
		// 450, padding 0 and width 300 give 150. Content narrower than the view gives 0.
		return Math.max(0, getChildAt(getChildCount() - 1).getRight() + getPaddingRight() - getWidth());
	}

	@Override
	public void scrollTo(int x, int y) {
		// Vertical input is ignored; this view never scrolls vertically.
		scrollPos = Math.max(0, Math.min(x, maxScroll()));
		super.scrollTo(scrollPos, 0);
	}

	private void scrollTo(int x) {
		scrollTo(x, 0);
	}

	@Override
	public void computeScroll() {
		// Each frame takes the fling's next x and schedules another frame until the scroller
		// finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX());
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first. The detector then sees every event, so a tap still reaches
		// performItemClick even when a child consumed it.
		boolean handled = super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev) || handled;
	}
}
