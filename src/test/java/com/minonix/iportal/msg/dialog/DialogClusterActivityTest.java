/*
 * Checks a group chat end to end after logging in as user 10001: a message from 10002 to group
 * b:2001 appears in the conversation list with its speaker, opening that row shows the group chat,
 * and a reply typed there is stored as sent and reaches the other member. Each test gets a fresh
 * ImLogin in setUp and stops it in tearDown, so no connection or screen outlives a test.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class DialogClusterActivityTest {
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
	public void groupMessageIsListedWithItsSpeakerAndTheReplyGoesToTheOtherMembers() throws Exception {
		im.send(10002, "b:2001", "今天下午教研");
		// The row must show the group's name and the text prefixed with the speaker's name and a
		// colon, so user 10002 is expected to display as 李老师.
		im.waitFor("the group's conversation", () -> im.app.texts().contains("数学教研室") && im.app.texts().contains("李老师:今天下午教研"));
		im.clickRow(R.id.msgListView, "数学教研室");
		im.waitFor("the group chat", () -> im.app.current() instanceof DialogClusterActivity && im.app.texts().contains("今天下午教研"));
		assertTrue(im.app.texts().contains("李老师"));

		im.app.type(R.id.cluster_input_edit, "好的，准时到");
		im.app.click(R.id.cluster_send_btn);
		final DBHelper db = DBHelper.getInstance(im.app.current());
		// The wait ends only when exactly one outgoing row is SENT, which lets the query further
		// down take index 0 as the reply.
		im.waitFor("the sent state", () -> db.getChatDao().queryBuilder().where().eq("deliverStatus", Chat.SENT).and().eq("inOut", Chat.OUT).query().size() == 1);
		// The copy queued for 10002 is what another member receives: its sender is the group, and
		// the attributes name the actual speaker.
		JSONObject copy = new JSONObject(im.xmpp.waiting(10002).get(0));
		assertEquals("b:2001", copy.getString("from"));
		assertEquals("好的，准时到", copy.getString("content"));
		assertEquals("u:10001", copy.getJSONObject("attributes").getString("sys_groupMsg_speakerId"));
		assertEquals("1", copy.getJSONObject("attributes").getString("im_mute"));
		Chat sent = db.getChatDao().queryBuilder().where().eq("deliverStatus", Chat.SENT).and().eq("inOut", Chat.OUT).query().get(0);
		// The stored row and the delivered message share one id, so the local chat can be matched
		// to the message the others hold.
		assertEquals(copy.getString("id"), sent.getId());
		assertEquals("b:2001", sent.getChatterId());
	}
}
