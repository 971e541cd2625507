/*
 * Checks that the manifest registers NetWorkChangeReceiver for the connectivity broadcast, then
 * calls its onReceive directly in a logged-in teacher01 session. While a network is active,
 * exactly one more call to the conversations path is expected. Once the active network is cleared,
 * no further call may follow. Each test builds its own ImLogin session in setUp and tears it down
 * afterwards.
 */
package com.minonix.iportal.service.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainTabsTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A change of the network (the system's CONNECTIVITY_ACTION) refetches the user's conversations when online. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkChangeReceiverTest {
	private static final String CONVERSATIONS = "/im/queryMySessionMessages";
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
	}

	@After
	public void tearDown() {
		// try/finally keeps im.stop running even when closing the screens throws, so a failure
		// here does not leave the session open.
		try {
			MainTabsTest.closeAll(im.app);
		} finally {
			im.stop();
		}
	}

	@Test
	public void onlineAgainRefetchesTheConversationsOfTheUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		boolean declared = false;
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(change, 0);
		for (ResolveInfo r : receivers) {
			// The |= keeps declared true once any resolved receiver matches the class name, so
			// other receivers of the same action in the list do not matter.
			declared |= NetWorkChangeReceiver.class.getName().equals(r.activityInfo.name);
		}
		assertTrue("declared for " + change.getAction(), declared);

		// Running the app for 1000 first means the baseline is read after pending work has run, so
		// the exact before + 1 check counts only the receiver's call.
		im.app.run(1000);
		final int before = im.portal.calls(CONVERSATIONS);
		new NetWorkChangeReceiver().onReceive(app, change);
		im.waitFor("the conversations", () -> im.portal.calls(CONVERSATIONS) == before + 1);

		// offline: nothing to ask
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the offline case; the run of 1000 below gives any wrongly
		// started fetch time to show up before the count is compared.
		shadowOf(cm).setActiveNetworkInfo(null);
		new NetWorkChangeReceiver().onReceive(app, change);
		im.app.run(1000);
		assertEquals(before + 1, im.portal.calls(CONVERSATIONS));
	}
}
