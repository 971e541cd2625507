/*
 * Robolectric tests of a new install's first start: the guide, the main screen, and a login
 * through the messages tab against a PortalServer started per test. setUp clears only
 * Upgrader.initer and the current user, not everything that MainTabsTest.newProcess clears.
 * toLoginScreen reuses MainTabsTest.toMainScreen, and logIn types and taps without waiting, so
 * each test waits for its own outcome. Request counts on the login path tell a refusal made by the
 * app from one the server gave, and a later serial-number login from a second password login.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.Upgrader;

import java.util.List;

import standin.portal.PortalServer;

/** The start: WelcomeActivity, the guide, the login against the portal stand-in, the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The password login path, counted to show how many logins reached the server.
	 */
	private static final String LOGIN = "/_ids_mobile/login18_9";
	private PortalServer server;
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		// each test is a new install in a new process: none of an earlier test's statics
		Upgrader.initer = null;
		SeuMobileUtil.clearCurrentUser();
		server = PortalServer.start();
		app = new AppDriver(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A new install: guide, main screen, the messages tab asks for the login screen. */
	private void toLoginScreen() {
		MainTabsTest.toMainScreen(app);
		app.click(R.id.msg_footer);
		app.runUntil("the login screen", () -> app.current() instanceof LoginActivity, 20000);
	}

	/**
	 * Does not wait for the answer; each test waits for the outcome it expects.
	 */
	private void logIn(String user, String password) {
		app.type(R.id.username_login, user);
		app.type(R.id.password_login, password);
		app.click(R.id.btn_login);
	}

	@Test
	public void newInstallLogsInAndShowsTheHomeWithArticlesAndDefaultApps() {
		toLoginScreen();
		logIn("teacher01", "Pass1234");
		app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 30000);
		app.click(R.id.index_footer);
		app.runUntil("the home cards", () -> app.texts().contains("成绩查询"), 20000);
		List<String> texts = app.texts();
		assertTrue(texts.toString(), texts.contains("我校举行2024级新生开学典礼"));
		assertTrue(texts.toString(), texts.contains("课表查询"));
		assertTrue(MainActivity.isLogin);
	}

	@Test
	public void loginIsRefusedForAWrongPasswordAndAnEmptyUserName() {
		toLoginScreen();
		logIn("", "Pass1234");
		app.run(500);
		// An empty user name is refused by the app itself: the toast shows and no login request
		// reaches the server.
		assertEquals("请输入正确的用户名或密码", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.calls(LOGIN));

		logIn("teacher01", "wrong-password");
		app.runUntil("the answer", () -> "用户名或密码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()), 20000);
		// One extra second lets a late repeat request arrive, so the count of 1 also shows that
		// there was no retry.
		app.run(1000);
		assertEquals(1, server.calls(LOGIN));
		assertTrue(app.current() instanceof LoginActivity);
		assertTrue(!MainActivity.isLogin);
	}

	@Test
	public void theNextLaunchOfALoggedInUserGoesStraightToTheMainScreen() {
		toLoginScreen();
		logIn("teacher01", "Pass1234");
		app.runUntil("the main screen", () -> app.current() instanceof MainActivity, 30000);
		// Two seconds let the logged-in main screen finish its start-up requests before the
		// restart.
		app.run(2000);

		// the next launch is a new process: its Application starts first
		SeuMobileUtil.clearCurrentUser();
		RuntimeEnvironment.getApplication().onCreate();
		AppDriver next = new AppDriver(null);
		next.launch();
		next.runUntil("the main screen", () -> next.current() instanceof MainActivity, 20000);
		// The new launch logged in through the serial-number path, with no second password login.
		assertTrue(server.calls("/_ids_mobile/serialNoLogin18_9") >= 1);
		assertEquals(1, server.calls(LOGIN));
		assertTrue(MainActivity.isLogin);
	}
}
