/*
 * Sends album pictures through the chat's picture button, checks what reaches the portal and the
 * receiving user's inbox, and opens the sent picture in the viewer. ChatSteps.sendPicture plays
 * the album's answer and waits for the row's delivery state. The portal's call counters tell a
 * full upload from a quick one. shown reads the bitmap on the first page of the viewer's pager, or
 * null while nothing is loaded.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** M5: a picture from the album is uploaded, sent and viewed; a picture the server has goes by quick upload. */
@RunWith(RobolectricTestRunner.class)
public class ChatPictureTest {
	private ChatSteps steps;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		steps = new ChatSteps();
	}

	@After
	public void tearDown() {
		steps.stop();
	}

	@Test
	public void albumPictureIsUploadedWithItsThumbnailSentAndOpensFromTheServer() throws Exception {
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		Chat sent = steps.sendPicture(chat, ChatSteps.photo("campus.jpg", 640, 480), Chat.SENT);
		JSONObject got = steps.got(10002);
		assertEquals(10, got.getInt("contentType"));
		assertEquals(sent.getId(), got.getString("id"));
		ChatPhoto photo = sent.getChatPhoto();
		String resId = photo.getPic().getResId();
		assertEquals(resId, got.getJSONArray("attachments").getString(0));
		assertEquals(photo.getThumb().getResId(), new JSONObject(got.getString("content")).getJSONObject("thumb").getString("resId"));
		// the server keeps the picture the app saved, and its 200-pixel thumbnail
		File kept = new File("/sdcard/com.minonix.iportal/image/" + sent.getId() + ".jpg");
		assertArrayEquals(Files.readAllBytes(kept.toPath()), steps.im.portal.resourceData(resId));
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(steps.im.portal.resourceData(photo.getThumb().getResId())));
		// A 640 by 480 picture reduced to a 200-pixel-wide thumbnail keeps its 4:3 ratio: 200 by
		// 150.
		assertEquals(200, thumb.getWidth());
		assertEquals(150, thumb.getHeight());

		steps.content(chat, ChatSteps.rows(chat).getCount() - 1).performClick();
		steps.im.waitFor("the picture screen", () -> steps.im.app.current() instanceof DialogPictureActivity);
		final Activity viewer = steps.im.app.current();
		// The viewer loads the picture asynchronously; shown returns null until a bitmap is on the
		// page.
		steps.im.waitFor("the picture", () -> shown(viewer) != null);
		assertEquals(640, shown(viewer).getWidth());
		assertEquals(480, shown(viewer).getHeight());
		// At least one getResource call shows that the full-size picture came from the portal.
		assertTrue(steps.im.portal.calls("/im/getResource") > 0);
		// Deleting the saved file keeps it out of later tests.
		kept.delete();
	}

	@Test
	public void aPictureTheServerAlreadyHasGoesByQuickUploadWithTheServersIds() throws Exception {
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		File picture = ChatSteps.photo("notice.jpg", 300, 200);
		// The same file is sent twice: the first time it is fully uploaded, and the second time
		// the server's copy is found and its resource ids come back.
		Chat first = steps.sendPicture(chat, picture, Chat.SENT);
		Chat second = steps.sendPicture(chat, picture, Chat.SENT);
		assertEquals(1, steps.im.portal.calls("/im/resUpload"));
		assertEquals(1, steps.im.portal.calls("/im/resQuickUpload"));
		String resId = first.getChatPhoto().getPic().getResId();
		assertEquals(resId, second.getChatPhoto().getPic().getResId());
		assertEquals(first.getChatPhoto().getThumb().getResId(), second.getChatPhoto().getThumb().getResId());
		assertEquals(resId, steps.got(10002).getJSONArray("attachments").getString(0));
	}

	private static Bitmap shown(Activity viewer) {
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.picture_pager);
		// The pager may have no pages before its adapter fills it.
		ImageView page = pager.getChildCount() == 0 ? null : (ImageView) pager.getChildAt(0);
		return page != null && page.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) page.getDrawable()).getBitmap() : null;
	}
}
