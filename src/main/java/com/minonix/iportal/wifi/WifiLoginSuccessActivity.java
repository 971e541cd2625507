/*
 * Shows the account after a network login. onCreate builds the action bar, binds views in
 * initViews, and then runs initDatas. initDatas fills the name fields from the current user and
 * the login-way label from the intent extra, then calls checkUserInfo. checkUserInfo posts a
 * signed state request and fills the start time, area, balance and online duration from the reply.
 * The exit button runs doExit, which posts a signed logout. On code "101" doExit clears the stored
 * state and auto-login flags, stops the AutoWifi monitor and returns to WifiLoginSelfActivity. The
 * two detail rows each open another screen.
 */
package com.minonix.iportal.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.net.AutoWifi;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiLoginSuccessActivity extends BaseActivity {
	private TextView logsucessUsernameView;
	private TextView logsucessAccountView;
	private TextView logsucessBalanceView;
	private TextView logsucessTimeView;
	private TextView logsucessStateView;
	private TextView logsucessWayView;
	private TextView logsucessAddressView;
	private TextView logsucessWhenView;

	private LinearLayout detailOnlineLayout;
	private LinearLayout rechargeSheetLayout;
	private User user;
	private TextView exitView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_login_success);
		// initViews must run before initDatas, because initDatas writes into the views it finds.
		initActionBar();
		initViews();
		initDatas();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(this);

		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		actionBarBuilder.centerViewOptions(0, null);
		actionBarBuilder.centerTextViewOptions("账户状态", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(actionBarBuilder);

		CommonActionBar.getInstance().setActionBar(
				this,
				actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	/**
	 * Only looks up views and attaches the click handlers; no data is shown yet.
	 */
	private void initViews() {
		exitView = (TextView) findViewById(R.id.exit_wifi_view);
		detailOnlineLayout = (LinearLayout) findViewById(R.id.detail_online_layout);
		rechargeSheetLayout = (LinearLayout) findViewById(R.id.recharge_sheet_layout);
		detailOnlineLayout.setOnClickListener(detailOnlineListener);
		rechargeSheetLayout.setOnClickListener(rechargeSheetListener);

		logsucessAccountView = (TextView) findViewById(R.id.logsucess_account_view);
		logsucessUsernameView = (TextView) findViewById(R.id.logsucess_username_view);

		logsucessBalanceView = (TextView) findViewById(R.id.logsucess_balance_view);
		logsucessTimeView = (TextView) findViewById(R.id.logsucess_time_view);
		logsucessWayView = (TextView) findViewById(R.id.logsucess_way_view);
		logsucessStateView = (TextView) findViewById(R.id.logsucess_state_view);

		logsucessWhenView = (TextView) findViewById(R.id.logsucess_when_view);
		logsucessAddressView = (TextView) findViewById(R.id.logsucess_address_view);

		exitView.setOnClickListener(exitListener);
	}

	private void initDatas() {
		user = SeuMobileUtil.getCurrentUser();
		if (user != null) {
			if (user.getLoginName() != null)
				logsucessAccountView.setText(user.getLoginName());
			if (user.getUserName() != null)
				logsucessUsernameView.setText(user.getUserName());
		}
		// When the extra is absent the default false applies, so the manual-login label is shown.
		boolean log_way = getIntent().getBooleanExtra("log_way_boolean", false);
		if (log_way) {
			logsucessWayView.setText("自动登录");
		} else {
			logsucessWayView.setText("手动登录");
		}
		logsucessStateView.setText("已上网");

		// The remote request starts after the local fields are set; the remaining fields fill in
		// when the reply arrives.
		checkUserInfo();
	}

	/**
	 * Gets a signed query string, posts it to the state URL and fills the detail views from the
	 * userinfo object. If the signature check fails, it only logs, and those views keep their
	 * layout text.
	 */
	private void checkUserInfo() {
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					RequestParams reParams = new RequestParams();
					String urlString = String.format("%s?%s",
							Urls.Wifi_State, result.value.toString());
					SeuHttpClient.getClient().post(urlString, reParams,
							new SudyJsonHttpResponseHandler() {
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									try {
										if (response != null) {
											String reply_code = response
													.getString("reply_code");
											// reply_msg is read before branching, so a reply
											// without it throws JSONException and shows no toast
											// on either path.
											String reply_msg = response
													.getString("reply_msg");

											// Only "0" is treated as a valid state reply; any
											// other code just toasts reply_msg.
											if (reply_code.equals("0")) {
												// 查询用户信息

												JSONObject userInfo = response
														.getJSONObject("userinfo");
												// 开始时间
												long time = Long
														.parseLong(userInfo
																.getString("acctstarttime")) * 1000;
												// time is acctstarttime in seconds times 1000,
												// giving milliseconds; for example "1500000000"
												// becomes 1500000000000. A non-numeric value throws
												// NumberFormatException, which the JSONException
												// catch does not handle.
												String timeString = DateUtil
														.convertLongToDateString(time);
												logsucessWhenView
														.setText(timeString);

												// 上网地点
												logsucessAddressView
														.setText(userInfo
																.getString("area_name"));
												// 余额
												logsucessBalanceView
														.setText(userInfo
																.getString("balance")
																+ "元");
												// 已上网时长
												String ipv4Units = userInfo
														.getString("ipv4_units");
												String ipv6Units = userInfo
														.getString("ipv6_units");
												// The duration is shown only when both unit fields
												// equal "S", ignoring case; otherwise the time view
												// keeps its layout text.
												if (ipv4Units
														.equalsIgnoreCase("S")
														&& ipv6Units
																.equalsIgnoreCase("S")) {
													// Adds both volumes in seconds and divides by 3600
													// as a float. For example, 5400 + 1800 = 7200 gives
													// 2.0, shown as "2.0h", and 5000 gives 1.388…, shown
													// as "1.4h".
													float totalTime = (float) (Long
															.parseLong(userInfo
																	.getString("total_ipv4_volume")) + Long
															.parseLong(userInfo
																	.getString("total_ipv6_volume")))
															/ (float) 3600;
													logsucessTimeView
															.setText(String
																	.format("%.1f",
																			totalTime)
																	+ "h");
												}
												// reply_msg is shown on success too, not only on
												// error.
												Toast.makeText(
														getApplicationContext(),
														reply_msg,
														Toast.LENGTH_LONG)
														.show();
											} else {
												// 返回数据报错
												Toast.makeText(
														getApplicationContext(),
														reply_msg,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									} catch (JSONException e) {
										SeuLogUtil.error(TAG, "解析json数据失败", e);
									}

									super.onSuccess(statusCode, headers,
											response);
								}

								@Override
								public void onFinish() {
									super.onFinish();
								}
							});
				} else {
					SeuLogUtil.error("check-signature",
							"check signature error" + result.msg);
				}
			}
		});
	}

	/**
	 * Keeps one logout request in flight at a time. exitListener sets it, and onFailure or
	 * onSuccess clears it.
	 */
	private boolean isExiting = false;

	/**
	 * Follows the same signed-URL pattern as checkUserInfo, but posts to the logout URL.
	 */
	private void doExit() {
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					RequestParams reParams = new RequestParams();
					String urlString = String.format("%s?%s",
							Urls.Wifi_Logout, result.value.toString());
					SeuHttpClient.getClient().post(urlString, reParams,
							new SudyJsonHttpResponseHandler() {
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
									isExiting = false;
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									// Cleared before parsing, so a reply that fails to parse still
									// lets the user press exit again.
									isExiting = false;
									try {
										if (response != null) {
											String reply_code = response
													.getString("reply_code");
											String reply_msg = response
													.getString("reply_msg");

											// Only "101" counts as a completed logout; any other
											// code just toasts reply_msg.
											if (reply_code.equals("101")) {
												// 保存自动登录状态和上网状态
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_login_state",
																false);
												// WifiLoginSelfActivity reads this key when it
												// builds its toggle, so after logout the toggle
												// there starts unselected.
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_self_login",
																false);

												Toast.makeText(
														getApplicationContext(),
														reply_msg,
														Toast.LENGTH_LONG)
														.show();
												// Stops automatic reconnection so the device does
												// not log straight back in after an explicit logout.
												AutoWifi.getInstance(
														WifiLoginSuccessActivity.this)
														.stopMonitor();
												// This screen closes and the self-login screen opens
												// in its place, so back does not return to a
												// logged-out success view.
												finish();
												Intent intent = new Intent(
														getApplicationContext(),
														WifiLoginSelfActivity.class);
												startActivity(intent);
											} else {
												Toast.makeText(
														getApplicationContext(),
														reply_msg,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									} catch (JSONException e) {
										SeuLogUtil.error(TAG, "解析json数据失败", e);
									}

									super.onSuccess(statusCode, headers,
											response);
								}

								@Override
								public void onFinish() {
									super.onFinish();
								}
							});
				} else {
					SeuLogUtil.error("check-signature",
							"check signature error" + result.msg);
				}
			}
		});
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			exitActivity();
		}
	};

	private View.OnClickListener exitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Repeated presses while a logout is pending are dropped.
			if (!isExiting) {
				isExiting = true;
				doExit();
			}
		}
	};

	private View.OnClickListener detailOnlineListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// 跳转到详细上网界面
			Intent intent = new Intent(WifiLoginSuccessActivity.this,
					DetailOnlineActivity.class);
			startActivity(intent);

		}
	};

	private View.OnClickListener rechargeSheetListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// 跳转到充值单界面
			Intent intent = new Intent(WifiLoginSuccessActivity.this,
					RechargeSheetActivity.class);
			startActivity(intent);

		}
	};

	public void exitActivity() {
		finish();
	}
}
