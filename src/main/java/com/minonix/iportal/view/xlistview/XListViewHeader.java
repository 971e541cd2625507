/*
 * The header's visible height is the layout height of an inner container, which XListView changes
 * as the finger moves. The state picks the hint text and whether the spinner shows.
 * getContentHeight is the fixed 60 dp threshold that XListView compares the visible height
 * against.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * Pull header of XListView and DownMoreListView: its visible height follows the finger, and its
 * hint tells whether letting go will start loading.
 */
class XListViewHeader extends LinearLayout {
	static final int STATE_NORMAL = 0;
	static final int STATE_READY = 1;
	static final int STATE_LOADING = 2;

	private LinearLayout container;
	private TextView hintView;
	private TextView timeView;
	private ProgressBar progress;
	private int normalHint;
	private int readyHint;
	private int state = STATE_NORMAL;

	XListViewHeader(Context context, int normalHint, int readyHint) {
		super(context);
		this.normalHint = normalHint;
		this.readyHint = readyHint;
		// The container shows only the part pulled into view; at rest it takes no room.
		container = new LinearLayout(context);
		// Bottom gravity keeps the content pinned to the container's bottom edge, so its lower
		// part appears first as the header grows.
		container.setGravity(Gravity.BOTTOM);
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		View content = LayoutInflater.from(context).inflate(R.layout.view_xlist_header, null);
		// The content keeps its full height inside the container, so shrinking the container crops
		// it rather than squeezing it.
		container.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, getContentHeight()));
		hintView = (TextView) content.findViewById(R.id.view_xlist_header_hint);
		hintView.setText(normalHint);
		timeView = (TextView) content.findViewById(R.id.view_xlist_header_time);
		progress = (ProgressBar) content.findViewById(R.id.view_xlist_header_progress);
	}

	/** Height of the hint area: pulling further than this arms the load. */
	int getContentHeight() {
		// Example: density 2 gives 120 px, and density 1.5 gives 90 px.
		return (int) (60 * getResources().getDisplayMetrics().density);
	}

	int getVisibleHeight() {
		return container.getLayoutParams().height;
	}

	void setVisibleHeight(int height) {
		LayoutParams lp = (LayoutParams) container.getLayoutParams();
		// Negative heights become 0. Setting the params again triggers a new layout at that
		// height.
		lp.height = Math.max(0, height);
		container.setLayoutParams(lp);
	}

	int getState() {
		return state;
	}

	void setState(int newState) {
		// Repeated calls with the same state, as during a drag, leave the text and spinner
		// untouched.
		if (newState == state) {
			return;
		}
		state = newState;
		// INVISIBLE keeps the spinner's space in the layout while it is hidden.
		progress.setVisibility(newState == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (newState == STATE_LOADING) {
			hintView.setText(R.string.view_xlist_loading);
		} else {
			hintView.setText(newState == STATE_READY ? readyHint : normalHint);
		}
	}

	void setTime(String time) {
		timeView.setText(getResources().getString(R.string.view_xlist_time, time));
		// The time line is made visible whenever a time is set.
		timeView.setVisibility(View.VISIBLE);
	}
}
