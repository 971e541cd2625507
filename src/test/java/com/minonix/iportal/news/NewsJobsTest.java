package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.Screens;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** News beyond the tab: an article's page and comments, column subscriptions, site selection. */
@RunWith(RobolectricTestRunner.class)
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

	/** The article as the column list (TempNewsMainFragment) opens it. */
	private static Intent article(long articleId, long pageId, int commentNeedConfirm, int commentState) {
		return new Intent().putExtra("articleId", articleId).putExtra("siteId", 1L)
				.putExtra("articleUrl", "http://127.0.0.1:9050/_web/article/" + pageId).putExtra("articleTitle", "文章")
				.putExtra("commentNeedConfirm", commentNeedConfirm).putExtra("commentState", commentState);
	}

	/** Opens the article's comments from its page (the title bar's 评论) and waits for the listed comments. */
	private ArticleCommentActivity comments(Intent article, int count) {
		Screens.open(im.app, article, ArticleDetailNoExtraActivity.class);
		im.app.click(R.id.right_actionbar_base);
		ArticleCommentActivity a = Screens.waitFor(im.app, ArticleCommentActivity.class);
		waitForRows(a, R.id.listview_articlecomment, count);
		return a;
	}

	private void waitForRows(Activity a, int listId, int count) {
		im.app.runUntil(count + " rows", () -> Screens.rows(a, listId).size() == count, 20000);
	}

	private void post(String text) {
		ShadowToast.reset();
		im.app.type(R.id.comment_detail_ac, text);
		im.app.click(R.id.send_comment_ac);
		im.app.runUntil("the post's answer", () -> ShadowToast.getTextOfLatestToast() != null, 20000);
	}

	private List<String> contents(int articleId) throws Exception {
		List<String> list = new ArrayList<String>();
		for (Comment c : DBHelper.getInstance(im.app.current()).getCommentDao().queryForEq("articleId", articleId)) {
			list.add(c.getUserName() + ":" + c.getContent());
		}
		return list;
	}

	@Test
	public void articlePageShowsAndItsCommentsAreListedAndPosted() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		Intent intent = article(5001, 1, 0, 2).putExtra("articleTitle", "我校举行2024级新生开学典礼");
		ArticleDetailNoExtraActivity page = Screens.open(im.app, intent, ArticleDetailNoExtraActivity.class);
		assertEquals("我校举行2024级新生开学典礼", ((TextView) page.findViewById(R.id.title_actionbar_base)).getText());
		assertEquals("http://127.0.0.1:9050/_web/article/1",
				shadowOf((WebView) page.findViewById(R.id.article_detail_webview)).getLastLoadedUrl());

		im.app.click(R.id.right_actionbar_base);
		ArticleCommentActivity a = Screens.waitFor(im.app, ArticleCommentActivity.class);
		waitForRows(a, R.id.listview_articlecomment, 2);
		List<List<String>> rows = Screens.rows(a, R.id.listview_articlecomment);
		assertEquals("陈同学", rows.get(0).get(0));
		assertTrue(rows.get(0).contains("典礼很隆重"));
		assertTrue(rows.get(1).contains("欢迎新同学！"));

		post("祝贺新同学入学");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		waitForRows(a, R.id.listview_articlecomment, 3);
		List<String> mine = Screens.rows(a, R.id.listview_articlecomment).get(0);
		assertEquals("王老师", mine.get(0));
		assertTrue(mine.contains("祝贺新同学入学"));
		assertTrue(contents(5001).contains("王老师:祝贺新同学入学"));
	}

	/** Without a login: an article open to anyone takes an anonymous comment; one for logged-in users shows no comment bar. */
	@Test
	public void anonymousCommentsOnlyWhereTheArticleAllowsThem() throws Exception {
		Screens.toMainScreen(im.app);
		ArticleCommentActivity a = comments(article(5001, 1, 0, 2), 2);
		post("开学快乐");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		waitForRows(a, R.id.listview_articlecomment, 3);
		assertTrue(Screens.rows(a, R.id.listview_articlecomment).get(0).containsAll(Arrays.asList("匿名用户", "开学快乐")));

		ArticleCommentActivity b = comments(article(5002, 2, 1, 1), 1);
		assertFalse(b.findViewById(R.id.article_comment_list_layout).isShown());
	}

	/** A comment on an article that needs confirmation is taken but not listed until reviewed; an article closed to comments has no bar. */
	@Test
	public void commentNeedingConfirmationWaitsForTheReview() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		ArticleCommentActivity a = comments(article(5002, 2, 1, 1), 1);
		post("自习室几点关门？");
		assertEquals("评论已成功，管理员会尽快审核！", ShadowToast.getTextOfLatestToast());
		im.app.runUntil("the list again", () -> im.portal.calls("/mobile/listArticleComment.mo") == 2, 20000);
		im.app.run(500);
		assertEquals(1, Screens.rows(a, R.id.listview_articlecomment).size());
		assertEquals(Arrays.asList("陈同学:国庆也能去自习了"), contents(5002));
		assertEquals("", ((TextView) a.findViewById(R.id.comment_detail_ac)).getText().toString());

		ArticleCommentActivity closed = comments(article(5003, 3, 0, 0), 0);
		assertFalse(closed.findViewById(R.id.article_comment_list_layout).isShown());
	}

	/** Comments come ten at a time, newest first; the footer loads the older ones until the server has no more. */
	@Test
	public void commentsComeTenAtATime() throws Exception {
		Screens.toMainScreen(im.app);
		Screens.open(im.app, article(5004, 4, 0, 2), ArticleDetailNoExtraActivity.class);
		im.app.click(R.id.right_actionbar_base);
		ArticleCommentActivity a = Screens.waitFor(im.app, ArticleCommentActivity.class);
		ListView list = (ListView) a.findViewById(R.id.listview_articlecomment);
		im.app.runUntil("a page", () -> Screens.count(a, R.id.listview_articlecomment) == 10, 20000);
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

	private RssColumnEditActivity rssEdit(int options) {
		RssColumnEditActivity a = Screens.open(im.app, new Intent(), RssColumnEditActivity.class);
		waitForRows(a, R.id.rss_option_list, options);
		return a;
	}

	@Test
	public void columnsAreSubscribedAndCancelled() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		RssColumnEditActivity a = rssEdit(4);
		assertEquals("还没有订阅栏目", ((TextView) a.findViewById(R.id.rss_my_columns)).getText());
		assertEquals(Arrays.asList("学校要闻", "通知公告", "校园生活", "社团活动"), Screens.firstTexts(a, R.id.rss_option_list));
		// only the column subscribed before can be cancelled
		assertEquals(Arrays.asList("社团活动", "退订", "订阅"), Screens.rows(a, R.id.rss_option_list).get(3));
		assertFalse(Screens.rows(a, R.id.rss_option_list).get(0).contains("退订"));

		row(a, R.id.rss_option_list, "学校要闻").findViewById(R.id.column_to_rss_add).performClick();
		waitForRows(a, R.id.rss_option_list, 3);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		im.app.runUntil("my columns", () -> "学校要闻".equals(((TextView) a.findViewById(R.id.rss_my_columns)).getText()), 20000);
		List<NavigationRss> nav = DBHelper.getInstance(a).getNavRssDao().queryForAll();
		assertEquals(1, nav.size());
		assertEquals(11, nav.get(0).getColumnId());

		row(a, R.id.rss_option_list, "社团活动").findViewById(R.id.column_to_rss_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRows(a, R.id.rss_option_list, 2);
		im.app.click(R.id.left_actionbar_base);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		// the server keeps both: 学校要闻 is in the navigation, 社团活动 is offered anew
		RssColumnEditActivity again = rssEdit(3);
		assertEquals(Arrays.asList("通知公告", "校园生活", "社团活动"), Screens.firstTexts(again, R.id.rss_option_list));
		assertFalse(Screens.rows(again, R.id.rss_option_list).get(2).contains("退订"));
	}

	/** The app's 新闻 app (PreApk id 3) opens the site list; a category opens its sites; the chosen one becomes the news site. */
	@Test
	public void aChosenSiteBecomesTheNewsSite() throws Exception {
		Screens.toMainScreen(im.app);
		NewsSiteSelectActivity a = Screens.open(im.app, new Intent(), NewsSiteSelectActivity.class);
		waitForRows(a, R.id.site_select_list, 2);
		assertEquals(Arrays.asList("校内站点", "图书馆"), Screens.firstTexts(a, R.id.site_select_list));
		im.clickRow(R.id.site_select_list, "校内站点");
		waitForRows(a, R.id.site_select_list, 2);
		assertEquals(Arrays.asList("校园新闻网", "教务处"), Screens.firstTexts(a, R.id.site_select_list));
		assertEquals("校内站点", ((TextView) a.findViewById(R.id.title_actionbar_base)).getText());

		im.clickRow(R.id.site_select_list, "教务处");
		assertEquals("教务处", ((TextView) a.findViewById(R.id.title_actionbar_base)).getText());
		PreferenceUtil prefs = PreferenceUtil.getInstance(a);
		assertEquals("2", prefs.queryPersistSysString(SettingManager.Default_Site));
		assertEquals("教务处", prefs.queryPersistSysString(SettingManager.Default_Site_Name));
		im.app.runUntil("the site's columns asked for", () -> im.portal.calls("/mobile/loadMobileColumns.mo") == 1, 20000);

		im.app.click(R.id.left_actionbar_base);
		waitForRows(a, R.id.site_select_list, 2);
		assertEquals(Arrays.asList("校园新闻网", "教务处"), Screens.firstTexts(a, R.id.site_select_list));
	}
}
