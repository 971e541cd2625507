/*
 * Walks the whole app under Robolectric against a local PortalServer. AppDriver drives it from
 * launch through the guide pages, then the main tabs, then a login started from the messages tab,
 * then each remaining tab, and prints to standard output. Each step waits with runUntil for the
 * expected activity before acting. A screen that never arrives fails the run on its timeout
 * instead of letting the next click land on the wrong activity.
 */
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
			final AppDriver app = new AppDriver(System.out);
			app.launch();
			app.runUntil("the guide", () -> app.current() instanceof GuideActivity, 20000);
			// The guide can span several pages. The start button is clicked only while AppDriver
			// reports it clickable, and the loop ends once the guide activity gives way to the
			// next screen.
			while (app.current() instanceof GuideActivity) {
				if (app.canClick(R.id.guide_start)) {
					app.click(R.id.guide_start);
				}
				app.run(300);
			}
			app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 20000);
			app.run(2000);
			System.out.println("-- tapping the messages tab");
			app.click(R.id.msg_footer);
			app.runUntil("the login screen", () -> app.current() instanceof LoginActivity, 20000);
			System.out.println("-- typing teacher01 and its password, then 登录");
			app.type(R.id.username_login, "teacher01");
			app.type(R.id.password_login, "Pass1234");
			app.click(R.id.btn_login);
			app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 30000);
			app.run(3000);
			System.out.println("-- tapping the home tab");
			app.click(R.id.index_footer);
			app.run(3000);
			System.out.println("-- tapping the apps tab");
			app.click(R.id.app_footer);
			app.run(2000);
			System.out.println("-- tapping the news tab");
			app.click(R.id.news_footer);
			app.run(2000);
		} finally {
			// Stopped in finally, so a timed-out wait still shuts the server down.
			server.stop();
		}
	}
}
