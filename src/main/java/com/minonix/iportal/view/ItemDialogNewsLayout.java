/*
 * Binds every part again on each setChatData call because rows are reused. Child widths, padding
 * and background switch between bubble and card, the texts and picture come from the ChatNews, and
 * the click handlers are set or cleared. A click starts HtmlAppActivity with the news address and
 * title, and a long click is passed up to the nearest long-clickable ancestor.
 */
package com.minonix.iportal.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A news message: title, picture and summary, inside a chat bubble or, without one, as a card
 * across the row. A tap opens the article, except in an app message, whose row opens its own
 * link.
 */
public class ItemDialogNewsLayout extends LinearLayout {

	private TextView titleView;
	private ImageView picView;
	private TextView descriptionView;

	public ItemDialogNewsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_item_dialog_news, this, true);
		titleView = (TextView) findViewById(R.id.view_item_news_title);
		picView = (ImageView) findViewById(R.id.view_item_news_pic);
		descriptionView = (TextView) findViewById(R.id.view_item_news_description);
	}

	public void setChatData(Chat chat, boolean inBubble) {
		// In a bubble every child is 220 dp wide (e.g. 440 px at density 2); as a card the
		// children fill the row. The children's own params are changed, and the next layout
		// applies them.
		int width = inBubble ? (int) (220 * getResources().getDisplayMetrics().density) : LayoutParams.MATCH_PARENT;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getLayoutParams().width = width;
		}
		int pad = inBubble ? 0 : (int) (10 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		if (inBubble) {
			setBackgroundDrawable(null);
		} else {
			setBackgroundResource(R.drawable.view_card_bg);
		}
		final ChatNews news = chat.getChatNews();
		titleView.setText(news == null ? "" : news.getTitle());
		descriptionView.setText(news == null ? "" : news.getDescription());
		String pic = news == null ? null : news.getPicUrl();
		// Cleared first so that a reused row never shows an earlier picture while the loader
		// fetches the new one.
		picView.setImageDrawable(null);
		picView.setVisibility(pic != null && pic.length() > 0 ? View.VISIBLE : View.GONE);
		if (pic != null && pic.length() > 0) {
			ImageLoader.getInstance().displayImage(pic, picView);
		}
		// A click handler needs a non-empty address, and message type 3 never gets one.
		if (news != null && news.getUrl() != null && news.getUrl().length() > 0 && chat.getMessageType() != 3) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), HtmlAppActivity.class);
					intent.putExtra(HtmlAppActivity.AppUrl, news.getUrl());
					intent.putExtra(HtmlAppActivity.AppName, news.getTitle());
					// Starting an activity from a context that is not an Activity requires a new
					// task.
					if (!(getContext() instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					getContext().startActivity(intent);
				}
			});
			// A long press still reaches the row (copy, delete, forward).
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Only the nearest long-clickable ancestor runs the long click; with none, the
					// press is left unconsumed.
					for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
						if (((View) p).isLongClickable()) {
							return ((View) p).performLongClick();
						}
					}
					return false;
				}
			});
		} else {
			// Both listeners are removed and both flags cleared, so taps and long presses pass
			// through to the row.
			setOnClickListener(null);
			setOnLongClickListener(null);
			setClickable(false);
			setLongClickable(false);
		}
	}
}
