/*
 * Robolectric tests that drive the app's main screen with an AppDriver against a PortalServer
 * started fresh for each test. setUp calls newProcess before the server and the driver exist, so
 * the reset cannot clear anything the new test builds. tearDown closes every screen before it
 * stops the server. The static helpers newProcess, closeAll, toMainScreen and logIn are shared
 * with StartTest and StartupJobsTest. Checks read the fragment in R.id.content_main, the rows of
 * the apps list, toasts and dialogs through Robolectric shadows, and the request counts the server
 * keeps per path.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.squareup.otto.Bus;

import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.AppListFragment;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.news.NewsFragment;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.mobile.init.core.Upgrader;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import standin.portal.PortalServer;

/**
 * The main screen, jobs T1-T10 as TargetType 191 has them: the tabs, back, the app-update red dot,
 * the home page's buttons (T6-T8) and first-start hints (T10); a home card's news column is AppInstallTest's.
 * T3 (new-app notice) is off for 191 (NewAppType 0); the home's cards, news and apps (T4, T5, T9)
 * are StartTest's; the unread badge is MsgTabTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	/**
	 * One server per test; tests publish apps, releases or missing components on it before the
	 * launch and read its call counts afterwards.
	 */
	private PortalServer server;
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		// Runs first, because the statics it clears would otherwise carry an earlier test's user,
		// config and bus subscribers into this one.
		newProcess();
		server = PortalServer.start();
		app = new AppDriver(null);
	}

	@After
	public void tearDown() {
		// Screens are finished before the server stops, with the looper run between finishes.
		closeAll(app);
		server.stop();
	}

	/** Each test is a new process: none of an earlier test's statics, none of its screens on the bus. */
	public static void newProcess() throws Exception {
		// Static flags and caches live as long as the class, not the test, so each one is put back
		// to its starting value here.
		Upgrader.initer = null;
		MainActivity.isLogin = false;
		MainActivity.isKick = false;
		SeuMobileUtil.clearCurrentUser();
		IndexAdapter.viewCache.clear();
		IndexAdapter.isClose = true;
		SeuMobileAppliaction.indexAppEdit = false;
		// These singletons keep their instance in a private static field, so reflection sets it to
		// null.
		Field config = SystemConfigUtil.class.getDeclaredField("instance");
		config.setAccessible(true);
		config.set(null, null);
		Field settings = SettingManager.class.getDeclaredField("sSettingsManager");
		settings.setAccessible(true);
		settings.set(null, null);
		// the old process's HTTP client goes with its connections (a request cancelled mid-answer keeps one)
		Field client = SeuHttpClient.class.getDeclaredField("seuHttpClient");
		client.setAccessible(true);
		// A client exists only if an earlier test made one; with none, there are no connections to
		// close and the field stays null.
		if (client.get(null) != null) {
			SeuHttpClient.getClient().getHttpClient().getConnectionManager().shutdown();
			client.set(null, null);
		}
		Field debug = SeuLogUtil.class.getDeclaredField("debug");
		debug.setAccessible(true);
		debug.set(null, -1);
		// Otto's Bus keeps its subscribers and producers in these two maps per type; clearing them
		// on the BusProvider instance drops handlers that earlier activities registered and never
		// unregistered.
		for (String registry : new String[] { "handlersByType", "producersByType" }) {
			Field f = Bus.class.getDeclaredField(registry);
			f.setAccessible(true);
			((Map<?, ?>) f.get(BusProvider.getInstance())).clear();
		}
	}

	/** Closes the test's screens, the top one first. */
	public static void closeAll(AppDriver app) {
		// At most 20 rounds, so a screen that stays current after finish, or screens that keep
		// opening, cannot loop forever; the 100 ms run lets each finish land before the next
		// screen is checked.
		for (int i = 0; i < 20 && app.current() != null; i++) {
			app.current().finish();
			app.run(100);
		}
	}

	/** A new install, through the guide, to the main screen. */
	public static void toMainScreen(AppDriver app) {
		app.launch();
		app.runUntil("the guide", () -> app.current() instanceof GuideActivity, 20000);
		long end = System.currentTimeMillis() + 30000;
		// The guide may need several taps, one per page; the start button is tapped only while it
		// can be clicked, with 300 ms of looper time between taps, and the 30 s wall-clock limit
		// fails the test if it never lets the guide go.
		while (app.current() instanceof GuideActivity) {
			if (System.currentTimeMillis() > end) {
				fail("the guide's start stays off");
			}
			if (app.canClick(R.id.guide_start)) {
				app.click(R.id.guide_start);
			}
			app.run(300);
		}
		app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 20000);
	}

	/** On the main screen: the messages tab asks for the login; back on the main screen logged in. */
	public static void logIn(AppDriver app, String user, String password) {
		// While no user is logged in, the messages tab opens the login screen instead of its page.
		app.click(R.id.msg_footer);
		app.runUntil("the login screen", () -> app.current() instanceof LoginActivity, 20000);
		app.type(R.id.username_login, user);
		app.type(R.id.password_login, password);
		app.click(R.id.btn_login);
		// The wait needs isLogin as well as the main screen, because the main screen is already
		// under the login screen before the answer arrives.
		app.runUntil("the main screen", () -> app.current() instanceof MainActivity && MainActivity.isLogin, 30000);
	}

	/**
	 * Casts the top screen to FragmentActivity, so it is only called while the main screen is on
	 * top.
	 */
	private Fragment page() {
		return ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(R.id.content_main);
	}

	/** The install/open button of the apps tab's row of the app. */
	private String appButton(String name) {
		ListView list = (ListView) app.view(R.id.listview_app_add);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof CacheApp && name.equals(((CacheApp) rows.getItem(i)).getName())) {
				return ((TextView) rows.getView(i, null, list).findViewById(R.id.item_app_open_install)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void footerTabsShowTheirPagesAndACancelledLoginReturnsToTheTab() {
		toMainScreen(app);
		assertTrue(page() instanceof IndexFragment);

		app.click(R.id.app_footer);
		// Waits for the group titles and the last row, so all three rows are bound before their
		// buttons are read.
		app.runUntil("the store", () -> app.texts().containsAll(Arrays.asList("教学教务", "学习生活", "校园服务"))
				&& appButton("失物招领") != null, 20000);
		assertTrue(page() instanceof AppListFragment);
		// the anonymous default apps are installed, the others not
		assertEquals("打开", appButton("图书馆"));
		assertEquals("打开", appButton("校历"));
		assertEquals("安装", appButton("失物招领"));

		app.click(R.id.news_footer);
		app.runUntil("the news", () -> page() instanceof NewsFragment && app.texts().contains("学校要闻"), 20000);

		app.click(R.id.msg_footer);
		app.runUntil("the login screen", () -> app.current() instanceof LoginActivity, 20000);
		// Backing out of the login screen cancels it; the news tab, checked before the messages
		// tab was tapped, must still be checked and shown.
		app.current().onBackPressed();
		app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 20000);
		assertTrue(((RadioButton) app.view(R.id.news_footer)).isChecked());
		assertTrue(page() instanceof NewsFragment);
		assertFalse(MainActivity.isLogin);
	}

	@Test
	public void anAnonymousDefaultAppWithoutAComponentDoesNotStopTheInstallOfTheNext() {
		server.withoutComponent(102); // 图书馆, the first anonymous default app; 校历 comes next
		toMainScreen(app);
		// The overlay is hidden once the default installs have run, so both rows are read only
		// after the library app's failure has passed.
		app.runUntil("the install overlay gone", () -> !app.view(R.id.app_install_layout).isShown(), 20000);

		app.click(R.id.app_footer);
		app.runUntil("the store", () -> appButton("校历") != null, 20000);
		assertEquals("打开", appButton("图书馆"));
		assertEquals("打开", appButton("校历"));
	}

	/**
	 * An interrupt is turned into an AssertionError so the test fails instead of going on early.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Only a key-down event is sent; the main screen's handling of back is triggered by it alone
	 * here.
	 */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aSecondBackWithinTwoSecondsStopsTheImServiceAndEndsTheProcess() {
		toMainScreen(app);
		MainActivity main = (MainActivity) app.current();
		// Toasts are counted from here, because earlier screens may already have shown some.
		int toasts = ShadowToast.shownToastCount();
		back(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Robolectric's clock moves 2.1 s for the main looper, and the real sleep moves the wall
		// clock by the same amount, so the second back is late on both.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		sleep(2100); // the app reads the wall clock
		back(main);
		// too late for a second back: it asks again
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());

		// Starts at -1, so the final check fails if checkExit was never reached.
		final int[] status = { -1 };
		// A SecurityManager catches System.exit: checkPermission allows everything else, and
		// checkExit records the code and throws so the test JVM keeps running; finally puts the
		// previous manager back.
		SecurityManager none = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("System.exit(" + code + ")");
			}
		});
		try {
			back(main);
			fail("the process goes on");
		} catch (SecurityException e) {
			// System.exit
		} finally {
			System.setSecurityManager(none);
		}
		assertEquals(0, status[0]);
		assertTrue(main.isFinishing());
		// The exit path must also stop PersistentService, seen as the activity's next stopped
		// service.
		assertEquals(PersistentService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aNewerVersionOfAnInstalledAppShowsTheRedDotOnTheAppsTab() throws Exception {
		server.publish(113, true); // 校历 1.1, a new version of 103
		toMainScreen(app);
		logIn(app, "teacher01", "Pass1234");
		app.runUntil("the red dot", () -> app.view(R.id.app_footer_update).isShown(), 20000);
		// The update row is keyed by the new app's id, 113, and its old id, 103, ties it to the
		// installed app.
		UpdateApp update = DBHelper.getInstance(app.current()).getUpdateAppDao().queryForId(113L);
		assertEquals("校历", update.getName());
		assertEquals("1.1", update.getVersion());
		assertEquals(103, update.getOldAppId());
		// Snapshot of the update-list calls so far, compared after the main screen resumes.
		int checks = server.calls("/mobile/updateUserAppList.mo");

		// within ten minutes the main screen shows the dot again without asking
		app.click(R.id.index_footer);
		app.click(R.id.left_actionbar_index);
		app.runUntil("the my page", () -> app.current() instanceof MyMainActivity, 20000);
		app.current().onBackPressed();
		app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 20000);
		// Gives the resumed main screen 500 ms to ask again, had it wanted to; the unchanged count
		// shows it reused the earlier answer.
		app.run(500);
		assertTrue(app.view(R.id.app_footer_update).isShown());
		assertEquals(checks, server.calls("/mobile/updateUserAppList.mo"));

		app.click(R.id.app_footer);
		// The count view can be null until the apps page has inflated, hence the null check before
		// isShown.
		app.runUntil("the count", () -> app.view(R.id.app_update_count) != null && app.view(R.id.app_update_count).isShown(), 20000);
		assertEquals("1", ((TextView) app.view(R.id.app_update_count)).getText().toString());
		// the user's default apps are installed
		app.runUntil("the store", () -> appButton("成绩查询") != null, 20000);
		assertEquals("打开", appButton("成绩查询"));
		assertEquals("打开", appButton("课表查询"));
	}

	@Test
	public void theFirstStartAsksForTheAutostartAndShowsTheHelpOnce() {
		// Set before the launch, so the first start already sees this manufacturer and shows its
		// autostart tip.
		ShadowBuild.setManufacturer("OPPO");
		toMainScreen(app);
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals("请到设置→常规→安全→纯净后台→添加程序中，设置\"掌上校园\"APP开机启动", shadowOf(tip).getMessage().toString());
		// Empties the queue of started activities, so the next one read is the one the tip's
		// button starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent security = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The intent names another app's autostart screen and passes this app's package name as an
		// extra.
		assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity", security.getComponent().getClassName());
		assertEquals("com.minonix.jxt.nfls.teacher", security.getStringExtra("extra_pkgname"));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // another app's screen
		assertFalse(tip.isShowing());

		// the window gets the focus: the help page over it, once
		app.current().onWindowFocusChanged(true);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help != tip && help.isShowing());
		((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(help.isShowing());
		// A second focus must show no new dialog: the latest one is still the help.
		app.current().onWindowFocusChanged(true);
		assertTrue(ShadowDialog.getLatestDialog() == help);

		// the next start asks no more
		app.launch();
		app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 20000);
		assertTrue(ShadowDialog.getLatestDialog() == help);
		// The persisted MIUI_TIP flag is what keeps the next start from asking again.
		assertTrue(PreferenceUtil.getInstance(app.current()).queryPersistSysBoolean("MIUI_TIP"));
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		toMainScreen(app);
		// Waits until the home's app grid has its apps, so the grid is laid out before its last
		// tile is tapped.
		app.runUntil("the home apps", () -> app.texts().contains("校历"), 20000);
		// cards: manage, add
		app.click(R.id.card_manage_view);
		assertTrue(app.current() instanceof ComponmentConfigActivity);
		// Manage opens the card config with no fromActivity extra; add opens the same screen with
		// fromActivity set to IndexFragment, the check that tells the two apart.
		assertFalse(app.current().getIntent().hasExtra("fromActivity"));
		app.current().onBackPressed();
		app.run(300);
		app.click(R.id.card_add_view);
		assertEquals("IndexFragment", app.current().getIntent().getStringExtra("fromActivity"));
		app.current().onBackPressed();
		app.run(300);

		// the action bar: the "my" page; feedback wants a login first
		app.click(R.id.left_actionbar_index);
		assertTrue(app.current() instanceof MyMainActivity);
		app.current().onBackPressed();
		app.run(300);
		app.click(R.id.right_actionbar_index);
		assertTrue(app.current() instanceof LoginActivity);
		app.current().onBackPressed();
		app.run(300);

		// the app grid's last tile adds apps (a tap on an app is the app center's open, A9)
		DragSortGridView grid = find((ViewGroup) app.current().getWindow().getDecorView());
		// The add tile is the adapter's last item: with 6 items it sits at position 5.
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(last), last, grid.getAdapter().getItemId(last));
		app.run(300);
		assertTrue(app.current() instanceof AppAddActivity);
	}

	/**
	 * Depth-first search in child order; returns the first DragSortGridView found, or null if the
	 * tree has none.
	 */
	private static DragSortGridView find(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof DragSortGridView) {
				return (DragSortGridView) v;
			}
			if (v instanceof ViewGroup && find((ViewGroup) v) != null) {
				return find((ViewGroup) v);
			}
		}
		return null;
	}
}
