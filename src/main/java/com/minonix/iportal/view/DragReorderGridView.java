/*
 * Reorders grid items by finger drag while letting ordinary touches through to the grid. Every
 * touch first passes through dispatchTouchEvent, which keeps the cell under the finger in
 * dragPosition. A long press or edit mode arms a drag, and each change of cell during a move calls
 * onReorder and then moves dragPosition along. Once a drag runs, the grid's own handling is
 * cancelled with a made-up ACTION_CANCEL, and later events are consumed until the finger lifts.
 * layoutChildren rebinds every shown item's edit view after each layout.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * App grid that the user reorders: a long press on an item starts edit mode and drags it; in
 * edit mode an item is dragged straight away. Each time the finger enters another cell the
 * listener gets onReorder(from, to) (the adapter moves the item there), and onDragEnded when it
 * lifts. A tap on an item's edit view is onEditAction, any other tap onItemClicked.
 */
public class DragReorderGridView extends GridView {

	public interface OnTouchInvalidPositionListener {
		/** A touch (its MotionEvent action) outside the items; true consumes it. */
		boolean onTouchInvalidPosition(int motionEvent);
	}

	/**
	 * Id looked up inside each item view; 0 turns off edit-view binding in bindEditViews.
	 */
	private int editViewId;
	private DragReorderListener listener;
	private OnTouchInvalidPositionListener invalidListener;
	// Edit mode: on after a long press, off again through setDoubleClickState(false).
	private boolean doubleClickState;
	/**
	 * True from startDrag until the finger lifts or edit mode is switched off; while true, moves
	 * and the final up are consumed here and never reach the grid.
	 */
	private boolean dragging;
	/**
	 * Cell the dragged item is in now, moved along after each onReorder so the next report starts
	 * where the item is; INVALID_POSITION when nothing is armed.
	 */
	private int dragPosition = INVALID_POSITION;

	public DragReorderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press also turns edit mode on, so later touches drag without another long
				// press.
				doubleClickState = true;
				startDrag(position);
				if (listener != null) {
					listener.onItemLongClicked(position);
				}
				return true;
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onItemClicked(position);
				}
			}
		});
	}

	public void setDragReorderListener(int editViewId, DragReorderListener listener) {
		this.editViewId = editViewId;
		this.listener = listener;
	}

	public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
		invalidListener = listener;
	}

	public void setDoubleClickState(boolean state) {
		doubleClickState = state;
		if (!state) {
			dragging = false;
			dragPosition = INVALID_POSITION;
		}
	}

	private void startDrag(int position) {
		dragging = true;
		dragPosition = position;
		if (getParent() != null) {
			// Keeps a scrolling parent from taking over the gesture while the finger crosses
			// cells.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	// Watched before the items get the touch, so that items which take touches can be dragged too.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Cell under the finger, INVALID_POSITION in gaps and outside items; worked out for every
		// action.
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (position == INVALID_POSITION && invalidListener != null
					&& invalidListener.onTouchInvalidPosition(ev.getAction())) {
				return true;
			}
			// Unless a long press starts a drag, only edit mode drags straight away.
			dragPosition = doubleClickState ? position : INVALID_POSITION;
			break;
		case MotionEvent.ACTION_MOVE:
			// A step happens only when armed, over a real cell, and that cell differs; example:
			// armed at 2, finger enters 5, so onReorder(2, 5) runs, dragPosition becomes 5, and
			// nothing more is reported until the finger leaves 5.
			if (dragPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragPosition) {
				if (!dragging) {
					// First step of an edit-mode drag: cancels what the grid and the items saw so
					// far, so that lifting does not also count as a click.
					cancelGesture(ev);
					startDrag(dragPosition);
				}
				if (listener != null) {
					listener.onReorder(dragPosition, position);
				}
				dragPosition = position;
			}
			if (dragging) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragPosition = INVALID_POSITION;
			if (dragging) {
				dragging = false;
				cancelGesture(ev);
				if (listener != null) {
					listener.onDragEnded();
				}
				// Consumed so the up never reaches the grid as an item click.
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Ends the scroll, click or long press that the grid and its items saw of this gesture. */
	private void cancelGesture(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		// Sent through super so that it skips this class's own tracking.
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		bindEditViews(this, editViewId, listener);
	}

	/** Points the edit view of each shown item at listener.onEditAction. */
	static void bindEditViews(final AbsListView grid, int editViewId, final DragReorderListener listener) {
		// Nothing to bind before setDragReorderListener has supplied both an id and a listener.
		if (editViewId == 0 || listener == null) {
			return;
		}
		for (int i = 0; i < grid.getChildCount(); i++) {
			final View item = grid.getChildAt(i);
			View edit = item.findViewById(editViewId);
			if (edit != null) {
				edit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is looked up at tap time, not bind time, because a recycled
						// item view may show another position by then.
						int position = grid.getPositionForView(item);
						if (position != INVALID_POSITION) {
							listener.onEditAction(position);
						}
					}
				});
			}
		}
	}
}
