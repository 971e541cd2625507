/*
 * Lays out, draws and routes touches for one mixed message inside a View. setMixText stores the
 * message, applies its decoration and starts loading pictures. onMeasure runs layoutItems, which
 * fills the placed list with every item or section and its position; onDraw paints that list and
 * onTouchEvent hit-tests it. The placed list is rebuilt on every measure and reset, with touched,
 * on every new message, so drawing and touch always use the last layout.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a mixed message: places its items in lines of the view's width as Item describes, draws
 * them, loads the pictures of icon and image items, and passes touches to the item under the
 * finger. The message's decoration gives the background, border, corners and line spacing.
 */
public class ItemDialogMixLayout extends View {

	/** An item (or a section of one) and where it is drawn. */
	private static class Placed {
		Item item;
		int x, y;
	}

	private ChatMix mix;
	private List<Placed> placed = new ArrayList<Placed>();
	private int lineSpacing;
	/**
	 * Records whether this view set its own background, so a later message without decoration
	 * clears it, and a background set elsewhere is left alone.
	 */
	private boolean decorated;
	/**
	 * The entry chosen on ACTION_DOWN; later events of the same gesture go to it even after the
	 * finger leaves it.
	 */
	private Placed touched;
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

	public ItemDialogMixLayout(Context context) {
		super(context);
	}

	public ItemDialogMixLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMixText(ChatMix mix) {
		this.mix = mix;
		placed.clear();
		touched = null;
		ChatMix.Decoration d = mix == null ? null : mix.getDecoration();
		float density = getResources().getDisplayMetrics().density;
		// For example, a line spacing of 4 at density 2 gives 8 pixels; without decoration there
		// is no extra space.
		lineSpacing = d == null ? 0 : (int) (d.getLineSpacing() * density);
		if (d != null && (d.getBgColor() != null || d.isShowBorder())) {
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(parseColor(d.getBgColor()));
			if ("roundAngle".equals(d.getBorderCorner())) {
				bg.setCornerRadius(8 * density);
			}
			if (d.isShowBorder()) {
				bg.setStroke((int) Math.max(1, density), Color.LTGRAY);
			}
			setBackgroundDrawable(bg);
			decorated = true;
		} else if (decorated) {
			// A recycled row drops the previous message's decoration.
			setBackgroundDrawable(null);
			decorated = false;
		}
		if (mix != null) {
			for (Item item : mix.getItems()) {
				item.onAttachView(this);
				if (item instanceof BitmapItem) {
					loadBitmap((BitmapItem) item);
				}
			}
		}
		requestLayout();
		invalidate();
	}

	private static int parseColor(String color) {
		try {
			return color == null ? Color.TRANSPARENT : Color.parseColor(color);
		} catch (IllegalArgumentException e) {
			return Color.TRANSPARENT;
		}
	}

	private static boolean has(String s) {
		return s != null && s.length() > 0;
	}

