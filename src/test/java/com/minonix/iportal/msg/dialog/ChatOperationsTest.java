/*
 * Exercises the long-press menu of a chat row, and the resend action of a failed row, against the
 * IM and portal servers that ChatSteps starts. Messages from others come in through
 * ChatSteps.send, and picture() stores a picture on the portal before it is sent. choose
 * long-presses a row's content; pick reads the latest AlertDialog's list, clicks the wanted entry
 * and returns every entry offered. Results are checked in the clipboard, the local database, the
 * server's history, the receiving user's server-side inbox and the portal's call counters.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.SeuUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.xmpp.XmppServer;

/** M11: copy, delete, forward and resend of chat messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatOperationsTest {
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
	public void copyTakesTheTextWithoutItsMentionsButNotAPicture() throws Exception {
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		// The message starts with a mention element; copying must drop it and leave the space that
		// follows, as asserted below.
		steps.send(10002, "u:10001", 0, "<at uid=\"10003\" uxid=\"S2021103\" name=\"陈同学\"/>周五前交作业");
		String[] picture = picture();
		steps.send(10002, "u:10001", 10, picture[2], picture[0]);
		steps.im.waitFor("the messages", () -> ChatSteps.rows(chat).getCount() == 2);
		// The returned list is compared exactly, so an added or reordered menu entry fails this
		// check.
		assertEquals(List.of("复制消息内容", "删除消息", "转发"), choose(chat, 0, "复制消息内容"));
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(" 周五前交作业", clip.getText().toString());
		choose(chat, 1, "复制消息内容");
		assertEquals("图片不能复制到剪贴板", ShadowToast.getTextOfLatestToast());
		// Copying the picture leaves the clipboard empty rather than keeping the text copied
		// first.
		assertEquals("", clip.getText().toString());
	}

	@Test
	public void deletedMessageLeavesTheListTheDeviceAndTheServersHistory() throws Exception {
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		type(chat, "第一条");
		type(chat, "发错了");
		Chat wrong = steps.waitLast(chat, Chat.SENT);
		// Row 1 is the second typed message, the one that waitLast just returned.
		choose(chat, 1, "删除消息");
		steps.im.waitFor("the deletion", () -> ChatSteps.rows(chat).getCount() == 1);
		assertEquals("第一条", ((Chat) ChatSteps.rows(chat).getItem(0)).getContent());
		assertNull(DBHelper.getInstance(chat).getChatDao().queryForId(wrong.getId()));
		// the server's history drops it too
		assertEquals(1, steps.im.xmpp.history(10001, "u:10002").size());
		assertEquals("第一条", steps.im.xmpp.history(10001, "u:10002").get(0).get("content"));
		// the other side keeps its copy
		assertEquals(2, steps.im.xmpp.waiting(10002).size());
	}

	@Test
	public void forwardedPictureReachesTheChosenGroupAsAReferenceToTheServersCopy() throws Exception {
		// A message from 10003 into group b:2002 gives the forward screen that group to list.
		steps.send(10003, "b:2002", 0, "班会改到周四");
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		String[] picture = picture();
		// The server's message id returned here is what the forwarded copy must refer to.
		String original = steps.send(10002, "u:10001", 10, picture[2], picture[0]).getString("messageid");
		steps.im.waitFor("the picture", () -> ChatSteps.rows(chat).getCount() == 1);
		choose(chat, 0, "转发");
		steps.im.waitFor("the conversations", () -> steps.im.app.current() instanceof DialogRefSelectConvActivity
				&& steps.im.app.texts().contains("2021级1班"));
		steps.im.clickRow(R.id.ref_select_listview, "2021级1班");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		steps.im.waitFor("the group's copy", () -> steps.im.app.current() instanceof DialogClusterActivity
				&& steps.im.xmpp.waiting(10003).size() == 1);
		// The copy waits in 10003's inbox and names the group as its sender.
		JSONObject copy = new JSONObject(steps.im.xmpp.waiting(10003).get(0));
		assertEquals("b:2002", copy.getString("from"));
		assertEquals(10, copy.getInt("contentType"));
		// Forwarding uploads nothing: the picture and the thumbnail both become references of the
		// form ref:<original message id>:<resource id>.
		String ref = "ref:" + original + ":" + picture[0];
		assertEquals(ref, copy.getJSONArray("attachments").getString(0));
		JSONObject content = new JSONObject(copy.getString("content"));
		assertEquals(ref, content.getJSONObject("pic").getString("resId"));
		String thumb = content.getJSONObject("thumb").getString("resId");
		assertEquals("ref:" + original + ":" + picture[1], thumb);
		// SeuUtil.analyzeThumbUrl turns the reference and the copy's id into an address; fetching
		// it must return the stored thumbnail bytes, which proves the reference resolves on the
		// portal.
		assertArrayEquals(steps.im.portal.resourceData(picture[1]),
				ChatSteps.fetch(SeuUtil.analyzeThumbUrl(thumb, copy.getString("id"))));
	}

	@Test
	public void pictureThatFailedToGoOutIsResentWithoutUploadingItAgain() throws Exception {
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		// The port is kept so that a new IM server can start on the same address the app
		// reconnects to.
		int port = steps.im.xmpp.getPort();
		steps.im.xmpp.stop();
		Thread.sleep(1000); // the IM connection notices that it is gone
		// Only the IM server is down; the portal stays up, so the picture's upload itself can
		// still happen on the first attempt.
		Chat failed = steps.sendPicture(chat, ChatSteps.photo("notice.jpg", 300, 200), Chat.SEND_FAIL);
		assertTrue(steps.row(chat, 0).findViewById(R.id.chat_send_fail).isShown());
		steps.im.xmpp = XmppServer.start(port);
		steps.im.waitFor("the IM connection", () -> steps.im.xmpp.isOnline(10001));
		steps.row(chat, 0).findViewById(R.id.chat_send_fail).performClick();
		pick("重新发送");
		Chat sent = steps.waitLast(chat, Chat.SENT);
		assertEquals(1, ChatSteps.rows(chat).getCount());
		JSONObject got = steps.got(10002);
		assertEquals(sent.getId(), got.getString("id"));
		// One full upload and one quick upload in total: the resend reuses the stored picture
		// instead of sending its bytes again.
		assertEquals(1, steps.im.portal.calls("/im/resUpload"));
		assertEquals(1, steps.im.portal.calls("/im/resQuickUpload"));
		// The delivered attachment must hold the same bytes that the failed row recorded as its
		// picture.
		assertArrayEquals(steps.im.portal.resourceData(failed.getChatPhoto().getPic().getResId()),
				steps.im.portal.resourceData(got.getJSONArray("attachments").getString(0)));
	}

	private void type(DialogPersonActivity chat, String text) {
		((TextView) chat.findViewById(R.id.view_dialog_input)).setText(text);
		steps.im.app.click(R.id.view_dialog_send);
		steps.waitLast(chat, Chat.SENT);
	}

	/** Long-presses the message of the row and picks the operation; returns the operations offered. */
	private List<String> choose(Activity chat, int row, String operation) {
		steps.content(chat, row).performLongClick();
		return pick(operation);
	}

	private List<String> pick(String operation) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			offered.add(items.getAdapter().getItem(i).toString());
		}
		int i = offered.indexOf(operation);
		// The click is given a row view made by the adapter, with the entry's index as both its
		// position and its id.
		items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		// Running the loop for 300 ms lets the chosen operation and any toast happen before the
		// caller checks.
		steps.im.app.run(300);
		return offered;
	}

	/** A picture that 李老师's phone uploaded: {resId, thumbnail's resId, message content}. */
	private String[] picture() throws Exception {
		byte[] jpeg = Files.readAllBytes(ChatSteps.photo("p.jpg", 320, 240).toPath());
		byte[] small = Files.readAllBytes(ChatSteps.photo("p_s.jpg", 200, 150).toPath());
		String resId = "r-p", thumbId = "r-p-s";
		steps.im.portal.putResource(resId, jpeg);
		steps.im.portal.putResource(thumbId, small);
		String content = new JSONObject().put("pic", new JSONObject().put("resId", resId))
				.put("thumb", new JSONObject().put("resId", thumbId).put("width", 200).put("height", 150)).toString();
		// Callers depend on the order: 0 is the picture's resource id, 1 the thumbnail's, and 2
		// the content JSON that goes out with 0 as its attachment.
		return new String[] { resId, thumbId, content };
	}
}
