/*
 * Auto-advances the carousel pager that sits beside a page indicator. init finds that pager and
 * stores it in shared static state. start schedules a repeating runnable on the main thread, and
 * stop removes it. The runnable reposts itself every SCROLL_TIME seconds until stopped, even while
 * no pager is set.
 */
package com.minonix.iportal.util;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.RoundCirclePageIndicator;

/**
 * 首页轮播图自动翻页：每 SCROLL_TIME 秒翻到下一页，最后一页之后回到第一页
 */
public class AutoScrollUtil {

	/** 翻页间隔，单位秒 */
	public static int SCROLL_TIME = 5;

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static ViewPager pager;

	private static final Runnable scroller = new Runnable() {
		@Override
		public void run() {
			if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
				// Wraps around to the first page: with 3 pages and current item 2, next is (2 + 1)
				// % 3 = 0. Pagers with fewer than two pages are never moved.
				int next = (pager.getCurrentItem() + 1) % pager.getAdapter().getCount();
				pager.setCurrentItem(next, true);
			}
			handler.postDelayed(this, SCROLL_TIME * 1000L);
		}
	};

	/**
	 * 记下指示器所指示的 ViewPager：两者在轮播布局中是同一容器里的兄弟控件
	 */
	public static void init(RoundCirclePageIndicator indicator) {
		pager = null;
		if (indicator.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) indicator.getParent();
			// If several ViewPager siblings exist, the last one wins; if there are none, pager
			// stays null.
			for (int i = 0; i < parent.getChildCount(); i++) {
				View child = parent.getChildAt(i);
				if (child instanceof ViewPager) {
					pager = (ViewPager) child;
				}
			}
		}
	}

	public static void start() {
		// Clearing first keeps repeated start calls from running two chains at once.
		handler.removeCallbacks(scroller);
		handler.postDelayed(scroller, SCROLL_TIME * 1000L);
	}

	public static void stop() {
		handler.removeCallbacks(scroller);
	}
}
