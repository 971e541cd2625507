/*
 * Reorders grid items during a system drag and drop. onDragEvent takes the starting position from
 * the drag's local state, reports each new cell under the drag point through OnReorderingListener
 * and moves dragPosition along. It reports the drop or cancel through
 * DragReorderListener.onDragEnded. Clicks and edit-view taps go to the DragReorderListener, with
 * edit views rebound after every layout.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * App grid of the home screen, reordered by system drag and drop: the screen starts the drag
 * with the item's position as local state; while it moves over another cell the grid calls
 * onReordering(from, to). Taps go to the DragReorderListener (onItemClicked, or onEditAction on
 * an item's edit view).
 */
public class DragSortGridView extends GridView {

	public interface OnReorderingListener {
		void onReordering(int fromPosition, int toPosition);
	}

	private OnReorderingListener reorderingListener;
	private DragReorderListener listener;
	private int editViewId;
	private int dragPosition = INVALID_POSITION;

	public DragSortGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragReorderListener(int editViewId, DragReorderListener listener) {
		this.editViewId = editViewId;
		this.listener = listener;
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the field at click time, so a later setDragReorderListener call redirects
				// clicks.
				DragSortGridView.this.listener.onItemClicked(position);
			}
		});
		// Binds the items already shown; layoutChildren rebinds after each later layout.
		DragReorderGridView.bindEditViews(this, editViewId, listener);
	}

	public void setOnReorderingListener(OnReorderingListener listener) {
		reorderingListener = listener;
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			// Returning false for a drag without an Integer position means the grid gets no
			// further events for that drag.
			if (!(event.getLocalState() instanceof Integer)) {
				return false;
			}
			dragPosition = (Integer) event.getLocalState();
			return true;
		case DragEvent.ACTION_DRAG_LOCATION:
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (dragPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragPosition) {
				if (reorderingListener != null) {
					reorderingListener.onReordering(dragPosition, position);
				}
				dragPosition = position;
			}
			return true;
		case DragEvent.ACTION_DRAG_ENDED:
			// The reset makes onDragEnded run once per drag this grid took part in.
			if (dragPosition != INVALID_POSITION) {
				dragPosition = INVALID_POSITION;
				if (listener != null) {
					listener.onDragEnded();
				}
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		DragReorderGridView.bindEditViews(this, editViewId, listener);
	}
}
