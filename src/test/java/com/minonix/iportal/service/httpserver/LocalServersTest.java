/*
 * Talks raw HTTP over sockets to the app's two local servers. ask() connects on the loopback
 * interface, writes the request and reads until the server closes the connection, retrying the
 * connect for up to 15 s while the server starts. headEnd() finds the blank line that splits head
 * from body. nextStarted() polls for the activity a server launched from its own thread.
 */
package com.minonix.iportal.service.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.minonix.iportal.util.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The app's two local servers: SimpleServer (started by the Application) serves cordova.js to web
 * pages, IOServer (started by HttpService) answers pings and opens the screen a page asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServersTest {

	/** Sends the request and returns the whole answer; retries while the server is not up yet. */
	static byte[] ask(int port, String request) throws Exception {
		// The deadline bounds only the connect retries; once connected, reading is bounded by the
		// 10 s socket timeout.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Socket s;
			try {
				s = new Socket("127.0.0.1", port);
			} catch (IOException notYet) {
				if (System.currentTimeMillis() > end) {
					throw notYet;
				}
				Thread.sleep(50);
				// Tries a new socket, since the failed attempt produced none.
				continue;
			}
			try {
				s.setSoTimeout(10000);
				OutputStream out = s.getOutputStream();
				out.write(request.getBytes("UTF-8"));
				out.flush();
				// Reads to end of stream, so this returns only after the server closes the
				// connection.
				return readAll(s.getInputStream());
			} finally {
				s.close();
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			all.write(buf, 0, n);
		}
		return all.toByteArray();
	}

	/**
	 * Returns the offset of the first body byte: for "HTTP/1.1 200 OK\r\n\r\nab" the blank line
	 * starts at 15, so the result is 19, the index of 'a'.
	 */
	static int headEnd(byte[] answer) {
		for (int i = 0; i + 3 < answer.length; i++) {
			if (answer[i] == '\r' && answer[i + 1] == '\n' && answer[i + 2] == '\r' && answer[i + 3] == '\n') {
				return i + 4;
			}
		}
		fail("no end of headers in " + new String(answer));
		// fail throws, so -1 is never returned.
		return -1;
	}

	@Test
	public void simpleServerServesTheCordovaAssetOnItsPort() throws Exception {
		// The expected bytes, read straight from the app's assets.
		byte[] asset = readAll(RuntimeEnvironment.getApplication().getAssets().open("www/cordova.js"));
		byte[] answer = ask(Urls.HTTPPORT, "GET /www/cordova.js HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		int body = headEnd(answer);
		String head = new String(answer, 0, body, "UTF-8");
		assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n"));
		// Content-Length must equal the asset's size.
		assertTrue(head, head.contains("Content-Length: " + asset.length + "\r\n"));
		byte[] js = new byte[answer.length - body];
		System.arraycopy(answer, body, js, 0, js.length);
		assertArrayEquals(asset, js);

		// any other path is answered empty
		answer = ask(Urls.HTTPPORT, "GET /www/other.js HTTP/1.1\r\n\r\n");
		// Header end equal to the answer's length means the body is empty.
		assertEquals(answer.length, headEnd(answer));
		assertTrue(new String(answer, "UTF-8").contains("Content-Length: 0\r\n"));
	}

	@Test
	public void ioServerAnswersPingAndOpensTheAskedScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Creating HttpService brings up IOServer on 3388; the finally destroys it even when an
		// assertion fails.
		ServiceController<HttpService> service = Robolectric.buildService(HttpService.class).create();
		try {
			assertEquals("ok\n", new String(ask(3388, "test://ping\n"), "UTF-8").replace("\r", ""));

			String screen = "com.minonix.iportal.app.contact.ContactSomeOneDetailActivity";
			// userName arrives percent-encoded UTF-8 and must come out decoded as the extra.
			byte[] answer = ask(3388, "GET /?package=" + app.getPackageName() + "&class=" + screen
					+ "&userId=10002&userName=%E6%9D%8E%E8%80%81%E5%B8%88 HTTP/1.1\r\nHost: 127.0.0.1:3388\r\n\r\n");
			String text = new String(answer, "UTF-8");
			assertTrue(text, text.startsWith("HTTP/1.1 200 OK\r\n"));
			// Without jsonpcallback the result is wrapped in jsonp(...).
			assertEquals("jsonp(true);", text.substring(headEnd(answer)));
			Intent started = nextStarted(app);
			assertEquals(app.getPackageName(), started.getComponent().getPackageName());
			assertEquals(screen, started.getComponent().getClassName());
			assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			assertEquals(10002L, started.getLongExtra("user", 0));
			assertEquals("李老师", started.getStringExtra("userName"));
			// fromType is empty and fromActivity names IOServer.
			assertEquals("", started.getStringExtra("fromType"));
			assertEquals("IOServer", started.getStringExtra("fromActivity"));

			// a named callback wraps the answer; without a user no user extras are passed
			answer = ask(3388, "GET /?package=" + app.getPackageName() + "&class=com.minonix.iportal.MainActivity"
					+ "&jsonpcallback=cb HTTP/1.1\r\n\r\n");
			assertEquals("cb(true);", new String(answer, "UTF-8").substring(headEnd(answer)));
			started = nextStarted(app);
			assertEquals("com.minonix.iportal.MainActivity", started.getComponent().getClassName());
			// With no userId in the query, no user extra is set.
			assertTrue(started.getExtras() == null || !started.hasExtra("user"));

			// no query: nothing to open
			answer = ask(3388, "GET /favicon.ico HTTP/1.1\r\n\r\n");
			assertEquals("jsonp(false);", new String(answer, "UTF-8").substring(headEnd(answer)));
			// Idles first, since a start would be posted to the main thread and could otherwise be
			// missed.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(app).getNextStartedActivity());
		} finally {
			service.destroy();
		}
	}

	/** The activity the server started: it posts the start to the main thread. */
	static Intent nextStarted(Application app) throws Exception {
		// Polls for up to 5 s, idling the main looper so the posted start can run.
		long end = System.currentTimeMillis() + 5000;
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("no activity started", started);
		return started;
	}
}
