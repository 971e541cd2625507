/*
 * Asks the Wi-Fi gateway for the user's state in two async steps. SignuatureUtil.checkSignature
 * produces a signed query, then a GET goes to Urls.Wifi_State with it. Every outcome reaches the
 * caller's result exactly once as a CommonResult: signature failure, parse success or error, HTTP
 * failure, or cancel.
 */
package com.minonix.iportal.service.net;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.SignuatureUtil.CommonResult;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校园 Wi-Fi 认证网关的查询。
 */
public class WifiService {

	/**
	 * 查询当前用户的上网状态（Urls.Wifi_State，带签名）。成功时 result.code 为 SUCCESS，
	 * result.value 为 WifiResponse；签名或请求失败时为 ERROR（或 CANCEL）。
	 */
	public void getInfo(final SignuatureUtil.Result<CommonResult> result) {
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<CommonResult>() {
			@Override
			public void onResult(CommonResult sign) {
				// A failed signature result is handed to the caller unchanged, and no request is
				// made.
				if (sign.code != CommonResult.SUCCESS) {
					result.onResult(sign);
					return;
				}
				// The signature value's text is appended after "?" as the whole query string,
				// unchanged.
				String url = String.format("%s?%s", Urls.Wifi_State, sign.value.toString());
				SeuHttpClient.getClient().get(url, new RequestParams(), new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						CommonResult ret;
						try {
							ret = new CommonResult(CommonResult.SUCCESS, "");
							// A null body or a missing reply_code makes parse throw, so the caller
							// gets ERROR with the exception text instead of SUCCESS.
							ret.value = WifiResponse.parse(response);
						} catch (JSONException e) {
							ret = new CommonResult(CommonResult.ERROR, e.toString());
						}
						result.onResult(ret);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// With no throwable, the status code alone is the message, e.g. "500".
						result.onResult(new CommonResult(CommonResult.ERROR,
								throwable == null ? "" + statusCode : throwable.toString()));
					}

					@Override
					public void onCancel() {
						super.onCancel();
						result.onResult(new CommonResult(CommonResult.CANCEL, ""));
					}
				});
			}
		});
	}

	/**
	 * 网关应答 {reply_code, reply_msg, userinfo}（这里读 reply_code 和上网开始时间）；reply_code 0 表示已上网。
	 */
	public static class WifiResponse {
		private int reply_code;
		private UserInfo userinfo;

		static WifiResponse parse(JSONObject json) throws JSONException {
			if (json == null) {
				throw new JSONException("no reply");
			}
			WifiResponse response = new WifiResponse();
			// getInt throws when reply_code is missing or not a number, which onSuccess turns into
			// ERROR.
			response.reply_code = json.getInt("reply_code");
			// userinfo is optional; without it getUserinfo returns null.
			JSONObject info = json.optJSONObject("userinfo");
			if (info != null) {
				// A missing acctstarttime reads as 0. Otherwise seconds become milliseconds: 90
				// becomes 90000.
				response.userinfo = new UserInfo();
				// the gateway sends seconds
				response.userinfo.acctstarttime = info.optLong("acctstarttime") * 1000;
			}
			return response;
		}

		public int getReply_code() {
			return reply_code;
		}

		public UserInfo getUserinfo() {
			return userinfo;
		}
	}

	public static class UserInfo {
		private long acctstarttime;

		/** 本次上网的开始时间（毫秒） */
		public long getAcctstarttime() {
			return acctstarttime;
		}
	}
}
