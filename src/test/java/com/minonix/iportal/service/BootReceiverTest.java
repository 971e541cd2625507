/*
 * Sends ACTION_BOOT_COMPLETED to the application, then checks that the receiver starts HttpService
 * and that JPushInterface now has a registration id it lacked before.
 */
package com.minonix.iportal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.minonix.iportal.service.httpserver.HttpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	@Test
	public void bootStartsTheLocalLauncherServiceAndRegistersForPush() {
		Application app = RuntimeEnvironment.getApplication();
		// Empty before the broadcast, so the non-empty id afterwards shows that boot registered
		// for push.
		assertEquals("", JPushInterface.getRegistrationID(app));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HttpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// the id that a login needs (apnsKey)
		assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
	}
}
