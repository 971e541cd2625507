package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Requests marked setNeedLogin(true): while the login holds they go straight out; once it has lapsed
 * (an hour, or a new start of the app) the device logs in again first (serial login with its stored
 * password); when that fails they fail with 2001 unsent and the user is logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class SeuHttpClientTest {
	private static final String SERIAL = "/_ids_mobile/serialNoLogin18_9";
	private static final String SAVE = "/mobile/saveUserMobile.mo";
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		MainTabsTest.newProcess();
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
	}

	@After
	public void tearDown() {
		try {
			MainTabsTest.closeAll(im.app);
		} finally {
			im.stop();
		}
	}

	/** Saves the device record with setNeedLogin; returns [status, reply]. */
	private Object[] save() {
		final Object[] done = new Object[2];
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		params.put("userId", 10001L);
		params.put("mobileId", "client-test");
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				done[0] = statusCode;
				done[1] = response;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				done[0] = statusCode;
			}
		});
		im.waitFor("the answer", () -> done[0] != null);
		return done;
	}

	@Test
	public void needLoginRequestsLogInAgainFirstAndFailWith2001WhenThatFails() throws Exception {
		int serial = im.portal.calls(SERIAL);
		Object[] r = save();
		assertEquals(200, r[0]);
		assertEquals("1", ((JSONObject) r[1]).getString("result"));
		assertEquals(serial, im.portal.calls(SERIAL));

		// a new start of the app, with the session gone: the device logs in first, then the request
		// goes out on the new session (the portal saves only for a signed-in user)
		LoginService.getInstance().clearAuth();
		SeuHttpClient.getClient().cookieStore().clear();
		r = save();
		assertEquals("1", ((JSONObject) r[1]).getString("result"));
		assertEquals(serial + 1, im.portal.calls(SERIAL));

		// the stored device password no longer holds: 2001, nothing sent, the user is logged out
		LoginService.getInstance().clearAuth();
		PreferenceUtil.getInstance(im.app.current()).savePersistSys(SeuMobileUtil.USER_PASSWORD, "0.stale");
		int saves = im.portal.calls(SAVE);
		r = save();
		assertEquals(2001, r[0]);
		assertEquals(saves, im.portal.calls(SAVE));
		assertEquals(serial + 2, im.portal.calls(SERIAL));
		assertEquals("", PreferenceUtil.getInstance(im.app.current()).queryPersistSysString("login_user"));
		assertNull(SeuMobileUtil.getCurrentUser());
		assertTrue(MainActivity.isKick);
		// without a user nothing is tried at all
		r = save();
		assertEquals(2001, r[0]);
		assertEquals(serial + 2, im.portal.calls(SERIAL));
	}
}
