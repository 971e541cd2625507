/*
 * Converts between dp and pixels using the display density, adding 0.5 before truncating; for
 * example, 3 dp at density 1.5 gives 5 px.
 */
package com.minonix.iportal.ui.common;

import android.content.Context;

/**
 * 界面尺寸换算
 */
public class UICommonUtil {

	/** dp 换算为像素，四舍五入 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/** 像素换算为 dp，四舍五入 */
	public static int px2dp(Context context, float px) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}
}
