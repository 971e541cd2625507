/*
 * Checks that opening a chat loads only the newest ten of twelve messages kept on the server, and
 * that pulling the list down from its top loads the remaining two. Each test builds a fresh
 * ChatSteps, which logs in user 10001, and stops it afterwards so the servers and the app do not
 * carry over into other tests. The messages go straight into the portal's store, so the device has
 * no local copy and every row must come from the server's history.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.minonix.iportal.AppDriver;
import com.minonix.iportal.db.msg.Chat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** M3: a chat shows the newest page of the server's history, and older pages on a pull (opening from the list: MsgTabTest). */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
	private ChatSteps steps;

	@Before
	public void setUp() throws Exception {
		steps = new ChatSteps();
	}

	@After
	public void tearDown() {
		steps.stop();
	}

	@Test
	public void chatShowsTheServersNewestPageAndOlderOnesOnAPull() throws Exception {
		// 王老师 wrote these from his computer: this phone has never had them
		List<String> expected = new ArrayList<String>();
		// Eleven messages from 10001 to 10002 plus one reply make twelve; with a first page of
		// ten, the pull must bring exactly the two oldest.
		for (int i = 1; i <= 11; i++) {
			steps.im.portal.addMessage(10001, 10002, "第" + i + "条");
			expected.add("第" + i + "条");
			// Spaces the messages apart in time, so the order recorded in expected does not depend
			// on ties.
			Thread.sleep(5);
		}
		steps.im.portal.addMessage(10002, 10001, "都收到了");
		expected.add("都收到了");
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		steps.im.waitFor("the first page", () -> ChatSteps.rows(chat).getCount() == 10);
		// subList(2, 12) is the last ten of twelve: messages 3 to 11 and the reply.
		assertEquals(expected.subList(2, 12), contents(chat));
		Chat first = (Chat) ChatSteps.rows(chat).getItem(0);
		// Row 0 was written by 10001, the logged-in user, so it counts as outgoing and is keyed to
		// the other party's id.
		assertEquals(Chat.OUT, first.getInOut());
		assertEquals("u:10002", first.getChatterId());
		assertEquals(Chat.IN, ((Chat) ChatSteps.rows(chat).getItem(9)).getInOut());

		pull(ChatSteps.list(chat));
		steps.im.waitFor("the older page", () -> ChatSteps.rows(chat).getCount() == 12);
		assertEquals(expected, contents(chat));
	}

	/** Pulls the list down from its top and lets go. */
	private void pull(ListView list) {
		// Scrolling to the top and running the app's loop first lets the pull start at the list's
		// top; the run afterwards gives the older page time to start loading.
		list.setSelection(0);
		steps.im.app.run(200);
		AppDriver.pullDown(list);
		steps.im.app.run(300);
	}

	private static List<String> contents(Activity chat) {
		ListAdapter rows = ChatSteps.rows(chat);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			list.add(((Chat) rows.getItem(i)).getContent());
		}
		return list;
	}
}
