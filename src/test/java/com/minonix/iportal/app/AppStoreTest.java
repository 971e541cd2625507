/*
 * Browses the store as user 10001 on Wi-Fi: the app tab's categories and store list, one
 * category's list, and the home add tile with its search. Each test waits for texts from the fake
 * portal before reading the screen. It then checks both the apps that must appear and those that
 * must not.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Browsing the store: the app tab (A1), a category, the add-apps screen and its search (A3, A4). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppStoreTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		AppCenter.device(true);
		im.login("teacher01", "Pass1234", 10001);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void theAppTabShowsTheCategoriesAndTheStoreAndARowOpensTheAppsDetail() {
		im.app.click(R.id.app_footer);
		// Both a category and a store app must be on screen before the texts are read, so both
		// lists are filled.
		im.waitFor("the store", () -> im.app.texts().contains("校园服务") && im.app.texts().contains("移动办公"));
		List<String> texts = im.app.texts();
		assertTrue(texts.toString(), texts.contains("教学教务") && texts.contains("学习生活"));
		assertTrue(texts.toString(), texts.contains("课表查询") && texts.contains("失物招领"));

		AppCenter.tapItem(im, R.id.listview_app_add, "失物招领");
		im.waitFor("the detail", () -> im.app.current() instanceof AppDetailActivity && im.app.texts().contains("发布与查找失物"));
		// The detail receives the app id as a long extra under AppDetailActivity.AppId; 105 is the
		// app of the tapped row.
		assertEquals(105, im.app.current().getIntent().getLongExtra(AppDetailActivity.AppId, 0));
	}

	@Test
	public void aCategoryListsItsAppsOnly() {
		im.app.click(R.id.app_footer);
		im.waitFor("the categories", () -> im.app.texts().contains("学习生活"));
		AppCenter.tapItem(im, R.id.app_categorys_gridview, "学习生活");
		im.waitFor("the category", () -> im.app.current() instanceof AppCategoryActivity && im.app.texts().contains("校园电视"));
		List<String> texts = im.app.texts();
		assertTrue(texts.toString(), texts.contains("图书馆") && texts.contains("校历") && texts.contains("校园导航"));
		// Apps of other categories must be absent from the category's list.
		assertFalse(texts.toString(), texts.contains("课表查询") || texts.contains("失物招领"));
	}

	@Test
	public void theHomeAddTileOpensTheAddScreenWhoseSearchFindsTheApps() {
		im.app.click(R.id.index_footer);
		im.waitFor("the home grid", () -> im.app.texts().contains("添加"));
		AppCenter.tapItem(im, R.id.appInfo_index, "添加");
		im.waitFor("the add screen", () -> im.app.current() instanceof AppAddActivity && im.app.texts().contains("失物招领"));

		// On the add screen the right action button opens the search; on the search screen the
		// same id sends the typed text.
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the search", () -> im.app.current() instanceof AppSearchActivity);
		im.app.type(R.id.app_search_edit, "校园");
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the results", () -> im.app.texts().contains("校园导航"));
		List<String> texts = im.app.texts();
		assertTrue(texts.toString(), texts.contains("校园电视") && texts.contains("迎新指南"));
		// Apps whose names do not match the search text must not appear in the results.
		assertFalse(texts.toString(), texts.contains("图书馆") || texts.contains("课表查询"));
	}
}
