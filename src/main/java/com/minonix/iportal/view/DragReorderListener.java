/*
 * Callbacks through which both drag grids report reordering, the end of a drag, clicks and
 * edit-view taps, all by grid position.
 */
package com.minonix.iportal.view;

/**
 * What the app grids (DragReorderGridView, DragSortGridView) report to their screen.
 */
public interface DragReorderListener {
	/** The dragged item moved from one cell to another. */
	void onReorder(int fromPosition, int toPosition);

	void onDragEnded();

	void onItemLongClicked(int position);

	void onItemClicked(int position);

	/** The item's edit view (its delete mark) was tapped. */
	void onEditAction(int position);
}
