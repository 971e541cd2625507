/*
 * Tests the gesture lock end to end. setUp logs 10001 in and opens the lock setting from the my
 * page. setLock switches the lock on and registers PATTERN by drawing it twice. relaunch imitates
 * a cold start by clearing the current user and running Application.onCreate again, then drives a
 * new AppDriver to the lock screen. The tests check the stored gestureLock10001 JSON, unlocking,
 * the countdown of wrong tries that ends in a logout and an unbind, and the refusal of short or
 * unmatched patterns. Preferences and im.portal outlive the relaunch, so checks made after it
 * still go through pref and im.
 */
package com.minonix.iportal.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import com.minonix.iportal.AppDriver;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.my.MyPage;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gesture lock: set on the my page (手势密码), asked for at the next launch, five failures log out. */
@RunWith(RobolectricTestRunner.class)
public class GestureLockTest {
	/**
	 * Drawn both to register and to unlock. Any other drawing on the lock screen, such as "123",
	 * counts as a wrong try.
	 */
	private static final String PATTERN = "14789";
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
		im.app.click(R.id.my_lock);
		im.waitFor("the lock setting", () -> im.app.current() instanceof LockSettingActivity);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	/**
	 * Reads a persisted sys string. An empty result is how the tests see that a key was cleared.
	 */
	private static String pref(String key) {
		return PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).queryPersistSysString(key);
	}

	/** Switches the lock on and draws the pattern twice. */
	private void setLock() {
		im.app.click(R.id.slipBtn_lock);
		im.app.click(R.id.change_gesture_lock);
		im.waitFor("the pattern screen", () -> im.app.current() instanceof LockRegisterActivity);
		MyPage.draw(im.app, R.id.registerview, PATTERN);
		// The screen has to ask for a confirming second drawing before it accepts the pattern.
		assertTrue(im.app.texts().contains("确认解锁图案"));
		// 600 ms lets the register view reset before the confirming drawing.
		im.app.run(600);
		MyPage.draw(im.app, R.id.registerview, PATTERN);
		MyPage.toast(im.app, "设置成功");
		im.waitFor("the lock setting", () -> im.app.current() instanceof LockSettingActivity);
	}

	/** The next launch of the app, a new process. */
	private AppDriver relaunch() {
		SeuMobileUtil.clearCurrentUser();
		RuntimeEnvironment.getApplication().onCreate();
		AppDriver next = new AppDriver(null);
		next.launch();
		// Allows up to 20 s of scheduled work for the new process to reach the lock screen.
		next.runUntil("the lock screen", () -> next.current() instanceof LockLoginActivity, 20000);
		return next;
	}

	@Test
	public void patternSetOnTheMyPageUnlocksTheNextLaunch() throws Exception {
		setLock();
		assertTrue(((CompoundButton) im.app.view(R.id.slipBtn_lock)).isChecked());
		// openClose of 1 in the stored JSON is how the lock's on state is saved.
		assertEquals(1, new JSONObject(pref("gestureLock10001")).getInt("openClose"));
		AppDriver next = relaunch();
		MyPage.draw(next, R.id.loginView, PATTERN);
		next.runUntil("the main screen", () -> next.current() instanceof MainActivity, 20000);
		assertEquals(10001, SeuMobileUtil.getLoginUserId(next.current()));
	}

	@Test
	public void fiveWrongPatternsLogOutAndTheNextLoginOffersANewPattern() throws Exception {
		setLock();
		AppDriver next = relaunch();
		// left counts down from 4 to 1. The first wrong drawing must show 4 tries left and the
		// fourth must show 1. The fifth wrong drawing, after the loop, ends the session.
		for (int left = 4; left > 0; left--) {
			MyPage.draw(next, R.id.loginView, "123");
			assertTrue(next.texts().contains("密码错误，还可以再试" + left + "次"));
			next.run(600);
		}
		MyPage.draw(next, R.id.loginView, "123");
		next.runUntil("the login screen", () -> next.current() instanceof LoginActivity, 20000);
		assertEquals("", pref("login_user"));
		assertEquals("", pref("gestureLock10001"));
		// The unbind is read from im.portal because the portal server is shared by the old and new
		// drivers.
		assertEquals("10001", im.portal.saved("/im/unBindDevice.do").get(0).get("userId"));

		next.type(R.id.username_login, "teacher01");
		next.type(R.id.password_login, "Pass1234");
		next.click(R.id.btn_login);
		// The old pattern was cleared by the forced logout, so the next login asks whether to set
		// a new one.
		next.runUntil("the offer of a new pattern", () -> next.texts().contains("旧的手势密码已被清除，是否重新设置？"), 20000);
		MyPage.tapDialog(next, AlertDialog.BUTTON_POSITIVE);
		next.runUntil("the pattern screen", () -> next.current() instanceof LockRegisterActivity, 20000);
		MyPage.draw(next, R.id.registerview, "3578");
		next.run(600);
		MyPage.draw(next, R.id.registerview, "3578");
		next.runUntil("the main screen", () -> next.current() instanceof MainActivity, 20000);
		assertEquals(1, new JSONObject(pref("gestureLock10001")).getInt("openClose"));
	}

	@Test
	public void patternsThatDoNotMatchAreRefusedAndAnonymousVisitLogsOut() throws Exception {
		im.app.click(R.id.slipBtn_lock);
		im.app.click(R.id.change_gesture_lock);
		im.waitFor("the pattern screen", () -> im.app.current() instanceof LockRegisterActivity);
		MyPage.draw(im.app, R.id.registerview, "12");
		MyPage.toast(im.app, "至少连接三个点，请重新绘制");
		// 1100 ms lets the refusal toast and the view reset pass before the next drawing.
		im.app.run(1100);
		MyPage.draw(im.app, R.id.registerview, PATTERN);
		im.app.run(600);
		MyPage.draw(im.app, R.id.registerview, "147");
		MyPage.toast(im.app, "与上一次绘制图案不一致");
		// A mismatch stores nothing. The drawing at 196 then succeeds against the first drawing,
		// so that first drawing is still held.
		assertEquals("", pref("gestureLock10001"));
		im.app.run(1100);
		MyPage.draw(im.app, R.id.registerview, PATTERN);
		MyPage.toast(im.app, "设置成功");

		AppDriver next = relaunch();
		// An anonymous visit from the lock screen reaches the main screen but still clears the
		// login and sends exactly one unbind.
		next.click(R.id.anony_visit);
		next.runUntil("the main screen", () -> next.current() instanceof MainActivity, 20000);
		assertEquals("", pref("login_user"));
		assertEquals(1, im.portal.saved("/im/unBindDevice.do").size());
	}
}
