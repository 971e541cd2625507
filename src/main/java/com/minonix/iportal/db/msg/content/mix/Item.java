/*
 * Defines what every piece of a mixed message gives the layout: its size, how it breaks, how it
 * draws, its plain text and its touch handling.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * A piece of a mixed message (text, link, icon, picture, break...). A layout places the items
 * left to right in lines of its width:
 * <ul>
 * <li>an item that can break is always given to breakLine(start, width), start being the width
 * already used on the current line: the first section goes on the current line, each further
 * section starts a new line;</li>
 * <li>any other item goes on the current line if it fits there (or the line is empty), else on a
 * new line;</li>
 * <li>a line item stands alone: a line that holds items is closed before it, and the next item
 * starts a new line.</li>
 * </ul>
 * A line is as high as its highest item. Sizes are in pixels; draw paints at (0, 0), the layout
 * moves the canvas to the place of the item.
 */
public interface Item {

	int getWidth();

	int getHeight();

	boolean canBreakLine();

	/**
	 * Called only when canBreakLine is true. ItemDialogMixLayout passes start 0 for a line item
	 * and the width used so far otherwise, then places each returned section as an item.
	 */
	Section[] breakLine(int start, int width);

	void draw(Canvas canvas);

	/**
	 * When true, the layout still calls breakLine if the item can break, and places each piece on
	 * a line of its own.
	 */
	boolean isLineItem();

	/** The item as plain text, for copying and previews. */
	String getTextContent();

	/** Tells the item which view shows it, so it can redraw itself. */
	void onAttachView(View container);

	/** Touch events at the item, in its own coordinates; true when the item takes them. */
	boolean onTouchEvent(MotionEvent event);
}
