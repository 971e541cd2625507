/*
 * Answers the page's currentPosition request with the device location as JSON, after
 * JSCheckPermission confirms the calling window holds the location permission. Results go only
 * through the callback, and call always returns null.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.PositionUtil;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回当前地理坐标信息
 */
public class CurrentPositionServiceCall implements JsCall {

	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		// On denial the localized message is filled with the feature name and the permission
		// string, then sent as an ERROR result, and no location is read.
		if (!JSCheckPermission.getInstance().hasPermission(webView.getContext(), JSCheckPermission.PermAccess_Location, ((SeuWebView) webView).getCurWindowId())) {
			String desc = webView.getContext().getResources().getString(R.string.permJsCheck);
			desc = MessageFormat.format(desc, "获取地理位置", JSCheckPermission.PermAccess_Location);
			Result result = new Result(Result.ERROR, desc, null);
			callback.sendResult(result);
			return null;
		}

		if ("currentPosition".equals(action)) {
			PositionUtil util = new PositionUtil(webView.getContext());
			JSONObject object = null;
			try {
				// If the location string is not valid JSON, the exception is logged and a SUCCESS
				// result with null data is still sent.
				object = new JSONObject(util.getLocationStr());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Result result = new Result(Result.SUCCESS, null, object);
			callback.sendResult(result);
		}
		return null;
	}

}
