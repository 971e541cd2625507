package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppDriver;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.R;
import com.minonix.iportal.Screens;
import com.minonix.iportal.app.AppCenter;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.service.js.JsInterface;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** News beyond the tab, from the app's start: an article's comments, column subscriptions, the 新闻站点 app's site choice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NewsJobsTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
	}

	@After
	public void tearDown() {
		im.stop();
	}

	/** The news tab's column tabs. */
	private List<String> tabs() {
		List<String> names = new ArrayList<String>();
		LinearLayout bar = (LinearLayout) im.app.view(R.id.news_column_bar);
		for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
			names.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/** The titles of the articles that the news tab's column lists. */
	private List<String> articles() {
		List<String> titles = new ArrayList<String>();
		ListView list = (ListView) im.app.view(R.id.listview_index_news2);
		ListAdapter rows = list == null ? null : list.getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof ColumnArticleItem) {
				titles.add(((ColumnArticleItem) rows.getItem(i)).getName());
			}
		}
		return titles;
	}

	/** On the news tab: taps the column's tab and waits for the article. */
	private void column(String name, String article) {
		im.app.click(R.id.news_footer);
		im.app.runUntil("the tab " + name, () -> tabs().contains(name), 20000);
		((LinearLayout) im.app.view(R.id.news_column_bar)).getChildAt(tabs().indexOf(name)).performClick();
		im.app.runUntil(article, () -> articles().contains(article), 20000);
	}

	/** From the main screen: the column's article, then its comments (the title bar's 评论), with count comments listed. */
	private ArticleCommentActivity comments(String column, String title, int count) {
		column(column, title);
		ListView list = (ListView) im.app.view(R.id.listview_index_news2);
		int position = articles().indexOf(title) + 1; // after the list's header
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		Screens.waitFor(im.app, ArticleDetailNoExtraActivity.class);
		im.app.click(R.id.right_actionbar_base);
		ArticleCommentActivity a = Screens.waitFor(im.app, ArticleCommentActivity.class);
		im.app.runUntil(count + " comments", () -> Screens.count(a, R.id.listview_articlecomment) == count, 20000);
		return a;
	}

	/** Back to the main screen. */
	private void toMain() {
		for (int i = 0; i < 20 && !(im.app.current() instanceof MainActivity); i++) {
			im.app.current().finish();
			im.app.run(100);
		}
	}

	private void post(String text) {
		ShadowToast.reset();
		im.app.type(R.id.comment_detail_ac, text);
		im.app.click(R.id.send_comment_ac);
		im.app.runUntil("the post's answer", () -> ShadowToast.getTextOfLatestToast() != null, 20000);
	}

	@Test
	public void aCommentPostedOnAnArticleOfTheNewsTabIsListedFromThePortal() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		ArticleCommentActivity a = comments("学校要闻", "我校举行2024级新生开学典礼", 2);
		List<List<String>> rows = Screens.rows(a, R.id.listview_articlecomment);
		assertEquals("陈同学", rows.get(0).get(0));
		assertTrue(rows.get(0).contains("典礼很隆重"));
		assertTrue(rows.get(1).contains("欢迎新同学！"));

		int lists = im.portal.calls("/mobile/listArticleComment.mo");
		post("祝贺新同学入学");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		im.app.runUntil("the portal's list", () -> Screens.count(a, R.id.listview_articlecomment) == 3, 20000);
		assertEquals(lists + 1, im.portal.calls("/mobile/listArticleComment.mo"));
		List<String> mine = Screens.rows(a, R.id.listview_articlecomment).get(0);
		assertEquals("王老师", mine.get(0));
		assertTrue(mine.contains("祝贺新同学入学"));
	}

	/** Without a login: an article open to anyone takes an anonymous comment; one for logged-in users shows no comment bar. */
	@Test
	public void anonymousCommentsOnlyWhereTheArticleAllowsThem() throws Exception {
		MainTabsTest.toMainScreen(im.app);
		ArticleCommentActivity a = comments("学校要闻", "我校举行2024级新生开学典礼", 2);
		post("开学快乐");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		im.app.runUntil("the list again", () -> Screens.count(a, R.id.listview_articlecomment) == 3, 20000);
		assertTrue(Screens.rows(a, R.id.listview_articlecomment).get(0).containsAll(Arrays.asList("匿名用户", "开学快乐")));

		toMain();
		ArticleCommentActivity b = comments("通知公告", "图书馆延长国庆期间开放时间", 1);
		assertFalse(b.findViewById(R.id.article_comment_list_layout).isShown());
	}

	/** A comment on an article that needs confirmation is taken but not listed until reviewed; an article closed to comments has no bar. */
	@Test
	public void commentNeedingConfirmationWaitsForTheReview() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		ArticleCommentActivity a = comments("通知公告", "图书馆延长国庆期间开放时间", 1);
		int lists = im.portal.calls("/mobile/listArticleComment.mo");
		post("自习室几点关门？");
		assertEquals("评论已成功，管理员会尽快审核！", ShadowToast.getTextOfLatestToast());
		im.app.runUntil("the list again", () -> im.portal.calls("/mobile/listArticleComment.mo") == lists + 1, 20000);
		im.app.run(500);
		assertEquals(1, Screens.count(a, R.id.listview_articlecomment));
		assertEquals("", ((TextView) a.findViewById(R.id.comment_detail_ac)).getText().toString());

		toMain();
		ArticleCommentActivity closed = comments("校园生活", "秋季运动会报名开始", 0);
		assertFalse(closed.findViewById(R.id.article_comment_list_layout).isShown());
	}

	/** Comments come ten at a time, newest first; the footer loads the older ones until the server has no more. */
	@Test
	public void commentsComeTenAtATime() throws Exception {
		MainTabsTest.toMainScreen(im.app);
		ArticleCommentActivity a = comments("学校要闻", "我校教师在全国教学竞赛中获一等奖", 10);
		ListView list = (ListView) a.findViewById(R.id.listview_articlecomment);
		assertEquals("第12楼：祝贺！", ((Comment) list.getItemAtPosition(1)).getContent());
		assertEquals("第3楼：祝贺！", ((Comment) list.getItemAtPosition(10)).getContent());

		Screens.tapFooter(im.app, a, R.id.listview_articlecomment);
		im.app.runUntil("the rest", () -> Screens.count(a, R.id.listview_articlecomment) == 12, 20000);
		assertEquals("第1楼：祝贺！", ((Comment) list.getItemAtPosition(12)).getContent());
		int calls = im.portal.calls("/mobile/listArticleComment.mo");
		Screens.tapFooter(im.app, a, R.id.listview_articlecomment);
		im.app.run(1000);
		assertEquals(12, Screens.count(a, R.id.listview_articlecomment));
		assertEquals(calls, im.portal.calls("/mobile/listArticleComment.mo"));
	}

	/** The row of the list that shows the text. */
	private static View row(Activity a, int listId, String text) {
		ListView list = (ListView) a.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			ImLogin.collect(list.getChildAt(i), texts);
			if (texts.contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The news tab's 订阅 opens the subscriptions; waits for the offered columns. */
	private RssColumnEditActivity rssEdit(List<String> options) {
		im.app.click(R.id.right_actionbar_base);
		RssColumnEditActivity a = Screens.waitFor(im.app, RssColumnEditActivity.class);
		im.app.runUntil("the columns " + options, () -> Screens.firstTexts(a, R.id.rss_option_list).equals(options), 20000);
		return a;
	}

	/** Back from the subscriptions: the news tab has read its columns again. */
	private void back() {
		im.app.click(R.id.left_actionbar_base);
		im.app.runUntil("the news tab", () -> im.app.current() instanceof MainActivity, 20000);
	}

	@Test
	public void columnsSubscribedFromTheNewsTabBecomeItsTabs() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		column("学校要闻", "我校举行2024级新生开学典礼");
		RssColumnEditActivity a = rssEdit(Arrays.asList("学校要闻", "通知公告", "校园生活", "社团活动"));
		assertEquals("还没有订阅栏目", ((TextView) a.findViewById(R.id.rss_my_columns)).getText());
		// only the column subscribed before can be cancelled
		assertEquals(Arrays.asList("社团活动", "退订", "订阅"), Screens.rows(a, R.id.rss_option_list).get(3));
		assertFalse(Screens.rows(a, R.id.rss_option_list).get(0).contains("退订"));

		row(a, R.id.rss_option_list, "学校要闻").findViewById(R.id.column_to_rss_add).performClick();
		im.app.runUntil("my columns", () -> "学校要闻".equals(((TextView) a.findViewById(R.id.rss_my_columns)).getText()), 20000);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		row(a, R.id.rss_option_list, "社团活动").findViewById(R.id.column_to_rss_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		im.app.runUntil("the rest", () -> Screens.firstTexts(a, R.id.rss_option_list).equals(Arrays.asList("通知公告", "校园生活")), 20000);
		back();
		// 学校要闻 is a column of the site already: one tab
		assertEquals(Arrays.asList("学校要闻", "通知公告", "校园生活"), tabs());

		// the cancelled column is offered anew; subscribed, it becomes a tab that shows its articles
		RssColumnEditActivity again = rssEdit(Arrays.asList("通知公告", "校园生活", "社团活动"));
		assertFalse(Screens.rows(again, R.id.rss_option_list).get(2).contains("退订"));
		row(again, R.id.rss_option_list, "社团活动").findViewById(R.id.column_to_rss_add).performClick();
		im.app.runUntil("my columns", () -> "学校要闻、社团活动".equals(((TextView) again.findViewById(R.id.rss_my_columns)).getText()), 20000);
		back();
		assertEquals(Arrays.asList("学校要闻", "通知公告", "校园生活", "社团活动"), tabs());
		column("社团活动", "学生社团招新活动周开幕");
	}

	/** Pulls the news tab's list down from its top and lets go. */
	private void pull() {
		AppDriver.pullDown(im.app.view(R.id.listview_index_news2));
	}

	/** A home card opens a column that the portal does not have (NewsService.getNews): each pull asks the portal again. */
	@Test
	public void eachPullOnAColumnThePortalRefusesAsksAgain() throws Exception {
		AppCenter.device(true);
		im.portal.makeDefault(109); // 办事大厅, whose home card comes with the first login
		im.login("teacher01", "Pass1234", 10001);
		im.app.click(R.id.index_footer);
		im.app.runUntil("the card", () -> im.app.view(R.id.index_url_webview) != null, 20000);
		WebView card = (WebView) im.app.view(R.id.index_url_webview);
		((JsInterface) shadowOf(card).getJavascriptInterface("_suAndroidCall")).exec(new JSONObject().put("service", "NewsService")
				.put("action", "getNews").put("callback", "iPortal._cb.c1").put("params", new JSONObject().put("siteId", "1")
						.put("columnId", "14").put("columnName", "校友风采")).toString());
		String articles = "/mobile/getSubColumnArticleList19.mo";
		im.app.runUntil("the column's answer", () -> tabs().indexOf("校友风采") == 0 && im.portal.calls(articles) > 0, 20000);
		for (int i = 1; i <= 2; i++) {
			im.app.run(500);
			int calls = im.portal.calls(articles);
			pull();
			im.app.runUntil("the request of pull " + i, () -> im.portal.calls(articles) == calls + 1, 20000);
		}
	}

	/** A column shown again within ten minutes, with a full page stored, is read from the phone alone. */
	@Test
	public void aFullColumnShownAgainSoonIsNotFetchedAgain() throws Exception {
		MainTabsTest.toMainScreen(im.app);
		String articles = "/mobile/getSubColumnArticleList19.mo";
		column("通知公告", "关于开展秋季学期教学检查的通知");
		column("学校要闻", "学校召开秋季学期工作会议");
		int calls = im.portal.calls(articles);
		column("通知公告", "关于开展秋季学期教学检查的通知");
		im.app.run(2000);
		assertEquals(calls, im.portal.calls(articles));
	}

	/** The store's 新闻站点 app (a built-in screen, iportal://app?id=3) chooses the site whose columns the news tab shows. */
	@Test
	public void theNewsSiteAppChoosesTheSiteOfTheNewsTab() throws Exception {
		AppCenter.device(true);
		MainTabsTest.toMainScreen(im.app);
		im.app.click(R.id.app_footer);
		im.waitFor("the categories", () -> im.app.texts().contains("校园服务"));
		AppCenter.tapItem(im, R.id.app_categorys_gridview, "校园服务");
		im.waitFor("the category", () -> im.app.texts().contains("新闻站点"));
		AppCenter.tapInItem(im, R.id.app_category_listview, "新闻站点", R.id.item_app_open_install);
		im.waitFor("the installed app", () -> AppCenter.installed(114) != null && im.app.texts().contains("打开"));
		AppCenter.tapInItem(im, R.id.app_category_listview, "新闻站点", R.id.item_app_open_install);

		NewsSiteSelectActivity a = Screens.waitFor(im.app, NewsSiteSelectActivity.class);
		im.app.runUntil("the sites", () -> Screens.firstTexts(a, R.id.site_select_list).equals(Arrays.asList("校内站点", "图书馆")), 20000);
		im.clickRow(R.id.site_select_list, "校内站点");
		im.app.runUntil("the category's sites", () -> Screens.firstTexts(a, R.id.site_select_list).equals(Arrays.asList("校园新闻网", "教务处")), 20000);
		im.clickRow(R.id.site_select_list, "教务处");
		im.app.runUntil("the site's columns", () -> Screens.firstTexts(a, R.id.site_select_list).equals(Arrays.asList("教学通知", "考试安排")), 20000);
		assertEquals("教务处", ((TextView) a.findViewById(R.id.title_actionbar_base)).getText());

		toMain();
		im.app.click(R.id.news_footer);
		im.app.runUntil("the site's tabs", () -> tabs().equals(Arrays.asList("教学通知", "考试安排")), 20000);
		assertEquals("教务处", ((TextView) im.app.view(R.id.title_actionbar_base)).getText());
	}
}
