/*
 * Tests the details screen of a person chat after logging in as 10001: the discussion-group
 * channel switch is saved on the portal and reloaded, the friend is moved to another group through
 * the group picker, and the chat history is cleared both locally and on the server. A received
 * message is stored first so there is history to clear, and the details are reached from the chat
 * through openDetails.
 */
package com.minonix.iportal.msg.dialog;

import static com.minonix.iportal.ContactSteps.back;
import static com.minonix.iportal.ContactSteps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A person chat's details (M12): the discussion-group channel, the friend group, clearing the history. */
@RunWith(RobolectricTestRunner.class)
public class DialogPersonDetailActivityTest {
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
	public void detailsSaveTheChannelSwitchMoveTheFriendAndClearTheHistory() throws Exception {
		im.send(10002, "u:10001", "周三交教案");
		final DBHelper db = DBHelper.getInstance(im.app.current());
		// The incoming message must be stored under u:10002 before the chat opens, or the later
		// clear would have nothing to remove.
		im.waitFor("the message", () -> db.getChatDao().queryForEq("chatterId", "u:10002").size() == 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogPersonActivity.class)
				.putExtra("userId", "u:10001").putExtra("targetId", "u:10002").putExtra("targetName", "李老师");
		start(im, intent, DialogPersonActivity.class);
		final DialogPersonDetailActivity details = openDetails();
		// the server's switch comes back, and goes out once more through the switch's listener
		im.waitFor("the switch", () -> im.portal.calls("/im/setUserDisturbConfig") == 1);
		// Lets the reply from the first set call settle before the friend's group and the switch
		// are read.
		im.app.run(500);
		im.waitFor("the friend's group", () -> im.app.texts().contains("同事"));
		final ToggleButton channel = (ToggleButton) details.findViewById(R.id.gmsg_channel_toggle);
		// The channel switch starts checked, as loaded from the server.
		assertTrue(channel.isChecked());

		im.app.click(R.id.gmsg_channel_toggle);
		// Turning it off is saved on the portal under the pair 10001:10002.
		im.waitFor("the switch saved", () -> im.portal.contacts.channelOff.contains("10001:10002"));
		assertFalse(channel.isChecked());

		im.app.click(R.id.friend_group_layout);
		im.waitFor("the groups", () -> im.app.current() instanceof MsgGroupManageActivity);
		// The group picker's list is the first child of its content view, and its rows are plain
		// text views.
		ListView groups = (ListView) ((ViewGroup) im.app.current().findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < groups.getChildCount(); i++) {
			if ("家长".equals(((TextView) groups.getChildAt(i)).getText().toString())) {
				groups.performItemClick(groups.getChildAt(i), i, i);
			}
		}
		im.waitFor("the move", () -> im.app.current() == details && im.app.texts().contains("家长"));
		// Choosing 家长 brings the details back with that name and moves friend 10002 to group 302
		// on the portal.
		assertEquals(302, im.portal.contacts.friendOf(10001, 10002).groupId);

		im.app.click(R.id.clear_chat_layout);
		// button1 is the confirming button of the dialog that the clear opens.
		im.app.click(android.R.id.button1);
		im.waitFor("the cleared history", () -> db.getChatDao().queryForEq("chatterId", "u:10002").isEmpty());
		Map<String, String> deleted = im.portal.saved("/im/deleteMyMsgSession").get(0);
		// The server's session delete names 10001 as the owner and 10002 as the target.
		assertEquals("u:10001>u:10002", deleted.get("ownerId") + ">" + deleted.get("targetId"));
		// Clearing also removes the stored conversation, not only the chats.
		assertEquals(0, db.getConversationDao().queryBuilder().where().eq("userId", "u:10001").and()
				.eq("targetId", "u:10002").countOf());

		// opened again, the details show the saved switch
		back(im);
		im.waitFor("the chat", () -> im.app.current() instanceof DialogPersonActivity);
		final DialogPersonDetailActivity again = openDetails();
		// Each opening of the details loads the switch once, so two loads mean the second opening
		// has finished loading.
		im.waitFor("the switch", () -> im.portal.calls("/im/getUserDisturbConfig") == 2);
		im.app.run(500);
		assertFalse(((ToggleButton) again.findViewById(R.id.gmsg_channel_toggle)).isChecked());
		// The count stays at two, one from the first load and one from the click, so reopening
		// with the switch already off sends no further update.
		assertEquals(2, im.portal.calls("/im/setUserDisturbConfig"));
		assertTrue(im.app.texts().contains("家长"));
	}

	private DialogPersonDetailActivity openDetails() {
		// The details button is pressed only once the chat's input bar is visible, meaning the
		// chat screen has loaded.
		im.waitFor("the input bar", () -> im.app.current().findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE);
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the details", () -> im.app.current() instanceof DialogPersonDetailActivity);
		return (DialogPersonDetailActivity) im.app.current();
	}
}
