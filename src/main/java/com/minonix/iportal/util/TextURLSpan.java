/*
 * Clickable span that passes taps to an OnUrlClickListener and leaves the look of the text
 * unchanged.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 覆盖整段文字的点击区域：点击时通知 listener，文字保持原样（无下划线、不变色）
 */
public class TextURLSpan extends ClickableSpan {
	private final OnUrlClickListener listener;

	/** text 和 context 是所覆盖的文字及其所在界面，点击只交给 listener */
	public TextURLSpan(CharSequence text, Context context, OnUrlClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (listener != null) {
			listener.onClickUrl();
		}
	}

	/**
	 * Leaving the paint untouched removes the default link colour and underline.
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
	}
}
