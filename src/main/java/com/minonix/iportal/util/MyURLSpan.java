/*
 * Turns a tapped link in chat text into an Intent: http and https addresses open in
 * HtmlAppActivity, tel: opens the dialer, mailto: composes mail, and anything else goes to
 * ACTION_VIEW. updateDrawState applies the default link style only when hasLink is false.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.minonix.iportal.app.HtmlAppActivity;

/**
 * 聊天文字中的链接：网址在应用内打开，电话、邮件等交给系统。
 * hasLink 表示整条消息另带链接，此时文字中的链接按普通文字样式显示。
 */
public class MyURLSpan extends ClickableSpan {
	private final Context ctx;
	private final String url;
	private final boolean hasLink;

	public MyURLSpan(Context ctx, String url, boolean hasLink) {
		this.ctx = ctx;
		this.url = url;
		this.hasLink = hasLink;
	}

	@Override
	public void onClick(View widget) {
		Intent intent;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			intent = new Intent(ctx, HtmlAppActivity.class);
			intent.putExtra(HtmlAppActivity.AppUrl, url);
		} else if (url.startsWith("tel:")) {
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		} else if (url.startsWith("mailto:")) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
		// startActivity throws.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// When no installed app handles the Intent, for example a tel: link on a device with no
		// dialer, the ActivityNotFoundException ends in a short toast.
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SeuUtil.showShortToast("无法打开该链接", ctx);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// With hasLink the paint is left untouched, so the link text keeps the surrounding colour
		// and has no underline.
		if (!hasLink) {
			super.updateDrawState(ds);
		}
	}
}
