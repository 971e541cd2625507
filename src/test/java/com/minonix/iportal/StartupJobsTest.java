/*
 * Robolectric tests of two start-up jobs the portal drives: a published client release offered in
 * a dialog and downloaded for the installer, and a popup advert shown with a countdown up to a
 * configured number of starts. Each test starts its own PortalServer, publishes what it needs,
 * then goes through the guide with throughTheGuide. setUp resets the statics with
 * MainTabsTest.newProcess, and tearDown closes the driver's screens and then stops the portal.
 * Results are read from the dialog's views, the intents the driver saw leave the app, the
 * downloaded file, the portal's call counts and the persisted preferences.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.portal.PortalServer;

/**
 * Jobs of the start: the client release that the portal publishes, and the popup advert of its client config.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
	/**
	 * Started inside each test, so it stays null if a test fails earlier; tearDown checks for
	 * that.
	 */
	private PortalServer portal;
	private Application app;
	/**
	 * JUnit makes a new instance for each test, so each test gets its own driver.
	 */
	private final AppDriver d = new AppDriver(null);

	@Before
	public void setUp() throws Exception {
		MainTabsTest.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		try {
			// The finally stops the portal even when closing the screens throws.
			MainTabsTest.closeAll(d);
		} finally {
			if (portal != null) {
				portal.stop();
			}
		}
	}

	/** From the launch through the guide to its last page's start button. */
	private void throughTheGuide() {
		d.launch();
		d.runUntil("the guide", () -> d.current() instanceof GuideActivity, 20000);
		// Taps through the pages until the button shows the start text of the guide_start string,
		// which only the last page shows; the final tap then leaves the guide.
		while (!getString(R.string.guide_start).equals(((TextView) d.view(R.id.guide_start)).getText().toString())) {
			d.click(R.id.guide_start);
		}
		d.click(R.id.guide_start);
	}

	private String getString(int id) {
		return app.getString(id);
	}

	@Test
	public void aPublishedReleaseIsOfferedAtTheStartAndItsPackageGoesToTheInstaller() throws Exception {
		portal = PortalServer.start();
		// the portal publishes a forced update, newer than the 1.0 this build reports
		byte[] release = new byte[40 * 1024];
		new java.util.Random(11).nextBytes(release);
		portal.publishClient("1.1", "新增课表提醒", true, release);
		throughTheGuide();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("最新版本：1.1\r\n新增课表提醒", ((TextView) offer.findViewById(R.id.dialog_content)).getText().toString());
		// forced: no "later"
		assertFalse(offer.findViewById(R.id.dialog_but1).isShown());
		offer.findViewById(R.id.dialog_but2).performClick();

		// outside holds the intents the driver saw leave the app; the installer's is the only one
		// expected.
		d.runUntil("the installer", () -> d.outside.size() == 1, 20000);
		Intent install = d.outside.get(0);
		// The package is saved in the app's files directory, and the installer intent must point
		// at that same file.
		File apk = new File(app.getFilesDir(), "apkseu_mobile.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(release, Files.readAllBytes(apk.toPath()));
		// Exactly one download request, so the package was fetched once and not retried.
		assertEquals(1, portal.calls("/_download/portal-1.1.apk"));
		assertEquals("0", PreferenceUtil.getInstance(app).queryPersistSysString("sudy_version"));
	}

	@Test
	public void aFailedDownloadOfTheOfferedReleaseGoesOnToTheMainScreen() throws Exception {
		portal = PortalServer.start();
		portal.publishClient("1.1", "新增课表提醒", true, null);
		throughTheGuide();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		// meanwhile the portal replaces the release: the offered package is gone (404)
		portal.publishClient("1.2", "修复课表提醒", true, null);
		offer.findViewById(R.id.dialog_but2).performClick();

		// The failed download must not block the start: the main screen still comes, with no
		// installer intent and one download attempt.
		d.runUntil("the main screen", () -> d.current() instanceof MainActivity, 20000);
		assertEquals(1, portal.calls("/_download/portal-1.1.apk"));
		assertTrue(d.outside.isEmpty());
	}

	@Test
	public void popupAdvertCountsDownAndShowsAsOftenAsTheConfigSays() throws Exception {
		portal = PortalServer.start();
		// Advert id 9 with a countdown of 3 s, shown at most 2 times; the id also names the
		// preference that counts the showings.
		portal.popup(9, "校历更新", "http://127.0.0.1:9050/_web/app/103", "auto", 3, 2);
		throughTheGuide();
		// Each round is one start of the app: the advert, its countdown, closing it, and the main
		// screen.
		for (int shown = 1; shown <= 2; shown++) {
			d.runUntil("the advert", () -> d.current() instanceof PopWindowActivity, 20000);
			Activity pop = d.current();
			assertEquals("校历更新", ((TextView) pop.findViewById(R.id.pop_window_title)).getText().toString());
			assertEquals("http://127.0.0.1:9050/_web/app/103",
					shadowOf((SeuWebView) pop.findViewById(R.id.pop_window_webview)).getLastLoadedUrl());
			// a countdown from 3 s, then it can be closed
			TextView left = (TextView) pop.findViewById(R.id.pop_window_left_text);
			assertEquals("3", left.getText().toString());
			// A tap during the countdown does nothing: the advert stays on top.
			d.click(R.id.pop_window_left_layout);
			assertSame(pop, d.current());
			// The counter goes 3, then 2 after one second, and after three seconds in all it shows
			// the closing text.
			d.run(1000);
			assertEquals("2", left.getText().toString());
			d.run(2000);
			assertEquals("关闭", left.getText().toString());
			d.click(R.id.pop_window_left_layout);
			d.runUntil("the main screen", () -> d.current() instanceof MainActivity, 20000);
			// The showing count is stored as a string and goes up by one on each close: "1", then
			// "2".
			assertEquals("" + shown, PreferenceUtil.getInstance(app).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_9"));
			// the next start of the app
			d.launch();
		}
		// shown twice: the third start goes to the main screen
		d.runUntil("the main screen", () -> d.current() instanceof MainActivity, 20000);
		assertEquals("2", PreferenceUtil.getInstance(app).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_9"));
	}
}
