/*
 * Turns a horizontal scroll view into a swipe-to-reveal list row. A row has two resting positions,
 * FRONT at scroll 0 and BACK at twice halfX. On release it snaps to whichever one the scroll
 * position chooses and tells its IndexHolder through dealFront or dealBack. On the first move of
 * each gesture it walks the adapter's views and closes any other row still in BACK.
 * setHolderAndType must be called first; until then the view behaves as a plain
 * HorizontalScrollView.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;

import com.minonix.iportal.IndexAdapter;

public class MyHorizontalScrollView extends HorizontalScrollView {
	public static enum SwipState {
		FRONT, SWIPING, BACK;
	};

	private IndexAdapter.IndexHolder mHolder; // 持有的IndexHolder
	private int mType; // 当前状态类型
	private IndexAdapter mAdapter;
	private SwipState state = SwipState.FRONT;
	private int mIndex;
	private int screenW;
	private float firstX, secondX, startX;
	/**
	 * Half the width given to setBackWidth, with integer division: width 151 gives halfX 75, so
	 * the BACK position is 150.
	 */
	private int halfX = 0;
	private int fourX = 0;
	private Handler handler = new Handler();

	// 用于设置Scrollview的滑动状态
	private boolean isEableSwip = true;

	/** 判断是否是第一次调用onTouch */
	private boolean isFirst = true;
	/** 抬起时滑动未超过一半是否按位置判断复位 */
	private boolean isBackIsClicked = true;

	/**
	 * Wraps smoothScrollTo so the snap can be posted to the handler and run after the current
	 * touch event has been handled.
	 */
	public class MyRunnable implements Runnable {
		int x = 0;
		int y = 0;

		public MyRunnable(int x, int y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public void run() {
			MyHorizontalScrollView.this.smoothScrollTo(x, y);
		}
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		WindowManager wm = (WindowManager) this.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		screenW = wm.getDefaultDisplay().getWidth();
	}

	public void setHolderAndType(IndexAdapter adapter,
			IndexAdapter.IndexHolder holder, int type,int index) {
		this.mHolder = holder;
		this.mType = type;
		this.mAdapter = adapter;
		mIndex = index;
	}

	/**
	 * Must be called before swiping, since halfX stays 0 until then and every snap would go to
	 * position 0.
	 */
	public void setBackWidth(int width) {
		halfX = width / 2;
		fourX = width / 4;
	}

	public void setBackIsClicked(boolean isBackIsClicked) {
		this.isBackIsClicked = isBackIsClicked;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mHolder == null) {
			return super.onTouchEvent(ev);
		} else {
			int action = MotionEventCompat.getActionMasked(ev);
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				firstX = ev.getX();
				startX = getScrollX();
				// When the row is open, a touch landing to the right of halfX is consumed here and
				// never reaches the scroll view.
				if (state == SwipState.BACK && firstX > halfX)
					return true;
				break;
			case MotionEvent.ACTION_MOVE:
				secondX = this.getScrollX();
				// isFirst is cleared before the sweep and reset only on ACTION_UP, so the other
				// rows are closed at most once per gesture, even if the sweep returns early.
				if (isFirst) {
					isFirst = false;
					if (mAdapter != null) {
						int hiddenCount = mAdapter.getViewList().size();
						for (int i = 0; i < hiddenCount; i++) {
							if (i != mIndex) {
								View v = mAdapter.getViewFromViewList(i);
								if (v != null) {
									IndexAdapter.IndexHolder holder_ = (IndexAdapter.IndexHolder) v
											.getTag();
									if (holder_.mScrollView != null
											&& holder_.mScrollView instanceof MyHorizontalScrollView) {
										if (((MyHorizontalScrollView) holder_.mScrollView)
												.getStatus() == MyHorizontalScrollView.SwipState.BACK)
											((MyHorizontalScrollView) holder_.mScrollView)
													.coverClick();
									}
								} else {
									// A missing view in the adapter's list, or a missing adapter,
									// consumes the move and skips the swipe for this event.
									return true;
								}
							}
						}
					} else {
						return true;
					}
				}
				// Moves past either end of the 0 to 2 * halfX range are consumed, so the row
				// cannot scroll beyond its open or closed position.
				if (isEableSwip && (secondX > halfX * 2 || secondX < 0)) {
					return true;
				}
				state = SwipState.SWIPING;
				break;
			case MotionEvent.ACTION_UP:
				int x = 0;
				secondX = this.getScrollX();
				// With halfX 75, a release at scroll 100 snaps to 150 and becomes BACK, and one at
				// 40 snaps to 0 and becomes FRONT; a negative scroll snaps to 0 but leaves the
				// state unchanged, so no holder callback runs.
				if (isBackIsClicked && (secondX < 0 || secondX > halfX)) {
					if (secondX > halfX) {
						x = halfX * 2;
						state = SwipState.BACK;
					}
				} else {
					state = SwipState.FRONT;
					x = 0;
				}
				
				if (state == SwipState.FRONT) {
					dealFront();
				} else if (state == SwipState.BACK) {
					dealBack();
				}
				isFirst = true;
				
				// Posted instead of called directly, so the snap runs after super.onTouchEvent
				// below has handled the release.
				handler.post(new MyRunnable(x, this.getScrollY()));
				break;
			default:
				break;
			}

			return super.onTouchEvent(ev);
		}
	}

	private void dealBack() {
		mHolder.dealBack(mType);
	}

	private void dealFront() {
		mHolder.dealFront(mType);
	}

	/**
	 * Closes this row from outside its own touch handling; other rows call it from their first
	 * move.
	 */
	public void coverClick() {
		state = SwipState.FRONT;
		dealFront();
		handler.post(new MyRunnable(0, this.getScrollY()));
	}

	public SwipState getStatus() {
		return state;
	}

	public void setStatus(SwipState state) {
		this.state = state;
	}

}
