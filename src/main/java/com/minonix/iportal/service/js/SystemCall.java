/*
 * Handles the startActivity action from pages by building an Intent from string params and
 * launching it. Other actions do nothing. The method returns null unless the launch is refused.
 */
package com.minonix.iportal.service.js;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Map;

/**
 * 供微应用调用的系统跳转
 */
public class SystemCall implements JsCall{

	public Result call(final WebView webView, String action, Map<String, String> params,
			final Callback callback) {
		if("startActivity".equals(action)) {
			String packageName = params.get("packageName");
			String calssName = params.get("calssName");
			String action2 = params.get("action");
			String data = params.get("data");
			String type = params.get("type");
			Intent intent = new Intent();
			// A non-empty packageName makes the Intent explicit, using packageName with calssName;
			// otherwise it is implicit by action.
			if(packageName != null && packageName.length() > 0) {
				ComponentName componentName = new ComponentName(packageName,calssName);
				intent.setComponent(componentName);
			} else {
				intent.setAction(action2);
			}
			// When both data and type are given, they are set together because setData and setType
			// each clear the other; with no data, type alone is set, possibly to null.
			if(data != null && data.length() > 0 && type != null && type.length() > 0) {
				intent.setDataAndType(Uri.parse(data), type);
			} else if (data != null && data.length() > 0) {
				intent.setData(Uri.parse(data));
			} else {
				intent.setType(type);
			}
			// Like another app, a page may open only this app's exported screens.
			ActivityInfo target = intent.resolveActivityInfo(webView.getContext().getPackageManager(), 0);
			if(target != null && target.packageName.equals(webView.getContext().getPackageName()) && !target.exported) {
				return new Result(Result.ERROR, "SystemService不能打开应用内部界面", null);
			}
			JSUtil.startActivity(webView.getContext(), intent);
		}
		return null;
	}
	
}
