/*
 * Adds nothing to XListView but its own type, so layouts can name it and keep XListView's pull and
 * load behaviour unchanged.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.minonix.iportal.view.xlistview.XListView;

/**
 * The news and app-store lists: an XListView (pull to refresh, load more) whose header is row 0.
 */
public class NewsListView extends XListView {

	public NewsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
