/*
 * Item that draws a bitmap scaled to its own width and height as one piece that cannot be split
 * across lines. Each setter stores its value, drops the cached Paint and asks the attached
 * container to redraw. getPaint then recreates the Paint lazily. Its text form is always the label
 * "[图片]".
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapItem extends BasicItem implements Item {

	private int width;
	private int height;
	private Bitmap bitmap;
	private Paint paint;
	private boolean lineItem;

	public BitmapItem() {
		super();
	}

	public BitmapItem(boolean acceptEvent) {
		super(acceptEvent);
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		reset();
	}

	public void setWidth(int width) {
		this.width = width;
		reset();
	}

	public void setHeight(int height) {
		this.height = height;
		reset();
	}

	@Override
	public boolean canBreakLine() {
		return false;
	}

	@Override
	public Section[] breakLine(int start, int width) {
		// Never split, since canBreakLine is false.
		return null;
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap == null) {
			return;
		}
		// 缩放后的bitmap
		Matrix matrix = new Matrix();
		// Scale is target size over bitmap size: a 200×100 bitmap with width 100 and height 50
		// scales by 0.5 on both axes. A new scaled bitmap is built on every draw and placed at the
		// canvas origin.
		matrix.postScale(((float) getWidth()) / ((float) bitmap.getWidth()),
				((float) getHeight()) / ((float) bitmap.getHeight()));
		Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		Paint paint = getPaint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(dstbmp, 0, 0, paint);
	}

	private void reset() {
		paint = null;
		invalidate();
	}

	private Paint getPaint() {
		if (paint != null) {
			return paint;
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		return paint;
	}

	@Override
	public boolean isLineItem() {
		return lineItem;
	}

	public void setLineItem(boolean lineItem) {
		this.lineItem = lineItem;
		reset();
	}

	@Override
	public String getTextContent() {
		return "[图片]";
	}
}
