/*
 * BitmapItem for images that accepts touch events and is marked as a line item. It carries a
 * format plus separate thumbnail and display-image sources and sizes. The thumbnail size is tied
 * to the drawn size: setThumbWidth, setThumbHeight, setWidth and setHeight each write both values
 * and trigger a redraw. The display-image fields are only stored.
 */
package com.minonix.iportal.db.msg.content.mix;

public class ImageItem extends BitmapItem implements Item {

	public ImageItem() {
		// Passing true makes BasicItem turn touches into click callbacks for this item.
		super(true);
		// This setter's invalidate does nothing here because no container is attached yet.
		setLineItem(true);
	}

	// 图片类型
	private String format;

	// 缩略图
	private String thumbSrc;
	private String thumbResId;
	private int thumbWidth;
	private int thumbHeight;

	// 展示图
	private String src;
	private String resId;
	private int srcWidth;
	private int srcHeight;

	@Override
	protected void onClick() {
		super.onClick();
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public int getSrcWidth() {
		return srcWidth;
	}

	public void setSrcWidth(int srcWidth) {
		this.srcWidth = srcWidth;
	}

	public int getSrcHeight() {
		return srcHeight;
	}

	public void setSrcHeight(int srcHeight) {
		this.srcHeight = srcHeight;
	}

	public String getThumbSrc() {
		return thumbSrc;
	}

	public void setThumbSrc(String thumbSrc) {
		this.thumbSrc = thumbSrc;
	}

	public String getThumbResId() {
		return thumbResId;
	}

	public void setThumbResId(String thumbResId) {
		this.thumbResId = thumbResId;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public void setThumbWidth(int thumbWidth) {
		// Routed through the override so both the thumbnail field and the drawn width change.
		setWidth(thumbWidth);
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public void setThumbHeight(int thumbHeight) {
		setHeight(thumbHeight);
	}

	@Override
	public void setHeight(int height) {
		// Keeps thumbHeight equal to the drawn height whichever setter is used: setHeight(120)
		// makes getThumbHeight() and getHeight() both return 120.
		thumbHeight = height;
		super.setHeight(height);
	}

	@Override
	public void setWidth(int width) {
		thumbWidth = width;
		super.setWidth(width);
	}

}
