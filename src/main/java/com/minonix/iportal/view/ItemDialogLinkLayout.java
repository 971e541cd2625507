/*
 * Reads the Chat's ChatLink on each bind and writes both texts every time, so a reused row keeps
 * nothing from an earlier chat.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatLink;

/**
 * Chat bubble for a link message: the page title (the address when it has none) over the address.
 */
public class ItemDialogLinkLayout extends LinearLayout {

	private TextView titleView;
	private TextView hrefView;

	public ItemDialogLinkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_item_dialog_link, this, true);
		titleView = (TextView) findViewById(R.id.view_item_link_title);
		hrefView = (TextView) findViewById(R.id.view_item_link_href);
	}

	public void setChatData(Chat chat) {
		ChatLink link = chat.getChatLink();
		// A missing link and a missing address both become an empty string, so the title fallback
		// below never sets null.
		String href = link == null || link.getHref() == null ? "" : link.getHref();
		String title = link == null ? null : link.getTitle();
		// An empty title counts as missing, the same as null.
		titleView.setText(title == null || title.length() == 0 ? href : title);
		hrefView.setText(href);
	}
}
