package com.minonix.iportal.msg.friend;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

	@Test
	public void friendRequestReachesTheOtherUserAsARequestMessage() throws Exception {
		// as a contact's details screen opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgFriendsAddConfirmActivity.class)
				.putExtra("userId", "10002").putExtra("userName", "李老师").putExtra("from", "ContactSomeOneDetailActivity");
		final MsgFriendsAddConfirmActivity screen = Robolectric.buildActivity(MsgFriendsAddConfirmActivity.class, intent)
				.setup().get();
		((TextView) screen.findViewById(R.id.friends_add_confirm_reason)).setText("我是数学组王老师");
		((TextView) screen.findViewById(R.id.friends_add_confirm_remark)).setText("李老师");
		screen.findViewById(R.id.right_actionbar_base).performClick();

		final String sent = screen.getString(R.string.tip_request_friend_ed);
		im.waitFor("the answer", () -> sent.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		JSONObject request = new JSONObject(im.xmpp.waiting(10002).get(0));
		assertEquals("b:1", request.getString("from"));
		assertEquals("u:10002", request.getString("to"));
		JSONObject attributes = request.getJSONObject("attributes");
		assertEquals("im_friendVerify", attributes.getString("im_sys_subType"));
		assertEquals("apply", attributes.getString("im_friendVerify_command"));
		assertEquals("u:10001", attributes.getString("im_friendVerify_fromUserId"));
		assertEquals("王老师", attributes.getString("im_friendVerify_fromUserName"));
		assertEquals("我是数学组王老师", attributes.getString("im_friendVerify_myReason"));
		assertEquals("李老师", attributes.getString("im_friendVerify_noteName"));
	}
}
