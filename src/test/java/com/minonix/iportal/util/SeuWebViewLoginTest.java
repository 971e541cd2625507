package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.MainTabsTest;
import com.minonix.iportal.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A page in a SeuWebView that is sent to the CAS login (Urls.URL_IDS_LOGIN): the app fetches the CAS
 * page itself on the user's session and loads where CAS sends it, logs the device in again when the
 * session has lapsed, shows the login error page when that fails, and does this at most 5 times a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class SeuWebViewLoginTest {
	/**
	 * The service handed to CAS, checked to come back with a ticket parameter appended.
	 */
	private static final String SERVICE = "http://127.0.0.1:9050/_web/app/101";
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
	}

	@After
	public void tearDown() {
		// closeAll sits in try so that im.stop still runs when closing the screens throws.
		try {
			MainTabsTest.closeAll(im.app);
		} finally {
			im.stop();
		}
	}

	private static String cas(String service) throws Exception {
		// The service is URL-encoded so its own ? and = stay inside the service parameter; for
		// example "?week=7" is sent as "%3Fweek%3D7".
		return Urls.URL_IDS_LOGIN + "?service=" + URLEncoder.encode(service, "UTF-8");
	}

	/** The page's link to url, and what the web view then loads. */
	private String follow(final SeuWebView web, String url, final String loads) {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// true means the client takes the URL over instead of letting the view load it; the page
		// it ends on arrives later, hence the wait.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		// String.valueOf turns a null last URL, before any load, into "null", so the check cannot
		// throw.
		im.waitFor("the page " + loads, () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(loads));
		im.app.run(100);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void casLoginGoesBackToTheServiceOnTheUsersSession() throws Exception {
		Activity main = im.app.current();
		assertTrue(main instanceof MainActivity);
		SeuWebView web = new SeuWebView(main);
		String loaded = follow(web, cas(SERVICE), SERVICE + "?ticket=ST-");
		// The whole URL must match, so nothing follows the 16 hex digits of the ticket.
		assertTrue(loaded, loaded.matches("http://127\\.0\\.0\\.1:9050/_web/app/101\\?ticket=ST-[0-9a-f]{16}"));

		// the session lapsed: the device logs in again, then the web view loads the CAS page,
		// which now knows the user (the new session is in the web view's cookies too)
		SeuHttpClient.getClient().cookieStore().clear();
		// The count before the link; exactly one more call afterwards proves a single device
		// re-login.
		int serial = im.portal.calls("/_ids_mobile/serialNoLogin18_9");
		String again = cas(SERVICE + "?week=7");
		assertEquals(again, follow(web, again, again));
		assertEquals(serial + 1, im.portal.calls("/_ids_mobile/serialNoLogin18_9"));
		// A plain connection that carries only the web view's cookies for the CAS host shows
		// whether CAS now knows the user.
		HttpURLConnection c = (HttpURLConnection) new URL(again).openConnection();
		// Redirects are not followed, so the 302 that CAS gives a known session is seen instead of
		// the page it leads to.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(Urls.URL_IDS_LOGIN));
		assertEquals(302, c.getResponseCode());

		// other links: http loads in place, other schemes go to the system
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, SERVICE + "?week=8"));
		assertEquals(SERVICE + "?week=8", shadowOf(web).getLastLoadedUrl());
		// A tel: link is taken over and handed to the activity holding the view as an ACTION_VIEW
		// intent with the same URL.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:025-83790000"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:025-83790000", dial.getDataString());

		// at most 5 CAS pages a minute: three more, and the sixth is dropped
		int casCalls = im.portal.calls("/cas/login");
		// i starts at 3 because the two CAS links followed above fall in the same minute; n=3, 4
		// and 5 are the third to fifth, and n=6 is the sixth.
		for (int i = 3; i <= 5; i++) {
			follow(web, cas(SERVICE + "?n=" + i), SERVICE + "?n=" + i + "&ticket=ST-");
		}
		assertEquals(casCalls + 3, im.portal.calls("/cas/login"));
		// The sixth link is still taken over, but after 1000 of app time no CAS call was made and
		// the view stays on the n=5 page.
		assertTrue(client.shouldOverrideUrlLoading(web, cas(SERVICE + "?n=6")));
		im.app.run(1000);
		assertEquals(casCalls + 3, im.portal.calls("/cas/login"));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(SERVICE + "?n=5&ticket=ST-"));

		// the device password no longer holds (changed elsewhere): the user is logged out and sees why
		SeuHttpClient.getClient().cookieStore().clear();
		// Cookies are cleared first, so the device must log in again, and that login uses this
		// stored password, which the portal does not accept.
		PreferenceUtil.getInstance(main).savePersistSys(SeuMobileUtil.USER_PASSWORD, "0.stale");
		SeuWebView other = new SeuWebView(main);
		follow(other, cas(SERVICE), "file:///android_asset/www/loginerror.html?type=nologin");
		// Logged out shows as an empty login_user and the static MainActivity.isKick flag set.
		assertEquals("", PreferenceUtil.getInstance(main).queryPersistSysString("login_user"));
		assertTrue(MainActivity.isKick);
	}
}
