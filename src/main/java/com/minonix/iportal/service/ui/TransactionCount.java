/*
 * Looks up an app's pending-item count. A per-user preference cache is checked first; on a miss,
 * the count is requested from the app's count URL with signed parameters and then cached. The
 * callback receives a value on every path except when no user is logged in, where it is never
 * called.
 */
package com.minonix.iportal.service.ui;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.common.CallBack;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取应用待办事宜数量
 */
public class TransactionCount {

	private static final String KEY_PREFER = "TransactionCount";

	private Context context;

	private TransactionCount(Context context) {
		this.context = context;
	}

	/**
	 * Returns a new object on each call; nothing is shared between instances beyond the context
	 * they hold.
	 */
	public static TransactionCount getInstance(Context context) {
		return new TransactionCount(context);
	}

	/**
	 * 保存待办数量
	 * 
	 * @param app
	 *            应用
	 * @param count
	 *            待办数量
	 */
	public void saveNoticeCount(MicroApp app, int count) {
		PreferenceCache hisCache = PreferenceCache.getInstance(context);

		// The key is the prefix plus the app id; for example, app id 7 gives "TransactionCount7".
		// The count is stored as a string.
		hisCache.saveUserCache(KEY_PREFER + app.getId(), count + "",
				300000); // 缓存count
	}

	/**
	 * 获取当前应用的待办数量
	 * 
	 * @param app
	 * @param result
	 */
	public void getNoticeCount(final MicroApp app,
			final CallBack.ValueResultCallBack<Integer> result) {
		if (SeuMobileUtil.getCurrentUser() == null) {
			return;
		}
		// 从缓存中获取
		PreferenceCache hisCache = PreferenceCache.getInstance(context);
		String transactionCount = hisCache.getUserCache(KEY_PREFER + app.getId());
		// A cache hit answers synchronously, before any network request.
		if (transactionCount != null) {
			// 从缓存中取
			result.onResult(Integer.valueOf(transactionCount));
		} else {
			// 从服务器获取待办数量，并写入缓存
			String transactionUrl = app.getTransactionCountUrl();
			// Apps with no count URL get 0 without a request or a cache write.
			if (transactionUrl == null) {
				// 应用不存在待办栏目
				result.onResult(0);
			} else {
				// 构造url
				ParameterMap param = SeuMobileUtil.buildSignUrlParam(context, app);

				SeuHttpClient.getClient().get(
						String.format("%s?%s", transactionUrl, param),
						new RequestParams(),
						new SudyJsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject jsonObject) {
								if (jsonObject != null) {
									try {
										int count = jsonObject
												.getInt("transactionCount");
										saveNoticeCount(app, count);
										result.onResult(count);
										return;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								// Reached when the body is null or has no integer
								// transactionCount; 0 is returned and nothing is cached, so the
								// next call asks the server again.
								result.onResult(0);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								// Failures also report 0 without caching, so later calls retry the
								// request.
								result.onResult(0);
							}

						});
			}
		}
	}
}
