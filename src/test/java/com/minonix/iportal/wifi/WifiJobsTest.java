package com.minonix.iportal.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.minonix.iportal.AppDriver;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.Screens;
import com.minonix.iportal.service.net.AutoWifi;
import com.minonix.iportal.service.net.WifiService;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SignuatureUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import standin.portal.PortalServer;

/**
 * Wi-Fi login at the campus gateway. Urls names the gateway and its records service as fixed
 * hosts on port 80 (stubs/hosts maps them here); a second portal stand-in listens on port 80 for them.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
	private static final String LOGIN = "/portal_io/app/login";
	private static final String RECHARGES = "/njuwifi/service/recharge";
	private ImLogin im;
	private PortalServer gateway;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		gateway = PortalServer.start(80);
		// a new process has no auto-login monitor yet
		Field instance = AutoWifi.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void tearDown() {
		// the process ends: no loop of this test's monitor answers a late reply in the next test
		AutoWifi.getInstance(null).stopMonitor();
		im.stop();
		gateway.stop();
	}

	/** Logs the user in to the app, on a device connected to the campus Wi-Fi. */
	private void onCampusWifi(String user, String password, long userId) throws Exception {
		im.login(user, password, userId);
		Context ctx = im.app.current().getApplicationContext();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("NJU-WLAN");
		shadowOf(info).setInetAddress(InetAddress.getByName("10.8.0.23"));
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	/** The gateway's reply code for this user (WifiService.getInfo, as the home page's Wi-Fi card asks). */
	private int status() {
		final SignuatureUtil.CommonResult[] result = new SignuatureUtil.CommonResult[1];
		new WifiService().getInfo(r -> result[0] = r);
		im.app.runUntil("the Wi-Fi status", () -> result[0] != null, 20000);
		assertEquals(result[0].msg, SignuatureUtil.CommonResult.SUCCESS, result[0].code);
		return ((WifiService.WifiResponse) result[0].value).getReply_code();
	}

	/** The account screen of a user not online, as the Wi-Fi card opens it (its first-visit tip closed). */
	private WifiLoginSelfActivity selfLogin() {
		WifiLoginSelfActivity a = Screens.open(im.app, new Intent(), WifiLoginSelfActivity.class);
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean autoLogin() {
		return PreferenceUtil.getInstance(im.app.current()).queryPersistUserBoolean("wifi_self_login");
	}

	@Test
	public void manualLoginShowsTheSessionAndLogsOut() throws Exception {
		onCampusWifi("teacher01", "Pass1234", 10001);
		assertEquals(2, status());
		WifiLoginSelfActivity self = selfLogin();
		assertEquals("王老师", text(self, R.id.selflog_username_view));
		assertEquals("未上网", text(self, R.id.selflog_state_view));
		im.app.click(R.id.selflog_set_view); // auto login (on at the first visit) off
		im.app.click(R.id.login_again_view);
		WifiLoginSuccessActivity online = Screens.waitFor(im.app, WifiLoginSuccessActivity.class);
		assertEquals(false, autoLogin()); // the off choice is kept
		im.app.runUntil("the session", () -> text(online, R.id.logsucess_balance_view).equals("35.50元"), 20000);
		assertEquals("手动登录", text(online, R.id.logsucess_way_view));
		assertEquals("图书馆三楼", text(online, R.id.logsucess_address_view));
		assertEquals("2.0h", text(online, R.id.logsucess_time_view));
		assertEquals(0, status());
		assertEquals(1, gateway.calls(LOGIN));

		im.app.click(R.id.exit_wifi_view);
		Screens.waitFor(im.app, WifiLoginSelfActivity.class);
		assertEquals("下线成功", ShadowToast.getTextOfLatestToast());
		assertEquals(false, autoLogin());
		assertEquals(2, status());
	}

	/** The recharges (newest first), then the sessions and bills; the session that ends shows in them. */
	@Test
	public void rechargesSessionsAndBillsAreListed() throws Exception {
		onCampusWifi("teacher01", "Pass1234", 10001);
		selfLogin();
		im.app.click(R.id.selflog_set_view);
		im.app.click(R.id.login_again_view);
		Screens.waitFor(im.app, WifiLoginSuccessActivity.class);
		im.app.click(R.id.recharge_sheet_layout);
		RechargeSheetActivity recharges = Screens.waitFor(im.app, RechargeSheetActivity.class);
		im.app.runUntil("the recharges", () -> Screens.rows(recharges, R.id.recharge_listview).size() == 2, 20000);
		long day = 24L * 3600 * 1000, t = 1727740800000L;
		assertEquals(Arrays.asList(Arrays.asList(DateUtil.convertLongToDateString(t - 5 * day), "20.0"),
				Arrays.asList(DateUtil.convertLongToDateString(t - 30 * day), "50.0")), Screens.rows(recharges, R.id.recharge_listview));

		im.app.click(R.id.right_actionbar_base);
		DetailOnlineActivity details = Screens.waitFor(im.app, DetailOnlineActivity.class);
		im.app.runUntil("the sessions", () -> Screens.rows(details, R.id.detail_online_listview).size() == 1, 20000);
		List<String> session = Screens.rows(details, R.id.detail_online_listview).get(0);
		assertEquals(Arrays.asList(DateUtil.convertLongToDateString(t - 2 * day) + "\n第一教学楼", "2.0h"), session);
		im.app.click(R.id.detail_online_bill_tab);
		im.app.runUntil("the bills", () -> Screens.rows(details, R.id.detail_online_listview).equals(Arrays.asList(
				Arrays.asList(DateUtil.convertLongToDateString(t - day), "34.50"))), 20000);
		im.app.click(R.id.left_actionbar_base);
		im.app.click(R.id.left_actionbar_base);

		// logged out and in again: the ended session is listed
		im.app.click(R.id.exit_wifi_view);
		Screens.waitFor(im.app, WifiLoginSelfActivity.class);
		im.app.click(R.id.login_again_view);
		Screens.waitFor(im.app, WifiLoginSuccessActivity.class);
		im.app.click(R.id.detail_online_layout);
		DetailOnlineActivity after = Screens.waitFor(im.app, DetailOnlineActivity.class);
		im.app.runUntil("the ended session", () -> Screens.rows(after, R.id.detail_online_listview).size() == 2, 20000);
		assertTrue(Screens.rows(after, R.id.detail_online_listview).get(0).get(0).endsWith("\n图书馆三楼"));
	}

	/** The gateway refuses the records (no login of this device): each pull asks again. */
	@Test
	public void eachPullOnRecordsTheGatewayRefusesAsksAgain() throws Exception {
		onCampusWifi("teacher01", "Pass1234", 10001);
		RechargeSheetActivity a = Screens.open(im.app, new Intent(), RechargeSheetActivity.class);
		for (int i = 0; i <= 2; i++) {
			int asked = i;
			im.app.runUntil("request " + i, () -> gateway.calls(RECHARGES) == asked + 1, 20000);
			im.app.run(500);
			AppDriver.pullDown(a.findViewById(R.id.recharge_listview));
		}
	}

	/** With auto login on, the error screen runs the monitor, which logs in (status 2, then login 1) and opens the session screen. */
	@Test
	public void autoLoginLogsInAndOpensTheSession() throws Exception {
		onCampusWifi("teacher01", "Pass1234", 10001);
		selfLogin();
		im.app.click(R.id.login_again_view);
		assertEquals(true, autoLogin());
		WifiLoginSuccessActivity online = Screens.waitFor(im.app, WifiLoginSuccessActivity.class);
		assertEquals("自动登录", text(online, R.id.logsucess_way_view));
		im.app.runUntil("the session", () -> text(online, R.id.logsucess_address_view).equals("图书馆三楼"), 20000);
		assertEquals(1, gateway.calls(LOGIN));
		assertEquals(0, status());

		// already online: a manual login counts as done (reply 6)
		selfLogin();
		im.app.click(R.id.selflog_set_view);
		im.app.click(R.id.login_again_view);
		Screens.waitFor(im.app, WifiLoginSuccessActivity.class);
		assertEquals(2, gateway.calls(LOGIN));
	}

	/** Reply 3 (today's logins used up) stops the auto-login loop: no more tries. */
	@Test
	public void loginLimitStopsTheAutoLogin() throws Exception {
		onCampusWifi("teacher02", "Abc-5678", 10002);
		selfLogin();
		im.app.click(R.id.login_again_view);
		WifiLoginErrorActivity error = Screens.waitFor(im.app, WifiLoginErrorActivity.class);
		im.app.runUntil("the stop", () -> text(error, R.id.error_info_view).equals("自动登录已经停止。"), 20000);
		im.app.run(65000);
		assertEquals(1, gateway.calls(LOGIN));
		assertEquals(2, status());
	}

	/** Reply 4 (no balance): the manual login says why and stays; the auto login says why and tries again 30 s later. */
	@Test
	public void noBalanceIsReportedAndRetried() throws Exception {
		onCampusWifi("student01", "Stu-2468", 10003);
		WifiLoginSelfActivity self = selfLogin();
		im.app.click(R.id.selflog_set_view);
		ShadowToast.reset();
		im.app.click(R.id.login_again_view);
		im.app.runUntil("the answer", () -> gateway.calls(LOGIN) == 1 && ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("登录错误：账户余额不足，请充值", ShadowToast.getTextOfLatestToast());
		assertTrue(im.app.current() == self);

		im.app.click(R.id.selflog_set_view);
		im.app.click(R.id.login_again_view);
		WifiLoginErrorActivity error = Screens.waitFor(im.app, WifiLoginErrorActivity.class);
		im.app.runUntil("the error", () -> text(error, R.id.error_info_view).equals("登录失败,账户余额不足，请充值"), 20000);
		im.app.runUntil("the next try", () -> gateway.calls(LOGIN) == 3, 20000);
		assertTrue(im.app.current() == error);
	}
}
