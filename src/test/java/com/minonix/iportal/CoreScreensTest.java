/*
 * Opens each core activity on its own under Robolectric, with the intent extras its callers pass,
 * and checks its title, key views or text. Failures are collected rather than stopping the test at
 * the first one. Each test starts a PortalServer, and the welcome screen's client-config fetch
 * points the app's host preference at it. The logged-in test first signs in through the login
 * form, so later screens see the stored user. open builds, idles, checks and tears down each
 * screen, and each test ends with assertNoFailures, which reports every failed screen together.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.AppCategoryActivity;
import com.minonix.iportal.app.AppSearchActivity;
import com.minonix.iportal.app.AppUpdateActivity;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.service.js.FileChooseActivity;
import com.minonix.iportal.service.js.OpenWindowActivity;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.service.js.WindowServiceCall;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.iportal.wifi.WifiLoginErrorActivity;
import com.minonix.iportal.wifi.WifiLoginSelfActivity;
import com.minonix.iportal.wifi.WifiLoginSuccessActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.portal.PortalServer;

/**
 * Every screen of the core opens with the extras its callers pass and shows its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreScreensTest {

	private PortalServer portal;
	private Application app;
	/**
	 * open adds one "name: error" entry per screen whose setup or check threw. Each test asserts
	 * the list is empty at the end.
	 */
	private final List<String> failures = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		portal = PortalServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (portal != null) {
			portal.stop();
		}
	}

	static void idleUntil(String what, Callable<Boolean> done) throws Exception {
		// Gives the condition 15 s of wall-clock time, checking it again every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, so a timeout ends the loop instead of spinning forever.
				fail("timed out waiting for " + what);
			}
			// Idling runs the tasks posted to the main looper. Without it, results the app posts
			// to the main thread would never be seen by the condition.
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives work on other threads time to progress between idles.
			Thread.sleep(20);
		}
	}

	private String pref(String key) {
		// Reads a persisted system string through the app's own PreferenceUtil, so the test sees
		// exactly what the app stored (host, login_user).
		return PreferenceUtil.getInstance(app).queryPersistSysString(key);
	}

	private Intent intent(Class<?> screen) {
		return new Intent(app, screen);
	}

	/** Opens the screen with the intent, lets posted work run, checks it, then closes it. */
	private void open(Intent intent, Check check) {
		// The short class name labels the failure entry, for example ".my.MyMainActivity:
		// java.lang.AssertionError: ...".
		String name = intent.getComponent().getShortClassName();
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, resume and visible, so the layout
			// is attached before the check runs.
			ActivityController<Activity> screen = Robolectric.buildActivity(c, intent).setup();
			// Lets work that the screen posted during creation or resume run before the check
			// looks at its views.
			shadowOf(Looper.getMainLooper()).idle();
			check.on(screen.get());
			// Each screen is closed and the looper idled again, so one screen's lifecycle work
			// does not run into the next open.
			screen.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (Throwable t) {
			failures.add(name + ": " + t);
			t.printStackTrace();
		}
	}

	/**
	 * A check gets the opened activity and may throw anything; open records whatever it throws.
	 */
	interface Check {
		void on(Activity a) throws Exception;
	}

	/** The view is in the screen's layout and shown. */
	static View shown(Activity a, int id) {
		View v = a.findViewById(id);
		// Failure messages name the view by its resource entry name, for example "view my_name not
		// shown".
		assertTrue("view " + a.getResources().getResourceEntryName(id) + " missing", v != null);
		// isShown needs the view and every ancestor visible, so a view inside a gone container
		// fails here.
		assertTrue("view " + a.getResources().getResourceEntryName(id) + " not shown", v.isShown());
		return v;
	}

	static String text(Activity a, int id) {
		// Casts to TextView, so the id must name a TextView or a subclass such as EditText or
		// RadioButton. Any other view ends as a ClassCastException recorded by open.
		return ((TextView) shown(a, id)).getText().toString();
	}

	/** A shown view of the screen's content holds the text. */
	static void showsText(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searching from the content root limits the match to the activity's own layout.
		// FIND_VIEWS_WITH_TEXT matches text views whose text contains the given text, ignoring
		// case.
		a.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// One shown match is enough. Matching views that are hidden are ignored.
		for (View v : found) {
			if (v.isShown()) {
				return;
			}
		}
		fail("no shown text " + text);
	}

	static Check title(final String title, final int... ids) {
		// Builds a check that compares the action-bar title first and then requires each listed
		// view to be shown. With no ids, only the title is checked.
		return a -> {
			assertTitle(a, title);
			for (int id : ids) {
				shown(a, id);
			}
		};
	}

	static void assertTitle(Activity a, String title) {
		// Trimmed before comparing, so spaces around the action bar's text do not fail the check.
		assertEquals(title, text(a, R.id.title_actionbar_base).trim());
	}

	static Check shows(final int... ids) {
		return a -> {
			for (int id : ids) {
				shown(a, id);
			}
		};
	}

	private void assertNoFailures() {
		// Lists every recorded failure, one per line, so a single run names all broken screens.
		assertTrue("screens that failed:\n" + String.join("\n", failures), failures.isEmpty());
	}

	/** The welcome screen fetches the client config, which points the app at the portal. */
	private void welcome() throws Exception {
		open(intent(WelcomeActivity.class), a -> {
			showsText(a, a.getString(R.string.app_name));
			// Waits inside the check, before the welcome screen is destroyed, until the
			// client-config reply has stored the portal's address as host.
			idleUntil("client config", () -> pref("host").equals("http://127.0.0.1:9050"));
		});
	}

	@Test
	public void screensBeforeLoginOpenWithTheirCallersExtras() throws Exception {
		// Runs first, so the host preference is set before screens that talk to the portal open.
		welcome();
		open(intent(GuideActivity.class), shows(R.id.guide_pager));
		// the "forgot pattern" path of the lock screen
		open(intent(LoginActivity.class).putExtra("toClass", "com.minonix.iportal.MainActivity")
				.putExtra("isGestureLock", true).putExtra("logBeforeUserId", 10001L),
				shows(R.id.username_login, R.id.password_login, R.id.btn_login));
		open(intent(OauthLoginActivity.class), title("登录"));
		open(intent(EditLoginInfoActivity.class).putExtra("editUrl", "http://127.0.0.1:9050/_web/app/1")
				.putExtra("title", "修改信息"), title("修改信息", R.id.app_html_webview));
		open(intent(MainActivity.class), shows(R.id.index_footer, R.id.app_footer));
		open(intent(MyMainActivity.class), a -> {
			assertTitle(a, "我的");
			assertEquals("未登录", text(a, R.id.my_name));
			shown(a, R.id.my_login);
		});
		open(intent(AppAddActivity.class), title("添加应用", R.id.listview_app_add));
		open(intent(IndexAppAddActivity.class), title("添加应用"));
		open(intent(AppSearchActivity.class), title("搜索应用", R.id.app_search_edit));
		open(intent(AppUpdateActivity.class), title("应用更新"));
		open(intent(AppCategoryActivity.class).putExtra(AppCategoryActivity.CategoryId, 2L)
				.putExtra(AppCategoryActivity.CategoryName, "教学"), title("教学", R.id.app_category_listview));
		open(intent(ComponmentConfigActivity.class), title("卡片管理", R.id.componment_list));
		// The same activity opened again with fromActivity "IndexFragment" must show the other
		// title: 添加卡片 instead of 卡片管理.
		open(intent(ComponmentConfigActivity.class).putExtra("fromActivity", "IndexFragment"), title("添加卡片"));
		assertNoFailures();
	}

	/** Logs in as the app does: welcome screen (client config), then the login form. */
	private void logIn(String loginName, String password) throws Exception {
		welcome();
		open(intent(LoginActivity.class), a -> {
			((EditText) a.findViewById(R.id.username_login)).setText(loginName);
			((EditText) a.findViewById(R.id.password_login)).setText(password);
			// The click runs the button's listener, which sends the login. The wait then idles
			// until login_user is non-empty.
			a.findViewById(R.id.btn_login).performClick();
			// Checked by length, so an empty stored string counts as not yet logged in.
			idleUntil("login", () -> pref("login_user").length() > 0);
		});
		// Checked right away, so a failed login stops the test before screens that need a user
		// open.
		assertNoFailures();
		// The login must yield user id 10001, which the later extras (u:10001, iportal.uid=10001)
		// repeat.
		assertEquals(10001L, SeuMobileUtil.getLoginUserId(app));
		// Drops the activities the login started, so the later getNextStartedActivity call returns
		// the web app's window and not one of these.
		shadowOf(app).clearNextStartedActivities();
	}

	@Test
	public void screensOfALoggedInUserOpenWithTheirCallersExtras() throws Exception {
		logIn("teacher01", "Pass1234");
		// the notification opens the message tab
		open(intent(MainActivity.class).putExtra("showType", "1"), a -> {
			assertTrue(((android.widget.RadioButton) shown(a, R.id.msg_footer)).isChecked());
			shown(a, R.id.msg_main_content);
			// another tab takes the message page (and its conversation list) away
			((android.widget.RadioButton) a.findViewById(R.id.index_footer)).setChecked(true);
			shadowOf(Looper.getMainLooper()).idle();
			// Both the view and the fragment must be gone, which shows the page is removed rather
			// than merely hidden.
			assertTrue(a.findViewById(R.id.msg_main_content) == null);
			assertTrue(((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager()
					.findFragmentById(R.id.msg_main_content) == null);
		});
		open(intent(DefaultAppInstallActivity.class), a -> {
			// the list shows once the default-app reply is in
			idleUntil("the default apps", () -> a.findViewById(R.id.app_install_state_listview).isShown());
			assertTitle(a, "正在初始化");
		});
		open(intent(MyMainActivity.class), a -> {
			assertEquals("王老师", text(a, R.id.my_name));
			assertEquals("teacher01", text(a, R.id.my_account));
			shown(a, R.id.my_logout);
		});
		open(intent(UserDetailActivity.class), a -> {
			assertTitle(a, "个人资料");
			assertEquals("王老师", text(a, R.id.user_detail_name));
			shown(a, R.id.user_detail_listview);
		});
		open(intent(UserFeedBackActivity.class), title("意见反馈", R.id.feedback_my, R.id.submit_feed_back));
		open(intent(SelectArticlePicWindow.class).putExtra("limitCount", 8).putExtra("selectImages", new ArrayList<ImageFile>()),
				shows(R.id.select_pic_camera, R.id.select_pic_album, R.id.select_pic_cancel));
		// pattern setup after a re-login from the lock screen (LoginActivity passes isGestureLock), then the lock screen
		open(intent(LockRegisterActivity.class).putExtra("isGestureLock", true), a -> {
			assertTitle(a, "设置手势密码");
			// resetPassWord must accept the pattern. LockLoginActivity below then verifies the
			// same string, so the two screens must stay in this order.
			assertTrue(((GestureLockView) shown(a, R.id.registerview)).resetPassWord("01258", a));
		});
		open(intent(LockLoginActivity.class), a -> {
			shown(a, R.id.forget_pwd);
			// Succeeds only because the pattern registered just above was stored.
			assertTrue(((GestureLockView) shown(a, R.id.loginView)).verifyPassword(a, "01258"));
		});
		open(intent(ContactSomeOneDetailActivity.class).putExtra("fromType", "user").putExtra("fromActivity", "ContactActivity")
				.putExtra("userName", "李老师").putExtra("user", 10002L), a -> {
			assertTitle(a, "详细资料");
			assertEquals("李老师", text(a, R.id.someone_name));
		});
		open(intent(DialogPersonActivity.class).putExtra("userId", "u:10001").putExtra("targetId", "u:10002")
				.putExtra("targetName", "李老师"), title("李老师", R.id.dialogListView, R.id.dialog_content_layout));
		// Without a userId extra, the system conversation still opens under its title.
		open(intent(DialogPersonActivity.class).putExtra("targetId", "b:0").putExtra("targetName", "系统信息"), title("系统信息"));
		open(intent(DialogClusterActivity.class).putExtra("userId", "u:10001").putExtra("targetId", "b:7")
				.putExtra("targetName", "教研组"), title("教研组", R.id.cluster_input_edit));
		open(intent(DialogRequestActivity.class).putExtra("userId", "u:10001").putExtra("targetId", "b:1")
				.putExtra("targetName", "验证消息"), title("验证消息", R.id.request_empty_view));
		open(intent(WifiLoginSuccessActivity.class).putExtra("log_way_boolean", true), a -> {
			assertTitle(a, "账户状态");
			assertEquals("teacher01", text(a, R.id.logsucess_account_view));
		});
		open(intent(WifiLoginSelfActivity.class), a -> assertEquals("teacher01", text(a, R.id.selflog_account_view)));
		open(intent(WifiLoginErrorActivity.class).putExtra("log_way_boolean", true), a -> {
			assertEquals("teacher01", text(a, R.id.account_view));
			assertEquals("自动登录", text(a, R.id.login_way_view));
		});

		// a web app as AppOperationUtil opens it; its page opens a window (WindowService.openWindow)
		// and a file input (SeuWebView's chooser)
		Intent[] started = new Intent[1];
		open(intent(HtmlAppActivity.class).putExtra("appUrl", "http://127.0.0.1:9050/_web/app/1?iportal.uid=10001")
				.putExtra("appName", "课表").putExtra("appDisplayBar", 0).putExtra("APP_ID", "1").putExtra("hideStatusBar", 0)
				.putExtra("hideBackButton", 0).putExtra("hideCloseButton", 0).putExtra("orientation", "portrait")
				.putExtra("title", "我的课表"), a -> {
			assertTitle(a, "我的课表");
			Map<String, String> params = new HashMap<String, String>();
			params.put("url", "http://127.0.0.1:9050/_web/app/2");
			params.put("options", "{title:'成绩'}");
			// Calls the window service directly with the page's parameters. The options literal's
			// title must become the new window's title.
			new WindowServiceCall().call0((android.webkit.WebView) shown(a, R.id.app_html_webview), "openWindow", params, null);
			started[0] = shadowOf(app).getNextStartedActivity();
		});
		// The window service must start OpenWindowActivity. That exact intent is then opened, so
		// the title from options reaches its action bar.
		assertEquals(OpenWindowActivity.class.getName(), started[0].getComponent().getClassName());
		open(started[0], title("成绩", R.id.app_html_webview));
		// the chosen file goes to the page's file input
		List<Uri> chosen = new ArrayList<Uri>();
		// The callback only records the Uri, so the list shows what the page's file input would
		// receive.
		ValueCallback<Uri> upload = chosen::add;
		// ParameterPipe.putParam turns the callback into a key that travels as an extra.
		// FileChooseActivity must reach the callback through that key for the list below to fill.
		open(intent(FileChooseActivity.class).putExtra("UploadCallbackKey", ParameterPipe.putParam(upload)), a -> {
			Intent chooser = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
			Uri file = Uri.parse("content://media/external/file/7");
			// Delivers the chooser's result to the activity the way the system would, with the
			// picked content Uri as its data.
			shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
			assertEquals(java.util.Collections.singletonList(file), chosen);
			// After passing the file on, the activity finishes itself.
			assertTrue(a.isFinishing());
		});
		assertNoFailures();
	}
}
