/*
 * Stand-in for com.viewpagerindicator.RoundCirclePageIndicator (a page indicator of the
 * ViewPagerIndicator family; no registry serves it): a row of round dots, one per page of its
 * ViewPager, the current page's dot filled.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class RoundCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager pager;
	private int current;

	public RoundCirclePageIndicator(Context context) {
		this(context, null);
	}

	public RoundCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = 3.5f * getResources().getDisplayMetrics().density;
		onPaint.setColor(Color.WHITE);
		offPaint.setColor(0x88FFFFFF);
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		pager = view;
		pager.setOnPageChangeListener(this);
		pager.setCurrentItem(initialPosition);
		current = initialPosition;
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(getCount() * radius * 4);
		int h = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(radius * 2) + 1;
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float step = radius * 4;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - count * step) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + step * i + step / 2, cy, radius, i == current ? onPaint : offPaint);
		}
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
