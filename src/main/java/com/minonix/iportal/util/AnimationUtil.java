/*
 * Shakes a view sideways between -10 and +10 pixels, five times in 500 ms, ending where it
 * started.
 */
package com.minonix.iportal.util;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

	/**
	 * 左右抖动控件，提示输入有误
	 */
	public static void shakeForLeftRight(View view) {
		TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(500);
		view.startAnimation(shake);
	}
}
