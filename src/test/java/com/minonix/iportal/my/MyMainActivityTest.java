/*
 * Covers the my page and the edits it makes itself: phone, e-mail, home app rows, the QR code, the
 * settings row and logout. Each edit screen saves, returns to the my page and updates both the
 * shown text and the stored login_user JSON or preference. The test then follows the value to the
 * profile or the home screen. The last test types invalid values and checks that they are refused,
 * either locally with a toast or by the portal, leaving the stored values unchanged.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The my page (reached from the home tab's avatar) and the settings it edits itself. */
@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {
	/**
	 * Phone saves reach the portal on this endpoint, so counting its calls shows whether a value
	 * got past local validation.
	 */
	private static final String UPDATE_USER = "/_ids_mobile/updateUser14";
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	/**
	 * Reads a system-scope persisted string. login_user holds the logged-in user as JSON, and it
	 * becomes an empty string after logout.
	 */
	private static String pref(String key) {
		return PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).queryPersistSysString(key);
	}

	/**
	 * Waits for the screen and the text together, so that text still showing on a screen being
	 * left cannot satisfy the wait.
	 */
	private void waitForText(Class<?> screen, String text) {
		im.waitFor(text + " on " + screen.getSimpleName(), () -> screen.isInstance(im.app.current()) && im.app.texts().contains(text));
	}

	@Test
	public void editedPhoneIsSavedAndTheProfileShowsIt() throws Exception {
		// the portal's number and address of the logged-in user
		waitForText(MyMainActivity.class, "手机号码：13800001111");
		assertTrue(im.app.texts().contains("邮箱：wang@school-o.example"));
		im.app.click(R.id.my_phone);
		im.waitFor("the phone screen", () -> im.app.current() instanceof UserPhoneEditActivity);
		// The edit field is prefilled with the current number.
		assertEquals("13800001111", ((android.widget.TextView) im.app.view(R.id.phone_number_edit)).getText().toString());
		im.app.type(R.id.phone_number_edit, "13812345678");
		im.app.click(R.id.right_actionbar_base);
		waitForText(MyMainActivity.class, "手机号码：13812345678");
		assertEquals("13812345678", new JSONObject(pref("login_user")).getString("mobilePhone"));
		im.app.click(R.id.my_profile);
		// The profile shows the same number grouped as 3-4-4 digits.
		waitForText(UserDetailActivity.class, "138 1234 5678");
	}

	@Test
	public void editedEmailIsSavedAndTheProfileShowsIt() throws Exception {
		im.app.click(R.id.my_email);
		im.waitFor("the e-mail screen", () -> im.app.current() instanceof UserEmailEditActivity);
		// The surrounding spaces are typed on purpose: the address is shown and stored trimmed.
		im.app.type(R.id.email_edit, " wang.t@school-o.example ");
		im.app.click(R.id.right_actionbar_base);
		waitForText(MyMainActivity.class, "邮箱：wang.t@school-o.example");
		assertEquals("wang.t@school-o.example", new JSONObject(pref("login_user")).getString("email"));
		im.app.click(R.id.my_profile);
		waitForText(UserDetailActivity.class, "个人简介");
		// The e-mail row sits at the end of the profile list, so the list is scrolled before the
		// text is looked for.
		MyPage.scrollToEnd(im.app, R.id.user_detail_listview);
		waitForText(UserDetailActivity.class, "wang.t@school-o.example");
	}

	@Test
	public void homeAppRowsAreSavedAndTheHomeShowsThatManyApps() {
		im.app.click(R.id.my_app_rows);
		im.waitFor("the rows screen", () -> im.app.current() instanceof UserIndexAppRowsEditActivity);
		im.app.type(R.id.index_app_rows_edit, "1");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "修改成功");
		waitForText(MyMainActivity.class, "首页应用行数：1");
		// The row count is stored as a string preference.
		assertEquals("1", pref("indexAppRows"));
		im.app.current().onBackPressed();
		im.waitFor("the home", () -> im.app.current() instanceof MainActivity);
		// one row of four: the fifth tile (add) folds away behind "expand"
		im.waitFor("the folded app grid", () -> im.app.texts().contains("展开"));
		// A tile in the single row is still shown.
		assertTrue(im.app.texts().contains("成绩查询"));
	}

	@Test
	public void qrCodeHoldsTheUsersOpenAppAddress() throws Exception {
		im.app.click(R.id.my_code);
		im.waitFor("the QR code", () -> im.app.current() instanceof MyCodeActivity
				&& ((android.widget.ImageView) im.app.view(R.id.my_code_qr)).getDrawable() != null);
		assertTrue(im.app.texts().contains("王老师"));
		android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) im.app
				.view(R.id.my_code_qr)).getDrawable()).getBitmap();
		// The bitmap's ARGB pixels feed ZXing's RGBLuminanceSource, and HybridBinarizer turns them
		// into the binary image that QRCodeReader decodes.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
				new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(bitmap.getWidth(),
						bitmap.getHeight(), pixels)))).getText();
		// The decoded text carries the userId and the percent-encoded userName as query
		// parameters.
		assertEquals("http://127.0.0.1:9050/_web/mobile/openApp.html?userId=10001&userName=%E7%8E%8B%E8%80%81%E5%B8%88", text);
	}

	@Test
	public void settingsRowOpensTheAboutSettingsAndItsFeedback() {
		im.app.click(R.id.my_about_setting);
		waitForText(AboutSettingActivity.class, "当前版本是 1.0");
		im.app.click(R.id.my_updateApp);
		MyPage.toast(im.app, "已是最新版本");
		// On the settings screen, the my_back row opens feedback.
		im.app.click(R.id.my_back);
		im.waitFor("the feedback", () -> im.app.current() instanceof UserFeedBackActivity);
	}

	@Test
	public void logoutEndsTheSessionAndTheMyPageLogsInAgain() throws Exception {
		im.app.click(R.id.my_logout);
		MyPage.tapDialog(im.app, AlertDialog.BUTTON_POSITIVE);
		// Logout is complete only when the home screen is shown and the XMPP server reports user
		// 10001 offline.
		im.waitFor("the home", () -> im.app.current() instanceof MainActivity && !im.xmpp.isOnline(10001));
		assertEquals("", pref("login_user"));
		assertFalse(MainActivity.isLogin);
		Map<String, String> unbound = im.portal.saved("/im/unBindDevice.do").get(0);
		assertEquals("10001", unbound.get("userId"));
		// The unbind request sends the user id and, as deviceKey, the stored
		// USER_SERIAL_NUMBER_MD5.
		assertEquals(pref("USER_SERIAL_NUMBER_MD5"), unbound.get("deviceKey"));

		// The my page still opens when logged out and offers a login that returns to it as the new
		// user.
		MyPage.open(im);
		assertTrue(im.app.texts().contains("未登录"));
		im.app.click(R.id.my_login);
		im.waitFor("the login screen", () -> im.app.current() instanceof LoginActivity);
		im.app.type(R.id.username_login, "teacher02");
		im.app.type(R.id.password_login, "Abc-5678");
		im.app.click(R.id.btn_login);
		waitForText(MyMainActivity.class, "李老师");
		assertTrue(im.app.texts().contains("teacher02"));
	}

	@Test
	public void wrongSettingsAreRefused() throws Exception {
		im.app.click(R.id.my_phone);
		im.waitFor("the phone screen", () -> im.app.current() instanceof UserPhoneEditActivity);
		// Ten digits are refused locally with a toast, so no request is sent.
		im.app.type(R.id.phone_number_edit, "1381234567");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "您输入的手机号不正确");
		assertEquals(0, im.portal.calls(UPDATE_USER));
		// another user's number: the portal refuses it and the screen stays
		im.app.type(R.id.phone_number_edit, "13900002222");
		im.app.click(R.id.right_actionbar_base);
		// The test waits for the portal to receive the call, then runs a further second so the
		// refusal is handled before asserting that the screen stays and the stored number is
		// unchanged.
		im.waitFor("the portal's answer", () -> im.portal.calls(UPDATE_USER) == 1);
		im.app.run(1000);
		assertTrue(im.app.current() instanceof UserPhoneEditActivity);
		assertEquals("13800001111", new JSONObject(pref("login_user")).getString("mobilePhone"));
		im.app.current().onBackPressed();

		im.waitFor("the my page", () -> im.app.current() instanceof MyMainActivity);
		im.app.click(R.id.my_email);
		im.waitFor("the e-mail screen", () -> im.app.current() instanceof UserEmailEditActivity);
		im.app.type(R.id.email_edit, "wang@school");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "您输入的邮箱格式不正确");
		// The bad address is refused locally, so the count stays at the one call from the phone
		// attempt.
		assertEquals(1, im.portal.calls(UPDATE_USER));
		im.app.current().onBackPressed();

		im.waitFor("the my page", () -> im.app.current() instanceof MyMainActivity);
		im.app.click(R.id.my_app_rows);
		im.waitFor("the rows screen", () -> im.app.current() instanceof UserIndexAppRowsEditActivity);
		// "10" is refused with a toast and the stored 2 is kept. "abc" is not refused: the screen
		// returns to the my page, still showing 2.
		im.app.type(R.id.index_app_rows_edit, "10");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "请输入10以内数字");
		assertEquals("2", pref("indexAppRows"));
		im.app.type(R.id.index_app_rows_edit, "abc");
		im.app.click(R.id.right_actionbar_base);
		waitForText(MyMainActivity.class, "首页应用行数：2");
	}
}
