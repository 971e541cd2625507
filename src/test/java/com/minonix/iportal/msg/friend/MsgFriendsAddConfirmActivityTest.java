/*
 * Tests sending a friend request from a contact's details after logging in as 10001: the request
 * reaches user 10005 with its reason, 10005 accepts it through the IM server's acceptAddFriend
 * command, and both users then hold each other in the portal's friend list under the names given.
 * Reopening the details afterwards shows the friend's operations instead of the add button.
 */
package com.minonix.iportal.msg.friend;

import static com.minonix.iportal.ContactSteps.openContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** A friend request from a contact's details (C6): the other user gets it, and once he accepts, both are friends in the portal's list. */
@RunWith(RobolectricTestRunner.class)
public class MsgFriendsAddConfirmActivityTest {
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

	/**
	 * The details count as loaded when either the add button or the friend's action bar button can
	 * be clicked, so the helper works before and after the friendship.
	 */
	private void openDetails() {
		openContacts(im, "张校长");
		im.clickRow(R.id.listview_contact_teacher, "张校长");
		im.waitFor("the details", () -> im.app.current() instanceof ContactSomeOneDetailActivity
				&& (im.app.canClick(R.id.someone_add_friend) || im.app.canClick(R.id.right_actionbar_base)));
	}

	@Test
	public void anAcceptedRequestMakesBothFriendsInThePortalsList() throws Exception {
		openDetails();
		im.app.click(R.id.someone_add_friend);
		im.waitFor("the request screen", () -> im.app.current() instanceof MsgFriendsAddConfirmActivity);
		im.app.type(R.id.friends_add_confirm_reason, "我是数学组王老师");
		im.app.type(R.id.friends_add_confirm_remark, "校长");
		im.app.click(R.id.right_actionbar_base);
		final String sent = RuntimeEnvironment.getApplication().getString(R.string.tip_request_friend_ed);
		// The request counts as sent once the latest toast shows the request-sent text.
		im.waitFor("the answer", () -> sent.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The request queued for 10005 is sent from b:1 and carries 10001 as the applicant
		// together with the reason.
		JSONObject request = new JSONObject(im.xmpp.waiting(10005).get(0));
		assertEquals("b:1", request.getString("from"));
		assertEquals("张校长", request.getString("toName"));
		JSONObject attributes = request.getJSONObject("attributes");
		assertEquals("apply", attributes.getString("im_friendVerify_command"));
		assertEquals("u:10001", attributes.getString("im_friendVerify_fromUserId"));
		assertEquals("我是数学组王老师", attributes.getString("im_friendVerify_myReason"));

		// 张校长 accepts on his device, with the group and name that the request carries
		Map<String, String> p = new HashMap<String, String>();
		p.put("targetUserId", "u:10001");
		p.put("messageId", request.getString("id"));
		p.put("categoryId", "-1");
		p.put("noteName", "王老师");
		// The accept passes back the group and remark that the request carried, so the requester's
		// side uses the values typed on the request screen.
		p.put("targetCategoryId", attributes.getString("im_friendVerify_categoryId"));
		p.put("targetNoteName", attributes.getString("im_friendVerify_noteName"));
		assertEquals("1", new JSONObject(im.xmpp.command(10005, "acceptAddFriend", p)).getString("result"));
		// 10001 names 10005 校长, the remark typed on the request screen, and 10005 names 10001 王老师,
		// the name given on accepting.
		assertEquals("校长", im.portal.contacts.friendOf(10001, 10005).remark);
		assertEquals("王老师", im.portal.contacts.friendOf(10005, 10001).remark);

		// the details, opened again, load the friend list: he is a friend now
		for (int i = 0; i < 20 && !(im.app.current() instanceof MainActivity); i++) {
			im.app.current().onBackPressed();
			im.app.run(300);
		}
		openDetails();
		im.waitFor("the friend's more operations", () -> im.app.canClick(R.id.right_actionbar_base));
		// As a friend, the contact no longer offers the add button.
		assertFalse(im.app.canClick(R.id.someone_add_friend));
	}
}
