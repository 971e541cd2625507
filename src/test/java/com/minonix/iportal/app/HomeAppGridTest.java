/*
 * Drives the home grid of installed apps after the login made in setUp, which also opens the index
 * tab and waits for 课表查询, so every test starts with the grid shown. The tests open a URL app and
 * match its signed parameters against what the portal issued. They delete and reorder tiles
 * through the grid's long-click listener and raw touch and drag events. They also install an app
 * from the home's add list and send a withdrawn native app to the system uninstaller.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.IndexAppAddActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.MicroApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The installed apps on the home grid: open (A9, A13), delete, reorder; the home's own add list (A4); a native app's system uninstall (A8). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HomeAppGridTest {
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
	public void aUrlAppOpensInTheHtmlContainerWithItsSignedParameters() throws Exception {
		AppCenter.tapItem(im, R.id.appInfo_index, "课表查询");
		im.waitFor("the app", () -> im.app.current() instanceof HtmlAppActivity);
		Intent intent = im.app.current().getIntent();
		String url = intent.getStringExtra("appUrl");
		// The URL points at the portal's app path on the local test server. The uid check with an
		// ampersand on both sides requires uid to sit between other parameters, not first or last.
		assertTrue(url, url.startsWith("http://127.0.0.1:9050/_web/app/101?"));
		assertTrue(url, url.contains("&iportal.uid=10001&") && url.contains("iportal.uxid=T2015001"));
		Map<String, String> open = im.portal.saved("/mobile/openApp20.mo").get(0);
		assertEquals("1", open.get("isSign"));
		assertEquals("10001", open.get("userId"));
		// The signature taken from the URL must be one the portal issued for app 101 and user
		// 10001, so a made-up or mismatched signature fails the test.
		assertTrue(url, im.portal.issued(param(url, "iportal.signature"), 101, 10001));
		assertEquals("课表查询", intent.getStringExtra("appName"));
		assertEquals("101", intent.getStringExtra("APP_ID"));
		MicroApp app = AppCenter.installed(101);
		assertTrue(app.isDownload());

		boolean visit = false;
		// Any saved visit for app 101 and user 10001 sets the flag; other saved visits are
		// ignored.
		for (Map<String, String> v : im.portal.saved("/mobile/saveVisitStatistic.mo")) {
			visit |= "101".equals(v.get("appId")) && "10001".equals(v.get("userId"));
		}
		assertTrue(visit);
	}

	@Test
	public void aLongPressedTileIsDeletedAfterTheConfirmation() throws Exception {
		GridView grid = grid();
		View tile = AppCenter.item(grid, "图书馆");
		int position = grid.getPositionForView(tile);
		// Calls the long-click listener directly, as a real long press would; running 300
		// afterwards gives the tile time to show its delete mark.
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile, position, grid.getItemIdAtPosition(position));
		im.app.run(300);
		View del = AppCenter.item(grid(), "图书馆").findViewById(R.id.del_signal_app);
		assertEquals(View.VISIBLE, del.getVisibility());
		// A DOWN and an UP at (5, 5), inside the mark, make one tap on it, which opens the
		// confirmation dialog.
		del.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		del.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		im.app.run(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		im.app.run(500);

		assertNull(AppCenter.installed(102));
		assertNull(AppCenter.item(grid(), "图书馆"));
		assertTrue(im.app.texts().contains("课表查询"));
		im.app.click(R.id.app_footer);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid again", () -> im.app.texts().contains("课表查询"));
		assertFalse(im.app.texts().contains("图书馆"));
	}

	@Test
	public void aTileDraggedToTheFrontKeepsItsPlace() throws Exception {
		GridView grid = grid();
		View tile = AppCenter.item(grid, "成绩查询");
		int from = grid.getPositionForView(tile);
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile, from, grid.getItemIdAtPosition(from));
		im.app.run(300);
		grid = grid();
		View first = grid.getChildAt(0);
		// The drag carries the source position as local state, moves over the centre of the first
		// child and ends there, in the same three steps a real drag sends.
		grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(from).build());
		grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_LOCATION)
				.setX(first.getLeft() + first.getWidth() / 2).setY(first.getTop() + first.getHeight() / 2).build());
		grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
		// After the drop, 成绩查询 (104) takes sort 1 and 课表查询 (101) moves down to 2.
		im.waitFor("the saved order", () -> AppCenter.installed(104).getSort() == 1);
		assertEquals(2, AppCenter.installed(101).getSort());

		// Leaving and reopening the index tab rebuilds the grid, so the order read next comes from
		// what was saved, not from the dragged views.
		im.app.click(R.id.app_footer);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid again", () -> im.app.texts().contains("课表查询"));
		List<String> names = new ArrayList<String>();
		ImLogin.collect(grid(), names);
		assertEquals("成绩查询", names.get(0));
		assertEquals("课表查询", names.get(1));
	}

	private GridView grid() {
		return (GridView) im.app.current().findViewById(R.id.appInfo_index);
	}

	/**
	 * Returns the raw, undecoded value of the named query parameter, or null when it is absent.
	 * For example, with "…?a=1&iportal.signature=xy" it returns "xy". Matching the name plus "="
	 * keeps a parameter whose name only starts with the same text from matching.
	 */
	private static String param(String url, String name) {
		for (String p : url.substring(url.indexOf('?') + 1).split("&")) {
			if (p.startsWith(name + "=")) {
				return p.substring(name.length() + 1);
			}
		}
		return null;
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
		// Registers the package that the uninstall intent is later expected to name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(oa);
		im.app.click(R.id.app_footer);
		im.waitFor("the store", () -> im.app.texts().contains("移动办公"));
		AppCenter.tapInItem(im, R.id.listview_app_add, "移动办公", R.id.item_app_open_install);
		im.waitFor("移动办公 installed", () -> AppCenter.installed(110) != null);
		// Withdrawing 110 on the portal after it was installed is what makes the next tap ask
		// about uninstalling instead of opening the app.
		im.portal.publish(110, false);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("移动办公"));
		AppCenter.tapItem(im, R.id.appInfo_index, "移动办公");
		im.waitFor("the question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the click start the uninstall activity
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult uninstall = shadowOf(im.app.current()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
		assertEquals("package:cn.example.oa", uninstall.intent.getDataString());
		assertEquals(3006, uninstall.requestCode);
		assertNull(AppCenter.installed(110));
	}
}
