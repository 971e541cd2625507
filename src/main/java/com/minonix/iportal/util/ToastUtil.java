/*
 * Shows a short toast, like SeuUtil.showShortToast with the arguments swapped.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
}
