/*
 * Keeps the window's entry in WindowServiceCall's shared handler map from creation until close. On
 * create, handlerId finds the opener's CallbackHandler, and url is loaded with the opener's window
 * id. The entry is removed on exactly one of two paths. finishWithResult removes it and calls
 * back; onDestroy removes it while finishing, without calling back.
 */
package com.minonix.iportal.service.js;

import android.os.Bundle;
import android.webkit.WebView;

import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.util.SeuWebView;

/**
 * 网页用 WindowService.openWindow 打开的新窗口：url 显示在 SeuWebView 中，标题栏等选项同 HtmlAppActivity。
 * 新窗口沿用打开者的窗口地址（因而有同样的 JS 权限）；closeWindow(result) 经 finishWithResult
 * 把结果交给打开者的 callback（handlerId 对应的 WindowServiceCall.CallbackHandler）。
 */
public class OpenWindowActivity extends HtmlAppActivity {

	/**
	 * Key of this window's entry in WindowServiceCall.getHandlers(). It is read from the Intent on
	 * create and used again on close.
	 */
	private String handlerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handlerId = getIntent().getStringExtra("handlerId");
		String url = getIntent().getStringExtra("url");
		WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().get(handlerId);
		String windowId = null;
		// If the handler is already gone, or the opener is not a SeuWebView, windowId stays null.
		if (handler != null) {
			WebView opener = handler.getWebView();
			if (opener instanceof SeuWebView) {
				windowId = ((SeuWebView) opener).getCurWindowId();
			}
		}
		if (url != null) {
			webView.loadUrl(url, windowId);
		}
	}

	/** 把 result 交给打开者的回调并关闭窗口 */
	public void finishWithResult(String result) {
		// The entry is removed before calling back, so a second closeWindow finds nothing and the
		// opener is called back only once.
		WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().remove(handlerId);
		if (handler != null) {
			handler.doCallback(result);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// 未经 closeWindow 关闭（返回键、关闭按钮）时不回调，只释放打开者的回调
		if (isFinishing()) {
			// isFinishing is false when the activity is only being recreated, e.g. on rotation, so
			// the entry survives for the new instance. After finishWithResult this remove finds
			// nothing.
			WindowServiceCall.getHandlers().remove(handlerId);
		}
		super.onDestroy();
	}
}
