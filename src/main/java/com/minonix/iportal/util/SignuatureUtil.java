/*
 * Obtains a Wi-Fi signature string for the current user and caches it in persistent preferences
 * for 30 seconds. checkSignature returns a fresh cached value without network access. Otherwise it
 * posts the user's id, uxid, app group, device and Wi-Fi IP to the signature endpoint. On result
 * "1" it combines the returned fields with local ones into a ParameterMap, saves its string form
 * and reports it. Every outcome reaches the caller through the Result callback as a CommonResult
 * coded SUCCESS, ERROR or CANCEL.
 */
package com.minonix.iportal.util;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.ParameterMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SignuatureUtil {

	/**
	 * The key is per user; userId 15 gives "wifi.signature_15".
	 */
	private static final String PREFER_KEY = "wifi.signature_";

	private static void saveSignature(long userId, String signature) {
		String key = PREFER_KEY + userId;
		long time = System.currentTimeMillis();
		// Stores the signature, then "_", then the save time in milliseconds; getSignature splits
		// at the last underscore, so the signature itself may contain underscores.
		String value = signature + "_" + time;
		PreferenceUtil.getInstance(SeuMobileUtil.getContext())
				.savePersistSys(key, value);
	}

	private static String getSignature(long userId) {
		String key = PREFER_KEY + userId;
		long time = System.currentTimeMillis();
		String value = PreferenceUtil.getInstance(SeuMobileUtil.getContext())
				.queryPersistSysString(key);
		String signature = null;
		if (value != null && value.length() != 0) {
			int n =value.lastIndexOf("_");
			signature = value.substring(0, n);
			long v = Long.valueOf(value.substring(n+1));
			// Valid while now is at most the save time plus 30000 ms; for example, saved at 1000
			// it is returned at 31000 and gives null at 31001. An absent or empty value also gives
			// null.
			if(time<=v+30*1000){
				//30 秒以内有效
				return signature;
			}
		}
		return null;
	}
	
	
	/**
	 * Without a current user, ERROR "no user" is reported at once; a cached signature is reported
	 * as SUCCESS at once with no request.
	 */
	public static void checkSignature(final Result<CommonResult> result){
		final User user=SeuMobileUtil.getCurrentUser();
		if(user==null){
			CommonResult ret =new CommonResult(CommonResult.ERROR, "no user");
			result.onResult(ret);
			return ;
		}
		String sign=getSignature(user.getId());
		if(sign!=null){
			CommonResult ret =new CommonResult(CommonResult.SUCCESS, "");
			ret.value=sign;
			result.onResult(ret);
			return ;
		}
		RequestParams params = new RequestParams();
		params.put("userId", user.getId());
		params.put("uxid", user.getUxid());
		final String group = SystemConfigUtil.getInstance(
				SeuMobileUtil.getContext()).getAppOpenType();
		params.put("group", group);
		params.put("device", user.getDevice());
		final String ip=NetWorkHelper.getWifiIp(SeuMobileUtil.getContext());
		params.put("ip",ip);
		Log.d("checkSignature", params.toString());
		SeuHttpClient.getClient().post(Urls.WIFI_SIGNATURE, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						 // Starts as ERROR, so a null response, a result other than "1" or a JSON
						 // error all report ERROR with an empty message.
						 CommonResult ret =new CommonResult(CommonResult.ERROR, "");
						if (response != null) {
							try {
								String r = response.getString("result");
								if (r.equals("1")) {
									JSONObject data = response
											.getJSONObject("data");
									ParameterMap map = new ParameterMap("&");
									map.putParameter("iportal.uxid", user.getUxid());
									map.putParameter("iportal.uid", data.getString("iportal.uid"));
									map.putParameter("iportal.group", group);
									map.putParameter("iportal.device",user.getDevice());
									map.putParameter("iportal.timestamp", data.getString("iportal.timestamp"));
									map.putParameter("iportal.nonce", data.getString("iportal.nonce"));
									map.putParameter("iportal.ip",ip);
									map.putParameter("iportal.signature3", data.getString("iportal.signature3"));
									
									// This string form is both what is cached and what the caller
									// receives in value.
									String signature = map.toString();
									
									saveSignature(user.getId(),signature);
									ret=new CommonResult(CommonResult.SUCCESS, ""); 
									ret.value=signature;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						result.onResult(ret);
					}

					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						// A transport failure reports ERROR carrying the throwable's text, or an
						// empty message when there is none.
						CommonResult ret =new CommonResult(CommonResult.ERROR,throwable==null?"":throwable.toString());
						result.onResult(ret);
					}

					@Override
					public void onCancel() {
						super.onCancel();
						 CommonResult ret =new CommonResult(CommonResult.CANCEL, "");
						result.onResult(ret);
					}
				});
	}
	
	/**
	 * Outcome passed to Result callbacks; value is set only on success, to the signature string.
	 */
	public static class CommonResult{
		
		public static final int SUCCESS=0;
		public static final int ERROR=1;
		public static final int CANCEL=-1;
		public int code;
		public String msg;
		public Object value;
		public CommonResult(int _code,String _msg){
			code=_code;
			msg=_msg;
		}
	}
	
	public interface Result<T>{

		void onResult(T result);

	}
}
