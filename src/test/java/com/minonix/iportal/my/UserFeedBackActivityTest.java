/*
 * Tests the feedback screen, reached from the my page. Text plus two pictures picked from the
 * album are submitted together, and the portal records the trimmed text, the user id and the
 * picture names in the order they were picked. Blank or overlong text is refused by a toast before
 * any request, and the screen stays open.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/** Feedback (my page, 意见反馈): the text and the picked pictures, zipped, go to the portal. */
@RunWith(RobolectricTestRunner.class)
public class UserFeedBackActivityTest {
	private static final String FEEDBACK = "/mobile/createFeedBack.mo";
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
		im.app.click(R.id.my_feedback);
		im.waitFor("the feedback screen", () -> im.app.current() instanceof UserFeedBackActivity);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	/**
	 * Writes a 64×48 PNG into the app's cache directory and returns its file Uri, for use as a
	 * picked picture.
	 */
	private static Uri picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
		return Uri.fromFile(file);
	}

	@Test
	public void textAndPicturesAreSentAsAZip() throws Exception {
		im.app.type(R.id.feedback_my, "  课表页面在横屏时显示不全  ");
		GridView grid = (GridView) im.app.view(R.id.feedback_add_photo);
		// Position 0 of the grid is the add tile, which opens the picture menu.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		im.app.run(300);
		im.waitFor("the picture menu", () -> im.app.current() instanceof SelectArticlePicWindow);
		im.app.click(R.id.select_pic_album);
		Intent album = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		// ClipData with two items stands for a multi-select result from the album.
		ClipData two = ClipData.newRawUri("", picture("a.png"));
		two.addItem(new ClipData.Item(picture("b.png")));
		Intent picked = new Intent();
		picked.setClipData(two);
		shadowOf(im.app.current()).receiveResult(album, Activity.RESULT_OK, picked);
		im.waitFor("the two pictures", () -> im.app.current() instanceof UserFeedBackActivity
				&& ((GridView) im.app.view(R.id.feedback_add_photo)).getCount() == 3);
		im.app.click(R.id.submit_feed_back);
		MyPage.toast(im.app, "反馈成功，谢谢反馈");
		im.waitFor("the screen to close", () -> !(im.app.current() instanceof UserFeedBackActivity));
		Map<String, String> sent = im.portal.saved(FEEDBACK).get(0);
		// The surrounding spaces are trimmed before sending.
		assertEquals("课表页面在横屏时显示不全", sent.get("content"));
		assertEquals("10001", sent.get("userId"));
		// The pictures are renamed feedback1.jpg and feedback2.jpg in picking order. imageUrls is
		// sent as an empty JSON array.
		assertEquals("feedback1.jpg,feedback2.jpg", sent.get("pictures"));
		assertEquals("[]", sent.get("imageUrls"));
	}

	@Test
	public void emptyOrTooLongTextIsRefusedBeforeAnyRequest() {
		im.app.type(R.id.feedback_my, "   ");
		im.app.click(R.id.submit_feed_back);
		MyPage.toast(im.app, "内容不能为空");
		// Builds a string of 201 identical characters, which is over the feedback length limit.
		im.app.type(R.id.feedback_my, new String(new char[201]).replace('\0', '字'));
		im.app.click(R.id.submit_feed_back);
		MyPage.toast(im.app, "输入的长度超过最大长度");
		assertEquals(0, im.portal.calls(FEEDBACK));
		assertTrue(im.app.current() instanceof UserFeedBackActivity);
	}
}
