/*
 * Has the server push a forced-offline command for user 10001 with a device name. It then checks
 * that the app opens ForceOfflineActivity, whose tip must match a fixed sentence holding a
 * yyyy-MM-dd HH:mm time and that device name, and that the IM connection of 10001 then goes
 * offline.
 */
package com.minonix.iportal.service.pushcmd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.lock.ForceOfflineActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterPushCmdTest {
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
	public void forcedOfflinePushOpensTheOfflineScreenAndDropsTheConnection() throws Exception {
		im.xmpp.forceOffline(10001, "小米14");
		im.waitFor("the offline screen", () -> im.app.current() instanceof ForceOfflineActivity);
		String tip = ((TextView) im.app.current().findViewById(R.id.force_offline_tip_view)).getText().toString();
		// The regex fixes only the digit shape of the time, so the test passes whatever the clock
		// reads when the command arrives.
		assertTrue(tip, tip.matches("您的账号于\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d在另一台小米14手机登录。"));
		im.waitFor("the IM connection to close", () -> !im.xmpp.isOnline(10001));
		assertFalse(im.xmpp.isOnline(10001));
	}
}
