package com.minonix.iportal.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import org.apache.http.Header;

/**
 * 退出登录。exitClear 先通知服务器本设备不再接收该用户的消息，再清掉本地的登录状态和该用户的数据；
 * offlineRelogExitClear 用于被挤下线后重新登录，只清登录状态，保留本地数据。
 * 完成后在主线程回调 ExitDoneListener。
 */
public class ExitUtil {

	public interface ExitDoneListener {
		void onDone();
	}

	private final Context ctx;
	private final String message;
	private ExitDoneListener listener;
	private ProgressDialog dialog;

	public ExitUtil(Context ctx) {
		this(ctx, "正在退出...");
	}

	public ExitUtil(Context ctx, String message) {
		this.ctx = ctx;
		this.message = message;
	}

	public void setExitDoneListener(ExitDoneListener listener) {
		this.listener = listener;
	}

	public void exitClear(long userId) {
		dialog = CommonProgressDialog.createCommonProgressDialog(ctx, dialog, message);
		RequestParams params = new RequestParams();
		params.put("userId", String.valueOf(userId));
		params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(ctx));
		// 服务器是否成功都照常退出
		SeuHttpClient.getShortClient().post(Urls.SERIAL_UNBINDDEVICE, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				SeuLogUtil.error("ExitUtil", "unBindDevice " + statusCode);
			}

			@Override
			public void onFinish() {
				clear(true);
			}
		});
	}

	public void offlineRelogExitClear(long userId) {
		dialog = CommonProgressDialog.createCommonProgressDialog(ctx, dialog, message);
		clear(false);
	}

	private void clear(boolean wipeUserData) {
		XMPPManager.getInstance().disconnect();
		PreferenceUtil pref = PreferenceUtil.getInstance(ctx);
		pref.savePersistSys("login_user", "");
		pref.savePersistSys(SeuMobileUtil.USER_PASSWORD, "");
		pref.clearCacheUser();
		if (wipeUserData) {
			// 下次登录时清空通讯录、好友等表（见 LoginActivity）
			pref.clearPersistUser();
			pref.clearCacheSys();
			MainActivity.isKick = true;
		}
		pref.savePersistSys("NEED_REFRESH_INDEX", true);
		SeuMobileUtil.clearCurrentUser();
		LoginService.getInstance().clearAuth();
		SeuHttpClient.getClient().cookieStore().clear();
		CookieSyncManager.createInstance(ctx);
		CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
		MNotification.clearNotification(ctx);
		MessageSaveUtil.setCurrentConversation("", "");
		MainActivity.isLogin = false;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (listener != null) {
			listener.onDone();
		}
	}
}
