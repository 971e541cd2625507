/*
 * Tests the one-to-one chat screen after logging in as 10001: a sent text and how its stored row
 * changes, incoming messages for the open chat versus other chats, and the failure states shown
 * for refused, unknown and unsent texts. The helpers open, send, rows, conversation and texts
 * drive the screen and read its list and the database. open records the screen in current, and
 * texts and the send-failure check read that field, so open must run before either of them.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DialogPersonActivityTest {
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
	public void sentTextReachesTheTargetAndItsRowTakesTheServerIdAndSentState() throws Exception {
		DialogPersonActivity screen = open("u:10002", "李老师");
		Chat shown = send(screen, "下午的会改到三点", Chat.SENT);
		// The client's sendMessage command carries the client's own message id, while the copy
		// waiting for 10002 carries the id the server gave the message.
		List<Map<String, String>> sent = im.xmpp.received("sendMessage");
		assertEquals(1, sent.size());
		JSONObject message = new JSONObject(sent.get(0).get("message"));
		assertEquals("u:10002", message.getString("to"));
		assertEquals("下午的会改到三点", message.getString("content"));

		JSONObject kept = new JSONObject(im.xmpp.waiting(10002).get(0));
		// The last row in the list already holds the server's id, not the client's one.
		assertEquals(kept.getString("id"), shown.getId());
		Dao<Chat, String> chats = DBHelper.getInstance(screen).getChatDao();
		Chat row = chats.queryForId(kept.getString("id"));
		assertEquals("下午的会改到三点", row.getContent());
		assertEquals(Chat.SENT, row.getDeliverStatus());
		assertEquals(kept.getLong("timeStamp"), row.getTimeStamp());
		// No row remains under the client's id, so the row is re-keyed to the server's id rather
		// than duplicated.
		assertNull(chats.queryForId(message.getString("id")));
		Conversation conv = conversation(screen, "u:10002");
		// The conversation summary points at the re-keyed id and shows the text, so the list of
		// conversations reflects the sent message.
		assertEquals(shown.getId(), conv.getLastMessageId());
		assertEquals("下午的会改到三点", conv.getMsgContent());
	}

	@Test
	public void messagesOfTheOpenChatShowReadInItAndOthersRaiseATip() throws Exception {
		DialogPersonActivity screen = open("u:10002", "李老师");
		im.send(10002, "u:10001", "在吗");
		final ListAdapter rows = rows(screen);
		// A message from the open chat's partner is added to the list, and its conversation keeps
		// zero unread because it is read on screen.
		im.waitFor("the message", () -> rows.getCount() == 1);
		assertEquals("在吗", ((Chat) rows.getItem(0)).getContent());
		assertEquals(0, conversation(screen, "u:10002").getUnReadCount());

		im.send(10003, "u:10001", "王老师好");
		final TextView tip = (TextView) screen.findViewById(R.id.other_msg_tip);
		im.waitFor("the tip", () -> tip.isShown());
		// A message from someone else does not join the list; it raises the tip as the sender's
		// name, a full-width colon and the text, and counts one unread on that sender's
		// conversation.
		assertEquals("陈同学：王老师好", tip.getText().toString());
		assertEquals(1, rows.getCount());
		assertEquals(1, conversation(screen, "u:10003").getUnReadCount());
	}

	/**
	 * Reads the stored conversation of the logged-in user 10001 with the given target;
	 * queryForFirst gives null when there is none.
	 */
	private static Conversation conversation(DialogPersonActivity screen, String targetId) throws Exception {
		return DBHelper.getInstance(screen).getConversationDao().queryBuilder().where().eq("userId", "u:10001")
				.and().eq("targetId", targetId).queryForFirst();
	}

	/**
	 * The list has a header, so its adapter is a HeaderViewListAdapter; unwrapping it lets index 0
	 * be the first chat rather than the header.
	 */
	private static ListAdapter rows(DialogPersonActivity screen) {
		return ((HeaderViewListAdapter) ((ListView) screen.findViewById(R.id.dialogListView)).getAdapter())
				.getWrappedAdapter();
	}

	@Test
	public void refusedUnknownAndUnsentTextsShowTheirStates() throws Exception {
		// 陈同学 takes messages from friends only
		send(open("u:10003", "陈同学"), "周五交作业", Chat.FAIL_SENDING_REFUSED);
		assertTrue(texts().contains("消息已发出，但被对方拒收了"));
		send(open("u:10099", "张老师"), "你好", Chat.FAIL_NOT_FOUND);
		assertTrue(texts().contains("消息发送失败，接收方不存在"));

		DialogPersonActivity screen = open("u:10002", "李老师");
		// Stopping the IM server after the screen is open makes the next send fail.
		im.xmpp.stop();
		Thread.sleep(1000); // the IM connection notices that it is gone
		send(screen, "收到请回复", Chat.SEND_FAIL);
		// The failure mark is looked up on current, which the open just before set to this screen.
		assertTrue(current.findViewById(R.id.chat_send_fail).isShown());
	}

	/**
	 * The screen most recently opened by open; texts and the failure check read it, so it stays
	 * null until the first open.
	 */
	private DialogPersonActivity current;

	/** Opens a person's chat as the conversation list does, once its input bar shows. */
	private DialogPersonActivity open(String targetId, String targetName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogPersonActivity.class)
				.putExtra("userId", "u:10001").putExtra("targetId", targetId).putExtra("targetName", targetName);
		final DialogPersonActivity screen = Robolectric.buildActivity(DialogPersonActivity.class, intent).setup().get();
		im.waitFor("the input bar", () -> screen.findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE);
		current = screen;
		return screen;
	}

	/** Types the text, presses send and waits for its row to take the state; returns the row's chat. */
	private Chat send(DialogPersonActivity screen, String text, final int state) {
		((TextView) screen.findViewById(R.id.view_dialog_input)).setText(text);
		screen.findViewById(R.id.view_dialog_send).performClick();
		final ListAdapter rows = rows(screen);
		// The last row is the newest message; the wait ends once its delivery state equals the
		// expected one.
		im.waitFor("the state " + state, () -> ((Chat) rows.getItem(rows.getCount() - 1)).getDeliverStatus() == state);
		// Lets pending UI work run for 200 ms after the state is reached, before the last row is
		// read again and returned.
		im.app.run(200);
		return (Chat) rows.getItem(rows.getCount() - 1);
	}

	private List<String> texts() {
		// Gathers the text of every view in current's window through ImLogin.collect, so dialogs
		// and status lines show up as plain strings.
		List<String> texts = new ArrayList<String>();
		ImLogin.collect(current.getWindow().getDecorView(), texts);
		return texts;
	}
}
