/*
 * Measures, breaks and draws one single-style string with a Paint that is built only when first
 * needed. The style setters drop the cached Paint through reset, so the next getPaint rebuilds it;
 * setText keeps the Paint. Both then call the inherited invalidate. breakLine uses fit to cut the
 * text into pieces made by newPiece and wraps each in a Section; subclasses adjust the look
 * through defaultColor and underline.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of text in one style: size in sp, color as "#RRGGBB", format holding any of "bold",
 * "italic" and "underline". It breaks at any character.
 */
public class TextItem extends BasicItem implements Item {

	static final int DEFAULT_SIZE = 16;

	private String text = "";
	private int size = DEFAULT_SIZE;
	private String color;
	private String format;
	/**
	 * Built by getPaint and cleared by reset. Pieces filled by copyStyle start without one and
	 * build their own.
	 */
	private Paint paint;

	public TextItem() {
		super(false);
	}

	protected TextItem(boolean acceptEvent) {
		super(acceptEvent);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// A null text is stored as an empty string, so measuring and breaking never see null.
		this.text = text == null ? "" : text;
		invalidate();
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
		reset();
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
		reset();
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
		reset();
	}

	/** A new item of the same class and style showing part of the text. */
	protected TextItem newPiece(String part) {
		// Always builds a plain TextItem. A subclass whose defaultColor or underline differs must
		// override this, or its pieces lose that look.
		TextItem piece = new TextItem();
		copyStyle(piece, part);
		return piece;
	}

	protected void copyStyle(TextItem piece, String part) {
		// Writes the fields directly, so the piece's setters, and the invalidate and reset they
		// call, are skipped.
		piece.text = part;
		piece.size = size;
		piece.color = color;
		piece.format = format;
	}

	/** Color used when color is empty or not a color. */
	protected int defaultColor() {
		return Color.BLACK;
	}

	@Override
	public int getWidth() {
		// Rounds up, so a measured 12.3 px reserves 13.
		return (int) Math.ceil(getPaint().measureText(text));
	}

	@Override
	public int getHeight() {
		return lineHeight(getPaint());
	}

	@Override
	public boolean canBreakLine() {
		return true;
	}

	@Override
	public Section[] breakLine(int start, int width) {
		List<Section> sections = new ArrayList<Section>();
		Paint p = getPaint();
		// room is what is left on the current line. A start past width gives 0, never a negative
		// room.
		float room = Math.max(width - start, 0);
		int from = 0;
		while (from < text.length()) {
			// Example: width 100, start 80, every character 15 px. The first call returns 1 (15 ≤
			// 20, 30 > 20); each later line gets 6 characters (90 ≤ 100, 105 > 100).
			int count = fit(p, from, room);
			if (count == 0) {
				// Only the first piece can take this path, and only when the line was partly used.
				// After it, room equals width, so a character that still does not fit is forced
				// onto its own line below.
				if (sections.isEmpty() && room < width) {
					// nothing fits on the rest of this line: an empty piece ends it
					sections.add(new Section(newPiece("")));
					room = width;
					continue;
				}
				// a character wider than a whole line still takes a line
				count = Character.charCount(text.codePointAt(from));
			}
			sections.add(new Section(newPiece(text.substring(from, from + count))));
			from += count;
			room = width;
		}
		// Empty text still yields one empty piece, so callers get at least one section.
		if (sections.isEmpty()) {
			sections.add(new Section(newPiece("")));
		}
		return sections.toArray(new Section[sections.size()]);
	}

	/** How many characters from index from fit in room. */
	private int fit(Paint p, int from, float room) {
		int end = from;
		float used = 0;
		while (end < text.length()) {
			// Steps by code point, so a surrogate pair is measured as one character and never
			// split.
			int next = end + Character.charCount(text.codePointAt(end));
			used += p.measureText(text, end, next);
			// Stops at the first character that would push the total past room. A total exactly
			// equal to room still fits.
			if (used > room) {
				break;
			}
			end = next;
		}
		return end - from;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint p = getPaint();
		// Putting the baseline at minus ascent places the top of the text at y 0, which matches
		// the height from lineHeight.
		canvas.drawText(text, 0, -p.getFontMetrics().ascent, p);
	}

	@Override
	public boolean isLineItem() {
		return false;
	}

	@Override
	public String getTextContent() {
		return text;
	}

	private void reset() {
		paint = null;
		invalidate();
	}

	private Paint getPaint() {
		if (paint == null) {
			paint = newPaint(size);
			int c = defaultColor();
			// A null or empty color keeps defaultColor, and a string that Color.parseColor rejects
			// falls back to it too.
			if (color != null && color.length() > 0) {
				try {
					c = Color.parseColor(color);
				} catch (IllegalArgumentException e) {
					c = defaultColor();
				}
			}
			paint.setColor(c);
			// Matching is case-insensitive and by substring, so "Bold,Underline" turns on both.
			String f = format == null ? "" : format.toLowerCase();
			if (f.contains("bold")) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
			}
			if (f.contains("italic")) {
				// Italic is imitated by skewing the glyphs, not by choosing an italic typeface.
				paint.setTextSkewX(-0.25f);
			}
			// A subclass whose underline returns true is underlined whatever format says.
			paint.setUnderlineText(f.contains("underline") || underline());
		}
		return paint;
	}

	/** Whether the text is always underlined, as a link is. */
	protected boolean underline() {
		return false;
	}

	static Paint newPaint(int sizeSp) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The size is in sp, converted with the system display metrics, so it follows the user's
		// font scale.
		p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
				Resources.getSystem().getDisplayMetrics()));
		return p;
	}

	static int lineHeight(Paint p) {
		Paint.FontMetrics fm = p.getFontMetrics();
		// Height is descent minus ascent (ascent is negative), rounded up. Leading is not
		// included.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}
}
