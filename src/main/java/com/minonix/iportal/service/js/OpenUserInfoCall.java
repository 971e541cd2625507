/*
 * Opens the contact detail screen for a user id given by a web page, passing along the user name
 * and the opening screen's class name.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;

import java.util.Map;

/**
 * UserService.openUserInfo（userId, userName）：打开该用户的资料界面
 */
public class OpenUserInfoCall implements JsCall {

	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		if (!"openUserInfo".equals(action)) {
			return new Result(Result.ERROR, "UserService不支持" + action, null);
		}
		long userId;
		try {
			// Long.parseLong throws NumberFormatException for null as well, so a missing userId
			// gets the same error as "abc".
			userId = Long.parseLong(params.get("userId"));
		} catch (NumberFormatException e) {
			return new Result(Result.ERROR, "userId不正确", null);
		}
		Intent intent = new Intent(webView.getContext(), ContactSomeOneDetailActivity.class);
		intent.putExtra("fromType", "user");
		// The opener's simple class name, e.g. "MainActivity", tells the detail screen where it
		// was opened from.
		intent.putExtra("fromActivity", webView.getContext().getClass().getSimpleName());
		intent.putExtra("userName", params.get("userName"));
		intent.putExtra("user", userId);
		JSUtil.startActivity(webView.getContext(), intent);
		return new Result(Result.SUCCESS, null, null);
	}
}
