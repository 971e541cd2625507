/*
 * Drives the JavaScript bridge of installed HTML app screens under Robolectric by calling the
 * object registered as _suAndroidCall directly with JSON commands, then checking its synchronous
 * answer string, the javascript: URL it loads into the page for asynchronous results, and the
 * intents it starts. Every test begins logged in, opens screens through openApp or start, and
 * start records each controller in opened so tearDown can destroy them before closing the rest and
 * stopping the login harness. The exec overload that builds a command numbers its callback from
 * the static seq counter, and callback waits for that same number, so each callback call must
 * follow its own exec before the next one. The tests expect result 1 on success and result 0 with
 * a desc text on refusal or error.
 */
package com.minonix.iportal.service.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The JS bridge as the page of an installed app reaches it: the object that SeuWebView registers as
 * _suAndroidCall, called with the JSON that cordova.js passes. Checked: the answer string, the callback
 * the app evaluates in the page (javascript:iPortal._cb.cN(...)) and the screen it opens. The apps'
 * bridge permissions come from the portal at login: 101 may open chats and read the location, 102 may
 * call, text and take pictures, 103 nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
	private ImLogin im;
	private Application app;
	/**
	 * Controllers of every screen built by start, in start order, kept so tearDown can take each
	 * one still alive through pause, stop and destroy.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		// Every test runs as user 10001; openApp asserts that apps 101 to 103 are in the database
		// after this login.
		im.login("teacher01", "Pass1234", 10001);
		app = RuntimeEnvironment.getApplication();
		// Drops the screens started during login, so that started and getNextStartedActivity see
		// only the intents a test itself causes.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		// The finally block still stops the harness when destroying a screen or closing the main
		// tabs throws, so one failure does not leak into the next test.
		try {
			for (ActivityController<?> c : opened) {
				// Screens already destroyed are skipped; only the others are stepped through
				// pause, stop and destroy.
				if (!c.get().isDestroyed()) {
					c.pause().stop().destroy();
				}
			}
			MainTabsTest.closeAll(im.app);
		} finally {
			im.stop();
		}
	}

	/**
	 * Polls the condition, running the main looper's queued tasks and sleeping 20 ms between
	 * checks so that replies arriving from other threads can post their work; it fails the test
	 * once 15000 ms have passed without the condition holding.
	 */
	static void idleUntil(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Opens the installed app with the extras of AppOperationUtil.openApp (a URL app). */
	private HtmlAppActivity openApp(long appId) throws Exception {
		// The app row is read back by id from the local database; a null row means the login did
		// not install that app.
		MicroApp a = DBHelper.getInstance(app).getMicroAppDao().queryForId(appId);
		assertNotNull("app " + appId + " installed at login", a);
		Intent intent = new Intent(app, HtmlAppActivity.class)
				.putExtra("appUrl", a.getMainUrl() + "?iportal.uid=10001").putExtra("appName", a.getName())
				.putExtra("appDisplayBar", a.getHideActionbar()).putExtra("APP_ID", String.valueOf(a.getId()))
				.putExtra("hideStatusBar", a.getHideStatusBar()).putExtra("hideBackButton", a.getHideBackButton())
				.putExtra("hideCloseButton", a.getHideCloseButton()).putExtra("orientation", a.getOrientation())
				.putExtra("title", a.getTitle());
		return start(HtmlAppActivity.class, intent);
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the screen through creation up to resumed and visible; idling the looper
		// afterwards runs the work those steps post, such as the first page load.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	static SeuWebView page(Activity a) {
		// The cast holds only for screens whose layout puts a SeuWebView under app_html_webview;
		// HtmlAppActivity and OpenWindowActivity are used here.
		return (SeuWebView) a.findViewById(R.id.app_html_webview);
	}

	/** The number of the page's last callback (cordova.js numbers them). */
	private static int seq;

	/** What the page's iPortal.exec(service, action, params) hands to the bridge; returns its answer. */
	static String exec(SeuWebView page, String service, String action, JSONObject params) throws Exception {
		// Each built command takes the next callback name, so after two earlier calls this one is
		// sent with iPortal._cb.c3; raw-string commands sent through the other overload leave seq
		// unchanged.
		return exec(page, new JSONObject().put("service", service).put("action", action).put("params", params)
				.put("callback", "iPortal._cb.c" + (++seq)).toString());
	}

	static String exec(SeuWebView page, String command) {
		// The shadow returns whatever object the screen registered under that name; the assertion
		// fails when a page has no bridge of this type.
		Object bridge = shadowOf(page).getJavascriptInterface("_suAndroidCall");
		assertTrue("the page's bridge", bridge instanceof JsInterface);
		// Called on the test thread, as the page's script would call it, and the string it returns
		// is the synchronous answer.
		String answer = ((JsInterface) bridge).exec(command);
		// Idling here runs what the bridge posted to the main thread before returning, so a test
		// can look for a started screen or loaded script right after exec.
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}

	static String lastJs(SeuWebView page) {
		// Both page loads and the javascript: URLs the bridge evaluates go through loadUrl, so
		// this is whichever came last.
		return shadowOf(page).getLastLoadedUrl();
	}

	/** The result that the app hands to the callback of the page's last call. */
	static JSONObject callback(final SeuWebView page) throws Exception {
		// Built from the current seq, so it matches only the most recent call made through the
		// building exec overload.
		final String call = "javascript:iPortal._cb.c" + seq + "(";
		idleUntil("the callback", () -> lastJs(page).startsWith(call));
		String js = lastJs(page);
		// Cuts the prefix and the trailing two characters; for
		// javascript:iPortal._cb.c2({"result":1}); that leaves {"result":1}.
		return new JSONObject(js.substring(call.length(), js.length() - 2));
	}

	private Intent started(Activity from) throws Exception {
		// Waits until the screen has started something, then getNextStartedActivity consumes that
		// intent, so a second call waits for the next one.
		idleUntil("a started screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static String refusal(String what, String perm) {
		// For example refusal("拨打电话", "iapp.perm.Call_Phone") gives
		// 当前应用没有拨打电话的权限（iapp.perm.Call_Phone）.
		return "当前应用没有" + what + "的权限（" + perm + "）";
	}

	@Test
	public void appPageGetsItsContextAndDecidesWhatBackAndCloseDo() throws Exception {
		HtmlAppActivity a = openApp(101);
		SeuWebView page = page(a);
		assertEquals("http://127.0.0.1:9050/_web/app/101?iportal.uid=10001", lastJs(page));
		assertTrue(page.getSettings().getUserAgentString().endsWith(" iPortal/21.1"));
		// the loaded page gets its context (window id a:<app id>, the page's parameters) and cordova.js
		shadowOf(page).getWebViewClient().onPageFinished(page, lastJs(page));
		String js = lastJs(page);
		assertTrue(js, js.startsWith("javascript:(function(){if(window.iPortal){"));
		// The context object is cut from after the assignment up to the first }; of the script,
		// keeping the closing brace.
		int ctx = js.indexOf("window.iPortal.context = ") + "window.iPortal.context = ".length();
		JSONObject context = new JSONObject(js.substring(ctx, js.indexOf("};", ctx) + 1));
		assertEquals("a:101", context.getString("windowId"));
		assertEquals("http://localhost:7850/www/cordova.js", context.getString("libPath"));
		JSONObject extras = context.getJSONObject("extras");
		assertEquals("10001", extras.getJSONArray("iportal.uid").getString(0));
		assertEquals("21.1", extras.getJSONArray("_iporal.iportalVersion").getString(0));
		// The page's uuid is the MD5 serial the app keeps in its persistent preferences.
		assertEquals(PreferenceUtil.getInstance(app).queryPersistSysString("USER_SERIAL_NUMBER_MD5"),
				extras.getJSONArray("_iporal.uuid").getString(0));
		assertTrue(js.contains("_suAndroidCall.exec("));

		// back asks the page first (iPortalBack); a page that takes it over keeps the window
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The injected script raises iPortalBack and reports the page's choice through sendReuslt
		// with id '1', the first back's number.
		assertTrue(lastJs(page), lastJs(page).contains("event.initEvent(\"iPortalBack\""));
		assertTrue(lastJs(page), lastJs(page).endsWith("_suAndroidCall.sendReuslt(id, a)},1);})('1');"));
		((JsInterface) shadowOf(page).getJavascriptInterface("_suAndroidCall")).sendReuslt("1", "true");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals(0, shadowOf(page).getGoBackInvocations());
		// one that does not: the page's history, then the window closes
		shadowOf(page).setCanGoBack(true);
		a.onBackPressed();
		((JsInterface) shadowOf(page).getJavascriptInterface("_suAndroidCall")).sendReuslt("2", "false");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(a.isFinishing());

		// after the first back the bar offers 关闭, which closes every open app window
		HtmlAppActivity other = openApp(102);
		// Advancing the clock by 600 ms runs tasks the screens posted with a delay before the
		// close button is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		TextView close = (TextView) a.findViewById(R.id.right_actionbar_text_base);
		assertEquals("关闭", close.getText().toString());
		assertTrue(close.isShown());
		((View) a.findViewById(R.id.right_actionbar_base)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(other.isFinishing());
	}

	@Test
	public void ajaxRunsOnTheUsersSession() throws Exception {
		SeuWebView page = page(openApp(101));
		// a synchronous GET answers at once, with the user's session (the portal knows the user)
		JSONObject r = new JSONObject(exec(page, "Ajax", "request", new JSONObject().put("request", new JSONObject()
				.put("url", "http://127.0.0.1:9050/_ids_mobile/loginedUser15").put("method", "GET")
				.put("headers", new JSONObject()).put("body", "").put("charset", "UTF-8").put("async", false).toString())));
		// The request object travels as a JSON string inside params, and a synchronous request
		// answers with result 1 and the response in data.
		assertEquals(1, r.getInt("result"));
		JSONObject resp = r.getJSONObject("data");
		assertEquals(200, resp.getInt("status"));
		assertEquals("OK", resp.getString("statusText"));
		assertTrue(resp.getJSONObject("headers").getString("Content-Type").startsWith("application/json"));
		// The body is itself a JSON string; the portal naming user 10001 shows that the request
		// carried the logged-in session.
		assertEquals("10001", new JSONObject(resp.getString("body")).getJSONObject("data").getString("userId"));

		// an asynchronous POST answers through the callback; the portal saves what it was sent
		String answer = exec(page, "Ajax", "request", new JSONObject().put("request", new JSONObject()
				.put("url", "http://127.0.0.1:9050/mobile/saveUserMobile.mo").put("method", "POST")
				.put("headers", new JSONObject().put("Content-Type", "application/x-www-form-urlencoded"))
				.put("body", "userId=10001&mobileId=web-page").put("charset", "UTF-8").put("async", true).toString()));
		// An asynchronous request answers with an empty string at once, and its response arrives
		// through callback instead.
		assertEquals("", answer);
		JSONObject done = callback(page);
		assertEquals(1, done.getInt("result"));
		assertEquals("1", new JSONObject(done.getJSONObject("data").getString("body")).getString("result"));
		List<Map<String, String>> saved = im.portal.saved("/mobile/saveUserMobile.mo");
		// saved lists the form fields of each request the portal received at that path; the last
		// entry is this POST.
		assertEquals("web-page", saved.get(saved.size() - 1).get("mobileId"));
	}

	@Test
	public void windowServiceOpensAWindowThatAnswersItsOpenerAndSizesCards() throws Exception {
		HtmlAppActivity a = openApp(101);
		SeuWebView page = page(a);
		// Set beforehand so the later assertion can show that openWindow cleared the flag.
		PreferenceUtil.getInstance(app).savePersistSys("NEED_REFRESH_INDEX", true);
		// The options go as a JSON string; its hideStatusBar true arrives as the int extra 1 and
		// orientation as a string extra.
		exec(page, "WindowService", "openWindow", new JSONObject().put("url", "http://127.0.0.1:9050/_web/app/104")
				.put("callback", "onPicked").put("options", "{\"title\":\"选择课程\",\"hideStatusBar\":true,\"orientation\":\"landscape\"}"));
		Intent intent = started(a);
		assertEquals(OpenWindowActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1:9050/_web/app/104", intent.getStringExtra("url"));
		assertEquals("选择课程", intent.getStringExtra("title"));
		assertEquals(1, intent.getIntExtra("hideStatusBar", 0));
		assertEquals("landscape", intent.getStringExtra("orientation"));
		assertFalse(PreferenceUtil.getInstance(app).queryPersistSysBoolean("NEED_REFRESH_INDEX"));

		// the new window shows the url with its opener's window id (and so its permissions)
		OpenWindowActivity window = start(OpenWindowActivity.class, intent);
		assertEquals("http://127.0.0.1:9050/_web/app/104", lastJs(page(window)));
		// The new window takes its opener's window id, a:101, rather than one of its own.
		assertEquals("a:101", page(window).getCurWindowId());
		// its closeWindow(result) closes it and hands the result to the opener's callback
		exec(page(window), "WindowService", "closeWindow", new JSONObject().put("result", "{\"course\":\"高等数学\"}"));
		idleUntil("the window to close", () -> window.isFinishing());
		// The result string is passed unchanged as the argument of the callback name the opener
		// gave, onPicked.
		idleUntil("the opener's callback", () -> lastJs(page).startsWith("javascript:onPicked("));
		assertEquals("javascript:onPicked({\"course\":\"高等数学\"});", lastJs(page));
		assertFalse(a.isFinishing());

		// a home card (w:<component id>) sets its height, kept for the next start
		exec(page, "WindowService", "setWidgetHeight", new JSONObject().put("height", "240")
				.put("isPersistent", "true").put("windowId", "w:1"));
		assertEquals(240, page.getLayoutParams().height);
		assertEquals(240, DBHelper.getInstance(app).getComponentDao().queryForId(1L).getHeight());
		// Without a height the call fails, and the error comes back through the callback, not the
		// answer string.
		exec(page, "WindowService", "setWidgetHeight", new JSONObject().put("windowId", "w:1"));
		JSONObject r = callback(page);
		assertEquals(0, r.getInt("result"));
		assertEquals("setWidgetHeight请传人正确的参数！", r.getString("desc"));
		// a plain window closes itself
		exec(page, "WindowService", "closeWindow", new JSONObject().put("result", "{}"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void locationAndPhoneServeOnlyAppsWithThePermission() throws Exception {
		// Granting the location permission and giving the GPS provider a known fix lets
		// currentPosition answer without waiting for a real update.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.0603);
		here.setLongitude(118.7969);
		here.setAccuracy(15f);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		SeuWebView schedule = page(openApp(101));
		exec(schedule, "LocationService", "currentPosition", new JSONObject());
		// Location answers through the callback, whereas the phone refusal below comes back
		// synchronously.
		JSONObject r = callback(schedule);
		assertEquals(1, r.getInt("result"));
		assertEquals(32.0603, r.getJSONObject("data").getDouble("latitude"), 1e-9);
		assertEquals(118.7969, r.getJSONObject("data").getDouble("longitude"), 1e-9);
		assertEquals("gps", r.getJSONObject("data").getString("provider"));
		// 101 may not call
		r = new JSONObject(exec(schedule, "PhoneService", "call", new JSONObject().put("phoneNum", "025-83790000")));
		assertEquals(0, r.getInt("result"));
		assertEquals(refusal("拨打电话", "iapp.perm.Call_Phone"), r.getString("desc"));

		HtmlAppActivity library = openApp(102);
		exec(page(library), "LocationService", "currentPosition", new JSONObject());
		// For app 102 the location refusal also arrives through the callback, with result 0.
		r = callback(page(library));
		assertEquals(0, r.getInt("result"));
		assertEquals(refusal("获取地理位置", "iapp.perm.Access_Location"), r.getString("desc"));
		r = new JSONObject(exec(page(library), "PhoneService", "call", new JSONObject().put("phoneNum", "025-83790000")));
		assertEquals(1, r.getInt("result"));
		Intent dial = started(library);
		// The bridge opens the dialer with the number filled in; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:025-83790000", dial.getDataString());
		r = new JSONObject(exec(page(library), "PhoneService", "sms", new JSONObject().put("phoneNum", "13800000001")
				.put("content", "图书已到期")));
		assertEquals(1, r.getInt("result"));
		Intent sms = started(library);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000001", sms.getDataString());
		assertEquals("图书已到期", sms.getStringExtra("sms_body"));
		// an app without permissions gets neither
		HtmlAppActivity calendar = openApp(103);
		// App 103 is refused synchronously, and idling afterwards shows that no screen was started
		// for it.
		r = new JSONObject(exec(page(calendar), "PhoneService", "sms", new JSONObject().put("phoneNum", "13800000001")));
		assertEquals(refusal("发短信", "iapp.perm.Send_SMS"), r.getString("desc"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(calendar).getNextStartedActivity());
	}

	/** A picture file the user picks in the chooser that FileChooseActivity opens. */
	private void pick(Activity opener, File picture) throws Exception {
		// The bridge first opens FileChooseActivity, which itself starts the system chooser.
		Intent choose = started(opener);
		assertEquals(FileChooseActivity.class.getName(), choose.getComponent().getClassName());
		FileChooseActivity chooser = start(FileChooseActivity.class, choose);
		Intent system = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, system.getAction());
		// A null picture stands for the user cancelling, sent back as RESULT_CANCELED with no
		// data.
		if (picture == null) {
			shadowOf(chooser).receiveResult(system, Activity.RESULT_CANCELED, null);
		} else {
			shadowOf(chooser).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		}
		// The chooser screen finishes once it has handed the result on, either way.
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void photoAndScanHandThePickedPictureToThePage() throws Exception {
		// a QR code photo (the code names a library book)
		BitMatrix code = new QRCodeWriter().encode("http://127.0.0.1:9050/_web/app/102?book=978-7-04", BarcodeFormat.QR_CODE, 240, 240);
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				img.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xffffff);
			}
		}
		File photo = new File(app.getCacheDir(), "book.png");
		ImageIO.write(img, "png", photo);

		HtmlAppActivity library = openApp(102);
		SeuWebView page = page(library);
		// getPicture answers with an empty string at once; the picture comes later through the
		// callback.
		assertEquals("", exec(page, "PhotoService", "getPicture", new JSONObject().put("maxSide", "120")));
		pick(library, photo);
		JSONObject r = callback(page);
		assertEquals(1, r.getInt("result"));
		assertEquals(Uri.fromFile(photo).toString(), r.getJSONObject("data").getString("uri"));
		// The PNG input comes back as a JPEG data URL alongside the file's URI.
		assertTrue(r.getJSONObject("data").getString("dataUrl").startsWith("data:image/jpeg;base64,/9j/"));

		exec(page, "ScanService", "scan", new JSONObject());
		pick(library, photo);
		r = callback(page);
		assertEquals(r.toString(), 1, r.getInt("result"));
		// Scanning the same picture decodes the URL the code was made from and names its format.
		assertEquals("http://127.0.0.1:9050/_web/app/102?book=978-7-04", r.getJSONObject("data").getString("text"));
		assertEquals("QR_CODE", r.getJSONObject("data").getString("format"));
		exec(page, "ScanService", "scan", new JSONObject());
		pick(library, null);
		// Cancelling the pick gives result 0 and the desc 已取消.
		r = callback(page);
		assertEquals(0, r.getInt("result"));
		assertEquals("已取消", r.getString("desc"));

		// 101 may not take pictures
		r = new JSONObject(exec(page(openApp(101)), "PhotoService", "getPicture", new JSONObject()));
		assertEquals(refusal("拍照", "iapp.perm.Take_Photo"), r.getString("desc"));
	}

	@Test
	public void logAndSystemServices() throws Exception {
		HtmlAppActivity a = openApp(101);
		exec(page(a), "LogService", "log", new JSONObject().put("content", "课表接口返回500"));
		// The entry is looked up by the module 课表查询, and exactly one must exist for app 101.
		List<ErrorLog> logs = DBHelper.getInstance(app).getErrorDao().queryForEq("module", "课表查询");
		assertEquals(1, logs.size());
		// The stored message ends with the page's content after the fixed ||异常内容： separator.
		assertTrue(logs.get(0).getMsg(), logs.get(0).getMsg().endsWith("||异常内容：课表接口返回500"));
		assertEquals("101", logs.get(0).getAppId());
		assertEquals("101", logs.get(0).getAppVersionId());
		assertEquals(10001L, logs.get(0).getUserId());

		exec(page(a), "SystemService", "startActivity", new JSONObject().put("action", Intent.ACTION_VIEW)
				.put("data", "geo:32.0603,118.7969"));
		Intent view = started(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("geo:32.0603,118.7969", view.getDataString());
		// another app's screen opens; this app's screens that other apps may not open stay closed
		assertEquals("", exec(page(a), "SystemService", "startActivity", new JSONObject().put("packageName", "com.example.card")
				.put("calssName", "com.example.card.Main")));
		assertEquals("com.example.card.Main", started(a).getComponent().getClassName());
		// Targeting this app's own MainActivity is refused with result ERROR, and no screen is
		// started.
		String refused = exec(page(a), "SystemService", "startActivity", new JSONObject().put("packageName", app.getPackageName())
				.put("calssName", MainActivity.class.getName()));
		assertEquals(JsCall.Result.ERROR, new JSONObject(refused).getInt("result"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void newsUserAndMessageServicesOpenTheirScreens() throws Exception {
		// only a home card (MainTabsTest) may open a news column
		HtmlAppActivity a = openApp(101);
		// The same call is refused from an app window; only a home card page may make it.
		JSONObject r = new JSONObject(exec(page(a), "NewsService", "getNews", new JSONObject().put("siteId", "1").put("columnId", "12")));
		assertEquals("只有首页卡片可以打开新闻栏目", r.getString("desc"));

		r = new JSONObject(exec(page(a), "UserService", "openUserInfo", new JSONObject().put("userId", "10002")
				.put("userName", "李老师")));
		assertEquals(1, r.getInt("result"));
		Intent user = started(a);
		assertEquals(ContactSomeOneDetailActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(10002L, user.getLongExtra("user", 0));
		assertEquals("李老师", user.getStringExtra("userName"));
		assertEquals("user", user.getStringExtra("fromType"));
		// A userId that is not a number is refused with 用户Id不正确's wording, userId不正确.
		r = new JSONObject(exec(page(a), "UserService", "openUserInfo", new JSONObject().put("userId", "李老师")));
		assertEquals("userId不正确", r.getString("desc"));

		// a message that the page sends goes out from the chat it opens
		r = new JSONObject(exec(page(a), "MessageService", "send", new JSONObject().put("userId", "10002")
				.put("userName", "李老师").put("content", "明天第一节课调到305教室")));
		assertEquals(1, r.getInt("result"));
		Intent chat = started(a);
		assertEquals(DialogPersonActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("u:10001", chat.getStringExtra("userId"));
		assertEquals("u:10002", chat.getStringExtra("targetId"));
		// Only once the chat screen starts does the message go out over XMPP, which is why the
		// test waits for one sendMessage record.
		start(DialogPersonActivity.class, chat);
		im.waitFor("the message", () -> im.xmpp.received("sendMessage").size() == 1);
		JSONObject sent = new JSONObject(im.xmpp.received("sendMessage").get(0).get("message"));
		assertEquals("u:10002", sent.getString("to"));
		assertEquals("明天第一节课调到305教室", sent.getString("content"));
		// 102 may not open chats
		r = new JSONObject(exec(page(openApp(102)), "MessageService", "openDialog", new JSONObject().put("userId", "10002")));
		assertEquals(refusal("打开聊天", "iapp.perm.Open_IM"), r.getString("desc"));
	}

	@Test
	public void badCommandsAnswerAnErrorAndRunNothing() throws Exception {
		HtmlAppActivity a = openApp(101);
		SeuWebView page = page(a);
		// A cut-off JSON text, a non-JSON string and an unknown service all answer with result 0.
		for (String command : new String[] { "{service:'Ajax', action:", "not json",
				"{\"service\":\"FileService\",\"action\":\"delete\",\"callback\":\"iPortal._cb.c1\",\"params\":{}}" }) {
			JSONObject r = new JSONObject(exec(page, command));
			assertEquals(command, 0, r.getInt("result"));
		}
		// an Ajax request without its fields
		JSONObject r = new JSONObject(exec(page, "Ajax", "request", new JSONObject().put("request", "{\"url\":\"http://127.0.0.1:9050/\"}")));
		assertEquals(0, r.getInt("result"));
		// a page of another site, that a link in the app's page opens, gets no bridge
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.example.com/");
		r = new JSONObject(exec(page, "SystemService", "startActivity", new JSONObject().put("action", Intent.ACTION_VIEW)
				.put("data", "geo:32.0603,118.7969")));
		assertEquals(0, r.getInt("result"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}
}
