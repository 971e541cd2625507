/*
 * Checks that a newer version of an installed app, published on the portal before login, is
 * counted on the app tab, listed in AppUpdateActivity, and on install replaces the old record both
 * locally and on the portal. setUp builds a fresh ImLogin and calls AppCenter.device(true) before
 * each test, and tearDown stops it so no state carries over between tests. Each waitFor polls
 * until its condition holds, because the step after it relies on that condition.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** A new version of an installed app: the app tab's update count and AppUpdateActivity (A1, A7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppUpdateTest {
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

	@Test
	public void theNewVersionIsListedAndReplacesTheInstalledOne() throws Exception {
		// Publishing 113 before the login lets the update check made at login find it; the asserts
		// below show it is the successor of installed app 103.
		im.portal.publish(113, true);
		im.login("teacher01", "Pass1234", 10001);
		im.waitFor("the update", () -> DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUpdateAppDao().countOf() == 1);
		im.app.click(R.id.app_footer);
		im.waitFor("the update count", () -> im.app.view(R.id.app_update_count).isShown());
		assertEquals("1", ((android.widget.TextView) im.app.view(R.id.app_update_count)).getText().toString());

		im.app.click(R.id.right_actionbar_app);
		im.waitFor("the updates", () -> im.app.current() instanceof AppUpdateActivity && im.app.texts().contains("新增2025学年校历"));
		assertTrue(im.app.texts().contains("版本 1.1"));
		AppCenter.tapInItem(im, R.id.app_update_listview, "校历", R.id.item_app_open_install);
		im.waitFor("the new version", () -> AppCenter.installed(113) != null);

		MicroApp app = AppCenter.installed(113);
		assertEquals("1.1", app.getVersion());
		// The new record keeps 103 as its origin id, which is why the query on orginAppId further
		// down still finds exactly one app.
		assertEquals(103, app.getOrginAppId());
		assertTrue(app.isDownload());
		assertNull(AppCenter.installed(103));
		assertEquals(1, im.portal.calls("/_download/app-113.zip"));
		im.waitFor("the emptied list", () -> im.app.texts().contains("所有应用都已是最新版本"));
		assertEquals(0, DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUpdateAppDao().countOf());
		List<MicroApp> all = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getMicroAppDao().queryForEq("orginAppId", 103L);
		assertEquals(1, all.size());
		// the portal's list of the user's apps holds the new version in place of the old one
		im.waitFor("the portal's list", () -> im.portal.installedApps(10001).contains(113L));
		// The old id is gone from the portal's list, so the new version took its place rather than
		// being added next to it.
		assertFalse(im.portal.installedApps(10001).contains(103L));
	}
}
