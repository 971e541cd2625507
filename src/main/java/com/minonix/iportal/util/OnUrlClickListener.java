/*
 * Callback that TextURLSpan invokes, with no arguments, when its text is tapped.
 */
package com.minonix.iportal.util;

public interface OnUrlClickListener {
	void onClickUrl();
}
