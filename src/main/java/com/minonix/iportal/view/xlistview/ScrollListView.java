/*
 * Changes only how XListView is measured, so the list grows to the height of all its rows and
 * keeps its pull, refresh and footer behaviour.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * XListView for a list placed inside a ScrollView: it takes the full height of its rows, so the
 * ScrollView scrolls it, and more rows are loaded by tapping its footer.
 */
public class ScrollListView extends XListView {

	public interface IXListViewListener extends XListView.IXListViewListener {
	}

	public ScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Whatever height the parent offers is replaced by AT_MOST with the largest size a
		// MeasureSpec can carry, so ListView measures every row rather than one screen.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
