/*
 * Tests the friend requests conversation after logging in as 10001: two users send requests
 * through the IM server's addFriend command, one request is refused with a reason and the other
 * accepted with a remark, and each sender receives the matching answer. The portal's friend list
 * then holds the remark given on accepting.
 */
package com.minonix.iportal.msg.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DealFriendRequestActivityTest {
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
	public void receivedRequestsAreRejectedAndAcceptedAndTheirSendersGetTheAnswers() throws Exception {
		request(10002, "我是数学组李老师");
		request(10003, "王老师您好");
		// Both requests are gathered into one conversation, whose row shows the count 2.
		im.waitFor("the requests' conversation", () -> im.app.texts().contains("验证消息") && im.app.texts().contains("2"));
		im.clickRow(R.id.msgListView, "验证消息");
		im.waitFor("the requests", () -> im.app.current() instanceof DialogRequestActivity && im.app.texts().contains("陈同学"));

		im.clickRow(R.id.request_listview, "陈同学");
		im.app.click(R.id.refuse_friend_request);
		im.app.type(R.id.edittext_edit, "不认识");
		im.app.click(R.id.plsBtnConfirm);
		// Refusing with a reason marks the request as refused and queues for 10003 a disagree
		// answer carrying that reason.
		im.waitFor("the refused request", () -> im.app.texts().contains("请求添加你为好友（已拒绝）"));
		JSONObject answer = new JSONObject(im.xmpp.waiting(10003).get(0));
		assertEquals("disagree", answer.getJSONObject("attributes").getString("im_friendVerify_command"));
		assertEquals("不认识", answer.getJSONObject("attributes").getString("im_friendVerify_myReason"));

		im.clickRow(R.id.request_listview, "李老师");
		im.app.click(R.id.accept_friend_request);
		im.app.type(R.id.accept_remark, "李组长");
		im.app.click(R.id.right_actionbar_base);
		// The refused request keeps its state after the other one is accepted.
		im.waitFor("the accepted request", () -> im.app.texts().contains("请求添加你为好友（已同意）"));
		assertTrue(im.app.texts().contains("请求添加你为好友（已拒绝）"));
		answer = new JSONObject(im.xmpp.waiting(10002).get(0));
		assertEquals("agree", answer.getJSONObject("attributes").getString("im_friendVerify_command"));
		assertEquals("u:10001", answer.getJSONObject("attributes").getString("im_friendVerify_fromUserId"));
		// The remark typed on accepting goes out as the noteName of the acceptAddFriend command.
		assertEquals("李组长", im.xmpp.received("acceptAddFriend").get(0).get("noteName"));
		// the friendship is the portal's: its friend list holds the name given here
		assertEquals("李组长", im.portal.contacts.friendOf(10001, 10002).remark);
	}

	/**
	 * Sends an addFriend command as the given user to u:10001 in category -1, naming 10001 王老师 on
	 * the sender's side; optString gives an empty string when result is missing, so a failed
	 * command fails the assertion instead of throwing.
	 */
	private void request(long from, String reason) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("targetUserId", "u:10001");
		p.put("categoryId", "-1");
		p.put("myReason", reason);
		p.put("noteName", "王老师");
		assertEquals("1", new JSONObject(im.xmpp.command(from, "addFriend", p)).optString("result"));
	}
}
