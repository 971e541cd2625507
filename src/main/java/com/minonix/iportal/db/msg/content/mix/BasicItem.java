/*
 * Base class for items drawn inside a container view that turns raw touch events into click,
 * double-click and long-press callbacks. The container is set by onAttachView and held weakly, and
 * invalidate redraws it while it is still alive. When acceptEvent is set, ACTION_DOWN starts a
 * 1500 ms long-press timer. An ACTION_UP without movement counts a tap, and a 400 ms timer later
 * dispatches onClick or onDblClick. Subclasses override the three hooks, whose defaults only
 * print.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class BasicItem implements Item {

	private WeakReference<View> container;// 所属视图
	private boolean acceptEvent;// 接收事件

	public BasicItem() {
		this(false);
	}

	public BasicItem(boolean acceptEvent) {
		this.acceptEvent = acceptEvent;
	}

	@Override
	public void onAttachView(View container) {
		this.container = new WeakReference<View>(container);
	}

	protected void invalidate() {
		if (container != null) {
			if (container.get() != null) {
				container.get().invalidate();
			}
		}
	}

	/**
	 * onAttachView must have been called first, and the container must be an ItemDialogMixLayout
	 * for the cast to succeed.
	 */
	public ItemDialogMixLayout getContainer() {
		return (ItemDialogMixLayout) container.get();
	}

	// 点击事件处理
	private Click click;

	// 长按事件处理
	private LongPress longPress;

	private float startX, startY;

	private boolean start;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (acceptEvent) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按下
				start = true;
				startX = event.getX();
				startY = event.getY();
				// 开启长按事件计算
				longPress = new LongPress();
				// new Handler() binds to the calling thread's Looper, so touch events must arrive
				// on a Looper thread such as the UI thread.
				new Handler().postDelayed(longPress, 1500);
				result = true;
			} else if (start) {
				// 单击、双击事件
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// 滑动
					float distanceX = event.getX() - startX;
					float distanceY = event.getY() - startY;
					// Only rightward or downward movement of at least 1 px counts. Resetting the
					// origin to 0 makes the ACTION_UP check see a large delta, so a moved gesture
					// never becomes a tap.
					if (distanceX >= 1 || distanceY >= 1) {
						startX = 0;
						startY = 0;
						if (longPress != null) {
							longPress.cancle = true;
						}
					}
				} else {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						start = false;
						if (longPress != null) {
							longPress.cancle = true;
						}
						// 移动超过一定的距离则取消
						float distanceX = event.getX() - startX;
						float distanceY = event.getY() - startY;
						if (distanceX >= 1 || distanceY >= 1) {
							startX = 0;
							startY = 0;
							return true;
						}
						startX = 0;
						startY = 0;
						// Taps that land inside the 400 ms window opened by the first ACTION_UP
						// add to the count. Three taps give a count of 3, which fires neither
						// callback.
						if (click != null) {
							click.count++;
						} else {
							click = new Click();
							click.count = 1;
							new Handler().postDelayed(click, 400);
						}
					}
					if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						// 取消
						start = false;
						startX = 0;
						startY = 0;
						if (longPress != null) {
							longPress.cancle = true;
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	class Click implements Runnable {
		boolean cancle;
		int count;

		@Override
		public void run() {
			// The click fires only if it is still the current click, and clearing the field lets
			// the next tap open a new window.
			if (BasicItem.this.click == this) {
				BasicItem.this.click = null;
				if (this.count == 1) {
					BasicItem.this.onClick();
				}
				if (this.count == 2) {
					BasicItem.this.onDblClick();
				}
			}
		}
	}

	class LongPress implements Runnable {
		boolean cancle;

		@Override
		public void run() {
			// Fires only if no move, up or cancel cleared it first. Clearing start means the later
			// ACTION_UP is ignored, so a long press does not also count as a click.
			if (!cancle) {
				start = false;
				startX = 0;
				startY = 0;
				BasicItem.this.onLongPress();
			}
		}
	}

	protected void onClick() {
		System.out.println("--onClick---");
	}

	protected void onDblClick() {
		System.out.println("--onDblClick---");
	}

	protected void onLongPress() {
		System.out.println("--onLongPress---");
	}

}