	/** Icons come embedded or from an address; images show their thumbnail, else the picture. */
	private void loadBitmap(final BitmapItem item) {
		// An item that already has a bitmap is not loaded again when the message is shown anew.
		if (item.getBitmap() != null) {
			return;
		}
		String url = null;
		if (item instanceof IconItem) {
			IconItem icon = (IconItem) item;
			if (has(icon.getEmbed())) {
				showBitmap(item, ImageUtil.base64ToBitmap(icon.getEmbed(), "", ""));
				return;
			}
			// Preference order: embedded data, then src, then an address built from resId by
			// SeuUtil. Images follow the same idea with the thumbnail first and the full picture
			// last, and with none given the item stays without a picture.
			url = has(icon.getSrc()) ? icon.getSrc() : has(icon.getResId()) ? SeuUtil.analyzeFileUrl(icon.getResId(), null) : null;
		} else if (item instanceof ImageItem) {
			ImageItem image = (ImageItem) item;
			url = has(image.getThumbSrc()) ? image.getThumbSrc()
					: has(image.getThumbResId()) ? SeuUtil.analyzeThumbUrl(image.getThumbResId(), null)
							: has(image.getSrc()) ? image.getSrc()
									: has(image.getResId()) ? SeuUtil.analyzeFileUrl(image.getResId(), null) : null;
		}
		// Nothing is loaded before ImageLoader is initialised; the listener fills the item on
		// completion, and a failed load leaves it empty.
		if (url != null && ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					showBitmap(item, bitmap);
				}
			});
		}
	}

	/** An item with no size takes the picture's, narrowed to the view when it is wider. */
	private void showBitmap(BitmapItem item, Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return;
		}
		// An item that already has a size keeps it, and only the bitmap is set.
		if (item.getWidth() <= 0 || item.getHeight() <= 0) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Before the first layout getWidth is 0, so the screen width is used instead. For
			// example, a 1200 by 800 picture with 600 pixels of room becomes 600 by 400.
			int room = (getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels) - getPaddingLeft() - getPaddingRight();
			if (room > 0 && width > room) {
				height = height * room / width;
				width = room;
			}
			item.setWidth(width);
			// At least 1, since the scaling can round a very flat picture down to 0: 5000 by 1 in
			// 600 pixels gives 0.
			item.setHeight(Math.max(1, height));
		}
		item.setBitmap(bitmap);
		requestLayout();
		invalidate();
	}

	/** Places the items in lines of the given width; returns {widest line, height}. */
	private int[] layoutItems(int width) {
		placed.clear();
		int[] size = new int[2];
		if (mix == null) {
			return size;
		}
		List<Placed> line = new ArrayList<Placed>();
		int x = 0, y = 0, lineHeight = 0;
		for (Item item : mix.getItems()) {
			if (item.isLineItem()) {
				if (x > 0 || lineHeight > 0) {
					y = closeLine(line, y, lineHeight, x, size);
					x = 0;
					lineHeight = 0;
				}
				Item[] pieces = item.canBreakLine() ? item.breakLine(0, width) : new Item[] { item };
				for (Item piece : pieces) {
					line.add(place(piece, 0));
					y = closeLine(line, y, piece.getHeight(), piece.getWidth(), size);
				}
				continue;
			}
			if (item.canBreakLine()) {
				Section[] sections = item.breakLine(x, width);
				for (int i = 0; i < sections.length; i++) {
					// Every section after the first starts a new line, closing the current one
					// with its height and width so far.
					if (i > 0) {
						y = closeLine(line, y, lineHeight, x, size);
						x = 0;
						lineHeight = 0;
					}
					line.add(place(sections[i], x));
					x += sections[i].getWidth();
					lineHeight = Math.max(lineHeight, sections[i].getHeight());
				}
			} else {
				// Wraps only when the line already holds something, so an item wider than the
				// whole line still gets a line of its own.
				if (x > 0 && x + item.getWidth() > width) {
					y = closeLine(line, y, lineHeight, x, size);
					x = 0;
					lineHeight = 0;
				}
				line.add(place(item, x));
				x += item.getWidth();
				lineHeight = Math.max(lineHeight, item.getHeight());
			}
		}
		if (x > 0 || lineHeight > 0) {
			y = closeLine(line, y, lineHeight, x, size);
		}
		// closeLine adds spacing after every line, so the last gap is taken off: two 40 px lines
		// with 5 px spacing end at y 90 and give a height of 85.
		size[1] = Math.max(0, y - lineSpacing);
		return size;
	}

	private Placed place(Item item, int x) {
		item.onAttachView(this);
		Placed p = new Placed();
		p.item = item;
		p.x = x;
		placed.add(p);
		return p;
	}

	/** Puts the items of a line on its bottom edge; returns the top of the next line. */
	private int closeLine(List<Placed> line, int y, int lineHeight, int lineWidth, int[] size) {
		for (Placed p : line) {
			// Items sit on the bottom of their line: in a 40 px line a 20 px item gets y 20 and a
			// 40 px item gets y 0.
			p.y = y + lineHeight - p.item.getHeight();
		}
		line.clear();
		size[0] = Math.max(size[0], lineWidth);
		return y + lineHeight + lineSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padding = getPaddingLeft() + getPaddingRight();
		int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? getResources().getDisplayMetrics().widthPixels : MeasureSpec.getSize(widthMeasureSpec);
		int[] size = layoutItems(Math.max(1, available - padding));
		// An exact width is kept; otherwise the view is only as wide as its widest line plus
		// padding, up to the available width.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? available
				: Math.min(available, size[0] + padding);
		setMeasuredDimension(width, resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Placed p : placed) {
			canvas.save();
			canvas.translate(getPaddingLeft() + p.x, getPaddingTop() + p.y);
			p.item.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touched = null;
			// Hit testing happens only on ACTION_DOWN, in content coordinates, against the placed
			// list of the last layout.
			float x = event.getX() - getPaddingLeft(), y = event.getY() - getPaddingTop();
			for (Placed p : placed) {
				if (x >= p.x && x < p.x + p.item.getWidth() && y >= p.y && y < p.y + p.item.getHeight()) {
					touched = p;
					break;
				}
			}
		}
		boolean taken = false;
		if (touched != null) {
			// A copy shifted into the item's own coordinates; it is recycled after use, and the
			// original event goes unchanged to super.
			MotionEvent local = MotionEvent.obtain(event);
			local.offsetLocation(-getPaddingLeft() - touched.x, -getPaddingTop() - touched.y);
			taken = touched.item.onTouchEvent(local);
			local.recycle();
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			touched = null;
		}
		return taken || super.onTouchEvent(event);
	}
}
