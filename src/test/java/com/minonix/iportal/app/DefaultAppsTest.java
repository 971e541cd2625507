/*
 * Exercises the install of default apps at a first login. setUp marks app 109 as a default on the
 * portal, so the default list read at login includes it. The first test checks what was downloaded
 * and stored during the login. The two failure tests share one path: log in from the messages tab,
 * wait on DefaultAppInstallActivity, then press back and confirm the exit dialog. Only the app
 * with a home card (109) is downloaded during login; 101 is installed but not downloaded.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The default apps of a first login (A12) beyond what StartTest shows: an app with a home card is
 * downloaded during the login, and one that cannot be downloaded leaves the screen to the user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DefaultAppsTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		AppCenter.device(true);
		// Done in setUp, before any login, so the default list that the first login reads already
		// holds 109.
		im.portal.makeDefault(109);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void aDefaultAppWithAHomeCardIsDownloadedAtTheFirstLogin() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		assertEquals(1, im.portal.calls("/_download/app-109.zip"));
		assertEquals(0, im.portal.calls("/_download/app-101.zip"));
		assertTrue(AppCenter.installed(109).isDownload());
		assertTrue(!AppCenter.installed(101).isDownload());
		// the card comes with the default list, not from getAppComponent15
		assertEquals(0, im.portal.calls("/mobile/getAppComponent15.mo"));
		// The card stored under 1091 has state 1 although getAppComponent15 was never called, so
		// its state came with the default list.
		assertEquals(1, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getComponentDao().queryForId(1091L).getState());
		assertEquals("1", PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).queryPersistSysString("Get_Default_App_URL"));

		im.app.click(R.id.index_footer);
		im.waitFor("the app and its card", () -> im.app.texts().contains("办事大厅")
				&& im.app.current().findViewById(R.id.index_url_webview) != null);
	}

	@Test
	public void aDefaultAppThatCannotBeDownloadedIsMarkedAndTheUserMayLeave() throws Exception {
		// Removing external storage makes the download of 109 fail; the asserts below show that
		// 104 still installs while 109 does not.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		logInFromTheMessagesTab();
		im.waitFor("the failed app", () -> im.app.current() instanceof DefaultAppInstallActivity
				&& im.app.texts().contains("安装失败"));
		assertNotNull(AppCenter.installed(104));
		assertNull(AppCenter.installed(109));

		leaveAnsweringYes();
	}

	@Test
	public void aDefaultAppWhoseComponentCannotBeReadDoesNotStopTheOthersAndTheUserMayLeave() throws Exception {
		// Without a widget list for 101, its component cannot be read; the wait shows that the
		// install still goes on to 109 while 101 is left out.
		im.portal.withoutWidgetList(101); // 课表查询, the first default app
		logInFromTheMessagesTab();
		im.waitFor("the apps after it", () -> im.app.current() instanceof DefaultAppInstallActivity
				&& AppCenter.installed(109) != null);
		assertNotNull(AppCenter.installed(104));
		assertNull(AppCenter.installed(101));

		leaveAnsweringYes();
	}

	/** From a new install, the messages tab's login screen logs teacher01 in. */
	private void logInFromTheMessagesTab() {
		MainTabsTest.toMainScreen(im.app);
		im.app.click(R.id.msg_footer);
		im.waitFor("the login screen", () -> im.app.current() instanceof LoginActivity);
		im.app.type(R.id.username_login, "teacher01");
		im.app.type(R.id.password_login, "Pass1234");
		im.app.click(R.id.btn_login);
	}

	/** Back on the install screen asks whether to leave with apps not installed; yes goes on to the main screen. */
	private void leaveAnsweringYes() {
		im.app.current().onBackPressed();
		// The latest dialog is taken, so this must follow onBackPressed with no other dialog shown
		// in between.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您有应用未安装成功，是否退出?", shadowOf(ask).getMessage().toString());
		// Answering yes leaves the install screen even though an app failed, and the main screen
		// follows.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		im.waitFor("the main screen", () -> im.app.current() instanceof MainActivity);
	}
}
