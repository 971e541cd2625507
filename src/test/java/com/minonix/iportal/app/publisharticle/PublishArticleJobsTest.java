/*
 * Tests the 信息发布 screens against the portal: site and folder lists, article lists with status
 * lines, article pages, creating an article with a picture, publishing, editing, deleting, paging
 * and permissions. folder() opens the site choice, picks a site and a folder, and waits until the
 * list shows the expected first texts. The activity it returns stays the same object, so tests
 * keep reading its list after child screens close. Waits go through runUntil with a limit of
 * 20000, and info() reads an article's status line by its title.
 */
package com.minonix.iportal.app.publisharticle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.Screens;
import com.minonix.iportal.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Publishing (信息发布): sites, folders and articles; a new article with its pictures; publish, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class PublishArticleJobsTest {
	/**
	 * One list id serves both the folders and a folder's articles, as folder() shows by tapping a
	 * folder and then reading articles from it.
	 */
	private static final int LIST = R.id.app_publish_article_listView;
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private void waitForRows(Activity a, int listId, List<String> firsts) {
		// Waits until the first texts of the rows equal the given list exactly and in order.
		im.app.runUntil("rows " + firsts, () -> Screens.firstTexts(a, listId).equals(firsts), 20000);
	}

	private String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title_actionbar_base)).getText().toString();
	}

	/** The 信息发布 app (PreApk id 1) opens the site choice; the chosen site's folder opens. */
	private PublishArticleActivity folder(String site, String folder, String... rows) {
		ArticleSiteSelectActivity sites = Screens.open(im.app, new Intent(), ArticleSiteSelectActivity.class);
		waitForRows(sites, R.id.site_select_list, Arrays.asList("校园新闻网", "教务处"));
		im.clickRow(R.id.site_select_list, site);
		PublishArticleActivity a = Screens.waitFor(im.app, PublishArticleActivity.class);
		// The folder list fills in later within the same activity, so the folder's name is awaited
		// before it is tapped.
		im.app.runUntil("the folders", () -> Screens.firstTexts(a, LIST).contains(folder), 20000);
		im.clickRow(LIST, folder);
		waitForRows(a, LIST, Arrays.asList(rows));
		return a;
	}

	private void select(String... titles) {
		for (String t : titles) {
			im.clickRow(LIST, t);
		}
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		im.app.run(100);
	}

	/**
	 * Returns the second text of the row whose first text is the title, or null when no row has
	 * it; tests use that null to show an article is gone.
	 */
	private static String info(Activity a, String title) {
		for (List<String> row : Screens.rows(a, LIST)) {
			if (row.get(0).equals(title)) {
				return row.get(1);
			}
		}
		return null;
	}

	@Test
	public void foldersAndArticlesAreListedShownAndTheSiteSwitched() throws Exception {
		PublishArticleActivity a = folder("校园新闻网", "学校要闻", "图片新闻", "教学楼电梯检修安排", "校运会志愿者招募");
		assertEquals("校园新闻网", title(a));
		// The status of a published article is 已发布, two spaces and the time formatted by DateUtil,
		// here 48 hours before the portal's fixed timestamp.
		assertEquals("已发布  " + DateUtil.convertLongToDateString(1727740800000L - 48 * 3600 * 1000), info(a, "校运会志愿者招募"));
		assertTrue(info(a, "教学楼电梯检修安排").startsWith("草稿"));

		String html = detail("校运会志愿者招募");
		assertTrue(html, html.contains("<h3>校运会志愿者招募</h3>") && html.contains("<p>报名截止10月10日。</p>"));

		// the title switches the site (the site choice returns it)
		im.app.click(R.id.center_actionbar_base);
		ArticleSiteSelectActivity sites = Screens.waitFor(im.app, ArticleSiteSelectActivity.class);
		waitForRows(sites, R.id.site_select_list, Arrays.asList("校园新闻网", "教务处"));
		im.clickRow(R.id.site_select_list, "教务处");
		Screens.waitFor(im.app, PublishArticleActivity.class);
		waitForRows(a, LIST, Arrays.asList("教学通知"));
		assertEquals("教务处", title(a));
	}

	@Test
	public void anArticleWithAPictureIsCreatedAndPublished() throws Exception {
		PublishArticleActivity a = folder("校园新闻网", "学校要闻", "图片新闻", "教学楼电梯检修安排", "校运会志愿者招募");
		im.app.click(R.id.right_actionbar_base);
		im.app.click(R.id.article_add);
		PublishArticleCreateActivity create = Screens.waitFor(im.app, PublishArticleCreateActivity.class);
		assertEquals("新建文章", title(create));
		im.app.type(R.id.article_title, "图书馆新馆开放");
		im.app.type(R.id.article_content, "新馆位于校园东区。\n欢迎参观。");

		// the last cell adds pictures: the album (outside the app) returns a photo
		GridView grid = (GridView) create.findViewById(R.id.article_create_photo);
		// With no pictures yet, cell 0 is the only cell, the one that adds pictures.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		im.app.run(100);
		SelectArticlePicWindow pics = Screens.waitFor(im.app, SelectArticlePicWindow.class);
		im.app.click(R.id.select_pic_album);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/library.png");
		photo.getParentFile().mkdirs();
		// Writes a real 1600x1200 PNG for the app to scale. The album's result is handed straight
		// to the picture window, since no album app runs here.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", photo);
		Intent album = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		shadowOf(pics).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Screens.waitFor(im.app, PublishArticleCreateActivity.class);
		// Two cells now: the picture and the add cell.
		im.app.runUntil("the picture", () -> grid.getAdapter().getCount() == 2, 20000);

		im.app.click(R.id.right_actionbar_base);
		Screens.waitFor(im.app, SaveArticleMenuWindow.class);
		im.app.click(R.id.save_article_publish);
		Screens.waitFor(im.app, PublishArticleActivity.class);
		assertEquals("发布文章成功", ShadowToast.getTextOfLatestToast());
		// The new article shows as the second row, right after the 图片新闻 subfolder and ahead of the
		// older articles.
		im.app.runUntil("the new article", () -> "图书馆新馆开放".equals(Screens.firstTexts(a, LIST).get(1)), 20000);
		assertTrue(info(a, "图书馆新馆开放").startsWith("已发布"));

		// the picture went zipped: the server holds the app's scaled copy of it
		File dir = new File(Environment.getExternalStorageDirectory(), "com.minonix.iportal/image");
		// The image directory holds the app's scaled copy next to a file ending in _s.jpg; the
		// first file without that ending is the copy compared with the upload.
		File scaled = dir.listFiles((d, name) -> !name.endsWith("_s.jpg"))[0];
		im.app.click(R.id.right_actionbar_base);
		String html = detail("图书馆新馆开放");
		assertTrue(html, html.contains("<p>新馆位于校园东区。</p><p>欢迎参观。</p>"));
		// Takes the first img src up to the closing quote and "/>", and turns &amp; back into & so
		// the URL can be fetched from the test server; its bytes must equal the scaled file.
		String src = html.substring(html.indexOf("src=\"") + 5, html.indexOf("\"/>", html.indexOf("src=\"")));
		try (InputStream in = new URL(src.replace("&amp;", "&")).openStream()) {
			assertArrayEquals(Files.readAllBytes(scaled.toPath()), in.readAllBytes());
		}

		// edited: the picture is kept (sent back by its address), the text changes
		im.app.click(R.id.right_actionbar_base);
		select("图书馆新馆开放");
		im.app.click(R.id.article_edit);
		PublishArticleCreateActivity edit = Screens.waitFor(im.app, PublishArticleCreateActivity.class);
		GridView editGrid = (GridView) edit.findViewById(R.id.article_create_photo);
		// The edit screen reloads the existing picture from its address, so the grid again has two
		// cells.
		im.app.runUntil("the picture", () -> editGrid.getAdapter().getCount() == 2, 20000);
		im.app.type(R.id.article_content, "新馆今日开放。");
		im.app.click(R.id.right_actionbar_base);
		Screens.waitFor(im.app, SaveArticleMenuWindow.class);
		im.app.click(R.id.save_article_publish);
		Screens.waitFor(im.app, PublishArticleActivity.class);
		assertEquals("修改文章成功", ShadowToast.getTextOfLatestToast());
		im.app.click(R.id.right_actionbar_base);
		html = detail("图书馆新馆开放");
		// The saved page keeps the very same src, so the picture was not sent again.
		assertTrue(html, html.contains("<p>新馆今日开放。</p>") && html.contains("src=\"" + src + "\""));
	}

	/** The article's page as the list opens it (a tap outside the edit mode), then back to the list. */
	private String detail(String title) {
		im.clickRow(LIST, title);
		ArticleDetailSimpleActivity detail = Screens.waitFor(im.app, ArticleDetailSimpleActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.article_detail_webview);
		im.app.runUntil("the article", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 20000);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		im.app.click(R.id.left_actionbar_base);
		Screens.waitFor(im.app, PublishArticleActivity.class);
		return html;
	}

	@Test
	public void selectedArticlesArePublishedEditedAndDeleted() throws Exception {
		PublishArticleActivity a = folder("校园新闻网", "学校要闻", "图片新闻", "教学楼电梯检修安排", "校运会志愿者招募");
		// Turns the list into the mode where a tap selects a row instead of opening it.
		im.app.click(R.id.right_actionbar_base);
		select("教学楼电梯检修安排");
		im.app.click(R.id.article_publish);
		im.app.runUntil("published", () -> info(a, "教学楼电梯检修安排").startsWith("已发布"), 20000);
		assertEquals("发布文章成功", ShadowToast.getTextOfLatestToast());
		// Cancelling the publication turns the same article back into a draft.
		im.app.click(R.id.article_cancel);
		im.app.runUntil("a draft again", () -> info(a, "教学楼电梯检修安排").startsWith("草稿"), 20000);

		// an article written on the web is edited after a warning; its content comes from the server
		im.app.click(R.id.article_edit);
		// Editing this article first asks for confirmation; its text is then fetched from the
		// server into the editor.
		confirm();
		PublishArticleCreateActivity edit = Screens.waitFor(im.app, PublishArticleCreateActivity.class);
		assertEquals("修改文章", title(edit));
		TextView content = (TextView) edit.findViewById(R.id.article_content);
		im.app.runUntil("the content", () -> content.getText().toString().equals("10月8日上午检修。"), 20000);
		im.app.type(R.id.article_title, "教学楼电梯检修改期");
		im.app.click(R.id.right_actionbar_base);
		Screens.waitFor(im.app, SaveArticleMenuWindow.class);
		im.app.click(R.id.save_article_draft);
		Screens.waitFor(im.app, PublishArticleActivity.class);
		assertEquals("修改文章成功", ShadowToast.getTextOfLatestToast());
		im.app.runUntil("the new title", () -> info(a, "教学楼电梯检修改期") != null, 20000);

		select("教学楼电梯检修改期");
		im.app.click(R.id.article_delete);
		confirm();
		im.app.runUntil("deleted", () -> info(a, "教学楼电梯检修改期") == null, 20000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// a later query of the folder (back to the site, into the folder again) no longer has it
		im.app.click(R.id.right_actionbar_base);
		im.app.click(R.id.left_actionbar_base);
		waitForRows(a, LIST, Arrays.asList("学校要闻", "通知公告"));
		im.clickRow(LIST, "学校要闻");
		waitForRows(a, LIST, Arrays.asList("图片新闻", "校运会志愿者招募"));
	}

	/** A folder's articles come ten at a time, newest first; the footer loads the older ones. */
	@Test
	public void articlesComeTenAtATime() throws Exception {
		PublishArticleActivity a = folder("校园新闻网", "学校要闻", "图片新闻", "教学楼电梯检修安排", "校运会志愿者招募");
		im.clickRow(LIST, "图片新闻");
		ListView list = (ListView) a.findViewById(LIST);
		// Position 1 holds 图片新闻12, so the articles run newest first from position 1, and position
		// 0 is not one of them.
		im.app.runUntil("a page", () -> Screens.count(a, LIST) == 10, 20000);
		assertEquals("图片新闻12", ((PublishArticleItem) list.getItemAtPosition(1)).getName());
		Screens.tapFooter(im.app, a, LIST);
		im.app.runUntil("the rest", () -> Screens.count(a, LIST) == 12, 20000);
		// The footer tap appends the last two. Position 10 holds 图片新闻3, the end of the first page,
		// and position 12 holds 图片新闻1, the oldest.
		assertEquals("图片新闻1", ((PublishArticleItem) list.getItemAtPosition(12)).getName());
		assertEquals("图片新闻3", ((PublishArticleItem) list.getItemAtPosition(10)).getName());
	}

	/** A publish without a title is refused; a folder without publish permission offers only the draft and keeps its published articles. */
	@Test
	public void publishingRules() throws Exception {
		PublishArticleActivity a = folder("校园新闻网", "通知公告", "关于秋季学期选课的通知");
		im.app.click(R.id.right_actionbar_base);
		// In a folder without publish permission, edit mode hides the publish button, and deleting
		// or editing its published article is refused with a toast.
		assertFalse(a.findViewById(R.id.article_publish).isShown());
		select("关于秋季学期选课的通知");
		im.app.click(R.id.article_delete);
		assertEquals("无权限删除", ShadowToast.getTextOfLatestToast());
		im.app.click(R.id.article_edit);
		assertEquals("无权限修改", ShadowToast.getTextOfLatestToast());
		// Tapping the row again clears the selection before the new article is added.
		select("关于秋季学期选课的通知");

		im.app.click(R.id.article_add);
		PublishArticleCreateActivity create = Screens.waitFor(im.app, PublishArticleCreateActivity.class);
		im.app.type(R.id.article_content, "没有标题的文章");
		im.app.click(R.id.right_actionbar_base);
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		assertTrue(im.app.current() == create);
		im.app.type(R.id.article_title, "关于期中教学检查的通知");
		im.app.click(R.id.right_actionbar_base);
		Screens.waitFor(im.app, SaveArticleMenuWindow.class);
		// The save menu offers no publish here, so the article can only be kept as a draft.
		assertFalse(im.app.current().findViewById(R.id.save_article_publish).isShown());
		im.app.click(R.id.save_article_draft);
		Screens.waitFor(im.app, PublishArticleActivity.class);
		assertEquals("保存文章成功", ShadowToast.getTextOfLatestToast());
		im.app.runUntil("the draft", () -> info(a, "关于期中教学检查的通知") != null, 20000);
		assertTrue(info(a, "关于期中教学检查的通知").startsWith("草稿"));
		// Exactly one createArticle call was made, so the save refused for its missing title sent
		// nothing.
		assertEquals(1, im.portal.calls("/mobile/createArticle.mo"));
	}
}
