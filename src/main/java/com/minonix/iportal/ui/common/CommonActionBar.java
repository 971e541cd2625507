/*
 * Puts one custom view into a Sherlock action bar as its only content, with home, logo and title
 * turned off and the given background. The layout-based overload inflates the view, fills in the
 * title icon and the new-version marker, and sets the two click listeners. It then hands the view
 * to the view-based overload, which configures the bar. The singleton holds no state, so one
 * instance serves every activity.
 */
package com.minonix.iportal.ui.common;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 把自定义的视图放进 Sherlock 动作栏，作为动作栏唯一的内容（不显示图标和标题）。
 */
public class CommonActionBar {

	private static CommonActionBar instance;

	private CommonActionBar() {
	}

	/**
	 * Creates the shared instance on first use; synchronized so two threads cannot each create
	 * one.
	 */
	public static synchronized CommonActionBar getInstance() {
		if (instance == null) {
			instance = new CommonActionBar();
		}
		return instance;
	}

	public void setActionBar(SherlockFragmentActivity activity, View view, Drawable background) {
		ActionBar actionBar = activity.getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(background);
		// Attaches the view with MATCH_PARENT in both directions. The parent lookup below needs
		// this call to have run first, because until then the view has no parent.
		actionBar.setCustomView(view, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The platform bar (API 21+) keeps a start inset before a custom view; the view fills it.
		ViewParent parent = view.getParent();
		if (Build.VERSION.SDK_INT >= 21 && parent instanceof android.widget.Toolbar) {
			((android.widget.Toolbar) parent).setContentInsetsAbsolute(0, 0);
		}
	}

	/**
	 * 由布局生成动作栏：标题图标、左侧“有新版本”标记（hasNew 时显示）、左右两侧的点击。
	 */
	public void setActionBar(SherlockFragmentActivity activity, int layoutId, Drawable background,
			int titleIconViewId, int titleIconRes, int newTipViewId, boolean hasNew,
			int leftViewId, View.OnClickListener leftListener,
			int rightViewId, View.OnClickListener rightListener) {
		// Inflates with no root, so the layout's own root params are dropped and the MATCH_PARENT
		// params from the other overload apply. Every id passed in must exist in the layout, or
		// findViewById returns null and the call on it throws.
		View view = LayoutInflater.from(activity).inflate(layoutId, null);
		((ImageView) view.findViewById(titleIconViewId)).setImageResource(titleIconRes);
		view.findViewById(newTipViewId).setVisibility(hasNew ? View.VISIBLE : View.GONE);
		view.findViewById(leftViewId).setOnClickListener(leftListener);
		view.findViewById(rightViewId).setOnClickListener(rightListener);
		setActionBar(activity, view, background);
	}
}
