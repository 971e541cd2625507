/*
 * Opens an app's detail from the store list and checks what it shows. openDetail taps the app tab,
 * waits until the store lists the name, taps that row and waits until the detail activity shows
 * the given description. One test does this from the main screen and reads the reviews. The other
 * logs in as user 10001 first, writes a review, and checks what the portal received and what the
 * detail shows afterwards.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.R;
import com.minonix.iportal.view.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The app detail from a store row: the app with its screenshots, its ratings and reviews (A5), and a user's review (A6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppDetailTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		// Every test runs on Wi-Fi with a mounted SD card.
		AppCenter.device(true);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private void openDetail(final String name, final String description) {
		im.app.click(R.id.app_footer);
		im.waitFor("the store", () -> im.app.texts().contains(name));
		AppCenter.tapItem(im, R.id.listview_app_add, name);
		// Waiting for the description as well as the activity shows that the detail's data has
		// arrived, not just the screen.
		im.waitFor("the detail", () -> im.app.current() instanceof AppDetailActivity && im.app.texts().contains(description));
	}

	@Test
	public void theDetailShowsTheAppItsRatingsAndItsReviews() {
		MainTabsTest.toMainScreen(im.app);
		openDetail("图书馆", "馆藏检索与借阅");
		List<String> texts = im.app.texts();
		assertTrue(texts.toString(), texts.contains("图书馆") && texts.contains("学习生活") && texts.contains("(2)"));
		assertTrue(texts.toString(), texts.contains("1.0") && texts.contains("信息化办公室"));
		assertTrue(texts.toString(), texts.contains("网络与信息中心") && texts.contains("Android 4.0 及以上"));
		// the screenshot strip shows the portal's two pictures
		assertEquals(2, ((HorizontalListView) im.app.view(R.id.app_mainurls)).getAdapter().getCount());
		im.waitFor("the screenshots", () -> im.portal.calls("/_img/shot/102-1.png") > 0 && im.portal.calls("/_img/shot/102-2.png") > 0);

		im.app.click(R.id.app_comments);
		im.waitFor("the reviews", () -> im.app.texts().contains("希望增加座位预约。"));
		texts = im.app.texts();
		assertTrue(texts.toString(), texts.contains("借书续借都能在手机上办。") && texts.contains("李老师") && texts.contains("陈同学"));
		// The rating count text is compared exactly as the screen formats it, double spaces
		// included.
		assertTrue(texts.toString(), texts.contains("版本  1.0 的  2 个评分"));
		// With two ratings, a bar at 50 means one rating in that row: 1 of 2 is 50 percent, for
		// five stars and for four.
		assertEquals(50, ((ProgressBar) im.app.view(R.id.progressBar_five)).getProgress());
		assertEquals(50, ((ProgressBar) im.app.view(R.id.progressBar_four)).getProgress());
	}

	@Test
	public void aUserRatesAndReviewsAnInstalledApp() {
		// Logged in as user 10001, unlike the test above, which stays on the main screen without a
		// user.
		im.login("teacher01", "Pass1234", 10001);
		openDetail("图书馆", "馆藏检索与借阅");
		im.app.click(R.id.app_comments);
		im.waitFor("the reviews", () -> im.app.texts().contains("希望增加座位预约。"));
		im.app.click(R.id.comment_detail_ac);
		im.waitFor("the review screen", () -> im.app.current() instanceof CreateAppCommentActivity);
		((RatingBar) im.app.view(R.id.app_comment_rank)).setRating(3);
		im.app.type(R.id.app_comment_title, "夜间开放");
		im.app.type(R.id.app_comment_content, "考试周能否延长开放时间？");
		// The right action bar button sends the review, after which the screen returns to the
		// detail.
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the detail again", () -> im.app.current() instanceof AppDetailActivity);

		// The first recorded rankAndCommentApp.mo call holds the fields sent; appId 102 is the app
		// opened from its store row.
		Map<String, String> saved = im.portal.saved("/mobile/rankAndCommentApp.mo").get(0);
		assertEquals("102", saved.get("appId"));
		assertEquals("3", saved.get("rank"));
		// the reviews and the rating count come back in two answers
		im.waitFor("the new review and rating", () -> im.app.texts().containsAll(Arrays.asList("考试周能否延长开放时间？", "(3)")));
		List<String> texts = im.app.texts();
		// The new review's author and title show next to its content.
		assertTrue(texts.toString(), texts.contains("王老师") && texts.contains("夜间开放"));
	}
}
