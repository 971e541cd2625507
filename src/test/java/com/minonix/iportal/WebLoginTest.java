/*
 * Drives the web login end to end against a fake portal: setUp builds an ImLogin whose app driver
 * and portal every test uses, and tearDown closes every screen before stopping it. loginPage sets
 * the portal's login type, walks a new install to the main screen and taps the messages tab, then
 * returns the web view that fills the login activity. Each test then plays the page's part. It
 * sends the page's form with post and reads the answers with body. It calls the JavaScript object
 * the activity registered, then checks what the app stores in its persistent preferences and what
 * it asks of the portal.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;

/**
 * The web logins of schools whose config names loginType OAuth or WebView: the messages tab opens
 * OauthLoginActivity, whose web view shows the portal's login page; the page, once the user has
 * logged in on it, calls the object the activity registered (myLoginJsCall.closeWindow for OAuth,
 * the bridge's WindowService.closeWindow for WebView), and the app takes over the session.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
	/**
	 * A fresh harness for each test; its app driver, portal and IM server are read by every helper
	 * below.
	 */
	private ImLogin im;
	private Application app;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		try {
			// closeAll runs inside try so that im.stop still runs when closing the screens throws,
			// and no harness is left running into the next test.
			MainTabsTest.closeAll(im.app);
		} finally {
			im.stop();
		}
	}

	/** From a new install, where the portal's config names the login type, to the login screen that the messages tab opens. */
	private WebView loginPage(String loginType) {
		AppDriver d = im.app;
		im.portal.loginType(loginType);
		MainTabsTest.toMainScreen(d);
		d.click(R.id.msg_footer);
		// The tab's screen change happens asynchronously, so the driver runs until the current
		// activity is the login screen before its views are read.
		d.runUntil("the login screen", () -> d.current() instanceof OauthLoginActivity, 20000);
		// The web view is taken as the first child of android.R.id.content, the view the activity
		// set as its content; any other view there makes the cast throw.
		return (WebView) ((ViewGroup) d.current().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** What the login page's form sends (to the page's own address); returns the answer's connection. */
	static HttpURLConnection post(String pageUrl, String form) throws Exception {
		// The form goes to the very address the web view loaded, query string included, so the
		// portal sees the same serialNo and os parameters the page would.
		HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		// Asking for the response code sends the request and reads the answer's headers before the
		// connection is returned, so callers can read headers such as ssoCookie at once.
		c.getResponseCode();
		return c;
	}

	static String body(HttpURLConnection c) throws Exception {
		// Answers with status 400 and above carry their body on the error stream, where
		// getInputStream would throw; either way the body can be read.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1; decoding as UTF-8 only after all bytes
		// are in keeps a multi-byte character whole even if it is split across two reads.
		for (int n; (n = in.read(buf)) != -1;) {
			all.write(buf, 0, n);
		}
		return all.toString("UTF-8");
	}

	private String pref(String key) {
		// Login state is read from the persistent system preferences; the tests compare it with an
		// empty string to mean that nobody is logged in.
		return PreferenceUtil.getInstance(app).queryPersistSysString(key);
	}

	@Test
	public void oauthPageHandsTheSessionToTheApp() throws Exception {
		WebView web = loginPage("OAuth");
		String url = shadowOf(web).getLastLoadedUrl();
		String serial = SeuMobileUtil.getUserSerialNo(app);
		// The login address carries this device's serial number and os=android at its start and
		// the push registration id at its end, so both ends are checked rather than the whole
		// string.
		assertTrue(url, url.startsWith(Urls.MI_Login_URL + "?serialNo=" + serial + "&os=android&"));
		assertTrue(url, url.endsWith("&apnsKey=" + cn.jpush.android.api.JPushInterface.getRegistrationID(app)));
		// The OAuth page reaches the app through this registered name; the casts below require the
		// activity's own inner JsInterface type.
		Object bridge = shadowOf(web).getJavascriptInterface("myLoginJsCall");

		// a failed login on the page leaves the app logged out
		((OauthLoginActivity.JsInterface) bridge).closeWindow("0", "");
		// Running the driver for 500 ms lets any reaction to the failed hand-over happen before
		// the check that no user was stored.
		im.app.run(500);
		assertEquals("", pref("login_user"));

		// the page's form logs in; its script hands over the session cookies
		HttpURLConnection login = post(url, "username=teacher01&password=Pass1234");
		assertEquals(200, login.getResponseCode());
		// The portal's answer carries the session in its ssoCookie header, which is URL-encoded
		// before closeWindow receives it.
		String cookies = URLEncoder.encode(login.getHeaderField("ssoCookie"), "UTF-8");
		((OauthLoginActivity.JsInterface) bridge).closeWindow("1", cookies);
		// The user is stored some time after the hand-over, so the test waits for a non-empty
		// login_user before parsing it as JSON.
		im.waitFor("the user", () -> pref("login_user").length() > 0);
		JSONObject user = new JSONObject(pref("login_user"));
		assertEquals("10001", user.getString("userId"));
		assertEquals("teacher01", user.getString("loginName"));
		assertTrue(MainActivity.isLogin);
		// then the first login's default apps (the user's own ones too); the login screen is gone and says so
		defaultAppsInstalled();
		assertTrue(loginCast());
		// the session works for the app's own requests: alert settings, the device record
		im.waitFor("the alert setting", () -> "1".equals(PreferenceUtil.getInstance(app).queryPersistUserString("msgVoiceConfig")));
		// Exactly one saveUserMobile.mo call, carrying the user's id, shows that the handed-over
		// session reached the app's own requests.
		im.waitFor("the device record", () -> im.portal.saved("/mobile/saveUserMobile.mo").size() == 1);
		assertEquals("10001", im.portal.saved("/mobile/saveUserMobile.mo").get(0).get("userId"));
	}

	private void defaultAppsInstalled() {
		// final so that the lambda below can capture the DAO.
		final Dao<MicroApp, Long> apps;
		try {
			apps = DBHelper.getInstance(app).getMicroAppDao();
		} catch (SQLException e) {
			// SQLException is checked and cannot leave this helper's signature; wrapping it in
			// AssertionError fails the test and keeps the cause.
			throw new AssertionError(e);
		}
		// Both must hold: app 101 present in the local table and the main screen back in front,
		// which shows the login screen has closed.
		im.waitFor("the default apps", () -> apps.queryForId(101L) != null && im.app.current() instanceof MainActivity);
	}

	private boolean loginCast() {
		// Robolectric records every broadcast sent on the application's shadow; any one of them
		// with the LoginCast action counts.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.minonix.iportal.LoginCast".equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** The page's iPortal.exec("WindowService", "closeWindow", {result}) through the bridge. */
	private static void closeWindow(WebView page, String result) throws Exception {
		((JsInterface) shadowOf(page).getJavascriptInterface("_suAndroidCall")).exec(new JSONObject()
				.put("service", "WindowService").put("action", "closeWindow").put("callback", "iPortal._cb.c1")
				.put("params", new JSONObject().put("result", result)).toString());
	}

	@Test
	public void webViewPageLogsInThroughTheBridge() throws Exception {
		WebView web = loginPage("WebView");
		// The WebView login type must get a SeuWebView; closeWindow reaches the page through that
		// view's _suAndroidCall bridge.
		assertTrue(web instanceof SeuWebView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Urls.MI_LOGIN_URL_WEB + "?serialNo=" + SeuMobileUtil.getUserSerialNo(app) + "&os=android&"));
		// A plain GET of the same address shows that the portal serves a login form there before
		// any hand-over.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(body(page).contains("<form"));

		// a wrong password: the page hands over its failure, the login screen stays
		String failed = body(post(url, "username=teacher01&password=wrong"));
		// The answer to the wrong password is handed over unchanged as the result, just as the
		// page would pass it.
		closeWindow(web, failed);
		im.app.run(300);
		// The failure shows only a toast; 300 ms of running gives the activity time to raise it.
		assertEquals("登录失败。", ShadowToast.getTextOfLatestToast());
		// a page that breaks hands over no JSON
		closeWindow(web, "<html>");
		im.app.run(300);
		assertTrue(im.app.current() instanceof OauthLoginActivity);
		assertEquals("", pref("login_user"));

		String result = body(post(url, "username=teacher01&password=Pass1234"));
		closeWindow(web, result);
		im.waitFor("the user", () -> pref("login_user").length() > 0);
		assertEquals("王老师", new JSONObject(pref("login_user")).getString("username"));
		// The stored device password is the userPwd field of the portal's answer, not the password
		// typed into the form.
		assertEquals(new JSONObject(result).getString("userPwd"), pref(SeuMobileUtil.USER_PASSWORD));
		defaultAppsInstalled();
		assertTrue(loginCast());
		// the user's device password logs the IM in; the session serves the app's requests
		im.waitFor("the IM connection", () -> im.xmpp.isOnline(10001));
		im.waitFor("the device record", () -> im.portal.saved("/mobile/saveUserMobile.mo").size() == 1);
	}
}
