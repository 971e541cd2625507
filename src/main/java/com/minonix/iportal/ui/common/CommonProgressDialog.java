/*
 * Builds and shows a progress dialog: a spinner for waiting and login, or a horizontal bar for
 * downloads. Every public factory routes through show. show first dismisses the caller's previous
 * dialog, then applies the style and a message that falls back to a default. When given a request
 * handle, it cancels that request if the user cancels the dialog. Callers keep the returned dialog
 * and pass it back as old on their next call.
 */
package com.minonix.iportal.ui.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.loopj.android.http.RequestHandle;

/**
 * 创建并显示进度框。传入的旧进度框若还在显示则先关掉，不会叠出两个。
 * 带 RequestHandle 的进度框被取消（返回键）时也取消该请求。
 */
public class CommonProgressDialog {

	private static final String DEFAULT_WAIT = "请稍候...";
	private static final String DEFAULT_DOWNLOAD = "正在下载...";
	private static final String DEFAULT_LOGIN = "正在登录...";

	public static ProgressDialog createCommonProgressDialog(Context context,
			ProgressDialog old, String msg) {
		return createCommonProgressDialog(context, old, msg, null);
	}

	public static ProgressDialog createCommonProgressDialog(Context context,
			ProgressDialog old, String msg, RequestHandle handle) {
		return show(context, old, ProgressDialog.STYLE_SPINNER, msg, DEFAULT_WAIT, handle);
	}

	public static ProgressDialog createLoginProgressDialog(Context context, ProgressDialog old) {
		return show(context, old, ProgressDialog.STYLE_SPINNER, null, DEFAULT_LOGIN, null);
	}

	public static ProgressDialog createDownloadProgressDialog(Context context,
			ProgressDialog old, RequestHandle handle) {
		return createDownloadProgressDialog(context, old, null, handle);
	}

	public static ProgressDialog createDownloadProgressDialog(Context context,
			ProgressDialog old, String msg) {
		return createDownloadProgressDialog(context, old, msg, null);
	}

	public static ProgressDialog createDownloadProgressDialog(Context context,
			ProgressDialog old, String msg, RequestHandle handle) {
		return show(context, old, ProgressDialog.STYLE_HORIZONTAL, msg, DEFAULT_DOWNLOAD, handle);
	}

	private static ProgressDialog show(Context context, ProgressDialog old, int style,
			String msg, String defaultMsg, final RequestHandle handle) {
		// A dialog that is not showing is left alone. Dismissing does not fire the cancel
		// listener, so replacing a dialog never cancels the old dialog's request.
		if (old != null && old.isShowing()) {
			old.dismiss();
		}
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(style);
		// Makes horizontal dialogs determinate, starting at 0 with a maximum of 100, so progress
		// values are read against 100.
		if (style == ProgressDialog.STYLE_HORIZONTAL) {
			dialog.setIndeterminate(false);
			dialog.setMax(100);
			dialog.setProgress(0);
		}
		dialog.setMessage(msg == null || msg.length() == 0 ? defaultMsg : msg);
		// The back key cancels the dialog, and through the listener also the request; touches
		// outside the dialog are ignored.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		if (handle != null) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					handle.cancel(true);
				}
			});
		}
		dialog.show();
		return dialog;
	}
}
