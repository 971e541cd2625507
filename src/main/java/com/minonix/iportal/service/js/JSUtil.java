/*
 * Starts an activity from any thread by posting the startActivity call to the main thread through
 * AsyncUtil.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.service.async.AsyncUtil;

public class JSUtil {

	public static void startActivity(final Context context, final Intent intent) {
		AsyncUtil.runOnMainThread(new Runnable() {
			public void run() {
				context.startActivity(intent);
			}
		});
	}

}
