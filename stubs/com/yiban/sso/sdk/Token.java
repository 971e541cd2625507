/*
 * Stand-in for the Yiban sign-in SDK's com.yiban.sso.sdk.Token: the token a sign-in stored for
 * this app. The stand-in SSO signs no one in, so the stored token stays empty.
 */
package com.yiban.sso.sdk;

import android.content.Context;

public class Token {
	public String token;

	public static Token loadToken(Context context) {
		Token t = new Token();
		t.token = context.getSharedPreferences("yiban_sso", Context.MODE_PRIVATE).getString("token", null);
		return t;
	}
}
