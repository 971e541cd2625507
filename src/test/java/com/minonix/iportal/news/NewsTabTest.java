/*
 * Checks the news tab's column bar and article list on the default site without a login: tab
 * selection, paging, sub-columns and opening an article. setUp resets process state, starts
 * PortalServer, reaches the main screen and waits for three tabs and some rows, so every test
 * starts on the first column with its articles loaded. tearDown closes every screen before
 * stopping the server. The helpers read tabs and rows the same way NewsJobsTest does.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.minonix.iportal.AppDriver;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.portal.PortalServer;

/** The news tab (N1-N3): the default site's columns, a column's articles and sub-columns, an article. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {
	private PortalServer server;
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		MainTabsTest.newProcess();
		server = PortalServer.start();
		app = new AppDriver(null);
		MainTabsTest.toMainScreen(app);
		app.click(R.id.news_footer);
		// Both conditions are needed, because the tabs appear before the first column's articles
		// arrive.
		app.runUntil("the columns", () -> tabs().size() == 3 && rows().size() > 0, 20000);
	}

	@After
	public void tearDown() {
		MainTabsTest.closeAll(app);
		server.stop();
	}

	private List<String> tabs() {
		List<String> names = new ArrayList<String>();
		LinearLayout bar = (LinearLayout) app.view(R.id.news_column_bar);
		for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
			names.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private View tab(String name) {
		LinearLayout bar = (LinearLayout) app.view(R.id.news_column_bar);
		// Uses the name's index in tabs(); for an unknown name the index is -1 and getChildAt
		// returns null.
		return bar.getChildAt(tabs().indexOf(name));
	}

	private ListView list() {
		return (ListView) app.view(R.id.listview_index_news2);
	}

	/** The names of the list's sub-columns and the titles of its articles. */
	private List<String> rows() {
		List<String> names = new ArrayList<String>();
		ListAdapter rows = list() == null ? null : list().getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof ColumnArticleItem) {
				names.add(((ColumnArticleItem) rows.getItem(i)).getName());
			}
		}
		return names;
	}

	private void tapRow(String name) {
		// For example, the first row of rows(), index 0, is adapter position 1.
		int position = rows().indexOf(name) + 1; // after the list's header
		list().performItemClick(null, position, list().getAdapter().getItemId(position));
		// Gives the click's result, such as a new screen, time to appear before the test checks.
		app.run(300);
	}

	private View loadMore() {
		ListAdapter rows = list().getAdapter();
		// The adapter's last position is the footer; getView builds a view for it so the test can
		// click it or read its content.
		return rows.getView(rows.getCount() - 1, null, list());
	}

	@Test
	public void theDefaultSitesColumnsAreTabsOverTheirArticles() {
		assertEquals(Arrays.asList("学校要闻", "通知公告", "校园生活"), tabs());
		assertTrue(app.texts().contains("校园新闻网"));
		assertTrue(tab("学校要闻").isSelected());
		assertEquals(Arrays.asList("我校举行2024级新生开学典礼", "我校教师在全国教学竞赛中获一等奖", "学校召开秋季学期工作会议"), rows());

		tab("校园生活").performClick();
		app.runUntil("the column", () -> rows().contains("秋季运动会报名开始"), 20000);
		assertTrue(tab("校园生活").isSelected());
		assertFalse(tab("学校要闻").isSelected());
	}

	@Test
	public void aColumnLoadsItsArticlesPageByPageAndOpensItsSubColumn() {
		tab("通知公告").performClick();
		// The first page holds 10 articles; the footer adds the remaining 2 for 12 in all.
		app.runUntil("the first page", () -> rows().size() == 10, 20000);
		assertEquals("图书馆延长国庆期间开放时间", rows().get(0));
		assertEquals("关于评选优秀班主任的通知", rows().get(9));
		loadMore().performClick();
		app.runUntil("the next page", () -> rows().size() == 12, 20000);
		assertEquals("关于开展心理健康月活动的通知", rows().get(11));
		// Once no pages are left, the footer's content is GONE.
		assertEquals(View.GONE, loadMore().findViewById(R.id.view_xlist_footer_content).getVisibility());

		tab("校园生活").performClick();
		app.runUntil("the column", () -> rows().equals(Arrays.asList("社团活动", "秋季运动会报名开始")), 20000);
		tapRow("社团活动");
		app.runUntil("the sub-column", () -> rows().equals(Arrays.asList("学生社团招新活动周开幕", "校合唱团获市中学生合唱比赛金奖")), 20000);
		// Opening a sub-column deselects its parent's tab.
		assertFalse(tab("校园生活").isSelected());
	}

	@Test
	public void anArticleOpensItsPage() {
		tapRow("我校教师在全国教学竞赛中获一等奖");
		assertTrue(app.current() instanceof ArticleDetailNoExtraActivity);
		assertTrue(app.texts().contains("我校教师在全国教学竞赛中获一等奖"));
		// The intent carries the article's id and its site's id as long extras.
		assertEquals(5004, app.current().getIntent().getLongExtra("articleId", 0));
		assertEquals(1, app.current().getIntent().getLongExtra("siteId", 0));
		WebView page = (WebView) app.view(R.id.article_detail_webview);
		// The web view loads the server's article page on the port PortalServer chose.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/_web/article/4", shadowOf(page).getLastLoadedUrl());
	}
}
