/*
 * Drives the forced-offline screen under Robolectric. Each test logs user 10001 in, has the XMPP
 * side force that session offline from another device, and waits for ForceOfflineActivity before
 * acting. One test takes the exit button and checks the cleared login, the logged-out flag and the
 * unbind request the portal saved. The other goes back through the login screen and checks that
 * the same user comes back online with no unbind. A fresh ImLogin is built for every test and
 * stopped after it.
 */
package com.minonix.iportal.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forced-offline screen's two ways out: exit (a logout) and a new login. */
@RunWith(RobolectricTestRunner.class)
public class ForceOfflineActivityTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		// The session must exist before it can be forced offline, so this call comes after the
		// login.
		im.xmpp.forceOffline(10001, "小米14");
		im.waitFor("the offline screen", () -> im.app.current() instanceof ForceOfflineActivity);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private static String loginUser() {
		// Reads the persisted login_user value; both tests take an empty string as the sign that
		// the stored login was cleared.
		return PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).queryPersistSysString("login_user");
	}

	@Test
	public void exitLogsOutAndShowsTheHome() {
		im.app.click(R.id.exit_view);
		im.waitFor("the home", () -> im.app.current() instanceof MainActivity);
		assertEquals("", loginUser());
		assertFalse(MainActivity.isLogin);
		// The first saved unbind request must carry the user id, sent as the string "10001".
		assertEquals("10001", im.portal.saved("/im/unBindDevice.do").get(0).get("userId"));
		// Runs 500 ms of scheduled work so that the home footer tab has settled before its checked
		// state is read.
		im.app.run(500);
		assertTrue(((CompoundButton) im.app.view(R.id.index_footer)).isChecked());
	}

	@Test
	public void reloginComesBackOnline() {
		im.app.click(R.id.relogin_view);
		im.waitFor("the login screen", () -> im.app.current() instanceof LoginActivity);
		assertEquals("", loginUser());
		im.app.type(R.id.username_login, "teacher01");
		im.app.type(R.id.password_login, "Pass1234");
		im.app.click(R.id.btn_login);
		// The main screen can appear before the XMPP session is up, so the wait needs both
		// conditions.
		im.waitFor("the IM connection", () -> im.app.current() instanceof MainActivity && im.xmpp.isOnline(10001));
		assertTrue(MainActivity.isLogin);
		// a new login of the same device: the device stays bound
		assertEquals(0, im.portal.calls("/im/unBindDevice.do"));
	}
}
