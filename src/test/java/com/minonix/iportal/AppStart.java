package com.minonix.iportal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.portal.PortalServer;

/**
 * The start command (see README): the app under Robolectric against the portal stand-in, from
 * WelcomeActivity through the guide and the login to the main tabs, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		PortalServer server = PortalServer.start();
		try {
			AppDriver app = new AppDriver(System.out);
			app.launch();
			app.runUntil("the guide", () -> app.current() instanceof GuideActivity, 20000);
			while (app.current() instanceof GuideActivity) {
				app.click(R.id.guide_start);
				app.run(500);
			}
			app.run(3000);
		} finally {
			server.stop();
		}
	}
}
