/*
 * Runs the launch screen. On creation it stores an MD5 of the device serial, runs initialisation,
 * uploads any crash logs from /sdcard/crash/, removes duplicate conversation rows and rechecks
 * login for a stored user; a background task may start XMPP, after which push registration and a
 * visit statistic are sent. The configuration and update chain runs initClientConfig, then
 * checkForUpdate, which either offers a new APK through showDialog or calls noNewVersion; both
 * routes lead to passToPopWindow and then to the popup, guide, main or gesture-lock screen. The
 * shared isTurnAway flag lets the delayed jump skip itself once another path has already left the
 * screen, and the popup ad state lives in persistent preference keys beginning with POPUP_WINDOW_.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 欢迎页
 */
@SuppressLint({ "InflateParams", "SdCardPath" })
public class WelcomeActivity extends BaseActivity {

	// 更新中的进度条
	private ProgressDialog progressDialog = null;
	/** 新版本号 */
	private String newVersion = "";
	/** 更新版本的地址 */
	private String downloadUrl = "";

	// Copy of the persistent "runCreate" flag, read in onCreate before MyInitTask starts; only the
	// value "1" makes the task start XMPP.
	private String runCreate = "";

	// Set to true by every path that shows a blocking dialog or starts another screen, and reset
	// to false before a fresh configuration or update attempt; passRunnable and noNewVersion
	// navigate only while it is false.
	private boolean isTurnAway = false;
	// Taken from the update response's forceUpdate field (1 means true); showDialog then hides the
	// cancel option so the user can only download.
	private boolean forceUpdate = false;

	// Time noNewVersion was reached, compared with openTime to decide whether the splash should be
	// held longer.
	private long closeTime = 0;
	// Set in onCreate after InitUtil has run, so it marks the start of the visible splash time.
	private long openTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String mobileId = SeuMobileUtil.getUserSerialNo(WelcomeActivity.this);
		// The stored serial is the hashed one; startJPush and saveUserMobileStatistic read it back
		// as the push alias and the mobileId parameter.
		mobileId = MdUtil.MD5_key(mobileId);
		SeuMobileUtil.setUserSerialNoMd5(WelcomeActivity.this, mobileId);

		new InitUtil(this).init();
		openTime = System.currentTimeMillis();

		// Read here on the main thread so the background task only has to compare the cached
		// value.
		runCreate = PreferenceUtil.getInstance(WelcomeActivity.this).queryPersistSysString("runCreate");

		MyInitTask task = new MyInitTask();
		task.execute();

		// 保存日志
		this.saveErrorLogs();

		// 删除重复会话
		try {
			// For each (userId, targetId) pair, only the row with the highest id is kept; for
			// example, if ids 3 and 7 share a pair, row 3 is deleted.
			DBHelper.getInstance(getApplicationContext()).getConversationDao()
					.executeRaw("delete from t_m_conversation where id not in (select max(id) from t_m_conversation t group by t.userId,t.targetId);");// 删除多余会话
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		User user = SeuMobileUtil.getCurrentUser();
		// Auth is only rechecked when a user is already stored locally; a fresh install skips it.
		if (user != null) {
			LoginService.getInstance().checkAuth(null);
		}

	}

	// Does the optional XMPP start off the main thread, then uses onPostExecute, which runs on the
	// UI thread, to register push and report the visit, so both happen after XMPP has started.
	private class MyInitTask extends AsyncTask<Object, Integer, String> {

		@Override
		protected String doInBackground(Object... params) {

			if (runCreate != null && runCreate.equals("1")) {

				// Resetting the flag to "0" after starting means XMPP is started here only once
				// per time the flag is set to "1".
				XMPPManager.getInstance().start();

				PreferenceUtil.getInstance(WelcomeActivity.this.getApplicationContext()).savePersistSys("runCreate",
						"0");
			}

			return "";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			// 集成极光推送
			startJPush(getApplicationContext());

			// 记录用户访问统计
			saveUserMobileStatistic();

			super.onPostExecute(result);
		}

	}

	// Public and static, so other screens can register push with any Context; the alias is the MD5
	// serial that onCreate stored, so it must run after that value has been saved.
	public static void startJPush(Context context) {
		JPushInterface.setDebugMode(true);
		JPushInterface.init(context);

		// 设置 alias 别名
		String s = SeuMobileUtil.getUserSerialNoMd5(context);
		JPushInterface.setAlias(context, s, null);
	}

