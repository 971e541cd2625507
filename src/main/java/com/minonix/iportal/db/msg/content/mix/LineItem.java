/*
 * Draws a light grey rule in a mixed message. The layout gets its width from breakLine, while its
 * height and stroke come from fixed dp values.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A horizontal rule across the whole width, on a line of its own.
 */
public class LineItem extends BasicItem implements Item {

	/**
	 * 0 for an item built by the public constructor; only the pieces made by breakLine carry a
	 * width.
	 */
	private int width;

	public LineItem() {
	}

	private LineItem(int width) {
		this.width = width;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return dp(9);
	}

	@Override
	public boolean canBreakLine() {
		return true;
	}

	/** The rule takes the rest of the line, which is the whole line since it stands alone. */
	@Override
	public Section[] breakLine(int start, int width) {
		return new Section[] { new Section(new LineItem(Math.max(width - start, 0))) };
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(dp(1));
		// The stroke runs through the middle: at density 2 the item is 18 px high and the line
		// sits at y 9.
		float y = getHeight() / 2f;
		canvas.drawLine(0, y, width, y, paint);
	}

	@Override
	public boolean isLineItem() {
		return true;
	}

	@Override
	public String getTextContent() {
		return "\n";
	}

	private static int dp(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
