/*
 * Shows a username and password form, sends the credentials through LoginService, and on a 200
 * reply fetches the logged-in user, stores it in preferences, resets cached feed state and routes
 * to the next screen. The flow is doLogin, then loginRequest, then getLoginedUserFromNet, which
 * fires getMsgConfig, getGmsgConfig and saveUserMobile without waiting for their replies. When
 * Urls.YiBan is 1 and the SSO client package is installed, the form is hidden and the SSO SDK
 * login starts instead; its reply arrives in onNewIntent, which feeds the saved token into the
 * same loginRequest. The extras read in onCreate decide where the activity goes after login or on
 * back, and the overridden finish broadcasts on each exit.
 */
package com.minonix.iportal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.yiban.sso.sdk.SSO;
import com.yiban.sso.sdk.Token;
import com.yiban.sso.sdk.YiBanUser;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText userNameView;
	private EditText passwordView;
	private TextView loginInfo;
	private TextView loginBtn;
	private TextView freshManTip;

	private String userName;
	private String password;
	private ProgressDialog progressDialog = null;
	/**
	 * Target activity loaded by name from the "toClass" extra; stays null when the extra is absent
	 * or the class is not found, which sends a successful login down the default-app branch
	 * instead.
	 */
	private Class<?> toClazz = null;
	/**
	 * Stays 0 until a successful user fetch reads it back from the stored login user; the end of
	 * the fetch handler logs the headers while it is still 0.
	 */
	private long userId = 0;
	private boolean isGestureLock;
	private boolean fromOffline;
	/**
	 * Id passed in by the caller; on a gesture-lock login, matching it against the new user's id
	 * decides whether the gesture reset dialog appears.
	 */
	private long logBeforeUserId;

	/**
	 * Returns false so the key event still reaches the dialog's default handling after the
	 * dismiss.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back key closes the progress dialog
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				progressDialog.dismiss();
			}
			return false;
		}
	};

	private TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Reads the fields untrimmed, so whitespace-only input already shows the active
		// background, while doLogin trims and rejects it.
		@Override
		public void afterTextChanged(Editable s) {

			String userNameStr = userNameView.getText().toString();
			String passwordStr = passwordView.getText().toString();
			if (userNameStr.length() > 0 && passwordStr.length() > 0) {
				loginBtn.setBackgroundResource(R.drawable.login_bg);
			} else {
				loginBtn.setBackgroundResource(R.drawable.corner_view_login_gray);
			}

		}

	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without a "toClass" extra, toClazz keeps its null default.
		if (bundle != null && bundle.getString("toClass") != null) {
			String toClazzName = bundle.getString("toClass");
			try {
				toClazz = Class.forName(toClazzName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}
		// All three extras default to false or 0 when the caller omits them.
		isGestureLock = intent.getBooleanExtra("isGestureLock", false);
		fromOffline = intent.getBooleanExtra("fromOffline", false);
		logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);

		initActionBar();

		userNameView = (EditText) findViewById(R.id.username_login);
		passwordView = (EditText) findViewById(R.id.password_login);

		userNameView.addTextChangedListener(tw);
		passwordView.addTextChangedListener(tw);

		loginInfo = (TextView) findViewById(R.id.login_info);
		loginInfo.setVisibility(View.VISIBLE);
		loginInfo.setText(getResources().getString(R.string.login_info));

		loginBtn = (TextView) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		LinearLayout freshManLayout = (LinearLayout) findViewById(R.id.fresh_man_layout);
		freshManTip = (TextView) findViewById(R.id.fresh_man_tip);
		// The new-student link is shown only when its URL resource is non-empty.
		if (getResources().getString(R.string.fresh_man_tip_url).length() == 0) {
			freshManLayout.setVisibility(View.GONE);
		} else {
			freshManLayout.setVisibility(View.VISIBLE);
		}
		freshManTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						EditLoginInfoActivity.class);
				intent.putExtra("editUrl", getResources().getString(
						R.string.fresh_man_tip_url));
				intent.putExtra("title", "新生查询");
				// onActivityResult acts only on code 5002, so this page's result changes nothing
				// here.
				startActivityForResult(intent, 5003);
			}
		});
		// 易班登入判断
		if (Urls.YiBan == 1) {
			PackageInfo appInfo = null;
			PackageManager manager = getPackageManager();
			try {
				// A missing package throws NameNotFoundException, leaving appInfo null, so the
				// toast shows and the normal form stays usable.
				appInfo = manager.getPackageInfo("com.yiban.app", 0);
			} catch (PackageManager.NameNotFoundException e) {

			}
			if (appInfo == null) {
				Toast.makeText(this, "未安装易班客户端", Toast.LENGTH_SHORT).show();
			} else {
				((LinearLayout) findViewById(R.id.login_layout))
						.setVisibility(View.INVISIBLE);
				try {
					SSO.init(this);
				} catch (Exception e) {
					// Log.e rejects a null message, so the message goes through String.valueOf
					// first.
					Log.e("SSO init error", String.valueOf(e.getMessage()));
				}
				// Runs even when init threw, since the catch above only logs.
				SSO.login();
			}
		}

	}

	private void doLogin() {
		userName = userNameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();

		// The trimmed values are checked, so blank or space-only input is stopped here with a
		// toast and no request is sent.
		if (userName == null || userName.isEmpty() || password == null
				|| password.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请输入正确的用户名或密码",
					Toast.LENGTH_SHORT).show();
			return;
		}

		loginRequest(userName, password);

	}

	private void loginRequest(String userName, String password) {
		// The previous dialog is passed in along with the context, and the result replaces the
		// field that onKeyListener and both handlers dismiss.
		progressDialog = CommonProgressDialog.createLoginProgressDialog(
				LoginActivity.this, progressDialog);
		progressDialog.setOnKeyListener(onKeyListener);

		LoginService.getInstance().doLogin(userName, password,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(int httpStatus, Header[] headers,
							byte[] body, Throwable error) {
						// The dialog is closed before any branch so that toasts and dialogs below
						// show over the form.
						progressDialog.dismiss();

						SeuLogUtil.error("doLogin", error + ":"
								+ (headers != null ? Arrays.toString(headers) : headers));

						// For 401 the server's reason comes in the loginErrCode and actionUrl
						// headers; a null header array becomes empty, so resultCode stays "" and
						// control falls through to the generic message at the end.
						if (httpStatus == 401) {
							String resultCode = "";
							String actionUrl = "";
							if (headers == null) {
								headers = new Header[0];
							}
							for (Header header : headers) {
								if ("loginErrCode".equals(header.getName())) {
									resultCode = header.getValue();
								} else if ("actionUrl"
										.equals(header.getName())) {
									actionUrl = header.getValue();
								}
							}

							// Each recognised code shows its own message and returns; a 401 with
							// any other code reaches the final else branch below.
							if ("20001".equals(resultCode)) {
								Toast.makeText(getApplicationContext(),
										"用户名或密码错误，请重新输入", Toast.LENGTH_SHORT)
										.show();
								return;
							} else if ("20003".equals(resultCode)) {
								// With an actionUrl the edit page opens under request code 5002,
								// and its result can retry the login; without one a plain dialog
								// is shown.
								if (actionUrl != null && actionUrl.length() > 0) {
									Intent intent = new Intent(
											LoginActivity.this,
											EditLoginInfoActivity.class);
									intent.putExtra("editUrl", actionUrl);
									intent.putExtra("title", "修改信息");
									startActivityForResult(intent, 5002);
								} else {
									AlertDialog dialog = new AlertDialog.Builder(
											LoginActivity.this).create();
									dialog.setTitle("登录提示");
									dialog.setMessage(getResources()
											.getString(R.string.first_login_error));
									dialog.setButton(DialogInterface.BUTTON_POSITIVE,
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});
									dialog.show();
								}
								return;
							} else if ("20004".equals(resultCode)) {
								Toast.makeText(getApplicationContext(),
										"该学号/工号已不是在校师生了",
										Toast.LENGTH_SHORT).show();
								return;
							} else if ("20005".equals(resultCode)) {
								Toast.makeText(getApplicationContext(), "此账号已禁用",
										Toast.LENGTH_SHORT).show();
								return;
							}
						}

						// Status 0 and -10 have their own messages; every other status, including
						// an unmatched 401, gets the generic failure toast.
						if (httpStatus == 0) {
							Toast.makeText(getApplicationContext(),
									"无法连接到服务器,请重试", Toast.LENGTH_SHORT).show();
						} else if (httpStatus == -10) {
							Toast.makeText(getApplicationContext(),
									"注册push服务失败,请稍后重试", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getApplicationContext(),
									"服务器响应异常，登录失败", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onSuccess(int httpStatus, Header[] headers,
							byte[] body) {
						// Only 200 continues; any other success status just ends in onFinish
						// dismissing the dialog.
						if (httpStatus == 200) {
							// After a kick, cached tables are emptied before the new user is
							// fetched. The calls run in sequence, so if clearing DepartmentUser
							// throws, User, NavigationRss, Friend and Group keep their rows, yet
							// the flag is still reset.
							if (MainActivity.isKick) {
								try {
									TableUtils.clearTable(DBHelper.getInstance(
											getApplicationContext())
											.getConnectionSource(),
											Department.class);
									TableUtils
											.clearTable(
													DBHelper.getInstance(
															getApplicationContext())
															.getConnectionSource(),
													DepartmentUser.class);
									TableUtils.clearTable(DBHelper.getInstance(
											getApplicationContext())
											.getConnectionSource(), User.class);
									TableUtils.clearTable(DBHelper.getInstance(
											getApplicationContext())
											.getConnectionSource(),
											NavigationRss.class);
									TableUtils.clearTable(DBHelper.getInstance(
											getApplicationContext())
											.getConnectionSource(),
											Friend.class);
									TableUtils.clearTable(DBHelper.getInstance(
											getApplicationContext())
											.getConnectionSource(),
											Group.class);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								MainActivity.isKick = false;
							}
							// The login reply headers are passed on only so failures in the next
							// request can log them.
							getLoginedUserFromNet(headers);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// The dismiss is skipped once the activity is finishing.
						if (!isFinishing()) {
							progressDialog.dismiss();
						}

					}
				});
	}


	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 5002 is handled: "success" runs doLogin again with the current field
		// values, and "reLogin" clears the password so the user must retype it.
		if (resultCode == RESULT_OK && requestCode == 5002) {
			String result = data.getStringExtra("webViewResult");
			if (result != null) {
				if (result.equals("success")) {
					doLogin();
				} else if (result.equals("reLogin")) {
					passwordView.setText("");
					Toast.makeText(getApplicationContext(), "用户信息变更，请重新登录。",
							Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	@Override
	public void finish() {
		// The broadcast is sent before super.finish on each exit path, since exitActivity and
		// every post-login route go through finish.
		Intent intent = new Intent("com.minonix.iportal.LoginCast");
		sendBroadcast(intent);
		super.finish();
	}

	// YIBAN
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// The SSO result arrives in the new intent; without user data nothing happens.
		YiBanUser user = SSO.parserUserData(intent);
		if (user != null) {
			try {
				// Logs each public String and int field of the user through reflection; other
				// field types are skipped.
				for (Field f : user.getClass().getFields()) {
					if (f.getType().getSimpleName().equals("String"))
						Log.e("field",
								String.format("%s=%s", f.getName(),
										(String) f.get(user)));
					else if (f.getType().getSimpleName().equals("int"))
						Log.e("field",
								String.format("%s=%d", f.getName(),
										f.getInt(user)));

				}
				// The token saved by the SDK is sent with a fixed user name through the same
				// loginRequest as the form; any exception, including from loading the token, is
				// logged and no request is sent.
				Token token = Token.loadToken(this);
				loginRequest("yiban", token.token);
			} catch (Exception e) {
				Log.e("YIBAN_onNewIntent", "Exception" + e.getMessage());
			}
		}
	}

	private void initActionBar() {
		// Back arrow on the left wired to backListener, a centered title and the shared
		// background, then installed through CommonActionBar.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);

		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("登录", Color.TRANSPARENT);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);

		CommonActionBar.getInstance().setActionBar(
				LoginActivity.this,
				actionBarView,
				getResources().getDrawable(
						R.drawable.actionbar_bg_my));
	}

	private void exitActivity() {
		// fromOffline sets MainActivity.showType to 2 before opening MainActivity; a gesture-lock
		// entry opens MainActivity with whatever showType it already has; otherwise the activity
		// just finishes.
		if (isGestureLock || fromOffline) {
			if (fromOffline) {
				MainActivity.showType = 2;
			}
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * CookieSyncManager.createInstance must run before getInstance is used for sync; the cookie
	 * string is stored for the URL and then synced.
	 */
	public void synCookies(Context context, String url, String cookies) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();

		// -- A String value containing the cookies for the URL in the
		// "name=value;[ expires=date;][ domain=domain;][ path=path;][ secure]"
		// form.
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}

	private void getLoginedUserFromNet(final Header[] loginHeaders) {
		RequestParams params = new RequestParams();
		// Posted with empty params.
		SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// "result" equal to "1" means success; any other value logs
								// "reason". A missing key throws JSONException, which the outer
								// catch logs.
								if (response.getString("result").equals("1")) {
									JSONObject obj = response
											.getJSONObject("data");
									String userJson = obj.toString();

									User user = SeuMobileUtil
											.parseUser(userJson);
									// A null parse returns at once, which also skips the userId
									// check and super.onSuccess at the end.
									if (user == null) {
										return;
									}
									// A user without a device id is rejected with a log of both
									// header sets and a toast, and also returns before
									// super.onSuccess.
									if (user.getDevice() == null
											|| user.getDevice().isEmpty()) {
										SeuLogUtil
												.error("loginuserError",
														MessageFormat
																.format("login header[{0}] \n get user [{1}], userjson[{2}]",
																		Arrays.toString(loginHeaders),
																		Arrays.toString(headers),
																		userJson));
										Toast.makeText(
												LoginActivity.this,
												"获取不到用户的设备号", 0)
												.show();
										return;
									}

									String sNoMd5 = SeuMobileUtil
											.getUserSerialNoMd5(LoginActivity.this
													.getApplicationContext());
									// The device id is saved only when no serial is stored yet, so
									// an existing value is never overwritten here.
									if (sNoMd5.length() == 0) {
										SeuMobileUtil
												.setUserSerialNoMd5(
														LoginActivity.this
																.getApplicationContext(),
														user.getDevice());
									}
									// The cached current user is cleared before the new JSON is
									// saved under "login_user".
									SeuMobileUtil.clearCurrentUser();
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistSys("login_user",
													userJson);

									// 重新拉取首页内容
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistSys(
													"NEED_REFRESH_INDEX", true);

									XMPPManager.getInstance().start();
									// 导航订阅号拉取时间归0
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.saveCacheUser(
													SeuMobileUtil.Navigation_Rss_Column_Time,
													0L);

									// Read back after "login_user" is saved; the three calls below
									// run asynchronously and are not awaited before routing.
									userId = SeuMobileUtil
											.getLoginUserId(LoginActivity.this);
									getMsgConfig();
									getGmsgConfig();
									// Must come after the user JSON and serial are stored, since
									// it reads both to build its request.
									saveUserMobile();

									// 首页订阅号拉取时间归0
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.saveCacheUser(
													SeuMobileUtil.Rss_Main_Column_Time,
													0L);
									// 导航订阅号信息清除
									try {
										// The navigation feed table is emptied on every login, not
										// only after a kick, matching the reset of its fetch time
										// above.
										TableUtils
												.clearTable(
														DBHelper.getInstance(
																getApplicationContext())
																.getConnectionSource(),
														NavigationRss.class);
									} catch (SQLException e) {
										e.printStackTrace();
									}

									// When the stored last user differs from the new id, the
									// new-app markers are reset so the previous user's list is not
									// shown.
									long lastUserID = PreferenceUtil
											.getInstance(
													getApplicationContext())
											.queryPersistSysLong(
													"Last_Login_User_Id");
									if (lastUserID != userId) {
										PreferenceUtil
												.getInstance(
														getApplicationContext())
												.savePersistSys(
														"NEW_APPS_NAMES", "");
										PreferenceUtil
												.getInstance(
														getApplicationContext())
												.savePersistSys("NEW_APPS_TIME",
														0L);
										PreferenceUtil
												.getInstance(
														getApplicationContext())
												.savePersistSys("NEW_APPS_IDS",
														"");
									}
									// Set before any routing so the next screen sees the logged-in
									// state.
									MainActivity.isLogin = true;
									if (toClazz != null) {
										// Example: extras isGestureLock true and logBeforeUserId
										// 42, new userId 42: the dialog offers
										// LockRegisterActivity or cancel to toClazz. Same extras
										// with userId 43 go straight to toClazz.
										if (isGestureLock && logBeforeUserId == userId) {
											AlertDialog dialog = new AlertDialog.Builder(
													LoginActivity.this)
													.create();
											dialog.setTitle("设置手势密码");
											dialog.setMessage("旧的手势密码已被清除，是否重新设置？");
											dialog.setButton(
													DialogInterface.BUTTON_POSITIVE,
													"重新设置",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Intent intent = new Intent(
																	LoginActivity.this,
																	LockRegisterActivity.class);
															intent.putExtra("isGestureLock", isGestureLock);
															startActivityForResult(
																	intent,
																	3044);
															// The activity finishes right after starting
															// LockRegisterActivity, without setting a result.
															finish();
														}
													});
											dialog.setButton(
													DialogInterface.BUTTON_NEGATIVE,
													"取消",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															Intent intent = new Intent(
																	LoginActivity.this,
																	toClazz);
															startActivity(intent);
															setResult(RESULT_OK);
															finish();
														}
													});
											dialog.show();
										} else {
											Intent intent = new Intent(
													LoginActivity.this,
													toClazz);
											startActivity(intent);
											setResult(RESULT_OK);
											finish();
										}
									} else {
										// A null, empty or "0" value sends the user to
										// DefaultAppInstallActivity; any other value returns
										// RESULT_OK to the caller, or opens MainActivity with
										// showType 2 when coming from offline.
										String isDefaultLoad = PreferenceUtil
												.getInstance(
														getApplicationContext())
												.queryPersistSysString(
														"Get_Default_App_URL");
										if (isDefaultLoad != null
												&& !isDefaultLoad
														.equals("0")
												&& !isDefaultLoad.equals("")) {
											if (fromOffline) {
												Intent intent = new Intent(
														getApplicationContext(),
														MainActivity.class);
												MainActivity.showType = 2;
												startActivity(intent);
												finish();
											} else {
												setResult(RESULT_OK);
												finish();
											}
										} else {
											Intent intent = new Intent(
													LoginActivity.this,
													DefaultAppInstallActivity.class);
											startActivity(intent);
											setResult(RESULT_OK);
											finish();
										}
									}
								} else {
									SeuLogUtil.error(LoginActivity.this.TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(LoginActivity.this.TAG, "解析json数据失败", e);
							}
						}

						// Reached after a failed result, a JSON error or a full success; userId is
						// still 0 here only if no success has set it yet.
						if (userId == 0) {
							SeuLogUtil
									.error(
											"Login",
											MessageFormat
													.format("login header[{0}] \n get user [{1}]",
															Arrays.toString(loginHeaders),
															Arrays.toString(headers)));
						}

						// Skipped by the early returns above.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private void getMsgConfig() {
		RequestParams params = new RequestParams();
		// Unlike getGmsgConfig and saveUserMobile, this request is sent with the login flag off.
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// The push switch is stored under "exitIsReceiveMsg" and the sound
								// switch under "msgVoiceConfig" as the raw strings from the reply.
								if (response.getString("result").equals("1")) {
									JSONObject obj = response
											.getJSONObject("data");
									String noticeWarn = obj
											.getString("isReceivePushMsg");
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistUser("exitIsReceiveMsg",
													noticeWarn);

									String voiceWarn = obj
											.getString("isVoiceAlert");
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistUser("msgVoiceConfig",
													voiceWarn);
								} else {
									SeuLogUtil.error(
											getApplicationContext()
													.getClass().getName(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(getApplicationContext()
										.getClass().getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void saveUserMobile() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		// Both values are read from what getLoginedUserFromNet stored just before this call.
		params.put("userId", SeuMobileUtil.getLoginUserId(LoginActivity.this
				.getApplicationContext()));
		params.put("mobileId", SeuMobileUtil
				.getUserSerialNoMd5(LoginActivity.this.getApplicationContext()));
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void getGmsgConfig() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Only this request tells the user about a network failure; the other
						// calls here fail without a toast.
						Toast.makeText(getApplicationContext(),
								getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray ary = response
											.getJSONArray("data");
									// Each group's name and notice switch is written to the Cluster
									// table keyed by groupId. A "1" turns it on, and any other value
									// turns it off. A failed row is skipped and the loop goes on.
									if (ary == null)
										return;
									// A missing groupId or config throws JSONException, which ends
									// the loop at the outer catch, so later groups are not
									// written; only a database error skips a single row.
									for (int i = 0; i < ary.length(); i++) {
										JSONObject obj = (JSONObject) ary
												.get(i);
										String id = obj.getString("groupId");
										String openMsg = obj.getJSONObject(
												"config").getString(
												"isEnableGroupNotice");

										Cluster cluster = new Cluster();
										cluster.setBoxId(id);
										cluster.setGroupName(obj.optString("groupName"));
										// Example: isEnableGroupNotice "1" gives toggle 1, while
										// "0" or "true" gives 0.
										cluster.setMsgToggle(openMsg.equals("1") ? 1
												: 0);
										try {
											DBHelper.getInstance(
													getApplicationContext())
													.getClusterDao()
													.createOrUpdate(cluster);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								} else {
									SeuLogUtil.error(LoginActivity.this.TAG, response
											.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(LoginActivity.this.TAG, "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
}
