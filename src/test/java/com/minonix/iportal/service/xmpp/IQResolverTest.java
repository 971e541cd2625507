/*
 * Registers an IQResponseHandler under an id and waits until IQResolver no longer returns it. It
 * then checks that the timeout reports exactly one failure, with ERROR_101_TIMEOVER, and that the
 * failure runs on the main looper's thread.
 */
package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IQResolverTest {

	@Test
	public void handlerIsFoundUntilItsDeadlineThenFailsOnceOnTheMainThread() throws Exception {
		final List<String> calls = new ArrayList<String>();
		final List<Thread> threads = new ArrayList<Thread>();
		IQResponseHandler handler = new IQResponseHandler(300) {
			@Override
			protected void success(String content) {
				calls.add("success");
			}

			@Override
			protected void failure(int code, String msg) {
				calls.add("failure " + code);
				threads.add(Thread.currentThread());
			}
		};
		IQResolver resolver = IQResolver.getInstance();
		resolver.register("iq-1", handler);
		assertSame(handler, resolver.getIQResponseHandler("iq-1"));

		// Polls every 50 ms for up to 10 s rather than assuming when the resolver sweeps, so a
		// slow timer fails the assertion below instead of hanging the test.
		long end = System.currentTimeMillis() + 10000;
		while (resolver.getIQResponseHandler("iq-1") != null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNull(resolver.getIQResponseHandler("iq-1"));
		// The list is still empty because the failure is queued on the main looper, which
		// Robolectric runs only when it is idled below.
		assertTrue(calls.isEmpty());

		// wait for another sweep of the timer: the removed handler must not fail twice
		Thread.sleep(2500);
		ShadowLooper.idleMainLooper();
		assertEquals(1, calls.size());
		assertEquals("failure " + IQResponseHandler.ERROR_101_TIMEOVER, calls.get(0));
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
	}
}
