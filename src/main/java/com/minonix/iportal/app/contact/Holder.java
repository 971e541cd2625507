/*
 * The fields are package-private and set directly, so only code in this package uses them.
 */
package com.minonix.iportal.app.contact;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ContactAdapter 的行视图：用户行用到全部控件，部门行只有 titleView。
 */
class Holder {
	ImageView headView;
	TextView titleView;
	TextView addView;
	TextView addedView;
	ImageView msgView;
}
