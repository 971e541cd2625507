/*
 * Runs the app's welcome screen. init sets the layout, reads persisted flags, fires the
 * client-config request and schedules guideRunnable, which either opens the guide or calls
 * upgradeAdvert. The request stores its outcome as the persisted Init_Net_Config_Tag (0 while
 * pending, 1 on success, 2 on any failure) and posts an InitClientConfigEvent on the bus.
 * upgradeAdvert reads that tag to choose between the upgrade/advert path, a waiting dialog, a
 * retry dialog or entering directly. The upgrade dialog either continues to the advert popup or
 * main screen, or downloads and installs a new APK. Every step treats context as an Activity and
 * finishes it after starting the next screen.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.GuideActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.PopWindowActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.InitClientConfigEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.mobile.init.core.Upgrader;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化操作,与用户无关的内容
 */
public class InitUtil {
	/**
	 * The screen this helper drives. It is cast to Activity for finish and isFinishing and to
	 * SherlockFragmentActivity in initLogoView, so any other kind of Context fails with
	 * ClassCastException.
	 */
	public Context context;
	/**
	 * Read from persisted preferences in init and set to true only after a successful config
	 * response. While false, the request sends isFirst=1 and upgradeAdvert waits or offers a retry
	 * instead of entering the app.
	 */
	public boolean Enter_App_Tag = false;
	/**
	 * Delay in milliseconds before guideRunnable runs.
	 */
	public final long SLEEP_TIME = 3000;

	/**
	 * Copy of the persisted config outcome taken in upgradeAdvert: 0 is written when a request
	 * starts, 1 after result "1", 2 after any failure.
	 */
	public long Init_Net_Config_Tag = 0;

	/**
	 * True once a stored upgrade JSON parsed completely; the update dialog's buttons then own the
	 * next navigation step.
	 */
	public boolean Has_Upgrade_Tag = false;
	/**
	 * Set only by saveForAd when the stored ad JSON has an id; it routes navigation through
	 * passToPopWindow instead of straight to the main screen.
	 */
	public boolean Has_Advert_Tag = false;
	public String TAG = this.toString();

