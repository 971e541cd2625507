/*
 * Drives location and link messages end to end: each is picked from the input bar's more panel and
 * sent to user 10002. Each is then checked in the message that waits on the server for that user,
 * in the chat row, and in the screen a tap opens. A received location is checked as well, with its
 * snapshot served from a resource the test puts on the portal. ChatSteps supplies the login, the
 * opening of the chat, access to the rows and the server-side inbox. more and openDetails hold the
 * shared steps of tapping a panel button and opening a location's detail screen.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Base64;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.msg.Chat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.portal.PortalServer;

/** M8 location and M9 link messages: picked through the more panel of the input bar, and received. */
@RunWith(RobolectricTestRunner.class)
public class ChatLocationLinkTest {
	private static final String ADDRESS = "南京市玄武区四牌楼2号";
	private ChatSteps steps;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted before ChatSteps starts the app, so code that checks
		// the storage state finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		steps = new ChatSteps();
	}

	@After
	public void tearDown() {
		steps.stop();
	}

	@Test
	public void aLocationFromTheMorePanelGoesOutWithItsSnapshotEmbeddedAndOpensItsDetails() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The fine-location permission and an enabled GPS provider with a last known fix let the
		// map screen get a position without a real receiver; the expected text shows that fix with
		// six decimals, longitude first.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.0603);
		here.setLongitude(118.7969);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		DialogPersonActivity chat = steps.openFromContacts("李老师");
		more(R.id.view_dialog_more_position, DialogMapActivity.class);
		assertTrue(steps.im.app.texts().contains("经度 118.796900，纬度 32.060300"));
		steps.im.app.type(R.id.dialog_map_address, ADDRESS);
		steps.im.app.click(R.id.right_actionbar_base);
		Chat sent = steps.waitLast(chat, Chat.SENT);
		assertEquals(13, sent.getContentType());

		JSONObject content = new JSONObject(steps.got(10002).getString("content"));
		assertEquals(ADDRESS, content.getString("address"));
		// The longitude goes out under the key x; the tolerance only absorbs the parsing of the
		// double.
		assertEquals(118.7969, content.getDouble("x"), 1e-9);
		// the placeholder snapshot (400 x 300) travels in the message, at half size
		byte[] embedded = Base64.decode(content.getJSONObject("thumb").getString("embed"), Base64.DEFAULT);
		// ImageIO decodes the Base64 bytes, so this also proves that the embedded snapshot is a
		// readable image.
		assertEquals(200, ImageIO.read(new ByteArrayInputStream(embedded)).getWidth());
		assertTrue(steps.im.app.texts().contains(ADDRESS));

		// Tapping the sent row's content opens the details screen, which must show the same fixed
		// position.
		openDetails(chat, 0);
		assertTrue(steps.im.app.texts().contains("经度 118.796900，纬度 32.060300"));
	}

	@Test
	public void receivedLocationShowsTheSnapshotKeptOnTheServer() throws Exception {
		// The snapshot exists only on the portal under this resource id; the message carries just
		// its id and size, so the details screen must fetch it from there.
		String resId = "r-map";
		steps.im.portal.putResource(resId, Files.readAllBytes(ChatSteps.photo("map.jpg", 400, 300).toPath()));
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		steps.send(10002, "u:10001", 13, new JSONObject().put("x", 118.7969).put("y", 32.0603).put("address", ADDRESS)
				.put("thumb", new JSONObject().put("resId", resId).put("width", 400).put("height", 300)).toString(), resId);
		steps.im.waitFor("the location row", () -> ChatSteps.rows(chat).getCount() == 1);
		final Activity details = openDetails(chat, 0);
		final ImageView map = (ImageView) details.findViewById(R.id.map_detail_image);
		// Waits until the image view shows a bitmap; a width of 400 proves that the full snapshot
		// was shown and not the halved copy.
		steps.im.waitFor("the snapshot", () -> map.getDrawable() instanceof BitmapDrawable);
		assertEquals(400, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void aLinkFromTheMorePanelGoesOutWithThePagesTitleAndOpensInTheAppsBrowser() throws Exception {
		DialogPersonActivity chat = steps.openFromContacts("李老师");
		more(R.id.view_dialog_more_link, DialogLinkActivity.class);
		// The link points at the portal on its own port, so the app can fetch the page; the title
		// asserted below can only come from that page.
		String href = "http://127.0.0.1:" + PortalServer.DEFAULT_PORT + "/_web/article/2";
		steps.im.app.type(R.id.dialog_link_url, href);
		steps.im.app.click(R.id.right_actionbar_base);
		Chat sent = steps.waitLast(chat, Chat.SENT);
		assertEquals(14, sent.getContentType());
		JSONObject content = new JSONObject(steps.got(10002).getString("content"));
		assertEquals(href, content.getString("href"));
		assertEquals("图书馆延长国庆期间开放时间", content.getString("title"));
		assertTrue(steps.im.app.texts().contains("图书馆延长国庆期间开放时间"));

		// peekNextStartedActivity reads the started intent without running HtmlAppActivity; its
		// extras carry the address and the page title.
		steps.content(chat, 0).performClick();
		Intent opened = shadowOf(chat).peekNextStartedActivity();
		assertNotNull(opened);
		assertEquals(HtmlAppActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(href, opened.getStringExtra("appUrl"));
		assertEquals("图书馆延长国庆期间开放时间", opened.getStringExtra("appName"));
	}

	/** Taps the button of the input bar's more panel and waits for its screen. */
	private void more(int button, final Class<?> screen) {
		// The more panel must be open before its position or link button can be clicked.
		steps.im.app.click(R.id.view_dialog_more);
		steps.im.app.click(button);
		// isInstance compares the current activity with the wanted screen's class, whichever
		// screen the caller passed.
		steps.im.waitFor(screen.getSimpleName(), () -> screen.isInstance(steps.im.app.current()));
	}

	private Activity openDetails(DialogPersonActivity chat, int row) {
		steps.content(chat, row).performClick();
		// Every detail screen opened here must show the test's address, which checks that the
		// address survived the round trip.
		steps.im.waitFor("the location details", () -> steps.im.app.current() instanceof DialogMapDetailActivity);
		assertTrue(steps.im.app.texts().contains(ADDRESS));
		return steps.im.app.current();
	}
}
