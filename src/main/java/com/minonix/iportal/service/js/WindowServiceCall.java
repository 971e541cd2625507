/*
 * Lets a page open, close and resize windows. call hands every action to call0 on the main thread
 * and returns null, so any result reaches the page through the callback or a CallbackHandler.
 * openWindow starts OpenWindowActivity with display options read from JSON and registers a
 * CallbackHandler under a random id in the shared static handlers map. The new window receives
 * that id as the handlerId extra, so code holding it can fetch the handler through getHandlers and
 * run the opener's JavaScript callback. closeWindow and setWidgetHeight act on the calling WebView
 * and its activity.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowServiceCall implements JsCall {
	/**
	 * Static, so a handler stays reachable by its UUID key from other activities after the
	 * opener's call has returned.
	 */
	private static final Map<String, CallbackHandler> handlers = new HashMap<String, WindowServiceCall.CallbackHandler>();

	public Result call(final WebView webView, final String action, final Map<String, String> params, final Callback callback) {
		AsyncUtil.runOnMainThread(new Runnable() {
			public void run() {
				call0(webView, action, params, callback);
			}
		});
		return null;
	}

	public Result call0(final WebView webView, String action, Map<String, String> params, final Callback callback) {
		if ("openWindow".equals(action)) {
			String url = params.get("url");
			String callbackJs = params.get("callback");
			String options = params.get("options");
			if (options == null) {
				options = "{}";
			}
			Intent intent = new Intent(webView.getContext(), OpenWindowActivity.class);
			try {
				JSONObject json = new JSONObject(options);
				if (json.has("hideNavigationBar")) {
					// Each hide option is passed as 1 for true and 0 for false and is left out
					// when its key is absent; hideNavigationBar maps onto the appDisplayBar extra.
					intent.putExtra("appDisplayBar", json.getBoolean("hideNavigationBar") ? 1 : 0);
				}
				if (json.has("hideStatusBar")) {
					intent.putExtra("hideStatusBar", json.getBoolean("hideStatusBar") ? 1 : 0);
				}
				if (json.has("hideCloseButton")) {
					intent.putExtra("hideCloseButton", json.getBoolean("hideCloseButton") ? 1 : 0);
				}
				if (json.has("hideBackButton")) {
					intent.putExtra("hideBackButton", json.getBoolean("hideBackButton") ? 1 : 0);
				}
				if (json.has("orientation")) {
					intent.putExtra("orientation", json.getString("orientation"));
				}
				if (json.has("title")) {
					String temp = json.getString("title");
					// An empty title, or no title key, falls back to the current page title.
					// Malformed options JSON skips every extra here, including the title.
					if (temp == null || temp.length() <= 0) {
						temp = webView.getTitle();
					}
					intent.putExtra("title", temp);
				} else {
					intent.putExtra("title", webView.getTitle());
				}
			} catch (JSONException e) {
			}
			intent.putExtra("url", url);
			String id = UUID.randomUUID().toString();
			intent.putExtra("handlerId", id);
			// The handler keeps the opener's WebView and callback name, so the new window's result
			// can be delivered back to this page.
			handlers.put(id, new CallbackHandler(webView, callbackJs));
			webView.getContext().startActivity(intent);
			// 设置标识，控制首页是否需要刷新微应用数据
			PreferenceUtil.getInstance(webView.getContext()).savePersistSys("NEED_REFRESH_INDEX", false);
		} else if ("closeWindow".equals(action)) {
			String result = params.get("result");
			boolean notClose = false;
			if(webView instanceof SeuWebView){
				SeuWebView seuWebView = (SeuWebView) webView;
				// closeWebview returning true keeps the window open. MainActivity is never
				// finished from here.
				notClose = seuWebView.closeWebview(result);
			}
			if (webView.getContext() instanceof OpenWindowActivity) {
				OpenWindowActivity activity = (OpenWindowActivity) webView.getContext();
				if(!notClose){
					activity.finishWithResult(result);
				}
			} else if (webView.getContext() instanceof MainActivity) {
				// do nothing
			} else if (!notClose){
				((Activity) webView.getContext()).finish();
			}
		} else if ("setWidgetHeight".equals(action)) {
			String height = params.get("height");
			String isPersistent = params.get("isPersistent");
			String windowId = params.get("windowId");
			if (height != null && height.length() != 0
					&& windowId != null && windowId.length() != 0) {
				//设置组件高度
				int heightValue;
				try {
					heightValue = Integer.parseInt(height);
				} catch (NumberFormatException e) {
					callback.sendResult(new Result(Result.ERROR, "setWidgetHeight请传人正确的参数！", null));
					return null;
				}
				// The parsed number becomes the layout height at full width; for example, a height
				// of 300 gives a widget 300 pixels tall.
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightValue);
				webView.setLayoutParams(layout);

				if ("true".equals(isPersistent)) {
					//保存高度至本地数据库
					JSAddress address = new JSAddress(windowId);
					try {
						Dao<Component, Long> componentDao = DBHelper.getInstance(webView.getContext()).getComponentDao();
						Component component = componentDao.queryForId(Long.parseLong(address.getPath()));
						component.setHeight(Integer.parseInt(height));
						componentDao.update(component);
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						DBHelper.getInstance(webView.getContext()).close();
					}
				}
			} else {
				Result result = new Result(Result.ERROR, "setWidgetHeight请传人正确的参数！", null);
				callback.sendResult(result);
			}
		}
		return null;
	}

	public static Map<String, CallbackHandler> getHandlers() {
		return handlers;
	}

	static class CallbackHandler extends Handler {
		WebView webView;
		String callback;
		private static final int doCallback = 1;

		public CallbackHandler(WebView webView, String callback) {
			this.webView = webView;
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// String.valueOf turns a null message into the text null, which the page callback then
			// receives.
			final String result = String.valueOf(msg.obj);
			if (msg.what == doCallback) {
				Activity activity = (Activity) webView.getContext();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(MessageFormat.format("javascript:{0}({1});", callback, result));
					}
				});
			}
		}

		public void doCallback(String message) {
			// Sending through the Handler moves delivery to the looper of the thread that built
			// it, which is the one running call0.
			Message msg = this.obtainMessage(doCallback);
			msg.obj = message;
			this.sendMessage(msg);
		}

		public WebView getWebView() {
			return this.webView;
		}
	}

}
