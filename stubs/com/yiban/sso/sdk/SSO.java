/*
 * Stand-in for the Yiban sign-in SDK's com.yiban.sso.sdk.SSO (no registry serves the SDK). No
 * sign-in service is reachable from here: login asks nothing of anyone and signs no one in, so
 * no intent ever carries a signed-in user.
 */
package com.yiban.sso.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SSO {
	private static Context context;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static void login() {
		Log.w("SSO", "no Yiban sign-in service: nobody is signed in"
				+ (context == null ? " (init has not run)" : ""));
	}

	/** The user a sign-in answer carries; no answer comes, so there is none. */
	public static YiBanUser parserUserData(Intent intent) {
		return null;
	}
}
