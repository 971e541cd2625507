/*
 * Logs the current user in to the server and keeps that login valid for a limited time. It turns
 * the JSON cookie list returned in the ssoCookie response header into cookies, and it installs
 * them in both the shared async HTTP client and the WebView CookieManager. doLogin is the
 * interactive path, using a username and password. tryLoginWithSerial is a blocking re-login that
 * uses the serial number and the saved password; checkAuth runs it on a background thread once the
 * cached auth has lapsed. AUTH_STATUS and VALID_TIME form a time-limited flag, and isAuthing stops
 * a second check from starting while one is running.
 */
package com.minonix.iportal.service;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {

	private static final String SSO_COOKIE = "ssoCookie";
	private static final LoginService instance = new LoginService();


	/**
	 * A separate blocking client used only by tryLoginWithSerial, which gives it the shared
	 * client's cookie store before each request so both clients see one session.
	 */
	private DefaultHttpClient httpClient = new DefaultHttpClient();
	/**
	 * Trusted only until VALID_TIME, a wall-clock time in milliseconds; checkAuth clears it once
	 * that time has passed.
	 */
	private boolean AUTH_STATUS;
	private boolean isAuthing;
	private long VALID_TIME;



	/**
	 * Result codes from tryLoginWithSerial: the 20xxx values are copied from the loginErrCode
	 * header of a 401 response, "-1" marks an exception, and NO_USER marks a missing current user.
	 */
	public static final String NETWORK_ERROR = "-1";
	public static final String  ACCOUNT_OR_PASSWORD_ERROR = "20001";
	public static final String  ACCOUNT_DISABLED = "20002";
	public static final String  NO_USER = "20000";
	public static final String  FIRST_LOGIN_AUTH = "20003";
	public static final String  ACCOUNT_STOP_USING = "20004";
	public static final String  ACCOUNT_FORBIDDEN = "20005";
	public static final String  ACCOUNT_SUCCESS_CODE = "200";
	
	/**
	 * Passed as the status code to the caller's onFailure when no push registration id exists; in
	 * that case no request is sent.
	 */
	public static final int   PUSH_REGISTER_ERROR = -10;
	
	public static final String LOGIN_ERR_CODE = "loginErrCode";
	public static final String  LOGIN_ACTION_URL = "actionUrl";



	
	public static LoginService getInstance() {
		return instance;
	}

	public void clearAuth() {
		AUTH_STATUS = false;
		VALID_TIME = 0;
	}

	public void enableAuth() {
		AUTH_STATUS = true;
		// A login at time t stays valid until t + AUTH_VALID_TIME ms.
		VALID_TIME = System.currentTimeMillis() + SettingManager.AUTH_VALID_TIME;
	}

	/**
	 * Answers through the callback, or through a no-op handler when the callback is null. The
	 * answer is true at once if auth is still valid, and false at once if there is no user or a
	 * check is already running. Otherwise it comes after a background serial login, and then on
	 * the main thread.
	 */
	public void checkAuth(final LoginHandler callback) {
		LoginHandler tempHandler = callback;

		// 如果callback传递进去为空，默认设置一个callback
		if (tempHandler == null) {
			tempHandler = new LoginHandler() {
				@Override
				public void loginBack(boolean isValid) {

				}
			};
		}

		final User currentUser = SeuMobileUtil.getCurrentUser();

		// 如果当前用户为空，也标识authStatus 为false
		if (currentUser == null) {
			Toast
                    .makeText(
                            SeuMobileUtil.getContext(),
                            "未登录或登录身份失效，请重新登录。",
                            Toast.LENGTH_SHORT).show();
			tempHandler.loginBack(false);
			return;
		} else {
			// 认证已过期则失效
			if (AUTH_STATUS) {
				// Expiry is applied lazily here, so a stale flag still reads true until some check
				// runs.
				if (System.currentTimeMillis() > VALID_TIME)
					AUTH_STATUS = false;
			}
			if (AUTH_STATUS) {
				tempHandler.loginBack(true);
			} else {
				// A second caller during a running login gets false at once rather than waiting
				// for that login's result.
				if (isAuthing) {
					tempHandler.loginBack(false);
					return;
				}
				isAuthing = true;

				final LoginHandler finalHandler = tempHandler;
				AsyncUtil.execute(new Runnable() {

					@Override
					public void run() {
						try {
							// The silent flag stops tryLoginWithSerial from showing its own
							// toasts; the message shown is picked below instead.
							final String returnCode = tryLoginWithSerial(true);
							AsyncUtil.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									// The success test reads AUTH_STATUS, which enableAuth sets
									// inside tryLoginWithSerial on a 200 response, rather than the
									// return code.
									if (AUTH_STATUS) {
										finalHandler.loginBack(true);
									} else {
										// These literals are the values of
										// ACCOUNT_OR_PASSWORD_ERROR, ACCOUNT_DISABLED and NO_USER.
										if ("20001".equals(returnCode)
												|| "20002".equals(returnCode)
												|| "20000".equals(returnCode)) {
											Toast
													.makeText(
															SeuMobileUtil
																	.getContext(),
															"登录身份失效，请重新登录。",
															Toast.LENGTH_SHORT)
													.show();
										} else if (NETWORK_ERROR.equals(returnCode)) {
											Toast
													.makeText(
															SeuMobileUtil
																	.getContext(),
															"无法连接到服务器",
															Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast
													.makeText(
															SeuMobileUtil
																	.getContext(),
															"无法登录到统一身份认证，请稍后再试。",
															Toast.LENGTH_SHORT)
													.show();
										}
										finalHandler.loginBack(false);
									}
								}
							});
						} finally {
							// The finally block clears the flag even if an error escapes, so a
							// later check can start.
							isAuthing = false;
						}
					}
				});
			}
		}
	}




	// //////////////////////////////////////////////////////////////////////////////
	// /////////////////// 调用AsyncHTTPCLIENT进行登录
	// /////////////////////////////

	public void doLogin(String username, String password,
			final AsyncHttpResponseHandler handler) {
		// The shared store is emptied so the login request carries no earlier session's cookies.
		CookieStore client = SeuHttpClient.getClient().cookieStore();
		client.clear();
		final Context context = SeuMobileUtil.getContext();
		final RequestParams params = new RequestParams();
		params.put("serialNo", getSerial());
		params.put("username", username);
		params.put("password", password);
		String registrationID = JPushInterface.getRegistrationID(context);
		if (registrationID==null ||registrationID.length()==0) {
			handler.onFailure(PUSH_REGISTER_ERROR, null, null, null);
			return;//注册失败
		}
		params.put("apnsKey", registrationID);
		params.put("deviceName", SeuMobileUtil.getPhoneModel());
		params.put("name", SeuMobileUtil.getPhoneModel());
		params.put("code", "2");
		params.put("appName", "teacher");
		SeuHttpClient.getClient().post(Urls.MI_Login_URL, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (statusCode == 200) {
							// Success needs both status 200 and an ssoCookie header; if the header
							// is missing, the caller gets a failure carrying status 200.
							String ssoCookieJson = getHeader(headers, SSO_COOKIE);
							String userPwd = getHeader(headers, "userPwd");
							
							if (ssoCookieJson == null) {
								Log.w("doLogin", "statusCode:" + statusCode
										+ "headers:" + Arrays.toString(headers)
										+ "\nbody:"
										+ new String(responseBody,Charset.forName("UTF-8")));
								handler.sendFailureMessage(statusCode, headers,
										responseBody, null);
								return;
							}
							// The userPwd header value is stored as USER_PASSWORD, and
							// tryLoginWithSerial later sends it as the password.
							PreferenceUtil.getInstance(context).savePersistSys(SeuMobileUtil.USER_PASSWORD, userPwd);
							//返回成功
							List<Cookie> temp = parseCookie(ssoCookieJson, getUrlHost(Urls.MI_Login_URL));
							setCookies(temp);
							// Cookies are installed before auth is enabled and before the caller
							// hears of success.
							enableAuth();// 成功才会启用
							handler.sendSuccessMessage(statusCode, headers,
									responseBody);
						} else {
							handler.sendFailureMessage(statusCode, headers,
									responseBody, null);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// A 401 with FIRST_LOGIN_AUTH still installs any session cookies sent
						// before the failure is reported.
						if (statusCode == 401) {
							String loginErrCode = getHeader(headers,LOGIN_ERR_CODE); 
							if (FIRST_LOGIN_AUTH.equals(loginErrCode)) {
								String ssoCookieJson = getHeader(headers,SSO_COOKIE); 
								if (ssoCookieJson != null) {
									List<Cookie> temp = parseCookie(ssoCookieJson, null);
									setCookies(temp);
								}
							}
						}
						handler.sendFailureMessage(statusCode, headers,
								responseBody, error);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Forwards completion to the caller after both success and failure.
						handler.sendFinishMessage();
					}

				});

	}

	public List<Cookie> parseCookie(String ssoCookieJson, String host) {
		// URL_IDS_LOGIN holds several URLs separated by '|'. For "x|y", the host of x becomes the
		// domain of any cookie that has none.
		String siteUrl = Urls.URL_IDS_LOGIN.split("\\|")[0];
		String defaultHost = getUrlHost(siteUrl);
		List<Cookie> temp = new ArrayList<Cookie>();
		if (ssoCookieJson != null) {
			try {
				// The expected format is an array of objects with cookieName, cookieValue,
				// cookieDomain and cookiePath. A missing key throws, which ends parsing and
				// returns the cookies read up to that point.
				JSONArray cookies = new JSONArray(ssoCookieJson);
				for (int i = 0; i < cookies.length(); i++) {
					JSONObject jsonObject = cookies.getJSONObject(i);
					BasicClientCookie cookie = new BasicClientCookie(
							jsonObject.getString("cookieName"),
							jsonObject.getString("cookieValue"));
					String domain = jsonObject.getString("cookieDomain");
					if ((domain == null) || (domain.trim().length() == 0)) {
						domain = defaultHost;
					}
					cookie.setDomain(domain);
					cookie.setPath(jsonObject.getString("cookiePath"));
					temp.add(cookie);
				}
			} catch (JSONException e) {
				Log.w("doLogin", "bad sso cookie: " + ssoCookieJson);
				e.printStackTrace();
			}
		} else {
			Log.w("doLogin", "login header is null, no ssoCookie header");
		}
		return temp;
	}

	/**
	 * Keeps the cookies whose domain is a suffix of the URL's host. A malformed URL gives an empty
	 * list.
	 */
	private List<Cookie> findCookie(String miUrl, List<Cookie> cookies) {
		List<Cookie> temp = new ArrayList<Cookie>();

		URL url = null;
		try {
			url = new URL(miUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url != null) {
			for (Cookie cookie : cookies) {

				String host = url.getHost();
				if (host.endsWith(cookie.getDomain())) {
					temp.add(cookie);
				}
			}
		}

		return temp;
	}

	/**
	 * Names are matched exactly, case included, and the first match wins; null headers or no match
	 * give null.
	 */
	private String getHeader(Header[] headers, String key) {
		if (headers != null) {
			for (Header header : headers) {
				if (header.getName().equals(key)) {
					return header.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Makes a blocking network call, so it must run off the main thread. It returns "200" on
	 * success, the loginErrCode on 401 (null if that header is absent), "400" for any other
	 * status, NO_USER when there is no user and "-1" on an exception.
	 */
	public String tryLoginWithSerial(final boolean silence) {
		String statusCode = "400";
		Context context = SeuMobileUtil.getContext();
		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			return NO_USER;
		}
		try {
			// Sharing the store lets the cookies set here reach the async client and its requests.
			httpClient.setCookieStore(SeuHttpClient.getClient().cookieStore());
			HttpPost post = new HttpPost(Urls.Serial_Login);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("serialNo", getSerial()));
			params.add(new BasicNameValuePair("username", SeuMobileUtil
					.getCurrentUser().getLoginName()));		
			params.add(new BasicNameValuePair("password",PreferenceUtil.getInstance(context).queryPersistSysString(SeuMobileUtil.USER_PASSWORD)));
			
			Log.d("tryLoginWithSerial", Urls.Serial_Login);
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse execute = httpClient.execute(post);
			String responseText = EntityUtils.toString(execute.getEntity());
			Log.i("tryLoginWithSerial", responseText);

			if (200 == execute.getStatusLine().getStatusCode()) {
				statusCode="200";// 成功
				String ssoCookieJson = getHeader(execute.getAllHeaders(),
						SSO_COOKIE);
				List<Cookie> temp = parseCookie(ssoCookieJson,
						getUrlHost(Urls.Serial_Login));
				setCookies(temp);

				enableAuth();
			} else {
				Log.d("cookie", httpClient.getCookieStore().getCookies()
						.toString());
				Log.d("tryLoginWithSerial", "login failure!");
				SeuLogUtil.error("tryLoginWithSerial", execute.getStatusLine()
						+ Arrays.toString(execute.getAllHeaders()));
			}

			if (401 == execute.getStatusLine().getStatusCode()) {
				String loginErrCode = getHeader(execute.getAllHeaders(),LOGIN_ERR_CODE);
				statusCode=loginErrCode;
				if (ACCOUNT_OR_PASSWORD_ERROR.equals(loginErrCode)) {
					// A wrong password or a disabled account wipes the stored user data and the
					// XMPP connection, so the user must log in again by hand.
					clearUser();
					if (!silence)
						toast(null);
				}
				if (ACCOUNT_DISABLED.equals(loginErrCode)) {
					clearUser();
					if (!silence)
						toast(null);
				}

			}
		} catch (Exception e) {
			if (!silence) {
				toast("无法连接到服务器");
			}
			// "-1" is NETWORK_ERROR, which checkAuth turns into the cannot-connect message.
			statusCode="-1";
			SeuLogUtil.error("tryLoginWithSerial", e.getMessage(), e);
		}
		return  statusCode;
	}

	/**
	 * A null message falls back to a default hint. The toast is posted to the main thread because
	 * tryLoginWithSerial calls this from a worker thread.
	 */
	private void toast(final String msg) {
		AsyncUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				String hintString = msg;
				if (hintString == null) {
					hintString = "登录状态失效，请重新登录";
				}
				Toast.makeText(SeuMobileUtil.getContext(), hintString,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void clearUser() {
		Context context= SeuMobileUtil.getContext();
		PreferenceUtil.getInstance(context).savePersistSys("login_user", "");
		PreferenceUtil.getInstance(context).clearPersistUser();
		PreferenceUtil.getInstance(context).clearCacheUser();
		PreferenceUtil.getInstance(context).clearCacheSys();
		SeuMobileUtil.clearCurrentUser();
		XMPPManager.getInstance().disconnect();
		MainActivity.isLogin=false;
		MainActivity.isKick=true;
	}

	/**
	 * Returns "" for a null or malformed URL instead of throwing.
	 */
	private String getUrlHost(String urlStr) {
		if (urlStr == null)
			return "";
		URL url;
		try {
			url = new URL(urlStr);
			return url.getHost();
		} catch (MalformedURLException e) {

			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Marks every cookie already in the store as non-secure. It then adds each new cookie to the
	 * store and sets it in CookieManager once per IDS login URL, and finally syncs so the WebView
	 * sees the cookies.
	 */
	public void setCookies(List<Cookie> cookies) {
		// 0.首先拷贝cookie
		CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();
		Log.d("allCookies:", cookieStore.getCookies().toString());
		copyCookies(cookieStore);

		// 1.先设置cookie
		Log.d("setCookies:", cookies.toString());
		List<Cookie> allCookies = new ArrayList<Cookie>(cookies.size());
		allCookies.addAll(cookies);
		CookieManager cookieManager = SeuMobileUtil.getCookieManager();
		String[] idsUrls = Urls.URL_IDS_LOGIN.split("\\|");
		for (String urlStr : idsUrls) {
			try {
				// The URL is built only to log a malformed entry; cookies are still set for that
				// entry's string.
				new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			for (Cookie cookie : allCookies) {
				cookieStore.addCookie(cookie);
				String newCookie = buildCookie(cookie);
				cookieManager.setCookie(urlStr, newCookie);
			}
		}
		CookieSyncManager.getInstance().sync();
		Log.d("allCookies:", cookieStore.getCookies().toString());
	}

	private void copyCookies(CookieStore cookieStore) {
		List<Cookie> cookies = cookieStore.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The cast assumes every stored cookie is a BasicClientCookie; any other type
				// throws ClassCastException.
				BasicClientCookie bc = (BasicClientCookie) cookie;
				bc.setSecure(false);
			}
		}
	}

	/**
	 * 将cookie拼接str
	 * 
	 * @param cookie
	 * @return
	 */
	private String buildCookie(Cookie cookie) {
		// For name a, value b, version 0, domain d and path / the result is "a=b; Domain=d;
		// Path=/; Version=0"; for version 1 the value is quoted.
		StringBuilder sb = new StringBuilder();
		sb.append(cookie.getName());
		sb.append("=");
		if (cookie.getVersion() == 1) {
			sb.append("\"");
			sb.append(cookie.getValue());
			sb.append("\"");
		} else {
			sb.append(cookie.getValue());
		}
		sb.append("; Domain=");
		sb.append(cookie.getDomain());
		sb.append("; Path=");
		sb.append(cookie.getPath());
		sb.append("; Version=");
		sb.append(cookie.getVersion());
		return sb.toString();
	}

	/**
	 * A URL matches a login URL exactly or with a query string appended: "X?t=1" matches X, while
	 * "X/y" does not.
	 */
	public boolean isLoginUrl(String url) {
		if (url == null)
			return false;

		String[] idsUrls = Urls.URL_IDS_LOGIN.split("\\|");
		for (String urlstr : idsUrls) {
			if (urlstr.equals(url)) {
				return true;
			}
			if (url.startsWith(urlstr + "?")) {
				return true;
			}
		}
		return false;

	}

	public String getSerial() {
		Context context = SeuMobileUtil.getContext();
		String serial = SeuMobileUtil.getUserSerialNo(context);
		Log.d("getSerial:", serial);
		return serial;
	}

	/**
	 * Clears both the async client's store and the WebView cookies; CookieSyncManager is created
	 * before CookieManager is used.
	 */
	public void clearCookie() {
		SeuHttpClient.getClient().cookieStore().clear();
		CookieSyncManager.createInstance(SeuMobileUtil.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * 
	 * @说明 登录结果回调接口
	 */
	public static interface LoginHandler {
		/**
		 * 登录回调
		 * 
		 * @param isValid
		 *            登录是否可用
		 */
		void loginBack(boolean isValid);
	}
}
