package com.minonix.iportal.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * 只在短按链接时触发点击：长按或按在链接之外时不处理触摸，交给控件自己的长按和点击
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

	private static LinkMovementClickMethod instance;
	private long downTime;

	public static LinkMovementClickMethod getInstance_2() {
		if (instance == null) {
			instance = new LinkMovementClickMethod();
		}
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
			return false;
		}
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		if (layout == null) {
			return false;
		}
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
		if (links.length == 0) {
			Selection.removeSelection(buffer);
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = event.getEventTime();
			Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
			return false;
		}
		Selection.removeSelection(buffer);
		if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
			links[0].onClick(widget);
			return true;
		}
		return false;
	}
}
