/*
 * Forwards size, drawing, text and touch handling to one piece made by a breakable item's
 * breakLine. A layout can therefore treat every piece on a line as a plain item, with no state
 * kept in the section itself.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The part of a broken item that lies on one line. It shows its piece and passes touches to the
 * piece, which keeps the style (and the link) of the item it came from.
 */
public class Section implements Item {

	private final Item piece;

	public Section(Item piece) {
		this.piece = piece;
	}

	@Override
	public int getWidth() {
		return piece.getWidth();
	}

	@Override
	public int getHeight() {
		return piece.getHeight();
	}

	@Override
	public boolean canBreakLine() {
		return false;
	}

	@Override
	public Section[] breakLine(int start, int width) {
		return null;
	}

	@Override
	public void draw(Canvas canvas) {
		piece.draw(canvas);
	}

	@Override
	public boolean isLineItem() {
		return false;
	}

	@Override
	public String getTextContent() {
		return piece.getTextContent();
	}

	@Override
	public void onAttachView(View container) {
		piece.onAttachView(container);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return piece.onTouchEvent(event);
	}
}
