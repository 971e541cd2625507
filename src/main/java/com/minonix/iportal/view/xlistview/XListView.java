/*
 * onTouchEvent turns finger movement into either the header's visible height or the footer's
 * bottom padding. On release it decides whether to start a refresh or a load. A Scroller then
 * slides the header to its resting height, one frame at a time, through computeScroll. onScroll
 * caches the row count, which the footer check uses. Callers must call stopRefresh and
 * stopLoadMore when their data arrives: until then pullRefreshing and pullLoading stay true, and
 * new pulls or taps start nothing.
 */
package com.minonix.iportal.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * List with pull to refresh and load more. Its pull header is row 0, so item positions are one
 * ahead of the adapter's. Pulling the header past its height and letting go calls onRefresh;
 * pulling up past the footer, or tapping it, calls onLoadMore.
 */
public class XListView extends ListView implements OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int SCROLL_DURATION = 400;
	/**
	 * The finger's movement is divided by this number: a 90 px drag changes the header or footer
	 * by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means no gesture is being tracked. Raw screen Y is used so that the list's own scrolling
	 * does not shift the baseline.
	 */
	private float lastY = -1;
	private Scroller scroller;
	/**
	 * True only while resetHeaderHeight's animation runs, so computeScroll touches the header for
	 * that animation alone.
	 */
	private boolean scrollingBack;
	private OnScrollListener scrollListener;
	private IXListViewListener listViewListener;

	private XListViewHeader headerView;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	private View footerView;
	private View footerContent;
	private TextView footerHint;
	private ProgressBar footerProgress;
	private boolean footerReady = false;
	private boolean enablePullLoad;
	private boolean pullLoading;
	/**
	 * Extra bottom padding of the footer in pixels, never below 0; it drops back to 0 on every
	 * release.
	 */
	private int footerPull;

	/**
	 * Count from the last onScroll. It includes the header and footer rows, so totalItemCount - 1
	 * is the footer row.
	 */
	private int totalItemCount;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		// The public setOnScrollListener only stores the caller's listener, so the list itself
		// must be registered here to keep totalItemCount current.
		super.setOnScrollListener(this);
		headerView = new XListViewHeader(context, R.string.view_xlist_header_normal,
				R.string.view_xlist_header_ready);
		// Added before any adapter and not selectable; this is why adapter position 0 appears at
		// list position 1.
		addHeaderView(headerView, null, false);
		footerView = LayoutInflater.from(context).inflate(R.layout.view_xlist_footer, null);
		footerContent = footerView.findViewById(R.id.view_xlist_footer_content);
		footerHint = (TextView) footerView.findViewById(R.id.view_xlist_footer_hint);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.view_xlist_footer_progress);
		// Load more starts disabled: the footer content is hidden and taps do nothing until a
		// caller enables it.
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, as the last footer.
		if (!footerReady) {
			footerReady = true;
			// footerReady ensures a second setAdapter call never adds a second footer.
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// A running refresh keeps its header showing; stopRefresh hides it later.
		if (!enable && !pullRefreshing) {
			headerView.setVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			// Enabling again clears pullLoading, so a load that was never stopped no longer blocks
			// startLoadMore.
			pullLoading = false;
			footerContent.setVisibility(View.VISIBLE);
			setFooterState(XListViewHeader.STATE_NORMAL);
			// A new listener is set on each call. A tap goes through startLoadMore, whose guard
			// drops repeated taps while loading.
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			// A hidden content leaves the footer row with no height.
			footerContent.setVisibility(View.GONE);
			footerView.setOnClickListener(null);
		}
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			// The state is reset before resetHeaderHeight, which now sees pullRefreshing false and
			// slides the header to 0.
			headerView.setState(XListViewHeader.STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(XListViewHeader.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		headerView.setTime(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		listViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// ListView's scroll events always reach this class, which forwards copies to the stored
		// listener.
		scrollListener = l;
	}

	private void setFooterState(int state) {
		// LOADING shows the spinner and the loading text, READY the release hint, and any other
		// state the normal hint with no spinner.
		footerProgress.setVisibility(state == XListViewHeader.STATE_LOADING ? View.VISIBLE : View.GONE);
		footerHint.setText(state == XListViewHeader.STATE_LOADING ? R.string.view_xlist_loading
				: state == XListViewHeader.STATE_READY ? R.string.view_xlist_footer_ready
						: R.string.view_xlist_footer_normal);
	}

	private void updateHeaderHeight(float delta) {
		// setVisibleHeight clamps at 0, so a push upward can shrink the header but never make it
		// negative. READY means taller than the content height.
		headerView.setVisibleHeight((int) delta + headerView.getVisibleHeight());
		if (!pullRefreshing) {
			headerView.setState(headerView.getVisibleHeight() > headerView.getContentHeight()
					? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
		// Keeps the header row at the top while its height changes, so the growth shows instead of
		// scrolling away.
		setSelection(0);
	}

	/** Slides the header back: to its full height while refreshing, else out of sight. */
	private void resetHeaderHeight() {
		int height = headerView.getVisibleHeight();
		// Nothing to animate when the header is hidden, or when it is refreshing and already no
		// taller than its content.
		if (height == 0 || (pullRefreshing && height <= headerView.getContentHeight())) {
			return;
		}
		// Example: refreshing, visible 200 and content 150 scrolls from 200 by -50 to 150 over 400
		// ms; not refreshing, it scrolls from 200 to 0.
		int finalHeight = pullRefreshing ? headerView.getContentHeight() : 0;
		scrollingBack = true;
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		// Asks for a redraw; drawing calls computeScroll, which steps the animation.
		invalidate();
	}

	/** Pulling up stretches the footer's bottom padding; past 50 px a release loads more. */
	private void updateFooterPull(float delta) {
		// A positive delta stretches the padding and a negative one shrinks it. Release passes
		// -footerPull, which brings it to exactly 0.
		footerPull = Math.max(0, footerPull + (int) delta);
		footerView.setPadding(0, 0, 0, footerPull);
		if (!pullLoading) {
			setFooterState(footerPull > 50 ? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
	}

	private void startLoadMore() {
		// Guards both the pull path and the tap path, so one load runs at a time. With no listener
		// the footer still shows loading until stopLoadMore.
		if (!pullLoading && enablePullLoad) {
			pullLoading = true;
			setFooterState(XListViewHeader.STATE_LOADING);
			if (listViewListener != null) {
				listViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Sets a baseline when a gesture arrives without a tracked start, so the first move gives
		// a delta of 0 instead of a jump.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header path needs the header row on screen, plus either a downward pull or a
			// header already shown. This lets an upward push shrink a shown header before the list
			// scrolls.
			if (enablePullRefresh && getFirstVisiblePosition() == 0
					&& (headerView.getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (enablePullLoad && getLastVisiblePosition() == totalItemCount - 1
					&& (footerPull > 0 || deltaY < 0)) {
				// The footer path runs only when the footer row is the last visible row and the
				// finger moves up, or the footer is already stretched; the sign flip makes upward
				// growth positive.
				updateFooterPull(-deltaY / OFFSET_RADIO);
			}
			break;
		// UP, CANCEL and every other action end the gesture.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0 && headerView.getVisibleHeight() > 0) {
				// Refresh fires only if the header is taller than its content at release. Example:
				// with a content of 150 px, releasing at 160 calls onRefresh and slides to 150;
				// releasing at 120 slides to 0.
				if (enablePullRefresh && !pullRefreshing
						&& headerView.getVisibleHeight() > headerView.getContentHeight()) {
					pullRefreshing = true;
					headerView.setState(XListViewHeader.STATE_LOADING);
					if (listViewListener != null) {
						listViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			if (footerPull > 0) {
				if (footerPull > 50) {
					startLoadMore();
				}
				// The padding returns to 0 whether or not a load started.
				updateFooterPull(-footerPull);
			}
			break;
		}
		// Every event still reaches ListView, so ordinary scrolling and row taps keep working
		// alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// The scroller's Y is used as the header height on each frame. Once computeScrollOffset
		// reports the end, scrollingBack is cleared.
		if (scrollingBack && scroller.computeScrollOffset()) {
			headerView.setVisibleHeight(scroller.getCurrY());
			postInvalidate();
		} else {
			scrollingBack = false;
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Stored before forwarding; this count includes the header and footer rows.
		this.totalItemCount = totalItemCount;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
