/*
 * Drives the single status-bar notice with id 52 by sending chat messages through im.xmpp and
 * reading the notice back from Robolectric's notification manager. send waits long enough for the
 * delayed notice, and title and text read its extras. The tests check the counts in the title, the
 * truncated latest message in the text, and the sound flag set by the user's voice setting. They
 * also check the intent that opens MainActivity, that a muted group adds nothing, and that one
 * failed notice does not block later ones.
 */
package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

/**
 * M22: one status-bar notice (id 52) of the unread messages of chats not on screen. A login leaves
 * the unread welcome of 系统消息 (and the server's unread conversations), so they are in every notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MNotificationTest {
	private static final String WELCOME = "系统消息发来1条消息";
	private ImLogin im;

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void messagesOfChatsNotOnScreenAreCountedInOneNoticeWithSoundThatOpensTheMessages() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		Activity main = im.app.current();
		main.startActivity(new Intent(main, DialogPersonActivity.class).putExtra("userId", "u:10001")
				.putExtra("targetId", "u:10002").putExtra("targetName", "李老师"));
		im.waitFor("the chat", () -> im.app.current() instanceof DialogPersonActivity);
		send(10002, "u:10001", "在吗");
		assertEquals(WELCOME, title(notice())); // the chat on screen shows it
		im.app.current().finish();
		im.waitFor("the main screen", () -> im.app.current() instanceof MainActivity);

		send(10002, "u:10001", "明天上午九点在三楼会议室开教研会，请准时参加");
		Notification n = notice();
		// Two contacts with one message each: the login's welcome from 系统消息 plus this one. The
		// earlier 在吗 is not counted because it arrived while its chat was open.
		assertEquals("2个联系人发来2条消息", title(n));
		// A long message is cut short and ends with ..., while the short one further down is shown
		// whole.
		assertEquals("李老师:明天上午九点在三楼会议室开教研会，请准时...", text(n));
		assertEquals(Notification.DEFAULT_SOUND, n.defaults); // teacher01 has voice alerts on
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("showType"));

		send(10003, "u:10001", "老师好");
		n = notice();
		// 陈同学 (10003) makes the third contact, and the text always follows the latest message.
		assertEquals("3个联系人发来3条消息", title(n));
		assertEquals("陈同学:老师好", text(n));
	}

	@Test
	public void mutedGroupIsNotCountedAndAUserWithoutVoiceAlertsGetsASilentNotice() throws Exception {
		im = new ImLogin();
		im.login("teacher02", "Abc-5678", 10002); // 李老师 muted 数学教研室 and turned voice alerts off
		send(10001, "u:10002", "李老师好");
		Notification n = notice();
		String title = title(n);
		assertEquals("王老师:李老师好", text(n));
		// 0 is the silent case of defaults, compared with DEFAULT_SOUND for teacher01.
		assertEquals(0, n.defaults);
		send(10001, "b:2001", "教研室的通知");
		// The message to the muted group b:2001 leaves both the title and the text as they were.
		assertEquals(title, title(notice()));
		assertEquals("王老师:李老师好", text(notice()));
	}

	@Test
	public void aNoticeThatCannotBeBuiltDoesNotStopTheLaterNotices() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
		// Because msgVoiceConfig is not a number, building this notice fails; the second send,
		// with 1 restored, must still post a notice for 陈同学.
		prefs.savePersistUser("msgVoiceConfig", "on"); // not a number: this notice fails
		send(10002, "u:10001", "在吗");
		prefs.savePersistUser("msgVoiceConfig", "1");
		send(10003, "u:10001", "老师好");
		assertEquals("陈同学:老师好", text(notice()));
	}

	private void send(long from, String to, String text) throws Exception {
		im.xmpp.command(from, "sendMessage", Collections.singletonMap("message",
				"{\"to\":\"" + to + "\",\"messageType\":1,\"contentType\":0,\"content\":\"" + text + "\"}"));
		// the notice follows half a second after a message
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			im.app.run(100);
		}
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static Notification notice() {
		ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// Each call looks the notice up again by id 52, so it sees whatever was posted last under
		// that id.
		return nm.getNotification(52);
	}
}
