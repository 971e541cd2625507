/*
 * Fetches the default app list from the server, stores it, and installs those apps one at a time
 * while the list shows each app's status. onCreate shows a loading animation and posts the
 * request. When the result is "1", the success callback resets index flags and updates Component
 * rows from the entry whose id is "0". It saves every other entry as a CacheApp, fills the
 * adapter's list and starts installAppList. installAppList walks that shared list with the
 * installCount cursor and calls itself again after each app succeeds, fails or is skipped, so the
 * apps are handled strictly in sequence. A failed request, a result other than "1" or a JSON error
 * logs the user out through initFailure.
 */
package com.minonix.iportal.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.DefaultAppInstallAdapter;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAppInstallActivity extends BaseActivity {

	private ListView appStateListView;
	private Dao<MicroApp, Long> appDao;
	private Dao<Component, Long> comDao;
	private Dao<CacheApp, Long> cacheAppDao;
	private DBHelper dbHelper;
	private ProgressDialog progressDialog = null;
	private DefaultAppInstallAdapter adapter;
	private GifMovieView imageView;
	/**
	 * Index into data of the next app to process; reset to 0 before each run and advanced exactly
	 * once per app in every branch of installAppList.
	 */
	private int installCount = 0;
	/**
	 * Same list instance the adapter displays, so it is only ever refilled in place; getHasError
	 * reads the state of its apps.
	 */
	private List<CacheApp> data = new ArrayList<CacheApp>();

	/**
	 * Lazily caches the DBHelper singleton so every DAO comes from one helper.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_native_app);
		imageView = (GifMovieView) findViewById(R.id.app_install_loading);
		appStateListView = (ListView) findViewById(R.id.app_install_state_listview);
		imageView.setVisibility(View.VISIBLE);
		appStateListView.setVisibility(View.GONE);
		adapter = new DefaultAppInstallAdapter(this.getApplicationContext(),
				data);
		appStateListView.setAdapter(adapter);
		initActionBar();
		SeuMobileUtil.initChatAndConv(getApplicationContext());
		// The request is asynchronous; its callbacks, not onCreate, switch the screen from the
		// loading animation to the list.
		installAppFromNet();
		MainActivity.queryNewAppsFromNet(this.getApplicationContext(), 0);
	}

	private void initMicroApp() {
		try {
			appDao = getHelper().getMicroAppDao();
			// Clears isIndexApp on every MicroApp row before new defaults are applied; an SQL
			// failure is only printed and the flow continues.
			appDao.executeRawNoArgs("update t_m_microapp set isIndexApp = 0 ");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("正在初始化", 0);
		builder.rightViewOptions(R.drawable.app_bg, null);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/**
	 * The positive button goes through exitActivity, so it is still subject to the isInstalling
	 * and failed-app checks; any other button just dismisses.
	 */
	private DialogInterface.OnClickListener editDiaologListener1 = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface paramDialogInterface,
				int paramInt) {
			if (paramInt == AlertDialog.BUTTON_POSITIVE) {

				exitActivity();
			} else {
				paramDialogInterface.dismiss();
			}
		}
	};

	/**
	 * Clears the saved login, the current user and the XMPP connection, then shows a
	 * non-cancelable dialog whose only way out is exitActivity.
	 */
	private void initFailure(){
		// 退出登录
		PreferenceUtil.getInstance(this).savePersistSys("login_user", "");
		SeuMobileUtil.clearCurrentUser();
		XMPPManager.getInstance().disconnect();
		MainActivity.isLogin = false;
		MainActivity.isKick = true;
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("提示");
		dialog.setMessage("无法连接服务器，请重新登录");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", editDiaologListener1);
		dialog.show();

	
	}

	private void installAppFromNet() {
		RequestParams params = new RequestParams();
		String mobileId = SeuMobileUtil
				.getUserSerialNoMd5(getApplicationContext());
		params.put("mobileId", mobileId);
		params.put("mobileType", SeuMobileUtil.getPhoneModel().trim());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType", "android");
		params.put("version", "1.0");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Default_App_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Runs on every success callback, even when the response is null or its
						// result is not "1".
						initMicroApp();
						if (response != null) {
							try {
								String result = response.getString("result");
								if (result.equals("1")) {
									JSONArray appArray = response
											.getJSONArray("data");

									// Persists a marker that the default app list was fetched
									// successfully.
									PreferenceUtil.getInstance(
											getApplicationContext())
											.savePersistSys(
													"Get_Default_App_URL",
													"1");
									CacheApp app = null;
									List<CacheApp> appList = new ArrayList<CacheApp>();
									try {
										appDao = getHelper().getMicroAppDao();
										cacheAppDao = getHelper()
												.getCacheAppDao();
									} catch (SQLException e) {
										e.printStackTrace();
									}
									for (int i = 0; i < appArray.length(); i++) {
										JSONObject appObj = appArray
												.getJSONObject(i);
										// The entry with id "0" is not an app: its
										// component.widget items update existing Component rows.
										// For example, widget {"id":"12","index":"1"} with no sort
										// sets state 1 and sort 0 on row 12, and ids with no row
										// are skipped.
										if (appObj.getString("id").toString()
												.equals("0")) {
											try {
												comDao = getHelper()
														.getComponentDao();
											} catch (SQLException e) {
												e.printStackTrace();
											}
											// iportal 中的组件数据
											JSONArray widgetArray = null;
											if (appObj.has("component")) {
												widgetArray = appObj
														.getJSONObject(
																"component")
														.getJSONArray("widget");
											}
											if (widgetArray != null) {
												for (int n = 0; n < widgetArray
														.length(); n++) {
													JSONObject widgetObj = widgetArray
															.getJSONObject(n);
													try {
														Component com = comDao
																.queryForId(Long
																		.parseLong(widgetObj
																				.getString("id")));
														if (com != null) {
															com.setState(widgetObj
																	.has("index") ? Integer
																	.parseInt(widgetObj
																			.getString("index"))
																	: 0);
															com.setSort(widgetObj
																	.has("sort") ? Integer
																	.parseInt(widgetObj
																			.getString("sort"))
																	: 0);
															comDao.update(com);
														}
													} catch (NumberFormatException e) {
														e.printStackTrace();

													} catch (SQLException e) {
														e.printStackTrace();
													}
												}
											}
										} else {

											// Every other entry becomes a CacheApp carrying its
											// component JSON, which installAppList later parses
											// for widgets; a missing "component" throws
											// JSONException, abandoning the whole list and calling
											// initFailure.
											app = JSONObjectUtil
													.analysisCacheApp(appObj);
											String json = appObj.getJSONObject(
													"component").toString();
											app.setJson(json);
											appList.add(app);
										}
									}
									try {
										// One SQLException stops saving the remaining apps, but
										// the full appList is still shown and installed below.
										for (CacheApp app1 : appList) {
											cacheAppDao.createOrUpdate(app1);
										}
									} catch (SQLException e) {
										e.printStackTrace();
									}
										
									imageView.setVisibility(View.GONE);
									appStateListView.setVisibility(View.VISIBLE);
									data.clear();
									data.addAll(appList);
									adapter.notifyDataSetChanged();
									// Cursor and flag are set before the queue starts; while
									// isInstalling is true, back and exit only show a toast.
									installCount = 0;
									isInstalling = true;
									installAppList(data);
								} else {
									initFailure();// 登陆失败
									SeuLogUtil.error(TAG, response
											.getString("reason"));
								}
							} catch (JSONException e) {
								initFailure();// 登陆失败
								SeuLogUtil.error(TAG, "解析json数据失败", e);

							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable,
							JSONObject response) {

						initFailure();// 提示登陆失败

						super.onFailure(statusCode, headers, throwable, response);
					}

					@Override
					public void onFinish() {

						super.onFinish();
					}

				});

	}

	/**
	 * True from the start of the install queue until installCount passes the end of the list.
	 */
	private boolean isInstalling = false;

	/**
	 * 队列安装应用的方法
	 * 
	 * @param dataList 待安装的应用列表
	 */
	void installAppList(final List<CacheApp> dataList) {
		//如果指针指向最后 就停止安装
		if (installCount < dataList.size()) {
			// Every branch below increments installCount once and calls installAppList again, so
			// the queue advances whether the app installs, fails, needs no download or throws.
			final CacheApp app = dataList.get(installCount);
			// 更改图片为process
			View view = appStateListView.findViewWithTag(app);
			// List rows tag their status icon with the CacheApp itself; when the row is not
			// currently on screen the lookup misses and the icon update is skipped.
			if (view instanceof GifMovieView) {
				GifMovieView iv = (GifMovieView) view;
				iv.setMovieResource(R.drawable.native_app_state_loading);
			}
			// check if the app has any index widget
			// 先解析
			String json = app.getJson();
			try {
				JSONObject appJson = new JSONObject(json);
				// 判断是否有首页显示组件
				JSONArray tiles = appJson.getJSONArray("widget");
				// Counts widgets whose index is "1"; for example widgets
				// [{"index":"1"},{"index":"0"}] give 1, so the app is downloaded.
				int hasIndexTile = 0;
				for (int j = 0; j < tiles.length(); j++) {
					JSONObject tileObject;
					tileObject = tiles.getJSONObject(j);
					if (tileObject.has("index")) {
						if (tileObject.getString("index").equals("1")) {
							hasIndexTile++; // 只要存在一个首页显示组件，则需要下载应用
						}
					}
				}
				// 开始下载应用
				if ((tiles.length() > 0 && hasIndexTile > 0)
						|| app.getType() == MicroApp.AppType_PreApk) // 有首页组件或者内置应用均安装
				{
					// installState values used here: 1 installing, 2 installed, 3 failed. state 1
					// marks success for getHasError.
					app.setInstallState(1); // 初始化安装
					final AppOperationUtil util = AppOperationUtil
							.getInstance(DefaultAppInstallActivity.this, false,
									true);
					// The next app starts only from these callbacks, so installs never overlap.
					util.setInstallSuccessListener(new InstallListener() {

						@Override
						public void onInstallSuccess() {
							app.setState(1);
							app.setInstallState(2);
							View view = appStateListView.findViewWithTag(app);
							if (view instanceof GifMovieView) {
								GifMovieView iv = (GifMovieView) view;
								iv.setMovieResource(R.drawable.native_app_state_installed);
							}
							installCount++;
							try {
								// Marks the matching MicroApp row as downloaded; any exception,
								// including a missing row, is printed and the queue still moves
								// on.
								MicroApp temp = appDao.queryForId(app.getId());
								temp.setDownload(true);
								appDao.update(temp);
							} catch (Exception e) {
								e.printStackTrace();
							}
							installAppList(dataList);// 开始安装一列表的应用
						}

						@Override
						public void onInstallFailure() {
							super.onInstallFailure();
							// state is not set to 1 here, so getHasError still counts this app if
							// its state is 0; the row's text tagged with name plus id is made
							// visible.
							app.setInstallState(3);
							View view = appStateListView.findViewWithTag(app);
							if (view instanceof GifMovieView) {
								GifMovieView iv = (GifMovieView) view;
								iv.setMovieResource(R.drawable.native_app_state_failed);
							}
							View textView = appStateListView
									.findViewWithTag(app.getName() + app.getId());
							if (textView instanceof TextView) {
								TextView tTextView = (TextView) textView;
								tTextView.setVisibility(View.VISIBLE);
							}
							installCount++;
							installAppList(dataList);// 开始安列表应用中的下一个应用
						}

					}).installDefaultApp(app);
				} else {
					// 直接显示已安装成功既可
					app.setState(1);// 最终安装成功
					// Apps with no index widget that are not built-in apps are marked installed
					// immediately and copied from their cached row into MicroApp with download
					// off.
					view = appStateListView.findViewWithTag(app);
					if (view instanceof GifMovieView) {
						GifMovieView iv = (GifMovieView) view;
						iv.setMovieResource(R.drawable.native_app_state_installed);
					}

					installCount++;
					// 将应用持久化到数据库
					MicroApp mapp;
					try {
						mapp = AppOperationUtil
								.copyCacheApp2MicroApp(cacheAppDao
										.queryForId(app.getId()));

						mapp.setDownload(false);// 无组件不需要下载
						mapp.setState(1);
						app.setInstallState(2);
						appDao.createOrUpdate(mapp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					installAppList(dataList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				installCount++;
				installAppList(dataList);
			}

		} else {
			// Queue finished: exiting is allowed again. When Urls.TargetType is 101 a fixed notice
			// is shown whose button routes through exitActivity. Otherwise the screen closes only
			// if no app has state 0, staying open to show failures.
			isInstalling = false;
			if (Urls.TargetType == 101) {
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle("提示");
				dialog.setMessage("交大移动内置通讯录，为方便相互联系，建议到个人设置中添加自己的联系方式");
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						editDiaologListener1);
				dialog.show();
			} else {
				if (!getHasError()) {
					finish();
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * While installing, only a toast is shown; afterwards the screen finishes directly, or asks
	 * for confirmation when some app failed.
	 */
	private void exitActivity() {
		if (isInstalling) {
			Toast.makeText(getApplicationContext(), "应用正在初始化，请稍候！", Toast.LENGTH_SHORT).show();
		} else {
			if (!getHasError()) {
				finish();
			}else{
				AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您有应用未安装成功，是否退出?");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						editDiaologListener);
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						editDiaologListener);
				dialog.show();

			}
		}
	}

	/**
	 * Unlike editDiaologListener1, the positive button finishes directly without re-checking
	 * errors.
	 */
	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface paramDialogInterface,
				int paramInt) {
			if (paramInt == AlertDialog.BUTTON_POSITIVE) {
				finish();
			} else {
				paramDialogInterface.dismiss();
			}
		}
	};

	/**
	 * 检测默认安装应用是否有安装失败的
	 * 
	 * @return 有未安装成功的应用时返回 true
	 */
	private boolean getHasError() {
		// Returns true at the first app whose state is 0; an empty list gives false.
		boolean hasError = false;
		for (CacheApp app : data) {
			if (app.getState() == 0) {
				hasError = true;
				break;
			}
		}
		return hasError;
	}
}
