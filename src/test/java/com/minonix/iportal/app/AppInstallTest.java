/*
 * Every test starts from one install: setUp logs in as user 10001, opens the detail of app 109
 * from the store and taps its install button, then waits until the detail shows 打开. home leaves
 * the detail and switches to the home tab. From there the tests check the stored app and its card,
 * the card's signed address, the to-do count on the app's tile, and the card's bridge call into
 * the news tab.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.AbsListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.service.js.JsInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installing an app from its detail (A7): the app and its home card come to the home, the card
 * loads with the app's sign code (A10) and can open a news column, the tile shows the user's to-do count (A14).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppInstallTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		AppCenter.device(true);
		im.login("teacher01", "Pass1234", 10001);
		im.app.click(R.id.app_footer);
		im.waitFor("the store", () -> im.app.texts().contains("办事大厅"));
		AppCenter.tapItem(im, R.id.listview_app_add, "办事大厅");
		// Waiting for the install text too makes sure the detail's data has loaded before the
		// button is tapped.
		im.waitFor("the detail", () -> im.app.current() instanceof AppDetailActivity && im.app.texts().contains("安装"));
		im.app.click(R.id.app_detail_open_install);
		im.waitFor("the installed app", () -> im.app.texts().contains("打开"));
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private void home() {
		im.app.current().finish();
		// The detail is finished first; waiting until it is gone from the front keeps the tab
		// click off the closing screen.
		im.waitFor("the store again", () -> !(im.app.current() instanceof AppDetailActivity));
		im.app.click(R.id.index_footer);
	}

	@Test
	public void theInstalledAppAndItsCardComeToTheHome() throws Exception {
		MicroApp app = AppCenter.installed(109);
		// The stored app has state 1 and is marked as downloaded, after exactly one zip request.
		assertEquals(1, app.getState());
		assertTrue(app.isDownload());
		assertEquals(1, im.portal.calls("/_download/app-109.zip"));
		// The card that came with app 109 is stored in the component table under id 1091.
		Component card = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getComponentDao().queryForId(1091L);
		assertEquals("我的待办", card.getName());
		assertEquals(1, card.getState());

		home();
		im.waitFor("the app on the home grid", () -> im.app.texts().contains("办事大厅"));
	}

	@Test
	public void theHomeCardLoadsWithTheAppsSignCode() {
		home();
		// The card's web view may exist before it loads anything, so both the view and a loaded
		// address are waited for.
		im.waitFor("the card", () -> im.app.current().findViewById(R.id.index_url_webview) != null
				&& shadowOf((WebView) im.app.current().findViewById(R.id.index_url_webview)).getLastLoadedUrl() != null);
		String url = shadowOf((WebView) im.app.current().findViewById(R.id.index_url_webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:9050/_web/app/109?"));
		// Pulls the hex value of the iportal.signature parameter; when the parameter is missing,
		// replaceFirst leaves the whole URL, and the issued check then fails.
		String signature = url.replaceFirst(".*[?&]iportal\\.signature=([0-9a-f]+).*", "$1");
		// The portal must have issued that very code for app 109 and user 10001.
		assertTrue(url, im.portal.issued(signature, 109, 10001));
		assertEquals("10001", im.portal.saved("/mobile/getAppValidCode20.mo").get(0).get("userId"));
	}

	@Test
	public void theTileShowsTheUsersToDoCountUntilTheAppIsOpened() {
		home();
		// the home card gets the app's sign code, which the count request carries
		im.waitFor("the sign code", () -> im.portal.calls("/mobile/getAppValidCode20.mo") == 1);
		// After the sign code, switching tabs away and back gives the home grid a fresh showing,
		// in which the count is looked for.
		im.app.run(500);
		im.app.click(R.id.app_footer);
		im.app.click(R.id.index_footer);
		im.waitFor("the to-do count", () -> "3".equals(count()));

		// Opening the app ends the count; once the app is closed, the tile shows none.
		AppCenter.tapItem(im, R.id.appInfo_index, "办事大厅");
		im.waitFor("the app", () -> im.app.current() instanceof HtmlAppActivity);
		im.app.current().finish();
		im.waitFor("the home", () -> im.app.current() instanceof MainActivity);
		im.app.click(R.id.app_footer);
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("办事大厅"));
		// A full second of running before the null check gives a late count time to show.
		im.app.run(1000);
		assertNull(count());
	}

	/** The card's page opens a column that is also one of the site's (NewsService.getNews): the news tab shows it once, first and highlighted. */
	@Test
	public void theCardsPageOpensASiteColumnOnTheNewsTab() throws Exception {
		home();
		im.waitFor("the card", () -> im.app.current().findViewById(R.id.index_url_webview) != null);
		WebView card = (WebView) im.app.current().findViewById(R.id.index_url_webview);
		// Column loads are counted before the bridge call, so the wait below needs a new load, not
		// an earlier one.
		int columnLoads = im.portal.calls("/mobile/loadMobileColumns.mo");
		((JsInterface) shadowOf(card).getJavascriptInterface("_suAndroidCall")).exec(new JSONObject().put("service", "NewsService")
				.put("action", "getNews").put("callback", "iPortal._cb.c1").put("params", new JSONObject().put("siteId", "1")
						.put("columnId", "12").put("columnName", "通知公告")).toString());
		im.waitFor("the news tab", () -> im.app.current().findViewById(R.id.news_column_bar) != null);
		// the site's columns as the portal gives them again
		im.waitFor("the site's columns", () -> im.portal.calls("/mobile/loadMobileColumns.mo") > columnLoads);
		// Extra running lets the bar be filled after the columns' answer.
		im.app.run(500);
		ViewGroup tabs = (ViewGroup) im.app.current().findViewById(R.id.news_column_bar);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			names.add(((TextView) tabs.getChildAt(i)).getText().toString());
			// Only the first tab is selected.
			assertEquals(i == 0, tabs.getChildAt(i).isSelected());
		}
		// The requested column comes first and is not repeated among the site's columns that
		// follow.
		assertEquals(Arrays.asList("通知公告", "学校要闻", "校园生活"), names);
		assertTrue(((RadioButton) im.app.current().findViewById(R.id.news_footer)).isChecked());
	}

	/** The to-do count the 办事大厅 tile shows, or null. */
	private String count() {
		// null when the tile is not shown, has no count view, or its count is hidden; isShown also
		// checks the view's parents.
		View tile = AppCenter.item((AbsListView) im.app.current().findViewById(R.id.appInfo_index), "办事大厅");
		TextView count = tile == null ? null : (TextView) tile.findViewById(R.id.index_app_count);
		return count != null && count.isShown() ? count.getText().toString() : null;
	}
}
