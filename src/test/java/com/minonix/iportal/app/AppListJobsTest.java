package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.IndexAppAddActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The home's own add-apps list (A4) and a native app's uninstall through the system (A8). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppListJobsTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		AppCenter.device(true);
		im.login("teacher01", "Pass1234", 10001);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("课表查询"));
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void theHomesAddListShowsTheStoreAndInstallsOnTheHomeGrid() throws Exception {
		// the home's last tile starts it so on old systems (IndexAdapter, request 3008)
		im.app.current().startActivityForResult(new Intent(im.app.current(), IndexAppAddActivity.class), 3008);
		im.waitFor("the list", () -> im.app.current() instanceof IndexAppAddActivity && im.app.texts().contains("失物招领"));
		assertTrue(im.app.texts().toString(), im.app.texts().contains("办事大厅") && im.app.texts().contains("添加应用"));
		AppCenter.tapInItem(im, R.id.index_app_add_list, "失物招领", R.id.item_app_open_install);
		im.waitFor("失物招领 installed", () -> AppCenter.installed(105) != null);
		assertEquals(1, im.portal.calls("/_download/app-105.zip"));
		im.app.current().finish();
		im.waitFor("the home grid with the app", () -> im.app.current() instanceof MainActivity && im.app.texts().contains("失物招领"));
	}

	@Test
	public void aNativeAppTheAdminTookBackGoesToTheSystemUninstaller() throws Exception {
		PackageInfo oa = new PackageInfo();
		oa.packageName = "cn.example.oa";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(oa);
		im.app.click(R.id.app_footer);
		im.waitFor("the store", () -> im.app.texts().contains("移动办公"));
		AppCenter.tapInItem(im, R.id.listview_app_add, "移动办公", R.id.item_app_open_install);
		im.waitFor("移动办公 installed", () -> AppCenter.installed(110) != null);
		im.portal.publish(110, false);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("移动办公"));
		AppCenter.tapItem(im, R.id.appInfo_index, "移动办公");
		im.waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult uninstall = shadowOf(im.app.current()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
		assertEquals("package:cn.example.oa", uninstall.intent.getDataString());
		assertEquals(3006, uninstall.requestCode);
		assertNull(AppCenter.installed(110));
	}
}
