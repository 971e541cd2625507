/*
 * Writes a notice from the chat of group 2001 and publishes it, checking the screen's validation,
 * the picture step, and what both the portal and the screen's result hold. The picture goes
 * through the same picker and gallery result as an album upload. Publishing is tried only once the
 * notice screen is current again with its picture set.
 */
package com.minonix.iportal.msg.cluster.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.Screens;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.msg.GroupNotice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** A group notice (M17): written from the group chat, with a picture uploaded first, and published to the group. */
@RunWith(RobolectricTestRunner.class)
public class DialogClusterNoticeAddActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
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

	@Test
	public void aNoticeWithAPictureIsPublishedFromTheGroupChat() throws Exception {
		// A generated 320×240 PNG is the picture the gallery returns.
		File photo = folder.newFile("room.png");
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
		im.openGroupChat();
		im.app.click(R.id.cluster_notice_btn);
		// Kept to check later that this same activity finishes and carries the result.
		final Activity screen = Screens.waitFor(im.app, DialogClusterNoticeAddActivity.class);
		im.app.type(R.id.msg_notice_subject, "考试");
		im.app.type(R.id.msg_notice_content, "下周三上午九点在三楼阶梯教室进行期中考试。");
		// A two-character subject is refused with the too-short toast, and the screen stays open
		// for the subject to be retyped.
		im.app.click(R.id.right_actionbar_base);
		assertEquals("标题字数太少", ShadowToast.getTextOfLatestToast());
		im.app.type(R.id.msg_notice_subject, "期中考试安排");

		im.app.click(R.id.msg_notice_photo);
		im.waitFor("the picker", () -> im.app.current() instanceof SelectArticlePicWindow);
		im.app.click(R.id.select_pic_album);
		Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		// receiveResult answers the picker's matching request with the file's URI.
		shadowOf(im.app.current()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// 更改照片 on the notice screen shows the picture is set, and the screen must still be open.
		im.waitFor("the picture", () -> im.app.current() == screen && im.app.texts().contains("更改照片"));
		assertFalse(screen.isFinishing());

		im.app.click(R.id.right_actionbar_base);
		// Publishing finishes the screen.
		im.waitFor("the published notice", () -> screen.isFinishing());
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> notices = im.portal.contacts.notices.get("2001");
		assertEquals(1, notices.size());
		assertEquals("期中考试安排", notices.get(0).get("subject"));
		// The finished screen returns the created notice in its result under "notice", carrying
		// the portal's noticeId.
		GroupNotice notice = (GroupNotice) shadowOf(screen).getResultIntent().getSerializableExtra("notice");
		assertEquals(notices.get(0).get("noticeId"), notice.getNoticeId());
		assertEquals("下周三上午九点在三楼阶梯教室进行期中考试。", notice.getContent());
		assertEquals("王老师", notice.getCreaterName());
		// nobody of the group's two members has read it yet
		assertEquals(2, notice.getUnReadersCount());
		// pictures is a JSON array, and its first entry's pic is itself a JSON string holding the
		// resId. The portal must have stored that resource and listed it in the notice.
		String resId = new JSONObject(new JSONArray(notice.getPictures()).getJSONObject(0).getString("pic")).getString("resId");
		assertTrue(im.portal.contacts.resources.containsKey(resId));
		assertTrue(notices.get(0).get("pictures").toString().contains(resId));
	}
}
