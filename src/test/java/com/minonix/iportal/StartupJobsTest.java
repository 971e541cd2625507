package com.minonix.iportal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.portal.PortalServer;

/**
 * Jobs of the start: the client update that the portal offers, and the popup advert of the client config.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
	private PortalServer portal;
	private Application app;
	private final AppDriver d = new AppDriver(null);

	@Before
	public void setUp() throws Exception {
		MainTabsTest.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		try {
			MainTabsTest.closeAll(d);
		} finally {
			if (portal != null) {
				portal.stop();
			}
		}
	}

	static void idleUntil(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static byte[] get(String url) throws Exception {
		return read(((HttpURLConnection) new URL(url).openConnection()).getInputStream());
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			all.write(buf, 0, n);
		}
		in.close();
		return all.toByteArray();
	}

	/** The portal's client config for a client of the given version. */
	private JSONObject clientConfig(String version) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9050/mobile/initClientConfig21_1.mo").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("clientType=android&os=15&isFirst=1&version=" + version).getBytes("UTF-8"));
		return new JSONObject(new String(read(c.getInputStream()), "UTF-8")).getJSONObject("data");
	}

	/** From the launch through the guide to its last page's start button. */
	private void throughTheGuide() {
		d.launch();
		d.runUntil("the guide", () -> d.current() instanceof GuideActivity, 20000);
		while (!getString(R.string.guide_start).equals(((TextView) d.view(R.id.guide_start)).getText().toString())) {
			d.click(R.id.guide_start);
		}
		d.click(R.id.guide_start);
	}

	private String getString(int id) {
		return app.getString(id);
	}

	@Test
	public void updateOfferDownloadsThePackageAndOpensTheInstaller() throws Exception {
		portal = PortalServer.start();
		// the update that the portal offers a client older than its newest (this build is the newest)
		SeuMobileUtil.analyzeClientConfig(app, clientConfig("0.9"));
		throughTheGuide();
		Activity guide = d.current();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("最新版本：1.0\r\n修复已知问题", ((TextView) offer.findViewById(R.id.dialog_content)).getText().toString());
		assertTrue(offer.findViewById(R.id.dialog_but1).isShown());
		shadowOf(app).clearNextStartedActivities();
		offer.findViewById(R.id.dialog_but2).performClick();

		idleUntil("the installer", () -> shadowOf(guide).peekNextStartedActivity() != null);
		Intent install = shadowOf(guide).getNextStartedActivity();
		File apk = new File(app.getFilesDir(), "apkseu_mobile.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertArrayEquals(get("http://127.0.0.1:9050/_download/portal-1.0.apk"), Files.readAllBytes(apk.toPath()));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0", PreferenceUtil.getInstance(app).queryPersistSysString("sudy_version"));
	}

	@Test
	public void popupAdvertCountsDownAndShowsAsOftenAsTheConfigSays() throws Exception {
		portal = PortalServer.start();
		JSONObject config = clientConfig("1.0");
		config.put("popupBox", new JSONObject().put("id", 9).put("url", "http://127.0.0.1:9050/_web/app/103")
				.put("disappearType", "auto").put("showTime", 3).put("showCount", 2).put("title", "校历更新"));
		SeuMobileUtil.analyzeClientConfig(app, config);
		throughTheGuide();
		for (int shown = 1; shown <= 2; shown++) {
			d.runUntil("the advert", () -> d.current() instanceof PopWindowActivity, 20000);
			Activity pop = d.current();
			assertEquals("校历更新", ((TextView) pop.findViewById(R.id.pop_window_title)).getText().toString());
			assertEquals("http://127.0.0.1:9050/_web/app/103",
					shadowOf((SeuWebView) pop.findViewById(R.id.pop_window_webview)).getLastLoadedUrl());
			// a countdown from 3 s, then it can be closed
			TextView left = (TextView) pop.findViewById(R.id.pop_window_left_text);
			assertEquals("3", left.getText().toString());
			d.click(R.id.pop_window_left_layout);
			assertSame(pop, d.current());
			d.run(1000);
			assertEquals("2", left.getText().toString());
			d.run(2000);
			assertEquals("关闭", left.getText().toString());
			d.click(R.id.pop_window_left_layout);
			d.runUntil("the main screen", () -> d.current() instanceof MainActivity, 20000);
			assertEquals("" + shown, PreferenceUtil.getInstance(app).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_9"));
			// the next start of the app
			d.launch();
		}
		// shown twice: the third start goes to the main screen
		d.runUntil("the main screen", () -> d.current() instanceof MainActivity, 20000);
		assertEquals("2", PreferenceUtil.getInstance(app).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_9"));
	}
}
