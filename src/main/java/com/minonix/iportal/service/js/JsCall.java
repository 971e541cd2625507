/*
 * Defines the contract every bridge service implements. call receives the WebView, the action name
 * and string parameters, and either returns a Result at once or returns null and later delivers
 * Results through the Callback. A Result serializes to JSON with result, desc and data, where
 * result is 0 for ERROR and 1 for SUCCESS.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public interface JsCall {
	Result call(WebView webView, String action, Map<String, String> params, Callback callback);
	
	class Result {
		public static final int ERROR = 0;
		public static final int SUCCESS = 1;

		private int result;
		private String desc;
		private JSONObject data;

		public Result(int result, String desc, JSONObject data) {
			this.result = result;
			this.desc = desc;
			this.data = data;
		}

		@Override
		public String toString() {
			String s;
			JSONObject json = new JSONObject();
			try {
				json.put("result", result);
				json.put("desc", desc);
				json.put("data", data);
				s = json.toString();
			} catch (Exception e) {
				s = super.toString();
			}
			return s;
		}
	}

	interface Callback extends Serializable {
		void sendResult(Result result);
	}

}
