/*
 * Shows the signed-in user's network account, with an auto-login toggle and a login button.
 * onCreate builds the action bar and then initViews, which seeds and reads the stored auto-login
 * flag and shows a one-time tip dialog. On a press, an enabled toggle saves the flag, starts the
 * AutoWifi monitor and opens WifiLoginErrorActivity. A disabled toggle saves the flag and calls
 * doWifiLogin instead. doWifiLogin gets a signed query string, posts it to the login URL and opens
 * WifiLoginSuccessActivity on a success code. The isWifiLogin flag keeps one request in flight at
 * a time.
 */
package com.minonix.iportal.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.net.AutoWifi;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiLoginSelfActivity extends BaseActivity {
	private TextView selflogUsernameView;
	private TextView selflogAccountView;
	private TextView selflogStateView;
	private TextView selflogWayView;
	private ImageView selflogSetView;
	private TextView loginView;
	private User user;
	private long userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_login_self);
		initActionBar();
		initViews();
	}

	/**
	 * Current state of the auto-login toggle. It is read from preferences in initViews and flipped
	 * in memory by setListener; it is only written back when the login button is pressed.
	 */
	boolean autoLogin = false;

	/**
	 * Binds the views and both click handlers, then fills them from preferences and the current
	 * user. The order matters: the stored flag must be seeded before it is read into autoLogin.
	 */
	private void initViews() {
		selflogSetView = (ImageView) findViewById(R.id.selflog_set_view);
		selflogSetView.setOnClickListener(setListener);

		selflogAccountView = (TextView) findViewById(R.id.selflog_account_view);
		selflogUsernameView = (TextView) findViewById(R.id.selflog_username_view);
		selflogWayView = (TextView) findViewById(R.id.selflog_way_view);
		selflogStateView = (TextView) findViewById(R.id.selflog_state_view);

		loginView = (TextView) findViewById(R.id.login_again_view);
		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either branch persists the in-memory toggle, so a flip made through setListener
				// is stored only here.
				if (autoLogin) {
					PreferenceUtil.getInstance(getApplicationContext())
							.savePersistUser("wifi_self_login", autoLogin);
					AutoWifi.getInstance(WifiLoginSelfActivity.this)
							.startMonitor();
					Intent intent = new Intent(WifiLoginSelfActivity.this,
							WifiLoginErrorActivity.class);
					// WifiLoginSuccessActivity reads this same extra key to pick its login-way
					// label.
					intent.putExtra("log_way_boolean", autoLogin);
					startActivity(intent);
					finish();
				} else {
					PreferenceUtil.getInstance(getApplicationContext())
							.savePersistUser("wifi_self_login", autoLogin);
					// A second press while a request is pending is ignored; the flag is cleared
					// again in onFinish or on a signature failure.
					if (!isWifiLogin) {
						isWifiLogin = true;
						doWifiLogin();
					}
				}
			}
		});

		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		// While the first-time flag reads false, auto-login is stored as true and the flag is set,
		// so this seeding runs once per stored preference set.
		boolean notFirstTag=PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserBoolean("wifi_self_login_firsttime");
		if (!notFirstTag) {
			PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("wifi_self_login",
					true);
			PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("wifi_self_login_firsttime",
					true);
		}

		// The flag is read after the seeding above, so a first visit shows the selected icon.
		autoLogin = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserBoolean("wifi_self_login");
		if (autoLogin) {
			selflogSetView.setImageResource(R.drawable.wifi_selflog_select);
		} else {
			selflogSetView.setImageResource(R.drawable.wifi_selflog_unselect);
		}

		user = SeuMobileUtil.getCurrentUser();
		// Each name is written only when present; otherwise the view keeps its layout text.
		if (user != null) {
			if (user.getLoginName() != null)
				selflogAccountView.setText(user.getLoginName());
			if (user.getUserName() != null)
				selflogUsernameView.setText(user.getUserName());
		}
		// These labels are fixed, because this screen is reached before any login in this session
		// succeeds.
		selflogWayView.setText("手动登录");
		selflogStateView.setText("未上网");

		// 弹出对话框
		String tipCount = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("WIFI_LOGIN_TIP_COUNT");
		// The tip is shown only while the stored count is empty. Writing "1" before showing the
		// dialog means it appears once, even if the activity is recreated while it is open.
		if (tipCount.length() == 0) {
			PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
					"WIFI_LOGIN_TIP_COUNT", "1");

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("提示");
			alertDialog.setMessage("您可在登录下方设置自动登录上网");
			// The dialog can't be dismissed by back or an outside touch, only by its button.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Flips the toggle in memory only and swaps the icon to match; nothing is saved until the
	 * login button is pressed.
	 */
	private View.OnClickListener setListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			autoLogin = !autoLogin;
			if (autoLogin) {
				selflogSetView.setImageResource(R.drawable.wifi_selflog_select);
			} else {
				selflogSetView
						.setImageResource(R.drawable.wifi_selflog_unselect);
			}
		}
	};

	/**
	 * Guards against overlapping login requests. It is set in the click handler and cleared in
	 * onFinish. On a signature failure no request is sent, so the flag is cleared there instead.
	 */
	private boolean isWifiLogin = false;

	/**
	 * Signature checking runs first and delivers its result through a callback. Only when code is
	 * 0 is result.value appended as the query string, for example "<Wifi_Login>?k=v". The URL is
	 * then posted with an empty parameter set.
	 */
	private void doWifiLogin() {
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					RequestParams reParams = new RequestParams();
					String urlString = String.format("%s?%s", Urls.Wifi_Login,
							result.value.toString());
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

											// Both "1" and "6" take the success path. A missing
											// reply_code throws JSONException, which is logged
											// below with no toast.
											if (reply_code.equals("1")
													|| "6".equals(reply_code)) {
												// Stores the login moment as epoch milliseconds and
												// sets wifi_login_state to false.
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_login_time",
																new Date()
																		.getTime());
												PreferenceUtil
														.getInstance(
																getApplicationContext())
														.savePersistUser(
																"wifi_login_state",
																false);
												// 跳转到成功界面
												Intent intent = new Intent(
														WifiLoginSelfActivity.this,
														WifiLoginSuccessActivity.class);
												// Passes false so the success screen shows the
												// manual-login label.
												intent.putExtra(
														"log_way_boolean",
														false);
												startActivity(intent);
												finish();
											} else {
												// Any other code shows reply_msg in a toast; if
												// reply_msg is missing, the error is only logged.
												String msg = response
														.getString("reply_msg");
												Toast.makeText(
														WifiLoginSelfActivity.this,
														"登录错误：" + msg,
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									} catch (JSONException e) {
										SeuLogUtil.error(TAG, "解析json数据失败", e);
									}

									// The base handler is called after the reply is handled,
									// including when parsing failed.
									super.onSuccess(statusCode, headers,
											response);
								}

								@Override
								public void onFinish() {
									super.onFinish();
									// onFinish follows both success and failure, so the guard is
									// always released after a request that was sent.
									isWifiLogin = false;
								}
							});
				} else {
					SeuLogUtil.error("check-signature",
							"check signature error" + result.msg);
					isWifiLogin = false;
				}
			}
		});
	}

	/**
	 * Builds an action bar with a back button bound to backListener, a fixed title and the message
	 * background, and installs it through CommonActionBar.
	 */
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

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			exitActivity();
		}
	};

	public void exitActivity() {
		finish();
	}
}