	/**
	 * 构造
	 * 
	 * @param context
	 */
	public InitUtil(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Enter_App_Tag must be loaded before initClientConfig, because the request's isFirst
	 * parameter depends on it. new Handler() binds to the calling thread's Looper, so this must
	 * run on the UI thread.
	 */
	public void init() {
		Enter_App_Tag = PreferenceUtil.getInstance(context)
				.queryPersistSysBoolean("Enter_App_Tag");
		Upgrader.init(context);
		initLogoView(context);
		initClientConfig();
		// 睡眠3秒跳转或者更新提示页面
		new Handler().postDelayed(guideRunnable, SLEEP_TIME);
	}

	/**
	 * 检查是否有广告等需要检测更新内容，如果有就进行处理，处理完成后进入主程序
	 */
	public void upgradeAdvertAgent() {
		// A non-empty stored upgrade JSON means an update should be offered; empty or null takes
		// the no-upgrade branch below.
		String upgradeJSON = PreferenceUtil.getInstance(context)
				.queryPersistSysString("upgrade_json");
		if (upgradeJSON != null && upgradeJSON.length() > 0) {
			JSONObject jsonUpgradeObj;
			try {
				jsonUpgradeObj = new JSONObject(upgradeJSON);
				// 重置检查升级的时间
				PreferenceUtil.getInstance(context).saveCacheSys(
						"CheckForUpdateTime21.1", 0l);
				if (jsonUpgradeObj != null) {
					// A missing downloadUrl, newVersion or versionContent throws into the catch,
					// so no dialog appears, Has_Upgrade_Tag stays false and the flow continues to
					// the advert or main screen.
					downloadUrl = jsonUpgradeObj.getString("downloadUrl");
					newVersion = jsonUpgradeObj.getString("newVersion");
					String versionContent = jsonUpgradeObj
							.getString("versionContent");
					// forceUpdate changes only when the key is present: 1 gives true, any other
					// number gives false, and an absent key keeps the earlier value.
					if (jsonUpgradeObj.has("forceUpdate")) {
						forceUpdate = (jsonUpgradeObj.getInt("forceUpdate") == 1 ? true
								: false);
					}
					// Marks an upgrade as pending; openApk writes "0" back once installation
					// starts.
					PreferenceUtil.getInstance(context).savePersistSys(
							"sudy_version", "1");
					showDialog(versionContent);
				}
				Has_Upgrade_Tag = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Has_Upgrade_Tag = false;
			// 记录检查升级的时间
			PreferenceUtil.getInstance(context).saveCacheSys(
					"CheckForUpdateTime21.1", System.currentTimeMillis());
			PreferenceUtil.getInstance(context).savePersistSys("sudy_version",
					"0");
		}

		// 处理广告信息
		String advertJSON = PreferenceUtil.getInstance(context)
				.queryPersistSysString("ad_json");
		// Ads are parsed even when an upgrade dialog is showing, so Has_Advert_Tag is already set
		// when the dialog's continue button checks it.
		if (advertJSON != null && advertJSON.length() > 0) {
			JSONObject jsonAdObj;
			try {
				jsonAdObj = new JSONObject(advertJSON);
				saveForAd(jsonAdObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Without an upgrade, the screen leaves after a further 2000 ms, to the popup when an ad
		// was stored and otherwise to the main screen.
		if (Has_Upgrade_Tag) {
			// 升级提示已显示，由其按钮继续
		} else if (Has_Advert_Tag) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					passToPopWindow();
				}
			}, 2000);
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					passToMainActivity();
				}
			}, 2000);
		}

	}

	/**
	 * 显示更新提示
	 * 
	 * @param versionContent
	 */
	@SuppressLint("InflateParams")
	private void showDialog(String versionContent) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// The dialog is created before its view is set so the final reference can be captured by
		// both click listeners below.
		final AlertDialog dialog = dialogBuilder.create();
		View view = LayoutInflater.from(context).inflate(
				R.layout.activity_custom_dialog, null);
		TextView contentView = (TextView) view
				.findViewById(R.id.dialog_content);
		TextView option1View = (TextView) view.findViewById(R.id.dialog_but1);
		TextView option2View = (TextView) view.findViewById(R.id.dialog_but2);
		View v = (View) view.findViewById(R.id.dialog_spec);

		// A forced update hides the continue button and its divider, leaving only the download
		// button, so the user cannot skip the update.
		if (forceUpdate) {
			option1View.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
			option2View
					.setBackgroundResource(R.drawable.item_click_custom_dialog_a);
		} else {
			option1View.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
			option2View
					.setBackgroundResource(R.drawable.item_click_custom_dialog_r);
		}
		String title = "最新版本：" + newVersion + "\r\n" + versionContent;
		contentView.setText(title);
		// Continue skips the update and follows the same advert-or-main choice as
		// upgradeAdvertAgent.
		option1View.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
				if (Has_Advert_Tag) {
					passToPopWindow();
				} else {
					passToMainActivity();
				}
			}
		});
		option2View.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
				// The APK goes to the app's private files directory under a fixed name; the
				// directory is created if absent before the download handler writes to it.
				File f = new File(context.getFilesDir(), "apkseu_mobile.apk");
				File dir = f.getParentFile();// 解读父目录
				if (!dir.exists()) {
					dir.mkdirs();
				}
				downloadApk(downloadUrl, f);
			}
		});

		dialog.setView(view);
		dialog.setCancelable(false);
		// Showing a dialog on a finishing Activity fails for lack of a valid window, so the dialog
		// is skipped in that case.
		if (!((Activity) context).isFinishing())
			dialog.show();
	}

	/**
	 * 检查是否有广告需要展示,没有广告或者没有剩余展示次数，就进入主页面
	 */
	private void passToPopWindow() {
		// The count key holds remaining showings as written by saveForAd: "" means none are left,
		// while any other value, including "0" for unlimited, opens PopWindowActivity.
		String currId = PreferenceUtil.getInstance(context)
				.queryPersistSysString("POPUP_WINDOW_ID");
		if (currId.length() > 0) {
			String count = PreferenceUtil.getInstance(context)
					.queryPersistSysString(
							"POPUP_WINDOW_COUNT_" + currId);
			if (count.length() > 0) {
				Intent intent = new Intent(context, PopWindowActivity.class);
				context.startActivity(intent);
				((Activity) context).finish();
			} else {
				passToMainActivity();
			}
		} else {
			passToMainActivity();
		}
	}

	/**
	 * 根据initClientConfig的联网结果，进行升级提示以及广告弹出
	 */
	public void upgradeAdvert() {
		// The tag read here may come from an earlier launch when initClientConfig skipped its
		// request inside the 240-minute window.
		Init_Net_Config_Tag = PreferenceUtil.getInstance(context)
				.queryPersistSysLong("Init_Net_Config_Tag");
		if (Init_Net_Config_Tag == 1L) {
			upgradeAdvertAgent();
		} else if (Init_Net_Config_Tag == 0L) {
			if (!Enter_App_Tag) {
				// Tag 0 means the request is still pending. On a first launch a progress dialog is
				// kept in progressDialog, so the request callbacks and passToMainActivity can
				// dismiss it; returning users enter at once.
				progressDialog = CommonProgressDialog
						.createLoginProgressDialog((Activity) context,
								progressDialog);
			} else {
				passToMainActivity();
			}
		} else {
			if (!Enter_App_Tag) {
				// Any tag other than 0 or 1 is treated as failure; only first launches, which have
				// no usable config, are asked to retry.
				alertDialogLoadFaliedTip();
			} else {
				passToMainActivity();
			}
		}

	}

	/**
	 * Uses the parameter, not the field, although init passes the same object.
	 */
	public void initLogoView(Context context) {
		((SherlockFragmentActivity) context)
				.setContentView(R.layout.activity_welcome);
	}

	/**
	 * 对用户进行必要的提示操作，网络加载失败提示
	 */
	@SuppressLint("InflateParams")
	public void alertDialogLoadFaliedTip() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		final AlertDialog dialog = dialogBuilder.create();
		View view = LayoutInflater.from(context).inflate(
				R.layout.activity_custom_dialog, null);
		TextView contentView = (TextView) view
				.findViewById(R.id.dialog_content);
		TextView option1View = (TextView) view.findViewById(R.id.dialog_but1);
		TextView option2View = (TextView) view.findViewById(R.id.dialog_but2);
		TextView titleView = (TextView) view.findViewById(R.id.dialog_tip);
		option2View
				.setBackgroundResource(R.drawable.item_click_custom_dialog_r);
		titleView.setText("提示");
		option1View.setText("取消");
		option2View.setText("重试");
		String title = "初始化失败,是否重试?";
		contentView.setText(title);
		// Cancel closes the welcome screen; Retry only calls initClientConfig again, which sends
		// nothing if the 240-minute check says a recent success exists.
		option1View.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
				((Activity) context).finish();
			}
		});
		option2View.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
				initClientConfig();
			}
		});

		dialog.setView(view);
		dialog.setCancelable(false);
		if (!((Activity) context).isFinishing())
			dialog.show();
	}

	/**
	 * 联网获取客户端初始化配置
	 */

	private void initClientConfig() {
		// Only a successful response refreshes this timestamp, so failed attempts never delay the
		// next try.
		long lastTime = PreferenceUtil.getInstance(context).queryCacheSysLong(
				"getDefaultDiteFromNet");
		long currentTime = System.currentTimeMillis();

		if (!DateUtil.isInMinutes(lastTime, currentTime, 240)) {// 如果上次执行初始化的操作时间距当前时间不足4小时就不执行
			// Written before the asynchronous post, so an upgradeAdvert call made before any
			// response sees the pending state.
			PreferenceUtil.getInstance(context).savePersistSys(
					"Init_Net_Config_Tag", 0L);
			RequestParams params = new RequestParams();
			params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(context));
			params.put("version", "1.0");
			params.put("clientType", "android");
			// 1 until a successful response has stored Enter_App_Tag as true.
			params.put("isFirst", !Enter_App_Tag ? 1 : 0);
			params.put("os", SeuMobileUtil.getPhoneRelease());// ANDROID版本号
			params.put("mobileType", SeuMobileUtil.getPhoneModel());// 移动机器类型
			SeuHttpClient.getShortClient().post(Urls.URL_APP_INITCONFIG,
					params, new SudyJsonHttpResponseHandler() {

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							// Every outcome other than result "1" stores 2 and still posts the
							// event, so listeners hear from each request at least once.
							PreferenceUtil.getInstance(context)
									.savePersistSys("Init_Net_Config_Tag",
											2L);
							InitClientConfigEvent event = new InitClientConfigEvent(
									"ok");
							BusProvider.getInstance().post(event);

							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							// The waiting dialog is dismissed first, whatever the response holds.
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							if (response != null) {

								try {
									// result is compared as a string. The success event is posted
									// before data is parsed, so if getJSONObject("data") throws,
									// the catch overwrites the tag with 2 and posts a second
									// event.
									if (response.getString("result").equals("1")) {
										// 能通网络
										PreferenceUtil
												.getInstance(context)
												.savePersistSys(
														"Init_Net_Config_Tag",
														1L);
										// 请求成功给MainActivity发送信息
										InitClientConfigEvent event = new InitClientConfigEvent(
												"ok");
										BusProvider.getInstance().post(event);

										// 记录为已经进入过应用
										PreferenceUtil.getInstance(context)
												.savePersistSys(
														"Enter_App_Tag", true);
										// 存储更新时间
										PreferenceUtil
												.getInstance(context)
												.saveCacheSys(
														"getDefaultDiteFromNet",
														System.currentTimeMillis());

										JSONObject jsonDataObject = response
												.getJSONObject("data");
										SeuMobileUtil.analyzeClientConfig(
												context, jsonDataObject);
									} else {
										SeuLogUtil.error(TAG,
												response.getString("reason"));
										// 请求失败也给MainActivity发信息
										PreferenceUtil
												.getInstance(context)
												.savePersistSys(
														"Init_Net_Config_Tag",
														2L);
										InitClientConfigEvent event = new InitClientConfigEvent(
												"ok");
										BusProvider.getInstance().post(event);
									}
								} catch (JSONException e) {
									SeuLogUtil.error(TAG, "解析json数据失败", e);
									// 解析失败也给MainActivity发信息
									PreferenceUtil.getInstance(context)
											.savePersistSys(
													"Init_Net_Config_Tag",
													2L);
									InitClientConfigEvent event = new InitClientConfigEvent(
											"ok");
									BusProvider.getInstance().post(event);
								}
							} else {
								// json请求失败也给MainActivity发消息
								PreferenceUtil.getInstance(context)
										.savePersistSys("Init_Net_Config_Tag",
												2L);
								InitClientConfigEvent event = new InitClientConfigEvent(
										"ok");
								BusProvider.getInstance().post(event);
							}
							// The parent handler is called only after the tag has been stored and
							// the event posted.
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

					});
		}
	}

	/*
	 * 跳转函数
	 */
	public void passToMainActivity() {
		// Marks the guide as seen, so guideRunnable calls upgradeAdvert on later launches instead
		// of opening GuideActivity.
		PreferenceUtil.getInstance(context).savePersistSys("noNeedGuide1.0",
				"1");
		// A userID of 0 means no logged-in user, so the gesture-lock lookup is skipped and lockPD
		// stays 0.
		long userID = SeuMobileUtil.getLoginUserId(context);
		int lockPD = 0;// 1为打开手势密码，0为关闭
		if (userID != 0) {
			String lockJson = PreferenceUtil.getInstance(context)
					.queryPersistSysString("gestureLock" + userID);
			// lockPD becomes 1 only when the stored lock JSON's openClose parses to 1; a
			// JSONException leaves it at 0.
			if (null != lockJson && lockJson.length() > 1) {
				JSONObject lockJSONObject;
				try {
					lockJSONObject = new JSONObject(lockJson);
					lockPD = Integer.parseInt(lockJSONObject.get("openClose")
							.toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Dismisses the waiting or download dialog before the welcome Activity finishes.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// An enabled gesture lock opens LockLoginActivity, otherwise MainActivity; either way the
		// welcome screen is finished.
		if (lockPD == 1) {// 打开手势密码
			
			Intent intent = new Intent(context, LockLoginActivity.class);
			context.startActivity(intent);
			((Activity) context).finish();
		} else {
			Intent intent = new Intent(context, MainActivity.class);
			context.startActivity(intent);
			((Activity) context).finish();
		}
	}

	/**
	 * 处理是否显示广告
	 * 
	 * @param jsonAdObj
	 */
	private void saveForAd(JSONObject jsonAdObj) {
		// Example: the same id is stored, showCount is 5 and the already-shown count is 2, so
		// POPUP_WINDOW_COUNT_ becomes "3"; if 5 were already shown it becomes "", meaning none
		// left; showCount 0 stores "0" for unlimited. A new id stores the full showCount.
		try {
			String currId = "";
			String url = "";
			String type = "";
			int time = 0;
			int count = 0;

			currId = PreferenceUtil.getInstance(context).queryPersistSysString(
					"POPUP_WINDOW_ID");
			if (jsonAdObj.has("id")) {
				Has_Advert_Tag = true;
				String id = jsonAdObj.get("id").toString();// 广告id
				url = jsonAdObj.getString("url");// popup广告地址
				type = jsonAdObj.getString("disappearType");// auto
															// 自动消失,manual为手动消失
				time = jsonAdObj.getInt("showTime");// 出现显示时间
				count = jsonAdObj.getInt("showCount");// 显示总次数,0为永远显示，否则按数字计算
				String title = "";
				if (jsonAdObj.has("title")) {
					title = jsonAdObj.getString("title");// 广告标题
				}
				if (currId.equals(id)) {
					String alreadyCount = PreferenceUtil.getInstance(context)
							.queryPersistSysString(
									"POPUP_WINDOW_ALREADY_COUNT_" + id);
					int tempCount = 0;
					if (alreadyCount != null && alreadyCount.trim().length() > 0) {
						tempCount = Integer.parseInt(alreadyCount);
					}
					if (count == 0) {// 永远出现
						PreferenceUtil.getInstance(context).savePersistSys(
								"POPUP_WINDOW_COUNT_" + id,
								count + "");
					} else {
						if (tempCount < count) {// 已展示次数小于总显示次数
							count = count - tempCount;// 剩余可显示次数
							PreferenceUtil.getInstance(context).savePersistSys(
									"POPUP_WINDOW_COUNT_" + id, count + "");
						} else {
							PreferenceUtil.getInstance(context).savePersistSys(
									"POPUP_WINDOW_COUNT_" + id, "");
						}
					}

				} else {
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_COUNT_" + id,
							count + "");// 需要展示的次数
				}
				// 保存
				PreferenceUtil.getInstance(context).savePersistSys(
						"POPUP_WINDOW_ID", id);
				PreferenceUtil.getInstance(context).savePersistSys(
						"POPUP_WINDOW_URL_" + id, url);
				PreferenceUtil.getInstance(context).savePersistSys(
						"POPUP_WINDOW_TYPE_" + id, type);
				PreferenceUtil.getInstance(context).savePersistSys(
						"POPUP_WINDOW_TIME_" + id, time + "");
				PreferenceUtil.getInstance(context).savePersistSys(
						"POPUP_WINDOW_TITLE_" + id, title + "");// 广告标题
			} else {
				// An ad JSON without an id clears every key of the previously stored ad, including
				// its already-shown count.
				if (currId.length() > 0) {
					// 删除缓存
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_ID", "");
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_URL_" + currId, "");
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_TYPE_" + currId, "");
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_TIME_" + currId, "");
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_COUNT_" + currId, "");
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_TITLE_" + currId, "");// 广告标题
					PreferenceUtil.getInstance(context).savePersistSys(
							"POPUP_WINDOW_ALREADY_COUNT_" + currId, "");// 已展示次数
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs SLEEP_TIME after init; first-time users, who have no stored "1", see the guide first.
	 */
	private Runnable guideRunnable = new Runnable() {

		public void run() {
			String noNeedGuide = PreferenceUtil.getInstance(context)
					.queryPersistSysString("noNeedGuide1.0");
			if (noNeedGuide != null && noNeedGuide.equals("1")) {
				upgradeAdvert();
			} else {
				Intent intent = new Intent(context, GuideActivity.class);
				context.startActivity(intent);
				((Activity) context).finish();

			}

		}
	};

	/**
	 * These three are filled by upgradeAdvertAgent and read by showDialog.
	 */
	private String downloadUrl = "";
	private String newVersion = "";
	private boolean forceUpdate = false;
	/**
	 * Shared: first the first-launch waiting dialog, then replaced by the download dialog in
	 * downloadApk.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * 下载apk
	 * 
	 * @param netPath
	 * @param f
	 */
	private void downloadApk(String netPath, final File f) {
		RequestParams params = new RequestParams();
		final RequestHandle handle = SeuHttpClient.getClient().get(netPath,
				params, new SudyFileHttpResponseHandler(f) {

					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onProgress(int bytesWritten, int totalSize) {
						// Sizes shown in kilobytes by integer division, e.g. 2,500,000 of
						// 5,000,000 bytes shows 2441 of 4882.
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						progressDialog.setMax(totalSize / 1024);
						progressDialog.setProgress(bytesWritten / 1024);
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File file) {
						progressDialog.dismiss();
						// After a successful download, installation starts and the welcome screen
						// stays open; if the file is absent, nothing further happens.
						if (file.exists()) {
							openApk(file);
							return;
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						progressDialog.dismiss();
						// A failed download falls back to the advert-or-main flow, just like
						// cancelling.
						passToPopWindow();

					}

				});
		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(context.getResources().getString(
				R.string.download_tips));

		progressDialog.setIndeterminate(false);
		// Back cancels the dialog and aborts the request through the saved handle, but a touch
		// outside does not.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface arg0) {
				SeuHttpClient.getClient().cancel(handle);
				passToPopWindow();
			}
		});
		progressDialog.show();

	}

	/**
	 * 安装apk
	 * 
	 * @param file
	 */
	private void openApk(File file) {
		// Clears the pending-upgrade marker that upgradeAdvertAgent set to "1".
		PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
		// 安装程序需要读取应用目录下的安装包
		file.setReadable(true, false);
		Intent intent = new Intent();
		// NEW_TASK starts the installer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");

		context.startActivity(intent);
	}
}
