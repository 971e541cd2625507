/*
 * Checks how incoming chat messages for user 10001 reach the database, the messages tab, the
 * notification and the chat screen. The first test sends one message before the login and one
 * after it. It waits on DAO queries, reads list rows by their title and unread badge, then opens
 * the chat and checks that the unread count goes back to zero. The second test adds messages to
 * the portal, announces each with MessageReceiverTest.push, and checks that every push refreshes
 * the row. The helpers read the conversation record, the chat list's data adapter and the visible
 * list rows.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.MessageReceiverTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void receivedMessagesAreSavedAndListedWithTheirUnreadCount() throws Exception {
		// one message waits on the server for the login, one comes while the user is connected
		String first = new JSONObject(im.send(10002, "u:10001", "明天的教研活动改到下午")).getString("messageid");
		im.login("teacher01", "Pass1234", 10001);
		im.send(10002, "u:10001", "地点在三楼会议室");

		final DBHelper db = DBHelper.getInstance(im.app.current());
		// Delivery is asynchronous, so the wait needs both the saved chats and the conversation's
		// unread count of 2.
		im.waitFor("both messages", () -> db.getChatDao().queryForEq("chatterId", "u:10002").size() == 2
				&& conversation(db) != null && conversation(db).getUnReadCount() == 2);
		Chat chat = db.getChatDao().queryForId(first);
		assertEquals("明天的教研活动改到下午", chat.getContent());
		assertEquals("u:10001", chat.getMyId());
		// Chat.IN marks a message received by this user, as opposed to one sent by them.
		assertEquals(Chat.IN, chat.getInOut());
		assertEquals("李老师", chat.getChatterName());
		Conversation conv = conversation(db);
		assertEquals(2, conv.getUnReadCount());
		assertEquals("地点在三楼会议室", conv.getMsgContent());

		// the messages tab lists the conversation with its count
		im.waitFor("the row", () -> row("李老师") != null && "2".equals(text(row("李老师"), R.id.msg_icon_unread)));
		View row = row("李老师");
		assertEquals("地点在三楼会议室", text(row, R.id.msg_content));
		assertTrue(row.findViewById(R.id.msg_icon_unread).isShown());

		// with the welcome message of the system box: a notice of three messages from two senders
		final ShadowNotificationManager notices = shadowOf((NotificationManager) im.app.current()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		im.waitFor("the notice", () -> notices.getNotification(52) != null
				&& "2个联系人发来3条消息".equals(shadowOf(notices.getNotification(52)).getContentTitle()));
		assertEquals("李老师:地点在三楼会议室", shadowOf(notices.getNotification(52)).getContentText());

		// opening the conversation shows both messages and reads them
		im.clickRow(R.id.msgListView, "李老师");
		im.waitFor("the chat", () -> im.app.current() instanceof DialogPersonActivity && chatRows().getCount() == 2);
		ListAdapter rows = chatRows();
		assertEquals("明天的教研活动改到下午", ((Chat) rows.getItem(0)).getContent());
		assertEquals("地点在三楼会议室", ((Chat) rows.getItem(1)).getContent());
		// Reloads conv from the database because the object read earlier still holds the old
		// unread count of 2.
		db.getConversationDao().refresh(conv);
		assertEquals(0, conv.getUnReadCount());
	}

	@Test
	public void everyPushFetchesTheConversationsAgain() throws Exception {
		im.login("teacher01", "Pass1234", 10001);
		// messages that the server keeps, each announced by the push service
		im.portal.addMessage(10002, 10001, "周五前交教案");
		// The message is added to the portal before the push, so the fetch that the push starts
		// can find it.
		MessageReceiverTest.push(MessageReceiverTest.chat("周五前交教案", "{}"), "{\"xmpptype\":0}");
		im.waitFor("the conversation", () -> row("李老师") != null && "周五前交教案".equals(text(row("李老师"), R.id.msg_content)));
		im.portal.addMessage(10002, 10001, "教案模板在群文件里");
		MessageReceiverTest.push(MessageReceiverTest.chat("教案模板在群文件里", "{}"), "{\"xmpptype\":0}");
		im.waitFor("the next message", () -> "教案模板在群文件里".equals(text(row("李老师"), R.id.msg_content)));
	}

	private static Conversation conversation(DBHelper db) throws Exception {
		// User ids in conversation records carry the "u:" prefix, as in the chat records above.
		return db.getConversationDao().queryBuilder().where().eq("userId", "u:10001").and()
				.eq("targetId", "u:10002").queryForFirst();
	}

	private ListAdapter chatRows() {
		ListView list = (ListView) im.app.current().findViewById(R.id.dialogListView);
		// The chat list has header views, so its adapter is a HeaderViewListAdapter; unwrapping it
		// lets the counts and items leave out the headers.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private View row(String name) {
		ViewGroup list = (ViewGroup) im.app.current().findViewById(R.id.msgListView);
		assertNotNull(list);
		// Only the child views laid out right now are searched, so a row off screen gives null and
		// callers wait until it is not null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.msg_title))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		TextView v = (TextView) row.findViewById(id);
		// Null when the row has no view with that id.
		return v == null ? null : v.getText().toString();
	}
}
