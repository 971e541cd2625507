/*
 * Exercises the FileDownMngr singleton against PortalServer. The listener registered in setUp
 * records every progress, failure and success event as text. download() starts a task and polls
 * until the manager no longer reports it. progress() pulls out one task's numeric values. Because
 * the listener sits on the shared instance, tearDown removes it so later tests do not record into
 * this one.
 */
package com.minonix.iportal.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.portal.PortalServer;

/** The download manager of the chat's files: progress to its listeners, a partial file, failure. */
@RunWith(RobolectricTestRunner.class)
public class FileDownMngrTest {
	private static final String URL = "http://127.0.0.1:9050/_download/portal-1.0.apk";
	private PortalServer portal;
	/**
	 * Recorded in order of arrival as "id value", "id failed" or "id done".
	 */
	private final List<String> events = new ArrayList<String>();
	private final FileDownMngr.ProgressChange listener = new FileDownMngr.ProgressChange() {
		public void onProgressChange(String id, int process) {
			events.add(id + " " + process);
		}

		public void onFailure(String id) {
			events.add(id + " failed");
		}

		public void onSuccess(String id) {
			events.add(id + " done");
		}
	};

	@Before
	public void setUp() throws Exception {
		portal = PortalServer.start();
		FileDownMngr.getInstance().addListenner(listener);
	}

	@After
	public void tearDown() {
		FileDownMngr.getInstance().removeListenner(listener);
		portal.stop();
	}

	private void download(final String id, String url, File target, final File[] ok) throws Exception {
		// The completion callback stores the file in ok[0]; a one-element array lets the lambda
		// write it.
		FileDownMngr.getInstance().downLoadTask(id, url, target, (taskId, u, f) -> ok[0] = f);
		// Must report downloading at once, otherwise the wait loop below would end before the task
		// ran.
		assertTrue(FileDownMngr.getInstance().isDownLoading(id));
		long end = System.currentTimeMillis() + 15000;
		while (FileDownMngr.getInstance().isDownLoading(id)) {
			if (System.currentTimeMillis() > end) {
				fail("download " + id + " did not end");
			}
			// Idling each round delivers listener callbacks posted to the main looper; past 15000
			// ms the test fails instead of waiting forever.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private List<Integer> progress(String id) {
		List<Integer> p = new ArrayList<Integer>();
		for (String e : events) {
			// The prefix with its space keeps id m1 from matching m10, and only an all-digit
			// remainder counts, so "m1 done" is skipped.
			if (e.startsWith(id + " ") && e.substring(id.length() + 1).matches("\\d+")) {
				p.add(Integer.parseInt(e.substring(id.length() + 1)));
			}
		}
		return p;
	}

	@Test
	public void downloadReportsProgressCompletesAPartialFileAndReportsFailure() throws Exception {
		// The expected bytes, fetched straight from the server.
		byte[] whole = read(new URL(URL).openStream());
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "portal.apk");
		File[] ok = new File[1];
		download("m1", URL, target, ok);
		assertTrue(events.contains("m1 done"));
		assertEquals(target, ok[0]);
		assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
		List<Integer> p = progress("m1");
		// More than two values, never decreasing, and the last one exactly 100.
		assertTrue(p.toString(), p.size() > 2);
		for (int i = 1; i < p.size(); i++) {
			assertTrue(p.toString(), p.get(i) >= p.get(i - 1));
		}
		assertEquals(100, (int) p.get(p.size() - 1));

		// a file cut off by an earlier attempt ends up whole (not the new bytes after the old ones)
		RandomAccessFile cut = new RandomAccessFile(target, "rw");
		// Cut to 20000 bytes; afterwards the file must equal the server's bytes exactly, not the
		// old 20000 bytes followed by a full copy.
		cut.setLength(20000);
		cut.close();
		ok[0] = null;
		download("m2", URL, target, ok);
		assertEquals(target, ok[0]);
		assertArrayEquals(whole, Files.readAllBytes(target.toPath()));

		// a file the server does not have
		ok[0] = null;
		// A path the server lacks must end in failure, with no done event and no completion
		// callback.
		download("m3", "http://127.0.0.1:9050/_download/portal-0.1.apk", new File(target.getParent(), "old.apk"), ok);
		assertTrue(events.contains("m3 failed"));
		assertFalse(events.contains("m3 done"));
		assertNull(ok[0]);
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			all.write(buf, 0, n);
		}
		// Closes the stream it was given once it has been read to the end.
		in.close();
		return all.toByteArray();
	}
}
