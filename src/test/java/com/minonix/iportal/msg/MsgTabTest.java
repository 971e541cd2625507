/*
 * Drives the messages tab against a local PortalServer, logged in as an account whose server-side
 * conversation has two unread messages. setUp starts a fresh process and server, reaches the main
 * screen, logs in, and waits until that conversation shows an unread count of 2, so every test
 * starts from that state. The helpers read list rows straight from the ListView's children and the
 * badge from the current window. Each test then checks the tab, the chat, deletion or the friend
 * load against the screen, the local database and the server's call counts.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.minonix.iportal.AppDriver;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogPersonDetailActivity;
import com.minonix.iportal.util.FriendUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.portal.PortalServer;

/**
 * The messages tab of 李老师 (M1, M2, the unread badge of T1) and the friend list load (C12): the
 * IM server keeps her conversation with 赵老师, whose last two messages she has not read.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgTabTest {
	/**
	 * Path of the session sync, whose call count tells the deletion test when the home tab has
	 * synced again.
	 */
	private static final String SESSIONS = "/im/queryMySessionMessages";
	private PortalServer server;
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		MainTabsTest.newProcess();
		server = PortalServer.start();
		app = new AppDriver(null);
		MainTabsTest.toMainScreen(app);
		MainTabsTest.logIn(app, "teacher02", "Abc-5678");
		// The wait needs the badge text "2" and not just the row, so every test starts after the
		// server's unread count is on screen.
		app.runUntil("the conversation", () -> row("赵老师") != null && "2".equals(text(row("赵老师"), R.id.msg_icon_unread)), 20000);
	}

	@After
	public void tearDown() {
		MainTabsTest.closeAll(app);
		server.stop();
	}

	/**
	 * Collects the msg_title text of each laid-out child, top to bottom, so rows scrolled out of
	 * view are not counted; a missing list gives an empty list.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		ListView list = (ListView) app.view(R.id.msgListView);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.msg_title));
		}
		return titles;
	}

	/**
	 * Because titles() walks the same children, the index of a title is also the child index;
	 * returns null when no row has that title.
	 */
	private View row(String title) {
		int i = titles().indexOf(title);
		return i < 0 ? null : ((ListView) app.view(R.id.msgListView)).getChildAt(i);
	}

	/**
	 * A hidden TextView reads as "", so a test can assert that a badge is gone with an empty
	 * string instead of checking visibility separately.
	 */
	private static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t.isShown() ? t.getText().toString() : "";
	}

	/**
	 * Looked up from the current activity's decor view, so it finds the footer badge whichever tab
	 * is shown.
	 */
	private String badge() {
		return text(app.current().getWindow().getDecorView(), R.id.view_footer_badge);
	}

	/**
	 * Clicks the row the way the ListView would, with its position and item id. It then waits for
	 * the chat screen holding exactly 4 messages, which is the history the first test expects; a
	 * conversation of another size would time out here.
	 */
	private void openChat(String title) {
		ListView list = (ListView) app.view(R.id.msgListView);
		int i = titles().indexOf(title);
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		app.runUntil("the chat", () -> app.current() instanceof DialogPersonActivity && chats().getCount() == 4, 20000);
	}

	/**
	 * The chat list has header views, so its adapter is a HeaderViewListAdapter; unwrapping it
	 * makes getItem(0) the first message and not a header.
	 */
	private ListAdapter chats() {
		ListView list = (ListView) app.view(R.id.dialogListView);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void theServersConversationsJoinTheLocalOnesAndTheChatReadsThem() {
		// The system message row comes first, followed by the conversation from the server.
		assertEquals(Arrays.asList("系统消息", "赵老师"), titles());
		// The row previews the last message of the history checked below.
		assertEquals("另外附上去年的样卷供参考", text(row("赵老师"), R.id.msg_content));
		// Badge 3 includes this conversation's 2 unread messages; after they are read the test
		// expects 1, so 3 − 2 = 1.
		assertEquals("3", badge());

		openChat("赵老师");
		// The chat is opened for the peer's id: the u: prefix plus user 10004, the same user the
		// friend test queries.
		assertEquals("u:10004", app.current().getIntent().getStringExtra("targetId"));
		String[] history = { "李老师，期中考试的命题分工表发到您邮箱了", "收到，我周三前交初稿", "好的，辛苦了", "另外附上去年的样卷供参考" };
		for (int i = 0; i < history.length; i++) {
			assertEquals(history[i], ((Chat) chats().getItem(i)).getContent());
		}
		// The second message is outgoing, so the history mixes both directions.
		assertEquals(Chat.OUT, ((Chat) chats().getItem(1)).getInOut());
		// 赵老师 has not blacklisted her: she can answer
		app.runUntil("the input", () -> app.view(R.id.dialog_content_layout).isShown(), 20000);
		// Opening the chat checks the blacklist exactly once.
		assertEquals(1, server.calls("/_ids_mobile/checkBlackList"));

		app.current().onBackPressed();
		app.runUntil("the messages tab", () -> app.current() instanceof MainActivity && titles().contains("赵老师"), 20000);
		// Runs the app 1000 more after the tab shows, so a late read update can reach the row
		// before the asserts.
		app.run(1000);
		// The unread badge is hidden, so text() gives "", and the footer drops from 3 to 1.
		assertEquals("", text(row("赵老师"), R.id.msg_icon_unread));
		assertEquals("1", badge());
	}

	@Test
	public void aDeletedConversationDoesNotComeBack() throws Exception {
		ListView list = (ListView) app.view(R.id.msgListView);
		int i = titles().indexOf("赵老师");
		// The long-click listener is called directly. The menu it opens is the latest dialog, and
		// its first item deletes the conversation.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		// Waits until only the system row remains.
		app.runUntil("the list without it", () -> titles().equals(Arrays.asList("系统消息")), 20000);
		assertEquals(1, server.calls("/im/deleteMyMsgSession"));
		// The local chats with that peer are removed as well, not only the row.
		DBHelper db = DBHelper.getInstance(app.current());
		assertEquals(0, db.getChatDao().queryForEq("chatterId", "u:10004").size());

		// the home tab syncs the conversations again
		final int synced = server.calls(SESSIONS);
		// The sync count is read before switching tabs, so the wait needs a sync that starts after
		// the deletion.
		app.click(R.id.index_footer);
		app.runUntil("the next sync", () -> server.calls(SESSIONS) > synced, 20000);
		// Gives the sync's result time to be stored before returning to the tab.
		app.run(1000);
		app.click(R.id.msg_footer);
		app.runUntil("the list", () -> titles().contains("系统消息"), 20000);
		// Even after a new sync the deleted conversation stays out of the list, and the badge
		// stays at 1.
		assertEquals(Arrays.asList("系统消息"), titles());
		assertEquals("1", badge());
	}

	@Test
	public void thePersonPageOfAChatLoadsTheFriendList() throws Exception {
		openChat("赵老师");
		// The right button of the chat's title bar opens the person page.
		app.click(R.id.right_actionbar_base);
		// FriendUtil.initDone is a static flag that the wait reads to know the friend load has
		// finished.
		app.runUntil("the friends", () -> app.current() instanceof DialogPersonDetailActivity && FriendUtil.initDone, 20000);
		DBHelper db = DBHelper.getInstance(app.current());
		// The list saved for owner 10002 holds a single friend: user 10001, with group id -1.
		List<Friend> friends = db.getFriendDao().queryForEq("ownerId", 10002L);
		assertEquals(1, friends.size());
		assertEquals(10001, friends.get(0).getUserId());
		assertEquals("王老师", friends.get(0).getUserName());
		assertEquals(-1, friends.get(0).getGroupId());
		// 赵老师 is no friend of hers: no friend group on her page
		assertTrue(!app.view(R.id.friend_group_layout).isShown());

		// the next load has the same version: the server sends no list, the saved one stays
		app.current().onBackPressed();
		app.runUntil("the chat", () -> app.current() instanceof DialogPersonActivity, 20000);
		app.click(R.id.right_actionbar_base);
		// The second load is identified by a second call to the friend list endpoint, because
		// initDone alone could still be true from the first load.
		app.runUntil("the second load", () -> server.calls("/_ids_mobile/findFriendList15") == 2 && FriendUtil.initDone, 20000);
		// A short run lets any write after the response land before the counts are read.
		app.run(500);
		assertEquals(1, db.getFriendDao().queryForEq("ownerId", 10002L).size());
		// Neither load added the chat peer, 10004, as a friend.
		assertNull(db.getFriendDao().queryBuilder().where().eq("userId", 10004L).queryForFirst());
	}
}
