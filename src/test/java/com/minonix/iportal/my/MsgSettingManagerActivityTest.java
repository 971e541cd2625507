/*
 * Drives the message-settings screen, reached from the my page, against the test portal. The test
 * first checks that the switches show the states the portal returns and that showing them posts
 * nothing back. It then flips three switches and waits until the portal has recorded the saves and
 * the local preference copies have changed. Finally it leaves the screen and reopens it to confirm
 * the new states come back. Every test starts from a fresh login in setUp, and tearDown stops that
 * session.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Message settings (my page, 消息设置): the switches show the portal's settings and save their changes there. */
@RunWith(RobolectricTestRunner.class)
public class MsgSettingManagerActivityTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private boolean checked(int id) {
		return ((CompoundButton) im.app.view(id)).isChecked();
	}

	/**
	 * Adds up the calls to the three switch-saving endpoints, so a single number shows whether any
	 * switch was written. The e-mail switch saves through its own endpoint, which is counted
	 * separately.
	 */
	private int setCalls() {
		return im.portal.calls("/im/setOnlyReceiveFriendMsg21_1") + im.portal.calls("/im/setIsReceivePushMsg21_1")
				+ im.portal.calls("/im/setPushIsVoiceAlert21_1");
	}

	private void openSettings() {
		// The count is taken before the click, so the wait passes only on a new config read and
		// not on one left over from an earlier opening. The following run(1000) lets the answer
		// reach the switches before anything is asserted.
		int reads = im.portal.calls("/im/getMsgConfig21_1");
		im.app.click(R.id.my_msg_setting);
		im.waitFor("the settings", () -> im.app.current() instanceof MsgSettingManagerActivity
				&& im.portal.calls("/im/getMsgConfig21_1") > reads);
		im.app.run(1000);
	}

	@Test
	public void switchesShowAndSaveThePortalsMessageSettings() throws Exception {
		openSettings();
		assertTrue(im.app.texts().contains("仅接收好友消息"));
		assertFalse(checked(R.id.slipBtn_msg));
		assertTrue(checked(R.id.msg_exit_slipBtn));
		assertTrue(checked(R.id.msg_voice_slipBtn));
		assertTrue(im.app.view(R.id.rece_email_layout).isShown());
		assertFalse(checked(R.id.slipBtn_email));
		// showing the portal's values posts nothing back
		assertEquals(0, setCalls());
		assertEquals(0, im.portal.calls("/mobile/saveEmailWarn.mo"));

		// Friend-only goes from off to on, voice from on to off and e-mail from off to on; the
		// exit switch is left as it is.
		im.app.click(R.id.slipBtn_msg);
		im.app.click(R.id.msg_voice_slipBtn);
		im.app.click(R.id.slipBtn_email);
		im.waitFor("the saved settings", () -> im.portal.saved("/im/setPushIsVoiceAlert21_1").size() == 1
				&& im.portal.saved("/im/setOnlyReceiveFriendMsg21_1").size() == 1);
		// The new states arrive at the portal as the strings "1" and "0", not as booleans.
		assertEquals("1", im.portal.saved("/im/setOnlyReceiveFriendMsg21_1").get(0).get("isOnlyReceiveFriendMsg"));
		assertEquals("0", im.portal.saved("/im/setPushIsVoiceAlert21_1").get(0).get("pushIsVoiceAlert"));
		im.waitFor("the local copies", () -> "0".equals(PreferenceUtil.getInstance(RuntimeEnvironment.getApplication())
				.queryPersistUserString("msgVoiceConfig")));
		assertEquals(1, new JSONObject(PreferenceUtil.getInstance(RuntimeEnvironment.getApplication())
				.queryPersistSysString("login_user")).getInt("receiveConfig"));

		im.app.current().onBackPressed();
		im.waitFor("the my page", () -> im.app.current() instanceof MyMainActivity);
		openSettings();
		// The reopened screen shows the changed states, and the exit switch keeps its old state.
		assertTrue(checked(R.id.slipBtn_msg));
		assertTrue(checked(R.id.msg_exit_slipBtn));
		assertFalse(checked(R.id.msg_voice_slipBtn));
		assertTrue(checked(R.id.slipBtn_email));
		// Two switch saves come from the friend-only and voice flips, and the e-mail flip is
		// counted once on its own endpoint. The second opening adds no saves.
		assertEquals(2, setCalls());
		assertEquals(1, im.portal.calls("/mobile/saveEmailWarn.mo"));
	}
}
