/*
 * Makes a clickable run of text in a mixed message. It draws like a TextItem but blue and
 * underlined, and a click opens HtmlAppActivity with the link.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.minonix.iportal.app.HtmlAppActivity;

/**
 * Underlined text that opens href in the app's web page screen when it is clicked.
 */
public class LinkItem extends TextItem implements Item {

	private String href;

	public LinkItem() {
		super(true);
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	/**
	 * Each piece of a broken link keeps the style and the href, so every line of a wrapped link
	 * opens the same address.
	 */
	@Override
	protected TextItem newPiece(String part) {
		LinkItem piece = new LinkItem();
		copyStyle(piece, part);
		piece.href = href;
		return piece;
	}

	@Override
	protected int defaultColor() {
		return Color.BLUE;
	}

	@Override
	protected boolean underline() {
		return true;
	}

	@Override
	protected void onClick() {
		if (href == null || href.length() == 0) {
			return;
		}
		Context ctx = getContainer().getContext();
		Intent intent = new Intent(ctx, HtmlAppActivity.class);
		intent.putExtra(HtmlAppActivity.AppUrl, href);
		intent.putExtra(HtmlAppActivity.AppName, getText().length() > 0 ? getText() : href);
		// On Android, starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}
}
