/*
 * Ends a line in the mixed message layout. canBreakLine is true, so the layout always breaks it
 * and places only the two pieces that breakLine returns.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;

/**
 * A line break. It breaks into a piece as high as a line of text, which ends the current line,
 * and an empty piece that starts the next one, so two breaks in a row leave an empty line.
 */
public class BrItem extends BasicItem implements Item {

	private final boolean end;

	public BrItem() {
		this(true);
	}

	private BrItem(boolean end) {
		this.end = end;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		// Only the ending piece takes height, one default text line. The starting piece is 0 high,
		// so it adds nothing when the next line holds text.
		return end ? TextItem.lineHeight(TextItem.newPaint(TextItem.DEFAULT_SIZE)) : 0;
	}

	@Override
	public boolean canBreakLine() {
		return true;
	}

	@Override
	public Section[] breakLine(int start, int width) {
		return new Section[] { new Section(new BrItem(true)), new Section(new BrItem(false)) };
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public boolean isLineItem() {
		return false;
	}

	@Override
	public String getTextContent() {
		return end ? "\n" : "";
	}
}
