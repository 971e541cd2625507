/*
 * Styles a TextView in code as a small rounded badge and lets callers pin it to a corner or the
 * centre of its parent. Sizes are given in dp and converted with the screen density.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * Red count bubble (unread messages, pending updates): white text on a rounded red background.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(getResources().getColor(R.color.view_badge_red));
		// At density 2.0 the 9 dp radius is 18 px, half of the 36 px minimum height, so a
		// one-digit badge draws as a circle.
		bg.setCornerRadius(9 * density);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setMinWidth((int) (18 * density));
		setMinHeight((int) (18 * density));
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
	}

	/**
	 * Places the badge in its parent: 1 top left, 2 top right, 3 bottom left, 4 bottom right,
	 * 5 centre.
	 */
	public void setBadgePosition(int position) {
		int gravity;
		switch (position) {
		case 1:
			gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case 3:
			gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 4:
			gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case 5:
			gravity = Gravity.CENTER;
			break;
		// Position 2 and any unknown value fall through to top right.
		default:
			gravity = Gravity.TOP | Gravity.RIGHT;
			break;
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Only FrameLayout and LinearLayout parents take a gravity here; for other parents the
		// params are reapplied unchanged.
		if (lp instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) lp).gravity = gravity;
		} else if (lp instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) lp).gravity = gravity;
		}
		if (lp != null) {
			// Setting the params again makes the change take effect on the next layout pass.
			setLayoutParams(lp);
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		// GONE rather than INVISIBLE, so the badge takes no space while hidden.
		setVisibility(GONE);
	}
}
