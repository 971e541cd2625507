/*
 * Bridges JavaScript in a WebView to native handlers: a page calls exec with a JSON command naming
 * a service, an action, a callback function and string params, and exec dispatches it to the
 * JsCall registered under that service name. A handler either returns a Result at once, which exec
 * passes back as a string, or later hands one to the Callback, which calls the page's named
 * function with it. A separate path lets native code register a JsReceiver under an id, and the
 * page then delivers one result to it through sendReuslt.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuWebView;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsInterface {

	private WebView webView;

	/**
	 * Registers one handler per service name; these names are the service strings a page must
	 * send.
	 */
	public JsInterface(WebView webView) {
		callService.put("Ajax", new AjaxCall());
		callService.put("WindowService", new WindowServiceCall());
		callService.put("PhotoService", new PhotoServiceCall());
		callService.put("LocationService", new CurrentPositionServiceCall());
		callService.put("NewsService", new WidgetGetNewsCall());
		callService.put("LogService", new ErrorLogCall());
		callService.put("PhoneService", new PhoneCall());
		callService.put("MessageService", new MessageSendCall());
		callService.put("UserService", new OpenUserInfoCall());
		callService.put("ScanService", new ScanServiceCall());
		callService.put("SystemService", new SystemCall());
		receivers = new HashMap<String, JsReceiver>();
		this.webView = webView;
	}

	@JavascriptInterface
	public String exec(String command) {

		// A SeuWebView that refuses bridge access gets an error Result before the command is
		// parsed.
		if (webView instanceof SeuWebView && !((SeuWebView) webView).bridgeAllowed()) {
			return new JsCall.Result(JsCall.Result.ERROR, "页面无权调用", null).toString();
		}
		final Cmd cmd = new Cmd(command);
		// An unknown or missing service gives null here, so the call below throws and the catch
		// turns that into an error Result.
		JsCall jsCall = getJsCall(cmd.service);
		JsCall.Result r;
		try {
			r = jsCall.call(webView, cmd.action, cmd.params, new JsCall.Callback() {
				private static final long serialVersionUID = 1L;

				public void sendResult(final JsCall.Result result) {
					Activity activity = (Activity) webView.getContext();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Loads a URL such as javascript:cb({...}); so the page's callback
							// receives the result's string form; loadUrl is posted through
							// runOnUiThread because sendResult may be called from another thread.
							webView.loadUrl(MessageFormat.format("javascript:{0}({1});", cmd.callback, String.valueOf(result)));
						}
					});

				}
			});
		} catch (Exception e) {
			Log.w("js call error ! ", e);
			r = new JsCall.Result(JsCall.Result.ERROR, e.getMessage(), null);
		}
		// A null Result, as from a handler that answers only through the callback, becomes an
		// empty string.
		return r == null ? "" : r.toString();

	}

	private JsCall getJsCall(String service) {
		return callService.get(service);
	}

	private Map<String, JsCall> callService = new HashMap<String, JsCall>();

	class Sync {
		/** 挂起当前线程 */
		private boolean waiting;
		private Thread waitingThread;

		private volatile boolean end;

		/**
		 * 阻塞当前线程
		 */
		public void block() {
			waiting = true;
			waitingThread = Thread.currentThread();
			while (waiting && !end) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Log.d("Sync", "threadWakeup");
				}
			}

		}

		public void wakeUp() {
			end = true;
			waiting = false;
			if (waitingThread != null) {
				waitingThread.interrupt();
			}
		}
	}

	class Cmd {
		private String service;
		private String action;
		private String callback;
		private Map<String, String> params;

		Cmd(String json) {
			this.parse(json);
		}

		/**
		 * Malformed or incomplete JSON is ignored and leaves the remaining fields null; every
		 * param value is stored as a string.
		 */
		private void parse(String command) {
			try {
				JSONObject json = new JSONObject(command);
				this.service = json.getString("service");
				this.action = json.getString("action");
				this.callback = json.getString("callback");
				params = new HashMap<String, String>();
				JSONObject jparams = json.getJSONObject("params");
				for (Iterator<?> iter = jparams.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					params.put(key, jparams.getString(key));
				}
			} catch (Exception e) {
			}
		}
	}

	// 以下部分供需要回调的接口使用
	private Map<String, JsReceiver> receivers;

	public interface JsReceiver {
		void onResult(String result);
	}

	public void addReceiver(String id, JsReceiver receiver) {
		this.receivers.put(id, receiver);
	}

	/**
	 * Each receiver fires at most once: it is removed before onResult runs, and unknown ids are
	 * dropped; the lookup is posted through AsyncUtil.runOnMainThread.
	 */
	@JavascriptInterface
	public String sendReuslt(final String receiverId, final String result) {
		AsyncUtil.runOnMainThread(new Runnable() {
			public void run() {
				JsReceiver receiver = receivers.get(receiverId);
				if (receiver != null) {
					receivers.remove(receiverId);
					receiver.onResult(result);
				}
			}
		});
		return "";
	}

}
