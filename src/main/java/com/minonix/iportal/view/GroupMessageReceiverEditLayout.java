/*
 * Builds in code a rounded chip showing one receiver's name followed by a remove mark. The
 * constructor creates the background and both text views. setNameText fills in the name, and
 * setViewVisibility shows or removes the mark, which stays visible until it is first hidden.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * One receiver of a group message: the name in a rounded box, with a remove mark that shows in
 * edit mode.
 */
public class GroupMessageReceiverEditLayout extends LinearLayout {

	private TextView nameText;
	private TextView removeMark;

	public GroupMessageReceiverEditLayout(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Padding and corner radius are given in dp and converted with the density; example: at
		// density 2, the 10dp left padding is 20px.
		setPadding((int) (10 * density), (int) (4 * density), (int) (6 * density), (int) (4 * density));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(getResources().getColor(R.color.view_input_bg));
		// The border is one dp wide, cut down to whole pixels.
		bg.setStroke((int) density, getResources().getColor(R.color.view_tab_text_checked));
		bg.setCornerRadius(12 * density);
		setBackgroundDrawable(bg);
		nameText = new TextView(context);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		nameText.setTextColor(getResources().getColor(R.color.view_bubble_title));
		addView(nameText);
		removeMark = new TextView(context);
		removeMark.setText("×");
		removeMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		removeMark.setTextColor(getResources().getColor(R.color.view_badge_red));
		removeMark.setPadding((int) (6 * density), 0, 0, 0);
		addView(removeMark);
	}

	public void setNameText(String name) {
		nameText.setText(name);
	}

	/** Shows or hides the remove mark. */
	public void setViewVisibility(boolean visible) {
		// GONE rather than INVISIBLE, so the chip shrinks to the name when the mark is hidden.
		removeMark.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
