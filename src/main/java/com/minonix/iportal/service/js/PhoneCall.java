/*
 * Opens the system dialer or SMS composer for a page after checking the matching permission for
 * the calling window. It only prepares the screen; the user still places the call or sends the
 * text.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

/**
 * PhoneService：call（phoneNum）打开系统拨号界面，sms（phoneNum, content）打开系统短信界面
 */
public class PhoneCall implements JsCall {

	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		boolean sms = "sms".equals(action);
		if (!sms && !"call".equals(action)) {
			return new Result(Result.ERROR, "PhoneService不支持" + action, null);
		}
		// The permission depends on the action: PermSend_SMS for sms and PermCall_Phone for call.
		// The same choice also picks the wording of the error.
		String perm = sms ? JSCheckPermission.PermSend_SMS : JSCheckPermission.PermCall_Phone;
		if (!JSCheckPermission.getInstance().hasPermission(webView.getContext(), perm, ((SeuWebView) webView).getCurWindowId())) {
			String desc = webView.getContext().getResources().getString(R.string.permJsCheck);
			return new Result(Result.ERROR, MessageFormat.format(desc, sms ? "发短信" : "拨打电话", perm), null);
		}
		String phoneNum = params.get("phoneNum");
		// A whitespace-only number counts as missing. Later the trimmed number is used, so " 12345
		// " becomes "tel:12345".
		if (phoneNum == null || phoneNum.trim().length() == 0) {
			return new Result(Result.ERROR, "请传入phoneNum", null);
		}
		Intent intent;
		if (sms) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNum.trim()));
			// With no content parameter, sms_body is null and the composer opens empty.
			intent.putExtra("sms_body", params.get("content"));
		} else {
			// ACTION_DIAL only fills in the dialer; nothing is dialled until the user presses
			// call.
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum.trim()));
		}
		JSUtil.startActivity(webView.getContext(), intent);
		return new Result(Result.SUCCESS, null, null);
	}
}
