/*
 * Checks what a login does besides reaching the main screen, each test with its own ImLogin. The
 * cases are a first login routed through the portal's info page, the settings and registrations
 * that follow a normal login, and the silent serial-number login after a process restart,
 * including its refusal. The portal's per-path call counts and saved forms show which requests the
 * app made. Preferences, the database and broadcasts show what it stored. The info page's form is
 * posted over HTTP by the test itself, and the page's reply script is replayed through the app's
 * JS bridge.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.my.MyPage;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.portal.PortalData;

/** What a login does besides reaching the main screen: the first-login page, the bootstrap, the silent re-login. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Portal paths whose call counts tell a password login from a silent login by device serial.
	 */
	private static final String LOGIN = "/_ids_mobile/login18_9";
	private static final String SERIAL_LOGIN = "/_ids_mobile/serialNoLogin18_9";
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		// A new ImLogin per test means new servers and a reset app process.
		im = new ImLogin();
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private String pref(String key) {
		return PreferenceUtil.getInstance(ctx()).queryPersistSysString(key);
	}

	private void toLoginScreen() {
		MainTabsTest.toMainScreen(im.app);
		im.app.click(R.id.msg_footer);
		im.waitFor("the login screen", () -> im.app.current() instanceof LoginActivity);
	}

	private void logIn(String user, String password) {
		im.app.type(R.id.username_login, user);
		im.app.type(R.id.password_login, password);
		im.app.click(R.id.btn_login);
	}

	/** The first-login page as its user fills it in: posts the form, returns the page it answers. */
	private static String submit(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput makes the request a POST with the form as its body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// body as one token.
			return s.useDelimiter("\\A").next();
		}
	}

	/** Runs what the answered page's script runs: WindowService.closeWindow through the app's JS bridge. */
	private void runPageScript(String page) {
		// Extracts the result word passed to the page's closeWindow call. \w+ stops at the closing
		// quote, so a result like "ok" is taken whole.
		Matcher m = Pattern.compile("closeWindow\",params:\\{result:\"(\\w+)\"").matcher(page);
		assertTrue(page, m.find());
		WebView web = (WebView) im.app.view(R.id.app_html_webview);
		((JsInterface) shadowOf(web).getJavascriptInterface("_suAndroidCall")).exec("{\"service\":\"WindowService\","
				+ "\"action\":\"closeWindow\",\"params\":{\"result\":\"" + m.group(1) + "\"},\"callback\":\"iPortal._cb.1\"}");
	}

	private String openFirstLoginPage() throws Exception {
		toLoginScreen();
		// This account is sent to the info page on login, so the app opens EditLoginInfoActivity
		// instead of the main screen.
		logIn("fresh01", "New-2024");
		im.waitFor("the first-login page", () -> im.app.current() instanceof EditLoginInfoActivity);
		Intent intent = im.app.current().getIntent();
		assertEquals("修改信息", intent.getStringExtra("title"));
		String url = intent.getStringExtra("editUrl");
		// The web view must have loaded exactly the editUrl extra, whose ticket the form needs.
		assertEquals(url, shadowOf((WebView) im.app.view(R.id.app_html_webview)).getLastLoadedUrl());
		return url;
	}

	@Test
	public void firstLoginCompletesTheInfoOnThePortalsPageAndLogsIn() throws Exception {
		String url = openFirstLoginPage();
		// indexOf plus 7 skips the seven characters of "ticket=", leaving the ticket value. An
		// empty password field leaves the password unchanged.
		String page = submit(url, "ticket=" + url.substring(url.indexOf("ticket=") + 7) + "&mobilePhone=13700001234&password=");
		runPageScript(page);
		im.waitFor("the main screen", () -> im.app.current() instanceof MainActivity && MainActivity.isLogin);
		// Two password logins: the one that led to the info page, and the one the app makes after
		// the page closes.
		assertEquals(2, im.portal.calls(LOGIN));
		assertEquals("fresh01", new JSONObject(pref("login_user")).getString("loginName"));
	}

	@Test
	public void firstLoginPageThatChangedThePasswordAsksForItAgain() throws Exception {
		String url = openFirstLoginPage();
		runPageScript(submit(url, "ticket=" + url.substring(url.indexOf("ticket=") + 7)
				+ "&mobilePhone=13700001234&password=Fresh-2025"));
		// After a password change the app must return to the login form with an empty password
		// field, having made no second login call.
		MyPage.toast(im.app, "用户信息变更，请重新登录。");
		assertTrue(im.app.current() instanceof LoginActivity);
		assertEquals("", ((android.widget.TextView) im.app.view(R.id.password_login)).getText().toString());
		assertEquals(1, im.portal.calls(LOGIN));
		im.app.type(R.id.password_login, "Fresh-2025");
		im.app.click(R.id.btn_login);
		im.waitFor("the main screen", () -> im.app.current() instanceof MainActivity && MainActivity.isLogin);
	}

	@Test
	public void loginStoresTheUserAndFetchesItsSettings() throws Exception {
		im.login("teacher02", "Abc-5678", 10002);
		JSONObject user = new JSONObject(pref("login_user"));
		assertEquals(10002, user.getLong("userId"));
		assertEquals("李老师", user.getString("username"));
		assertEquals("T2016017", user.getString("uxid"));
		String serial = SeuMobileUtil.getUserSerialNo(ctx());
		// the device token that silent re-logins use
		assertEquals(PortalData.token(im.portal.user("teacher02"), serial), pref(SeuMobileUtil.USER_PASSWORD));
		// teacher02 takes pushes without a sound and has switched group 2001's notices off
		im.waitFor("the message settings", () -> "0".equals(PreferenceUtil.getInstance(ctx()).queryPersistUserString("msgVoiceConfig")));
		assertEquals("1", PreferenceUtil.getInstance(ctx()).queryPersistUserString("exitIsReceiveMsg"));
		// Cluster 2001 reaches the database once the group settings are fetched. Its message
		// toggle of 0 is the switched-off notice.
		im.waitFor("the group settings", () -> DBHelper.getInstance(ctx()).getClusterDao().queryForId("2001") != null);
		assertEquals(0, DBHelper.getInstance(ctx()).getClusterDao().queryForId("2001").getMsgToggle());
		// The first saved saveUserMobile form must pair the user id with the MD5 of the device
		// serial.
		Map<String, String> mobile = im.portal.saved("/mobile/saveUserMobile.mo").get(0);
		assertEquals("10002", mobile.get("userId"));
		assertEquals(SeuMobileUtil.getUserSerialNoMd5(ctx()), mobile.get("mobileId"));
		// The login must be announced by a LoginCast broadcast, searched for among every broadcast
		// the application sent.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.minonix.iportal.LoginCast".equals(i.getAction())));
	}

	/** A new process of the app (its Application starts again; the activities come back as they were). */
	private void restartProcess() {
		// Clearing the current user and rerunning the Application's onCreate imitates a new
		// process while the activities stay in place.
		SeuMobileUtil.clearCurrentUser();
		RuntimeEnvironment.getApplication().onCreate();
	}

	@Test
	public void requestAfterARestartLogsInSilentlyWithTheDeviceToken() {
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
		// Counted before the restart, so the assertion measures only the silent login the restart
		// causes.
		int before = im.portal.calls(SERIAL_LOGIN);
		restartProcess();
		// Opening the profile makes a request that needs a login. After the restart the app must
		// log in with the device token exactly once before the profile's data shows.
		im.app.click(R.id.my_profile);
		im.waitFor("the profile", () -> im.app.current() instanceof UserDetailActivity && im.app.texts().contains("025-83790001"));
		assertEquals(before + 1, im.portal.calls(SERIAL_LOGIN));
	}

	@Test
	public void refusedSilentLoginForAChangedPasswordOrADisabledAccountClearsTheUser() {
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
		// the password changed on another device: the token no longer logs in (20001)
		im.portal.user("teacher01").password = "Changed-9";
		// The restart makes the app's next request try the now stale token.
		restartProcess();
		im.app.click(R.id.my_profile);
		MyPage.toast(im.app, "登录身份失效，请重新登录。");
		// The refused silent login must clear the stored user, mark the app as kicked and logged
		// out, and close the IM session.
		assertEquals("", pref("login_user"));
		assertTrue(MainActivity.isKick);
		assertFalse(MainActivity.isLogin);
		im.waitFor("the IM connection to close", () -> !im.xmpp.isOnline(10001));

		im.app.current().onBackPressed();
		// Back leads to the my page in its logged-out state, from which the user logs in again
		// with the new password.
		im.waitFor("the my page", () -> im.app.current() instanceof MyMainActivity && im.app.texts().contains("未登录"));
		im.app.click(R.id.my_login);
		im.waitFor("the login screen", () -> im.app.current() instanceof LoginActivity);
		logIn("teacher01", "Changed-9");
		im.waitFor("the my page", () -> im.app.current() instanceof MyMainActivity && im.app.texts().contains("王老师"));
		// the account is disabled: the token still matches, the account does not (20002)
		im.portal.user("teacher01").state = 5;
		// A second restart shows that a disabled account is refused as well and also clears the
		// user.
		restartProcess();
		im.app.click(R.id.my_profile);
		MyPage.toast(im.app, "登录身份失效，请重新登录。");
		assertEquals("", pref("login_user"));
		assertFalse(MainActivity.isLogin);
	}
}
