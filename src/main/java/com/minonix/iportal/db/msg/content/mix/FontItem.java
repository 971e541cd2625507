/*
 * Carries a text style inside a mixed message: ChatMix.format copies its format, size and colour
 * into the text items after it. It is zero by zero and cannot break, so the layout places it
 * without taking any room.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;

/**
 * Sets the style of the text items after it (see ChatMix.format); it shows nothing itself.
 */
public class FontItem extends BasicItem implements Item {

	private String format;
	/**
	 * Starts at the default text size, so a font item that sets only a colour still applies that
	 * size.
	 */
	private int size = TextItem.DEFAULT_SIZE;
	private String fontColor;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	/** Gives the text item this style. */
	public void apply(TextItem item) {
		item.setFormat(format);
		item.setSize(size);
		item.setColor(fontColor);
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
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
	}

	@Override
	public boolean isLineItem() {
		return false;
	}

	@Override
	public String getTextContent() {
		return "";
	}
}
