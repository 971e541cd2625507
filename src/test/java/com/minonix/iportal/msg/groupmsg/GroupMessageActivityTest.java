/*
 * Tests group sending from the messages tab after logging in as 10001: a department is chosen from
 * the roles page, a person is added through the teachers' search, the receivers go back to the
 * message screen, and the sent message is kept locally and delivered to every receiver. The
 * message and picker screens are kept so later waits can check that each has become current again.
 */
package com.minonix.iportal.msg.groupmsg;

import static com.minonix.iportal.ContactSteps.back;
import static com.minonix.iportal.ContactSteps.row;
import static com.minonix.iportal.ContactSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.Screens;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Group sending (M20), from the messages tab: receivers chosen by department and by search, then the message sent to all of them. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageActivityTest {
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
	public void aDepartmentAndASearchedPersonReceiveTheGroupMessage() throws Exception {
		im.app.click(R.id.msg_main_group_send);
		final Activity screen = Screens.waitFor(im.app, GroupMessageActivity.class);
		im.app.click(R.id.group_msg_select_receiver);
		final Activity picker = Screens.waitFor(im.app, GroupMsgSelectReceiverActivity.class);
		im.app.click(R.id.group_msg_add_receiver);
		im.waitFor("the roles", () -> im.app.current() instanceof GroupMsgSelectRolesActivity
				&& rows(im.app.current(), list()).equals(Arrays.asList("教师", "家长")));
		im.clickRow(list(), "教师");
		im.waitFor("the teachers", () -> rows(im.app.current(), list()).equals(Arrays.asList("语文教研室", "数学教研室", "张校长")));
		// Adding the department shows the row's added mark in place of its add button.
		row(im.app.current(), list(), "数学教研室").findViewById(R.id.group_msg_add_view).performClick();
		im.app.run(300);
		assertTrue(row(im.app.current(), list(), "数学教研室").findViewById(R.id.group_msg_added_view).isShown());

		// the search of the teachers: 李老师 comes with his chosen department, 刘老师 is added alone
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the search", () -> im.app.current() instanceof GroupMsgOrgUserSerarchActivity);
		im.app.type(R.id.search_edit, "老师");
		im.app.click(R.id.search_img);
		im.waitFor("the people", () -> rows(im.app.current(), R.id.app_search_listview).contains("刘老师"));
		// 李老师 already shows as added, being in the department chosen before.
		assertTrue(row(im.app.current(), R.id.app_search_listview, "李老师").findViewById(R.id.group_msg_added_view).isShown());
		row(im.app.current(), R.id.app_search_listview, "刘老师").findViewById(R.id.group_msg_add_view).performClick();
		im.app.click(R.id.search_back);
		// Two steps back lead from the roles pages to the receiver picker, which lists the
		// department with （部门） and 刘老师.
		back(im);
		back(im);
		im.waitFor("the receivers", () -> im.app.current() == picker && im.app.texts().contains("刘老师"));
		assertTrue(im.app.texts().contains("数学教研室（部门）"));
		im.app.click(R.id.right_actionbar_base);
		// The message screen shows the receivers joined by a comma.
		im.waitFor("the message", () -> im.app.current() == screen && im.app.texts().contains("数学教研室（部门）,刘老师"));
		im.app.click(R.id.group_msg_receiver_names);
		im.waitFor("the receivers' details", () -> im.app.current() instanceof GroupMsgReceiverDetailActivity);
		assertTrue(im.app.texts().containsAll(Arrays.asList("数学教研室（部门）", "刘老师")));
		im.app.click(R.id.clear_all_txt);

		im.waitFor("the message", () -> im.app.current() == screen);
		im.app.type(R.id.group_msg_content, "周五下午三点全体教师开会");
		im.app.click(R.id.right_actionbar_base);
		// Sending closes the message screen.
		im.waitFor("the sent message", () -> screen.isFinishing());
		Map<String, Object> sent = im.portal.contacts.groupMessages.get(0);
		assertEquals("周五下午三点全体教师开会", sent.get("content"));
		// The portal's receivers are the sender 10001, 10002 from the department and 10006 added
		// by search.
		assertEquals(Arrays.asList(10001L, 10002L, 10006L), sent.get("users"));
		List<GroupSendMessage> kept = DBHelper.getInstance(screen).getDao(GroupSendMessage.class).queryForAll();
		assertEquals(1, kept.size());
		// The locally kept message has the portal's id, and its recipients hold the department and
		// the person in the order they were chosen.
		assertEquals(sent.get("id"), kept.get(0).getId());
		assertEquals("[\"uc_g:数学教研室(11):r\",\"uc_c:刘老师(10006)\"]", kept.get(0).getRecipients());
		// the other receivers get it in their messages, from the sender
		for (long user : new long[] { 10002, 10006 }) {
			List<String> waiting = im.xmpp.waiting(user);
			// Each receiver's newest waiting message is the group message, sent from u:10001.
			JSONObject got = new JSONObject(waiting.get(waiting.size() - 1));
			assertEquals("u:10001", got.getString("from"));
			assertEquals("周五下午三点全体教师开会", got.getString("content"));
		}
	}

	/** The id of the roles page's list (it has none of its own). */
	private int list() {
		View v = ((ViewGroup) im.app.current().findViewById(android.R.id.content)).getChildAt(0);
		if (v instanceof ListView && v.getId() == View.NO_ID) {
			v.setId(R.id.listview_contact_teacher);
		}
		return v.getId();
	}
}
