/*
 * Tracks raw vertical movement between events and, while the list is at its first row, turns
 * downward drags into header height. On release, a header taller than its content starts a load:
 * state LOADING, height set to the content height, and the listener called. A shorter header
 * collapses. loading blocks new pulls until stopLoadMore resets the state and the height, and
 * every event is still passed to ListView.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.minonix.iportal.R;

/**
 * Chat list that loads older rows at its top: pulling its header (row 0) down past its height and
 * letting go calls onLoadMore; the header stays shown until stopLoadMore.
 */
public class DownMoreListView extends ListView {

	public interface IDListViewListener {
		void onLoadMore();
	}

	private XListViewHeader headerView;
	private IDListViewListener listener;
	private boolean enableLoadMore = true;
	private boolean loading;
	/**
	 * -1 means there is no previous position; the first event of a sequence, or one after a reset,
	 * sets it.
	 */
	private float lastY = -1;

	public DownMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = new XListViewHeader(context, R.string.view_downmore_normal, R.string.view_downmore_ready);
		// Added as a header that cannot be selected and carries no data.
		addHeaderView(headerView, null, false);
	}

	public void setDListViewListener(IDListViewListener l) {
		listener = l;
	}

	public void setPullLoadMoreEnable(boolean enable) {
		enableLoadMore = enable;
		// During a load the header is left for stopLoadMore to close.
		if (!enable && !loading) {
			headerView.setVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		loading = false;
		headerView.setState(XListViewHeader.STATE_NORMAL);
		headerView.setVisibleHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulls start only at the top; once the header shows, upward moves shrink it as well.
			if (enableLoadMore && !loading && getFirstVisiblePosition() == 0
					&& (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
				// The drag is damped by 1.8, so 18 px of finger movement adds 10 px; the int cast
				// drops fractions.
				headerView.setVisibleHeight(headerView.getVisibleHeight() + (int) (deltaY / 1.8f));
				headerView.setState(headerView.getVisibleHeight() > headerView.getContentHeight()
						? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
				// Keeps the list pinned at the top while the header grows.
				setSelection(0);
			}
			break;
		default:
			// Up, cancel and any other action end the pull.
			lastY = -1;
			if (!loading && headerView.getVisibleHeight() > 0) {
				// If loading was disabled during the pull, the header collapses instead of
				// starting a load.
				if (enableLoadMore && headerView.getVisibleHeight() > headerView.getContentHeight()) {
					loading = true;
					headerView.setState(XListViewHeader.STATE_LOADING);
					headerView.setVisibleHeight(headerView.getContentHeight());
					if (listener != null) {
						listener.onLoadMore();
					}
				} else {
					headerView.setVisibleHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
