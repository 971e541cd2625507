/*
 * Feeds messages into the app as the push service's custom-message broadcast and checks the
 * results. Chat messages raise notice 52 and make the app ask for the conversations. A command
 * with xmpptype 1 opens ForceOfflineActivity showing the device name. push and chat are static
 * helpers that build and send such a broadcast.
 */
package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.R;
import com.minonix.iportal.lock.ForceOfflineActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.jpush.android.api.JPushInterface;

/** Messages that the push service delivers (its custom-message broadcast) while the app has a user. */
@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {
	private ImLogin im;
	private Application app;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		try {
			MainTabsTest.closeAll(im.app);
		} finally {
			im.stop();
		}
	}

	/** The push service's broadcast of a custom message with its extras. */
	public static void push(String message, String extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The category is set to the app's package name, and the message body and the extras
		// travel as JSON strings in the push service's extra keys.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, extras));
	}

	/** A chat message of 李老师 to teacher01 as the push service delivers it. */
	public static String chat(String content, String attributes) throws Exception {
		// The id is derived from the content's hashCode, so two chats with the same content carry
		// the same id. attributes is stored as a JSON string, not as a nested object.
		return new JSONObject().put("id", "p-" + content.hashCode()).put("from", "u:10002").put("fromName", "李老师")
				.put("to", "u:10001").put("messageType", 1).put("contentType", 0).put("content", content)
				.put("timeStamp", System.currentTimeMillis()).put("attributes", attributes).toString();
	}

	@Test
	public void pushedChatMessagesNotifyAndCommandsRun() throws Exception {
		final ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Running 1000 first and clearing notice 52 keeps a notice left over from login from
		// satisfying the wait below; the conversations count is read only after that.
		im.app.run(1000);
		MNotification.clearNotification(app);
		final int conversations = im.portal.calls("/im/queryMySessionMessages");
		// in order: a muted one, one without its type, then a plain one: only the last is shown
		push(chat("群里的通知", "{\"im_mute\":1}"), "{\"xmpptype\":0}");
		push(chat("无类型", "{}"), "{}");
		push(chat("下午三点开会", "{}"), "{\"xmpptype\":0}");
		im.waitFor("the notice", () -> notices.getNotification(52) != null);
		Notification n = notices.getNotification(52);
		// Only the plain message reaches the notice: the muted one and the one without xmpptype
		// are not shown, and the text takes the form sender:content.
		assertEquals("消息提醒", shadowOf(n).getContentTitle());
		assertEquals("李老师:下午三点开会", shadowOf(n).getContentText());
		// and the messages tab asks the server for the conversations
		im.waitFor("the conversations", () -> im.portal.calls("/im/queryMySessionMessages") > conversations);

		// a command: signed in on another device
		push(new JSONObject().put("timeStamp", 1727784000000L).put("deviceName", "华为Mate60").toString(),
				"{\"xmpptype\":1}");
		im.waitFor("the offline screen", () -> im.app.current() instanceof ForceOfflineActivity);
		String tip = ((TextView) im.app.current().findViewById(R.id.force_offline_tip_view)).getText().toString();
		// Only the date of the pushed timeStamp and the device name are checked; the time of day
		// between them is left open.
		assertTrue(tip, tip.startsWith("您的账号于2024-10-01 ") && tip.endsWith("在另一台华为Mate60手机登录。"));
	}
}