	/**
	 * 保存用户访问统计
	 */
	private void saveUserMobileStatistic() {
		RequestParams params = new RequestParams();
		String url = Urls.Save_Vistit_Statistic_URL;
		long userId = SeuMobileUtil.getLoginUserId(getApplicationContext());

		String mobileId = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());

		String screenSize = SeuMobileUtil.getScreenSize(getApplicationContext());

		ConnectivityManager connectionManager = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

		String netType = "";
		// With no active network, getActiveNetworkInfo returns null and netType is sent as an
		// empty string.
		if (networkInfo != null) {
			netType = networkInfo.getTypeName();
		}

		params.put("userId", userId);
		params.put("mobileId", mobileId);
		params.put("netType", netType);
		params.put("mobileType", "android");
		params.put("screenSize", screenSize);
		params.put("clientVersion", "1.0");
		// The reply is passed to the base handler only; a failed statistic post does not change
		// navigation.
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 保存错误日志
	 */
	private void saveErrorLogs() {
		File file = new File("/sdcard/crash/");
		File[] files = file.listFiles();
		String totalString = "";
		// A missing or unreadable directory makes listFiles return null, so that case is treated
		// the same as an empty folder.
		if (files == null || files.length == 0) {
			return;
		} else {
			for (File f : files) {
				// All crash files are joined into a single "remark" string and sent in one
				// request, with no separator between files.
				totalString += FileUtil.read(f);
			}
			RequestParams params = new RequestParams();
			String url = Urls.SaveErrorLog_URL;
			params.put("remark", totalString);
			SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {
							// Files are deleted only when the server answers result "1"; any other
							// reply keeps them so they are sent again on a later launch.
							if (response.getString("result").equals("1")) {
								File file = new File("/sdcard/crash/");
								File[] files = file.listFiles();
								for (File f : files) {
									if (f.exists()) {// 判断是否存在
										f.delete();
									}
								}
							} else {
								SeuLogUtil.error(WelcomeActivity.this.TAG, response.getString("reason"));
							}

						} catch (JSONException e) {
							SeuLogUtil.error(WelcomeActivity.this.TAG, "解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}

	/**
	 * 初始化、配置
	 */
	private void initClientConfig() {

		long getDefaultDiteFromNet = PreferenceUtil.getInstance(WelcomeActivity.this).queryCacheSysLong(
				"getDefaultDiteFromNet");
		// Uses a window of 4 * 60 = 240 minutes against the last successful fetch time; inside it,
		// the configuration fetch is skipped and the flow goes straight to the update check.
		if (DateUtil.isInMinutes(getDefaultDiteFromNet, System.currentTimeMillis(), 4 * 60)) {
			isTurnAway = false;
			checkForUpdate();
		} else {
			// 从服务器请求配置信息
			RequestParams params = new RequestParams();
			params.put("version", "1.0");

			SeuHttpClient.getShortClient().post(Urls.URL_APP_INITCONFIG, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					// 配置加载失败
					showInitConfigError();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {

							if (response.getString("result").equals("1")) {
								// firstGetClientConfig marks that a configuration has been stored
								// at least once, which lets showInitConfigError fall back to it
								// later instead of blocking startup.
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("firstGetClientConfig",
										"1");
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
										"getDefaultDiteFromNet", System.currentTimeMillis());
								JSONObject data = response.getJSONObject("data");
								SeuMobileUtil.analyzeClientConfig(getApplicationContext(), data);

								checkForUpdate();
							} else {
								// 配置加载失败
								SeuLogUtil.error(WelcomeActivity.this.TAG, response.getString("reason"));
								showInitConfigError();
							}

						} catch (JSONException e) {

							// 配置加载失败
							SeuLogUtil.error(WelcomeActivity.this.TAG, "解析json数据失败", e);
							showInitConfigError();
						}
					}
					// A null response skips every branch above, so neither checkForUpdate nor the
					// error dialog runs and the screen stays until something else moves it on.
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}

	/**
	 * 检测更新
	 */
	private void checkForUpdate() {
		// The key holds the time of the last check that found no update; 0 forces a new check.
		long CheckForUpdateTime = PreferenceUtil.getInstance(WelcomeActivity.this).queryCacheSysLong(
				"CheckForUpdateTime21.1");

		// A 120-minute window: a check that found nothing within the last two hours is not
		// repeated and startup continues at once.
		if (DateUtil.isInMinutes(CheckForUpdateTime, System.currentTimeMillis(), 120)) {
			noNewVersion();
		} else {
			RequestParams params = new RequestParams();
			params.put("version", "1.0");

			SeuHttpClient.getShortClient().post(Urls.CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					noNewVersion();
					// sudy_version is kept at "1" only while an update has been offered; each
					// outcome without an update resets it to "0".
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

					if (response != null) {
						try {

							if (response.getString("result").equals("1")) {
								if (response.has("data")) {
									JSONObject obj = response.getJSONObject("data");
									// getJSONObject throws if popupBox is missing, and the catch
									// below then treats the whole reply as having no new version.
									JSONObject pop = obj.getJSONObject("popupBox");
									saveForAd(pop);// 保存广告

									String version = obj.getString("version");
									// getString gives the text form of the field, so an object
									// such as {"newVersion":...} passes, while an empty string or
									// JSON null ("null", four characters) counts as no new
									// version.
									if (version != null && version.length() > 4) {
										isTurnAway = true;
										// The timestamp is cleared so the next launch checks again
										// instead of using the two-hour skip while an update is
										// still pending.
										PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
												"CheckForUpdateTime21.1", 0L);

										JSONObject data = obj.getJSONObject("version");
										if (data != null) {
											downloadUrl = data.getString("downloadUrl");
											newVersion = data.getString("newVersion");
											String versionContent = data.getString("versionContent");

											if (data.has("forceUpdate")) {
												forceUpdate = data.getInt("forceUpdate") == 1 ? true : false;
											}

											PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
													"sudy_version", "1");
											// This branch does not call noNewVersion; navigation
											// then depends on the user's choice in the dialog.
											showDialog(versionContent);

										}
									} else {
										PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
												"CheckForUpdateTime21.1", System.currentTimeMillis());
										noNewVersion();
										PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
												"sudy_version", "0");
									}
								}
							} else {
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
										"CheckForUpdateTime21.1", System.currentTimeMillis());

								SeuLogUtil.error(WelcomeActivity.this.TAG, response.getString("reason"));
								noNewVersion();
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
							}
						} catch (JSONException e) {
							SeuLogUtil.error(WelcomeActivity.this.TAG, "解析json数据失败", e);
							noNewVersion();
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
						}
					}
					super.onSuccess(statusCode, headers, response);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

			});
		}
	}

	// Stores the popup ad described by obj under keys suffixed with its id, and tracks how many
	// showings remain; when obj has no id, any stored ad is cleared.
	private void saveForAd(JSONObject obj) {
		try {
			String currId = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
					"POPUP_WINDOW_ID");
			if (obj.has("id")) {
				String id = obj.get("id").toString();

				String url = obj.getString("url");
				String type = obj.getString("disappearType");
				int time = obj.getInt("showTime");
				int count = obj.getInt("showCount");

				String title = "";
				if (obj.has("title")) {
					title = obj.getString("title");
				}

				// The same ad as before: the remaining count is the server count minus the
				// showings already recorded. For example, count 5 and already 2 stores 3, while
				// already 5 or more stores "" and passToPopWindow then skips the popup.
				if (currId.equals(id)) {
					String alreadyCount = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
							"POPUP_WINDOW_ALREADY_COUNT_" + id);
					// The already-shown value is parsed as an int, so it must hold a number
					// whenever the id matches the stored one.
					int tempCount = Integer.parseInt(alreadyCount);

					// A server count of 0 is stored as "0"; because that string is not empty,
					// passToPopWindow still shows the popup.
					if (count == 0) {
						PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_COUNT_" + id,
								count + "");
					} else {
						if (tempCount < count) {
							count = count - tempCount;
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
									"POPUP_WINDOW_COUNT_" + id, count + "");
						} else {
							PreferenceUtil.getInstance(getApplicationContext())
									.savePersistSys("POPUP_WINDOW_COUNT_" + id, "");
						}
					}
				} else {
					// A new ad id starts with the full count from the server.
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_COUNT_" + id,
							count + "");
				}

				// The current id is saved last, so the next call compares against this ad.
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_ID", id);
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_URL_" + id, url);
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_TYPE_" + id, type);
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_TIME_" + id,
						time + "");
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_TITLE_" + id,
						title + "");
			} else {
				// Every key of the previous ad is blanked, including its already-shown counter, so
				// a later ad that reuses that id starts from scratch.
				if (currId.length() > 0) {
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_ID", "");
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_URL_" + currId, "");
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_TYPE_" + currId, "");
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_TIME_" + currId, "");
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_COUNT_" + currId,
							"");
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("POPUP_WINDOW_TITLE_" + currId,
							"");
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
							"POPUP_WINDOW_ALREADY_COUNT_" + currId, "");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Claims navigation first, so a pending passRunnable cannot fire afterwards. The popup is
	// chosen only when an ad id is stored and its remaining count is not empty; first-time users
	// (noNeedGuide1.0 not "1") get the guide screen instead.
	private void passToPopWindow() {
		isTurnAway = true;
		String currId = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("POPUP_WINDOW_ID");
		if (currId.length() > 0) {
			String count = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
					"POPUP_WINDOW_COUNT_" + currId);
			if (count.length() > 0) {
				String noNeedGuide = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
						"noNeedGuide1.0");
				if (noNeedGuide != null && noNeedGuide.equals("1")) {
					Intent intent = new Intent(WelcomeActivity.this, PopWindowActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
					startActivity(intent);
				}
				finish();
			} else {
				passToMainActivity();
			}
		} else {
			passToMainActivity();
		}
	}

	/**
	 * 配置加载失败,显示提示
	 */
	private void showInitConfigError() {
		// Claimed before deciding, so a pending delayed jump cannot leave while the error dialog
		// is open.
		isTurnAway = true;
		String firstGetClientConfig = PreferenceUtil.getInstance(WelcomeActivity.this).queryCacheSysString(
				"firstGetClientConfig");
		// Once any configuration has been saved, a failed fetch falls back to it: the flag is
		// released and the update check continues.
		if (firstGetClientConfig != null && firstGetClientConfig.length() > 0) {
			isTurnAway = false;
			checkForUpdate();

		} else {

			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			final AlertDialog dialog = b.create();
			View view = LayoutInflater.from(this).inflate(R.layout.activity_custom_dialog, null);

			TextView contentView = (TextView) view.findViewById(R.id.dialog_content);
			TextView option1View = (TextView) view.findViewById(R.id.dialog_but1);
			TextView option2View = (TextView) view.findViewById(R.id.dialog_but2);
			TextView titleView = (TextView) view.findViewById(R.id.dialog_tip);
			option2View.setBackgroundResource(R.drawable.item_click_custom_dialog_r);

			titleView.setText("提示");
			option1View.setText("取消");
			option2View.setText("重试");

			String title = "初始化失败,是否重试?";
			contentView.setText(title);

			option1View.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Cancelling closes the launch screen without entering the app.
					finish();
				}
			});
			option2View.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					isTurnAway = false;
					// Retry restarts the whole configuration fetch, which goes back through the
					// cached-window check.
					initClientConfig();
				}
			});
			dialog.setView(view);
			dialog.setCancelable(false);
			// Showing a dialog on an activity that is finishing would fail, so the dialog is shown
			// only while the activity is still active.
			if (!isFinishing()) {
				dialog.show();
			}
		}
	}

	/**
	 * 显示更新提示
	 * 
	 * @param str 版本更新内容
	 */
	private void showDialog(String str) {

		final AlertDialog.Builder b = new AlertDialog.Builder(this);
		final AlertDialog dialog = b.create();
		View view = LayoutInflater.from(this).inflate(R.layout.activity_custom_dialog, null);

		TextView contentView = (TextView) view.findViewById(R.id.dialog_content);
		TextView option1View = (TextView) view.findViewById(R.id.dialog_but1);
		TextView option2View = (TextView) view.findViewById(R.id.dialog_but2);
		View v = view.findViewById(R.id.dialog_spec);
		// Only forced updates hide the first option and the dialog_spec view and switch the second
		// option's background, which leaves download as the only choice.
		if (forceUpdate) {
			option1View.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			option2View.setBackgroundResource(R.drawable.item_click_custom_dialog_a);
		} else {
			option1View.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
			option2View.setBackgroundResource(R.drawable.item_click_custom_dialog_r);
		}

		// newVersion is the field that checkForUpdate filled just before calling this method.
		String title = "最新版本：" + newVersion + "\r\n" + str;
		contentView.setText(title);

		option1View.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Declining the update continues into the app through the popup and guide route.
				passToPopWindow();
			}
		});
		option2View.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Always the same fixed path, so a new download overwrites any earlier file; the
				// parent folder is created first so the file handler can write to it.
				String path = "/sdcard/com.minonix.iportal/apkseu_mobile.apk";
				File f = new File(path);
				File aFolder = f.getParentFile();
				if (!aFolder.exists()) {
					aFolder.mkdirs();
				}
				downloadApk(downloadUrl, f);
			}
		});
		dialog.setView(view);
		dialog.setCancelable(false);
		if (!isFinishing()) {
			dialog.show();
		}
	}

	// 延时后若尚未跳转则进入弹窗页
	private Runnable passRunnable = new Runnable() {
		public void run() {
			if (!isTurnAway) {
				passToPopWindow();
			}
		}
	};

	/**
	 * 没有新版本
	 */
	private void noNewVersion() {
		closeTime = System.currentTimeMillis();
		// If the check finished within one second of openTime, the jump is delayed 2000 ms so the
		// splash stays visible; passRunnable checks isTurnAway again when it fires.
		if (DateUtil.isInSeconds(openTime, closeTime, 1)) {
			Handler handler = new Handler();
			handler.postDelayed(passRunnable, 2000);
		} else {
			if (!isTurnAway) {
				passToPopWindow();
			}
		}
	}

	/**
	 * 跳转到主页面，开启手势锁时跳转到手势解锁页
	 */
	private void passToMainActivity() {
		// Also marks the screen as left, for any jump still pending.
		isTurnAway = true;
		long userID = SeuMobileUtil.getLoginUserId(getApplicationContext());
		int lockPD = 0;
		if (userID != 0) {
			String lockJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
					"gestureLock" + userID);
			// Entries of zero or one character are skipped; for example, {"openClose":"1"} gives
			// lockPD 1, which opens the gesture unlock screen.
			if (lockJson != null && lockJson.length() > 1) {

				try {
					JSONObject jsonObj = new JSONObject(lockJson);
					lockPD = Integer.parseInt(jsonObj.get("openClose").toString().trim());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

		if (lockPD == 1) {
			Intent intent = new Intent(WelcomeActivity.this, LockLoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	// 下载APK
	private void downloadApk(String netPath, File f) {

		RequestParams params = new RequestParams();
		// The request starts before progressDialog is created; the callbacks only use that field
		// after the request has begun, by which time this method has assigned it.
		final RequestHandle handle = SeuHttpClient.getClient().get(netPath, params,
				new SudyFileHttpResponseHandler(f) {

					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onProgress(int bytesWritten, int totalSize) {

						// Sizes are shown in kilobytes using integer division; for example, 512000
						// of 2048000 bytes shows 500 of 2000.
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						progressDialog.setMax(totalSize / 1024);
						progressDialog.setProgress(bytesWritten / 1024);
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						progressDialog.dismiss();
						if (file.exists()) {
							// The downloaded file is installed only if isSignedLikeThisApp accepts
							// it; otherwise it is deleted and a log entry is written.
							if (isSignedLikeThisApp(file)) {
								openApk(file);
							} else {
								SeuLogUtil.error(WelcomeActivity.this.TAG, "安装包签名与当前应用不一致");
								file.delete();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
						progressDialog.dismiss();
						// 下载失败后继续进入应用
						passToPopWindow();
					}
				});

		// Cancelling with the back key stops the transfer through its handle and then continues
		// into the app as if the update had been declined.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getResources().getString(R.string.download_tips));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SeuHttpClient.getClient().cancel(handle);
				// 取消下载后继续进入应用
				passToPopWindow();
			}
		});
		progressDialog.show();
	}

	/**
	 * 安装包的包名和签名是否与当前应用一致
	 * 
	 * @param file 下载的安装包
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		// Reads the package name and signatures from the archive; a file that is not a valid
		// package, has no signatures or has another package name is rejected before the installed
		// app is queried.
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature lists element by element in order, so both the
			// count and the order must match.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开APK
	 * 
	 * @param file 下载的安装包
	 */
	private void openApk(File file) {
		// The pending-update marker is cleared before the installer opens, whatever the user then
		// chooses there.
		PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
		// 安装
		Intent intent = new Intent();
		// The new-task flag lets the system installer start as its own task; the file URI and the
		// APK MIME type select the package installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
}
