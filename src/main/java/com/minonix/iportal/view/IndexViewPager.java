/*
 * Claims each touch sequence from its parents at the down event and releases it once a move turns
 * mostly vertical or the gesture ends. Every event is still passed on to the pager.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Picture pager of the home list: while the finger swipes sideways the list around it may not
 * take the gesture, so pages turn instead of the list scrolling.
 */
public class IndexViewPager extends ViewPager {

	/**
	 * Where the finger went down; each move is compared with this point as a whole, not with the
	 * previous event.
	 */
	private float downX, downY;

	public IndexViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// A mostly vertical move goes back to the list.
			if (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		default:
			// Every other action, up and cancel among them, hands control back to the parent.
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
