/*
 * Exercises the about screen and the screens it opens. The update check reports the current build
 * as latest until the portal publishes a newer client; after that, the same button offers the new
 * release in a dialog. The share button hands a send intent wrapped in a chooser to the system,
 * and the help row loads a page that the test fetches itself. Seven taps on the about-us title bar
 * turn on debug mode, and seven taps on a hidden image then run a separate test-build check.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** About (my page, 关于): the update check, sharing, and the hidden taps of about us. */
@RunWith(RobolectricTestRunner.class)
public class MyAboutActivityTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
		im.app.click(R.id.my_about);
		im.waitFor("the about screen", () -> im.app.current() instanceof MyAboutActivity);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void updateCheckOffersOnlyANewerReleaseAndSharingSendsTheLink() {
		im.app.click(R.id.my_updateApp);
		MyPage.toast(im.app, "已是最新版本");
		assertEquals(1, im.portal.calls("/mobile/checkUpdate20.mo"));
		// After a check that finds no newer release, the stored sudy_version stays "0".
		assertEquals("0", PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).queryPersistSysString("sudy_version"));
		// the portal publishes a newer release: the next check offers it
		im.portal.publishClient("1.1", "新增课表提醒", false, null);
		im.app.click(R.id.my_updateApp);
		im.waitFor("the offer", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& im.app.texts().contains("发现新版本，版本号：1.1，是否更新？"));
		assertTrue(im.app.view(R.id.content_hasNew_updateApp).isShown());
		ShadowDialog.getLatestDialog().dismiss();

		im.app.click(R.id.my_share);
		im.waitFor("the share screen", () -> im.app.current() instanceof ShareAppActivity);
		// Opening ShareAppActivity already queued a started activity. Clearing the queue makes the
		// next getNextStartedActivity return the intent fired by the share button.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		im.app.click(R.id.share_app_button);
		// The share button starts a chooser, so the ACTION_SEND intent is read from the chooser's
		// EXTRA_INTENT.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("下载地址：http://127.0.0.1:9050/_web/mobile/openApp.html"));
	}

	@Test
	public void helpRowOpensThePortalsHelpPage() throws Exception {
		im.app.click(R.id.app_help_layout);
		im.waitFor("the help", () -> im.app.current() instanceof AppUseHelperActivity);
		String url = shadowOf((android.webkit.WebView) im.app.view(R.id.app_helper_webview)).getLastLoadedUrl();
		assertEquals("http://m.school-o.example:9050/_web/help.html", url);
		// Fetches the loaded URL directly, so the test checks that the page is really served and
		// not only that the WebView was pointed at it.
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>使用帮助</h1>"));
		}
	}

	@Test
	public void sevenTapsOnAboutUsOpenDebugModeAndTheHiddenTestBuild() {
		im.app.click(R.id.about_us);
		im.waitFor("about us", () -> im.app.current() instanceof AboutUsActivity);
		// The seventh tap on the title bar switches debug mode on, which shows the toast and adds
		// a "close debug" entry.
		for (int i = 0; i < 7; i++) {
			im.app.click(R.id.center_actionbar_base);
		}
		MyPage.toast(im.app, "调试模式已开启");
		assertTrue(im.app.texts().contains("关闭调试"));
		for (int i = 0; i < 7; i++) {
			im.app.click(R.id.secret_update_image);
		}
		im.waitFor("the test build", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& im.app.texts().contains("发现新版本，版本号：1.1.0，是否更新？"));
		// The hidden check goes to checkUpdate.mo, not to the checkUpdate20.mo used by the normal
		// update button.
		assertEquals(1, im.portal.calls("/mobile/checkUpdate.mo"));

		ShadowDialog.getLatestDialog().dismiss();
		im.app.current().onBackPressed();
		// Once debug mode is on, the about screen offers a clickable net-test entry when the user
		// returns to it.
		im.waitFor("the net test entry", () -> im.app.current() instanceof MyAboutActivity && im.app.canClick(R.id.app_test_net_layout));
	}
}
