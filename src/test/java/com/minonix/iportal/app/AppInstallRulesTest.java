/*
 * Checks installs from the store and category lists under several app types, install modes, login
 * states and device states, against the fake portal. store opens the app tab and waits for a name;
 * install taps a row's install button and waits until the local table has that id. Each test
 * starts on Wi-Fi with a mounted SD card, then either logs in as user 10001 or stays on the main
 * screen without a user. Effects are read from the driver's outside list of intents, the portal's
 * call counts, the latest toast and the latest dialog.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity;
import com.minonix.iportal.msg.ContactsFragmentTeacher;
import com.minonix.iportal.msg.MsgMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** What AppOperationUtil does for each app type and install mode, and when it does not install. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppInstallRulesTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		AppCenter.device(true);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private void store(final String name) {
		im.app.click(R.id.app_footer);
		im.waitFor("the store", () -> im.app.texts().contains(name));
	}

	private void install(final String name, final long id) {
		AppCenter.tapInItem(im, R.id.listview_app_add, name, R.id.item_app_open_install);
		// The install finishes asynchronously, so success is the row appearing in the local table,
		// not the tap returning.
		im.waitFor(name + " installed", () -> AppCenter.installed(id) != null);
	}

	@Test
	public void localHtmlAndBuiltInAppsGetTheirLocalAddressesAndOpenThere() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		store("迎新指南");
		install("迎新指南", 106);
		String page = AppCenter.installed(106).getMainUrl();
		// A local HTML app gets a file address ending in apps/106/www/index.html.
		assertTrue(page, page.startsWith("file:///") && page.endsWith("/apps/106/www/index.html"));
		assertTrue(page, new File(page.substring("file://".length())).isFile());
		install("发布文章", 107);
		// A built-in app stores the class name of its activity as its main address.
		assertEquals(ArticleSiteSelectActivity.class.getName(), AppCenter.installed(107).getMainUrl());
		// NanWaiTeacher builds open the address book in the messages tab: the address stays
		install("通讯录", 108);
		// The iportal address is stored as given, not rewritten to a local one.
		assertEquals("iportal://app?id=2", AppCenter.installed(108).getMainUrl());

		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("发布文章"));
		// Tapping the built-in app on the home grid must start its activity.
		AppCenter.tapItem(im, R.id.appInfo_index, "发布文章");
		im.waitFor("the built-in screen", () -> im.app.current() instanceof ArticleSiteSelectActivity);
		im.app.current().finish();
		im.waitFor("the home", () -> im.app.current() instanceof MainActivity && im.app.texts().contains("通讯录"));
		final MainActivity main = (MainActivity) im.app.current();
		AppCenter.tapItem(im, R.id.appInfo_index, "通讯录");
		// This tap starts no activity: the same main screen stays in front and its messages
		// fragment shows the teacher contacts page.
		im.waitFor("the address book in the messages tab", () -> im.app.current() == main
				&& main.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof MsgMainFragment
				&& ((MsgMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main))
						.getCurrentFragment() instanceof ContactsFragmentTeacher);
	}

	@Test
	public void nativeAppsFollowTheirInstallModeAndOpenTheirActivity() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		store("移动办公");
		// register: the package must be on the device already
		AppCenter.tapInItem(im, R.id.listview_app_add, "移动办公", R.id.item_app_open_install);
		// With the package missing, the register mode shows the toast and writes no row.
		im.waitFor("the refusal", () -> "应用未找到！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(AppCenter.installed(110));
		PackageInfo oa = new PackageInfo();
		oa.packageName = "cn.example.oa";
		// Registering the package with the shadow package manager lets the same tap succeed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(oa);
		install("移动办公", 110);
		// A registered app installs without any intent leaving the app.
		assertTrue(im.app.outside.isEmpty());

		AppCenter.tapItem(im, R.id.app_categorys_gridview, "学习生活");
		im.waitFor("the category", () -> im.app.current() instanceof AppCategoryActivity && im.app.texts().contains("校园电视"));
		// download: the apk comes in the app's zip; external: from its own address
		AppCenter.tapInItem(im, R.id.app_category_listview, "校园导航", R.id.item_app_open_install);
		// Each tap waits for its own installer intent, which fixes the order that the index checks
		// below rely on.
		im.waitFor("the installer", () -> im.app.outside.size() == 1);
		AppCenter.tapInItem(im, R.id.app_category_listview, "校园电视", R.id.item_app_open_install);
		im.waitFor("the installer", () -> im.app.outside.size() == 2);
		// Both apks are saved in the download folder on the fake SD card, and assertInstaller also
		// checks the files exist.
		assertInstaller(im.app.outside.get(0), "/sdcard/com.minonix.iportal/download/cn.example.campusmap.apk");
		assertInstaller(im.app.outside.get(1), "/sdcard/com.minonix.iportal/download/app-112.apk");
		// Exactly one request for the external app's apk at its own address.
		assertEquals(1, im.portal.calls("/_download/app-112.apk"));
		im.waitFor("both installed", () -> AppCenter.installed(111) != null && AppCenter.installed(112) != null);

		// on the home grid the registered app opens its own activity
		im.app.current().finish();
		im.waitFor("the main screen", () -> im.app.current() instanceof MainActivity);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("移动办公"));
		AppCenter.tapItem(im, R.id.appInfo_index, "移动办公");
		im.waitFor("the app's screen", () -> im.app.outside.size() == 3);
		// A registered app is opened with an explicit component in its own package.
		assertEquals("cn.example.oa/cn.example.oa.MainActivity", im.app.outside.get(2).getComponent().flattenToString());
	}

	/**
	 * Checks the intent handed to the package installer: ACTION_VIEW, the apk MIME type, the apk
	 * path as its data, and the apk file on disk.
	 */
	private static void assertInstaller(Intent intent, String apk) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk, intent.getData().getPath());
		assertTrue(apk, new File(apk).isFile());
	}

	@Test
	public void aVisitorMustLogInForALoginOnlyAppButInstallsAnAnonymousOne() throws Exception {
		MainTabsTest.toMainScreen(im.app);
		store("办事大厅");
		AppCenter.tapInItem(im, R.id.listview_app_add, "办事大厅", R.id.item_app_open_install);
		// Without a user, a login-only app leads to the login screen before any download: no zip
		// request is made.
		im.waitFor("the login", () -> im.app.current() instanceof LoginActivity);
		assertEquals(0, im.portal.calls("/_download/app-109.zip"));
		im.app.current().finish();
		im.waitFor("the store again", () -> im.app.texts().contains("失物招领"));

		install("失物招领", 105);
		// The anonymous app installs with state 1, while login-only app 109 has no row.
		assertEquals(1, AppCenter.installed(105).getState());
		assertNull(AppCenter.installed(109));
	}

	@Test
	public void theInstallAsksOnMobileDataAndStopsWithoutNetworkOrSdCard() throws Exception {
		MainTabsTest.toMainScreen(im.app);
		// Switching to mobile data makes the install ask first.
		AppCenter.device(false);
		store("失物招领");
		AppCenter.tapInItem(im, R.id.listview_app_add, "失物招领", R.id.item_app_open_install);
		// The dialog is read right after the tap, with no waiting, so the question is raised
		// during the tap itself.
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您当前没有连接wifi，是否继续下载？", shadowOf(ask).getMessage().toString());
		ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		// After a second of running, declining has led to no zip request.
		im.app.run(1000);
		assertEquals(0, im.portal.calls("/_download/app-105.zip"));
		AppCenter.tapInItem(im, R.id.listview_app_add, "失物招领", R.id.item_app_open_install);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		im.waitFor("失物招领 installed", () -> AppCenter.installed(105) != null);

		// Back on Wi-Fi, so that only the removed SD card blocks the next install.
		AppCenter.device(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AppCenter.tapInItem(im, R.id.listview_app_add, "迎新指南", R.id.item_app_open_install);
		// Checked right after the tap, with no waiting, so the refusal comes before any download.
		assertEquals("内存卡不可用,应用安装失败！", ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all, with the SD card still removed; the network message is the one
		// shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppCenter.tapInItem(im, R.id.listview_app_add, "迎新指南", R.id.item_app_open_install);
		assertEquals("获取网络失败，请检查网络", ShadowToast.getTextOfLatestToast());
		im.app.run(1000);
		// Neither refused try made a request or wrote a row.
		assertEquals(0, im.portal.calls("/_download/app-106.zip"));
		assertNull(AppCenter.installed(106));
	}

	@Test
	public void anAppTheAdminTookBackIsOfferedForUninstallAndTheAnswerIsKept() throws Exception {
		// App 101 is unpublished on the fake portal before the login, while it still lands on the
		// home grid.
		im.portal.publish(101, false);
		im.login("teacher01", "Pass1234", 10001);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("课表查询"));
		AppCenter.tapItem(im, R.id.appInfo_index, "课表查询");
		im.waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("该应用已被管理员删除，是否卸载？", shadowOf(ask).getMessage().toString());
		// Declining keeps the app on the grid; a second tap raises a new dialog.
		ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		im.app.run(300);

		AppCenter.tapItem(im, R.id.appInfo_index, "课表查询");
		im.waitFor("the question again", () -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
		// Only one openApp20.mo call has been made over both taps.
		assertEquals(1, im.portal.calls("/mobile/openApp20.mo"));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		im.app.run(500);
		// Accepting removes the row and the tile, while the other app stays on the grid.
		assertNull(AppCenter.installed(101));
		assertTrue(im.app.texts().contains("成绩查询"));
		assertTrue(!im.app.texts().contains("课表查询"));
	}
}
