package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.app.AppFragment;
import com.minonix.iportal.app.AppListFragment;
import com.minonix.iportal.app.contact.ContactFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FragmentBackEvent;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.events.WidgetGetNewsEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.ConversationFragment;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.news.NewsFragment;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.FooterView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class MainActivity extends BaseActivity {

	public static boolean isLogin = false;
	public static boolean isKick = false;
	/**
	 * 从普通入口进入
	 */
	public final static int From_Type_Normal = 1;
	/**
	 * 从待办入口进入
	 */
	public final static int From_Type_Todo = 2;
	/**
	 * 从朋友圈入口进入
	 */
	public final static int From_Type_Friend = 3;

	private NewsFragment newsFragment;
	private IndexFragment indexFragment;
	private IndexNoCardFragment indexNoCardFragment;
	private MsgMainFragment msgFragment;
	private ContactFragment contactFragment;
	private AppFragment appFragment;
	private AppListFragment appListFragment;

	public static int From_Type = 0;
	public static int showType = 0; // 1是消息，2是首页

	private FooterView footerView;
	public long userId = 0;

	private static ImageView appUpdateView;

	private SherlockFragment currentFragment;

	private boolean appFragmentBack = false;
	private boolean indexFragmentBack = false;

	private Dao<UpdateApp, Long> updateAppDao = null;
	private Dao<MicroApp, Long> appDao = null;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// showType is static and set elsewhere. 1 selects the message tab and 2 selects the home
		// tab. The check listener then loads the fragment.
		if (showType == 1) {
			From_Type = From_Type_Normal;
			RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton btn = (RadioButton) group.findViewById(R.id.msg_footer);
			btn.setChecked(true);
		} else if (showType == 2) {
			RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton btn = (RadioButton) group
					.findViewById(R.id.index_footer);
			btn.setChecked(true);
		}
	}

	@Override
	protected void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);

		setContentView(R.layout.activity_main);

		footerView = (FooterView) findViewById(R.id.footerview);
		footerView.setFooterOnSelectedListerner(listener);

		String user = PreferenceUtil.getInstance(this).queryPersistSysString(
				"login_user");
		// An empty or "0" login_user value means no user. isLogin is not cleared here, so it keeps
		// any value set earlier, since it is static.
		if (user == null || user.length() <= 0 || user.equals("0")) {
			userId = 0;
		} else {
			try {
				// A parse failure marks the user logged out but leaves userId as it was.
				userId = Long.parseLong(new JSONObject(user).get("userId")
						.toString());
				isLogin = true;
			} catch (JSONException e) {
				this.isLogin = false;
				e.printStackTrace();
			}
		}

		/* 从应用调用进入首页栏目 */
		String type = getIntent().getStringExtra("showType");
		// showType "1" from the launching intent opens the message tab through the footer
		// selection, instead of loading the default fragment.
		if (type != null && type.equals("1")) {
			From_Type = From_Type_Normal;
			// 消息的特殊处理
			RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton btn = (RadioButton) group.findViewById(R.id.msg_footer);
			btn.setChecked(true);
		} else {
			/* 加载第一个界面 */
			if (Urls.IndexBarType == 0) {
				loadNewsFragment("rtl");
			} else {
				loadIndexFragment("rtl");
			}
		}

		initSysData();

		((LinearLayout) findViewById(R.id.content_main))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (appFragmentBack && appFragment != null
								&& appFragment.getDelImageSate()) {
							// 我的应用，全部应用编辑模式中点击空白处，取消
							appFragment.setDelImageState();
						} else if (indexFragmentBack
								&& SeuMobileAppliaction.indexAppEdit) {
							// 首页应用编辑模式中点击空白处，取消
							SeuMobileAppliaction.indexAppEdit = false;
						}
					}

				});

		/* 更新提示 */
		appUpdateView = (ImageView) findViewById(R.id.app_footer_update);

		// With the news-only bar type, the message and home tabs are hidden and news is
		// preselected.
		if (Urls.IndexBarType == 0) {
			// 关闭本地底栏
			RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton newBtn = (RadioButton) group
					.findViewById(R.id.news_footer);
			RadioButton msgBtn = (RadioButton) group
					.findViewById(R.id.msg_footer);
			RadioButton indexBtn = (RadioButton) group
					.findViewById(R.id.index_footer);
			newBtn.setChecked(true);
			msgBtn.setVisibility(View.GONE);
			indexBtn.setVisibility(View.GONE);
			findViewById(R.id.news_footer_cover).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.msg_footer_cover))
					.setVisibility(View.GONE);
		}

		if (Urls.NeedContact == 0) {
			// 关闭通讯录功能
			RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
			RadioButton msgBtn = (RadioButton) group
					.findViewById(R.id.msg_footer);
			msgBtn.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.msg_footer_cover))
					.setVisibility(View.GONE);
		}
		
		queryNewAppsOncreate();//查询一次新应用

		// 提示MIUI和OPPO用户设置开机自启动
		checkMiui();
		
		RadioButton msgFooter = (RadioButton)footerView.findViewById(R.id.msg_footer);
		msgFooter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the message tab while it is already shown sends a reload event, but only
				// when a sub-page other than the conversation list is open.
				if(isLogin && MainActivity.this.currentFragment instanceof MsgMainFragment){
					SherlockFragment msgCurrentFragment = ((MsgMainFragment)MainActivity.this.currentFragment).getCurrentFragment();
					if(!(msgCurrentFragment instanceof ConversationFragment)){
						BusProvider.getInstance().post(new ReloadConvFragmentEvent());
					}
				}
			}
		});
	}


	private void checkMiui() {
		boolean miui = PreferenceUtil.getInstance(this).queryPersistSysBoolean("MIUI_TIP");
		// The autostart hint is shown at most once. The flag is saved even when the device is
		// neither MIUI nor OPPO.
		if(!miui){
			String miuiResult = SeuMobileUtil.getSystemProperty("ro.miui.ui.version.name");
			Log.e("checkMiui", miuiResult);
			if(miuiResult != null && miuiResult.length() > 0){
				String content = "请到安全中心→授权管理→自启动管理中，设置\"" + getResources().getString(R.string.app_name) + "\"APP开机启动"; 
				showDialog(content);
			}else if(Build.MANUFACTURER.equalsIgnoreCase("oppo")){
				String content = "请到设置→常规→安全→纯净后台→添加程序中，设置\"" + getResources().getString(R.string.app_name) + "\"APP开机启动"; 
				showDialog(content);
			}
			PreferenceUtil.getInstance(this).savePersistSys("MIUI_TIP", true);
		}
	}

	private void showDialog(String title) {
		AlertDialog diaog = new AlertDialog.Builder(this).create();
		diaog.setTitle("提示");
		diaog.setMessage(title);
		diaog.setCancelable(false);
		diaog.setCanceledOnTouchOutside(false);
		diaog.setButton(DialogInterface.BUTTON_POSITIVE, "知道了", editDiaologListener1);
		diaog.show();
	}
	
	private DialogInterface.OnClickListener editDiaologListener1 = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface d, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// 点击【确定】按钮处理事件
				SeuMobileUtil.startSecurity(getApplicationContext());
			} else {
				// 点击【取消】按钮处理事件
				d.dismiss();
			}
		}
	};
	
	/**
	 * 过滤会话中需要显示的，更新消息红点
	 */
	public void filterMsg() {
		if (Urls.NeedMsg == 0) {
			footerView.setBadgeViewText(0);
		} else {
			long unreadCount = ChatOperationUtil
					.localQueryConvCount(getApplicationContext());
			footerView.setBadgeViewText(unreadCount);
		}
	}

	/**
	 * 加载新闻菜单
	 */
	public void loadNewsFragment(String ani) {
		newsFragment = NewsFragment.newInstance();
		newsFragment.needQueryOnNet = true;

		switchFragment(newsFragment);
	}

	/**
	 * 加载首页
	 */
	public void loadIndexFragment(String ani) {
		if (Urls.IndexCardType == 0) {
			indexNoCardFragment = IndexNoCardFragment.newInstance();
			switchFragment(indexNoCardFragment);
		} else {
			indexFragment = IndexFragment.newInstance();
			switchFragment(indexFragment);
		}
		this.indexFragmentBack = true;
	}

	/**
	 * 加载消息菜单
	 */
	public void loadMsgFragment(String ani) {
		if (Urls.NeedMsg == 1) {
			msgFragment = MsgMainFragment.newInstance();
			switchFragment(msgFragment);
		} else {
			// 切换成通讯录
			contactFragment = ContactFragment.newInstance();
			switchFragment(contactFragment);
		}
	}

	/**
	 * 加载我的应用菜单
	 */
	public void loadAppFragment(String ani) {
		if (Urls.AppItemHasDelete == 1) {// 不能删除
			appListFragment = AppListFragment.newInstance();
			switchFragment(appListFragment);
			this.appFragmentBack = false;
		} else {
			appFragment = AppFragment.newInstance();
			switchFragment(appFragment);
			this.appFragmentBack = true;
		}
	}

	public void switchFragment(SherlockFragment to) {
		// A transaction is made only when the target differs from the current one. Every load
		// method creates a new instance, so tapping the same tab still replaces the fragment.
		// commitAllowingStateLoss lets this run after the state is saved, such as from
		// onActivityResult.
		if (currentFragment != to) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.content_main, to);
			ft.commitAllowingStateLoss();
			currentFragment = to;
		}
	}

	private FooterView.FooterOnSelectedListerner listener = new FooterView.FooterOnSelectedListerner() {
		@Override
		public void onNavSelected(int id) {
			loadFragment(id);
		}
	};

	private void loadFragment(int id) {
		switch (id) {
		case R.id.news_footer:
			loadNewsFragment("rtl");
			break;
		case R.id.index_footer:
			loadIndexFragment("rtl");
			break;
		case R.id.msg_footer:
			if (isLogin) {
				loadMsgFragment("rtl");
			} else {
				SeuMobileUtil.startLoginActivityForResult(this);
			}
			break;
		case R.id.app_footer:
			loadAppFragment("rtl");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On every result the app-grid back handling is reset, and it is set again only when the
		// user cancels login while the app tab is current.
		this.appFragmentBack = false;
		if (resultCode == RESULT_OK) {
			if (requestCode == 3002) {
				// 登陆完成跳转到消息主页面
				RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
				RadioButton btn = (RadioButton) group
						.findViewById(R.id.msg_footer);
				btn.setChecked(true);
				loadMsgFragment("rtl");
				// loadMsgFragment has already set currentFragment. This assignment makes it match
				// the fragment that loadMsgFragment chose.
				if (Urls.NeedMsg == 1) {
					currentFragment = msgFragment;
				} else {
					currentFragment = contactFragment;
				}
			} else if (requestCode == 3045) {
				Intent intent = new Intent(MainActivity.this,
						DialogPersonActivity.class);
				intent.putExtra("targetId", new Address("b", "0").toString());
				intent.putExtra("targetName", "系统信息");
				startActivity(intent);
			}else if(requestCode == 5004){
				loadIndexFragment("rtl");
			}
		} else {
			// When login is cancelled, the footer selection goes back to the tab of the fragment
			// still shown, because checking the message tab had started the login.
			if (requestCode == 3002) {
				// 用户取消登陆，设置底部导航到当前fragment处
				RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
				if (currentFragment != null) {
					if (currentFragment instanceof NewsFragment) {
						RadioButton btn = (RadioButton) group
								.findViewById(R.id.news_footer);
						btn.setChecked(true);
					} else if (currentFragment instanceof AppFragment) {
						RadioButton btn = (RadioButton) group
								.findViewById(R.id.app_footer);
						btn.setChecked(true);
						this.appFragmentBack = true;
					} else if (currentFragment instanceof AppListFragment) {
						RadioButton btn = (RadioButton) group
								.findViewById(R.id.app_footer);
						btn.setChecked(true);
						this.appFragmentBack = true;
					} else if (currentFragment instanceof IndexFragment) {
						RadioButton btn = (RadioButton) group
								.findViewById(R.id.index_footer);
						btn.setChecked(true);
					} else if (currentFragment instanceof IndexNoCardFragment) {
						RadioButton btn = (RadioButton) group
								.findViewById(R.id.index_footer);
						btn.setChecked(true);
					}
				} else {
					// 一开始启动就取消登陆
					RadioButton btn = (RadioButton) group
							.findViewById(R.id.index_footer);
					btn.setChecked(true);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	public void exitActivity() {
		finish();
	}

	@Subscribe
	public void onFragmentBack(FragmentBackEvent event) {
		if (event.fragmentName.equals("msg")
				|| event.fragmentName.equals("my")
				|| event.fragmentName.equals("app")) {
			exitActivity();
		}
	}

	@Override
	protected void onPause() {
		// The bus is unregistered in onPause and registered in onResume, so events are handled
		// only while the activity is in the foreground.
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
		
		String user = PreferenceUtil.getInstance(this).queryPersistSysString(
				"login_user");
		if (user == null || user.length() <= 0 || user.equals("0")) {
			userId = 0;
		} else {
			try {
				userId = Long.parseLong(new JSONObject(user).get("userId")
						.toString());
				isLogin = true;
			} catch (JSONException e) {
				this.isLogin = false;
				e.printStackTrace();
			}
		}
		// 检查红点
		filterMsg();
		// 检查应用更新
		getDataFromNet();
		queryNewAppsOnresume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			/** 弹出帮助教程页面 */
			if (Urls.IndexCardType != 0 && Urls.IndexBarType != 0) {
				SeuUtil.addHelpPage(this, R.layout.popwindow_homepage_helper,
						"app_helper_page");
			}
		}
	}

	/**
	 * 接收到聊天消息，过滤已读数，更新红点
	 * 
	 * @param event
	 */
	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {
		runOnUiThread(new Runnable() {
			public void run() {
				filterMsg();
			};
		});
	}

	/**
	 * 接收到聊天消息，过滤已读数，更新红点
	 * 
	 * @param event
	 */
	@Subscribe
	public void onReciveChat(RefreshMainActivityEvent event) {
		runOnUiThread(new Runnable() {
			public void run() {
				filterMsg();
			};
		});
	}

	/**
	 * 接收到聊天消息，过滤已读数，更新红点
	 * 
	 * @param event
	 */
	@Subscribe
	public void onReciveChat(HttpQueryConvsEvent event) {
		runOnUiThread(new Runnable() {
			public void run() {
				filterMsg();
			};
		});
	}
	
	/**
	 * 从小部件打开新闻栏目，切换到新闻菜单
	 * 
	 * @param event
	 */
	@Subscribe
	public void onReciveChat(WidgetGetNewsEvent event) {
		String siteId = event.siteId;
		String columnId = event.columnId;
		String columnName = event.columnName;
		NavigationRss rssColumn = new NavigationRss();
		rssColumn.setSort(-1);
		// A non-numeric siteId or columnId throws NumberFormatException here. Sort -1 marks this
		// column as a temporary one passed through the intent.
		rssColumn.setColumnId(Long.parseLong(columnId));
		rssColumn.setName(columnName);
		rssColumn.setSiteId(Long.parseLong(siteId));
		getIntent().putExtra("tempRss", rssColumn);
		// The event may arrive off the main thread, so the tab switch is posted to the UI thread.
		// The news tab's check listener loads the fragment.
		runOnUiThread(new Runnable() {
			public void run() {
				RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
				RadioButton btn = (RadioButton) group
						.findViewById(R.id.news_footer);
				btn.setChecked(true);
			};
		});
	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Back first leaves any edit mode, the app grid first and then the home apps, before
			// it counts toward exit.
			if (appFragmentBack && appFragment != null
					&& appFragment.getDelImageSate()) {
				appFragment.setDelImageState();
			} else if (indexFragmentBack
					&& SeuMobileAppliaction.indexAppEdit) {
				SeuMobileAppliaction.indexAppEdit = false;
				// This assumes one of the two index fragments was loaded, which indexFragmentBack
				// being true implies.
				if (indexNoCardFragment != null) {
					indexNoCardFragment.setDelImageState();
				} else {
					indexFragment.setDelImageState();
				}
			} else {
				// Two back presses within 2000 ms exit: the first shows a toast and records the
				// time. The second stops PersistentService and ends the process with System.exit.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					stopService(new Intent(this, PersistentService.class));

					this.finish();
					System.exit(0);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isLogin", isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isLogin = savedInstanceState.getBoolean("isLogin");
	}

	/* ############################## 初始化本地数据 ################################# */

	private void initSysData() {
		// 当前的基线号
		PreferenceUtil.getInstance(this).savePersistSys("Base_Line", "21.1");
	}

	/* ############################## 升级提醒 ################################# */

	private void getDataFromNet() {
		long updateAppTime = PreferenceUtil.getInstance(getApplicationContext())
				.queryCacheSysLong("Update_App_List");
		// The server is asked only when the last successful update check is older than ten
		// minutes. Otherwise the badge is rebuilt from the local table and preferences.
		if (!DateUtil.isInTenMinutes(updateAppTime)) {
			List<MicroApp> appList = new ArrayList<MicroApp>();
			try {
				this.appDao = DBHelper.getInstance(this).getMicroAppDao();
				QueryBuilder<MicroApp, Long> qb = this.appDao.queryBuilder();
				qb.orderBy("type", true);
				Where<MicroApp, Long> where = qb.where();
				where.eq("state", 1)
					.and().gt("type", MicroApp.AppType_PreApk);
				appList = qb.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This builds a comma-separated list of app ids. The trailing comma is cut, so the ids
			// 3, 8 and 9 give "3,8,9".
			String appIds = "";
			for (MicroApp app : appList) {
				appIds += app.getId() + ",";
			}
			if (appIds != null && appIds.length() > 0) {
				appIds = appIds.substring(0, appIds.length() - 1);
			}

			// With no qualifying apps, no request is sent. The pending-update table is cleared,
			// and the update badge then depends only on the stored new-app names.
			if (appIds.equals("")) {
				try {
					TableUtils.clearTable(
							DBHelper.getInstance(this).getConnectionSource(),
							UpdateApp.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				String appNames = PreferenceUtil.getInstance(this)
						.queryPersistSysString("NEW_APPS_NAMES");
				if (appNames.length() > 0) {
					appUpdateView.setVisibility(View.VISIBLE);
				} else {
					appUpdateView.setVisibility(View.GONE);
				}
				return;
			}
			RequestParams params = new RequestParams();
			params.put("appIds", appIds);
			SeuHttpClient.getClient().post(this, Urls.MyApp_App_URL, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onFinish() {
							super.onFinish();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								try {
									// The timestamp is written on any non-null response, even one
									// whose result is not "1", so an error reply also starts the
									// ten-minute wait.
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.saveCacheSys(
													"Update_App_List",
													System.currentTimeMillis());
									if (response.getString("result").equals(
											"1")) {

										JSONObject jsData = response
												.getJSONObject("data");
										JSONArray jsUpdates = jsData
												.getJSONArray("updates");
										JSONArray jsTests = jsData
												.getJSONArray("tests");
										List<UpdateApp> updateList = new ArrayList<UpdateApp>();
										for (int i = 0; i < jsUpdates.length(); i++) {
											JSONObject json = jsUpdates
													.getJSONObject(i);
											UpdateApp appUpdate = JSONObjectUtil.analysisUpdateApp(json);
											updateList.add(appUpdate);
										}
										// Test flags are updated in their own try block, so a
										// missing local app or a bad entry only skips the rest of
										// the test list. The update list built above is still
										// stored.
										try {
											for (int i = 0; i < jsTests.length(); i++){
												JSONObject json = jsTests.getJSONObject(i);
												long id = Long.parseLong(json.getString("id"));
												MicroApp testApp = MainActivity.this.appDao.queryForId(id);								
												testApp.setTest(json.getBoolean("isTest"));
												MainActivity.this.appDao.update(testApp);
											}
										} catch (Exception e) {
											Log.e("MainActivity", "MainActivity" + e.getMessage());
										}
										// The table clear and batch insert run off the UI thread.
										// The badge is refreshed in onPostExecute, after the rows
										// are written.
										new MyInsertDBTask().execute(updateList);
									} else {
										SeuLogUtil.error(TAG,
												response.getString("reason"));
									}
								} catch (JSONException e) {
									SeuLogUtil.error(TAG, "解析json数据失败", e);
								}
							}
							super.onSuccess(statusCode, headers, response);
						}
					});
		} else {
			showRedDot(getApplicationContext());
		}
	}

	class MyInsertDBTask extends AsyncTask<Object, Integer, List<UpdateApp>> {

		@Override
		protected List<UpdateApp> doInBackground(Object... params) {
			List<UpdateApp> updateList = (List<UpdateApp>) params[0];
			try {
				updateAppDao = DBHelper.getInstance(MainActivity.this)
						.getUpdateAppDao();
				// The table is cleared before the insert, so it holds exactly the latest server
				// list. An empty "updates" array leaves it empty.
				TableUtils.clearTable(
						DBHelper.getInstance(MainActivity.this)
								.getConnectionSource(), UpdateApp.class);
				insertDB(updateList);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return updateList;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<UpdateApp> result) {
			showRedDot(getApplicationContext());
			super.onPostExecute(result);
		}
	}

	/**
	 * updateAppDao must already be set, as MyInsertDBTask does first. callBatchTasks runs all
	 * createOrUpdate calls as one batch.
	 */
	private void insertDB(final List<UpdateApp> updateApps) throws Exception {
		updateAppDao
				.callBatchTasks(new Callable<Void>() {
					public Void call() throws Exception {
						for (UpdateApp app : updateApps) {
							updateAppDao.createOrUpdate(app);
						}
						return null;
					}
				});
	}

	/**
	 * 查询应用的最后发布时间
	 */
	private void queryNewAppsOnresume() {
		if (Urls.NewAppType == 0) {
			return;
		}

		long isChecked = PreferenceUtil.getInstance(getApplicationContext())
				.queryCacheSysLong("QUERY_CHECKED_TIME");
		// The query is skipped when logged out, or when the last check passed DateUtil.isInOneDay
		// against the current time.
		if (isLogin && !DateUtil.isInOneDay(isChecked, System.currentTimeMillis())) {
			long timeStamp = PreferenceUtil.getInstance(getApplicationContext())
					.queryPersistSysLong("NEW_APPS_TIME");
			queryNewAppsFromNet(this, timeStamp);
		}
	}
	
	/**
	 * On create the query runs whenever the user is logged in, without the one-day throttle that
	 * onResume applies.
	 */
	private void queryNewAppsOncreate(){
		if (Urls.NewAppType == 0) {
			return;
		}
		if(isLogin){
			long timeStamp = PreferenceUtil.getInstance(getApplicationContext())
					.queryPersistSysLong("NEW_APPS_TIME");
			queryNewAppsFromNet(this, timeStamp);
		}
	}

	/**
	 * 获取应用的最新时间
	 */
	public static void queryNewAppsFromNet(final Context context,
			long timeStamp) {
		if (Urls.NewAppType == 0) {
			return;
		}

		RequestParams params = new RequestParams();
		params.put("fromTime", timeStamp);
		params.put("clientType", "android");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(context, Urls.Query_New_Apps, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// The check time is saved before the response is looked at, so even an
						// empty or failed result holds off the next query from onResume until
						// DateUtil.isInOneDay rejects the saved time.
						PreferenceUtil
								.getInstance(context).saveCacheSys(
										"QUERY_CHECKED_TIME",
										System.currentTimeMillis());
						if (response != null) {
							try {
								if (response.getString("result").equals(
										"1")) {
									JSONObject data = response
											.getJSONObject("data");
									long newTime = data.getLong("lastPubTime");
									JSONArray apps = data.getJSONArray("apps");
									String appIds = PreferenceUtil
											.getInstance(context)
											.queryPersistSysString(
													"NEW_APPS_IDS");
									String appNames = PreferenceUtil
											.getInstance(context)
											.queryPersistSysString(
													"NEW_APPS_NAMES");
									// New ids and names are appended to the stored lists with a
									// leading comma. When the stored list was empty, the result
									// starts with "," and the check below strips it. Example:
									// stored "" plus apps A and B gives ",A,B", then "A,B".
									for (int i = 0; i < apps.length(); i++) {
										JSONObject json = apps.getJSONObject(i);
										appIds += "," + json.getString("appId");
										appNames += ","
												+ json.getString("appName");
									}
									if (appIds.startsWith(",")) {
										appIds = appIds.substring(1,
												appIds.length());
									}
									if (appNames.startsWith(",")) {
										appNames = appNames.substring(1,
												appNames.length());
									}
									PreferenceUtil.getInstance(context)
											.savePersistSys("NEW_APPS_NAMES",
													appNames);
									// The newest publish time is stored so that the next query
									// sends it as fromTime and asks only for apps published after
									// it.
									PreferenceUtil.getInstance(context)
											.savePersistSys("NEW_APPS_TIME",
													newTime);
									PreferenceUtil.getInstance(context)
											.savePersistSys("NEW_APPS_IDS",
													appIds);
									if (appNames.length() > 0) {
										showDialog(context, appNames);
									}
									showRedDot(context);
								} else {
									SeuLogUtil.error(this.toString(),
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(this.toString(), "解析json数据失败",
										e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	public static void deleteNewApp(Context context, long appId) {
		if (Urls.NewAppType == 0) {
			return;
		}

		String appIds = PreferenceUtil.getInstance(context)
				.queryPersistSysString("NEW_APPS_IDS");
		if (appIds.length() > 0) {
			// Wrapping the list in commas makes every id, first and last included, match the
			// ",id," pattern, so one id is never matched inside a longer one (removing 12 leaves
			// 123). An empty list stays empty and the replace finds nothing.
			appIds = "," + appIds + ",";
		}
		// The id goes into a regular expression, which is fine because a long prints only digits
		// and an optional minus sign. Example: ",5,12,7," with appId 12 gives ",5,7,", which is
		// trimmed to "5,7".
		appIds = appIds.replaceAll("," + appId + ",", ",");
		// These two trims drop the commas added above, and also the single "," left when the only
		// id is removed.
		if (appIds.startsWith(",")) {
			appIds = appIds.substring(1, appIds.length());
		}
		if (appIds.endsWith(",")) {
			appIds = appIds.substring(0, appIds.length() - 1);
		}
		PreferenceUtil.getInstance(context).savePersistSys("NEW_APPS_IDS",
				appIds);
	}

	private static void showDialog(Context context, String appNames) {
		if (Urls.NewAppType == 0) {
			return;
		}

		String[] appNamesArr = appNames.split(",");
		// split on an empty string returns one empty element, not zero. So this check only returns
		// for inputs made of commas alone, such as ",,".
		if (appNamesArr.length == 0) {
			return;
		}
		String appNamesDia = "";
		// With four or more names, only the first three are listed, followed by the total count.
		// Example: "A,B,C,D,E" gives "有A,B,C等5个新应用发布啦，". With fewer than four names, the joined
		// string is shown as it is.
		if (appNamesArr.length >= 4) {
			String tempNames = "";
			for (int i = 0; i < appNamesArr.length; i++) {
				if (i < 3) {
					tempNames += appNamesArr[i] + ",";
				}
			}
			if (tempNames.endsWith(",")) {
				tempNames = tempNames.substring(0, tempNames.length() - 1);
			}
			appNamesDia += "有" + tempNames + "等" + appNamesArr.length
					+ "个新应用发布啦，";
		} else {
			appNamesDia += appNames + "发布啦，";
		}

		AlertDialog diaog = new AlertDialog.Builder(context).create();
		diaog.setTitle("提示");
		diaog.setMessage(appNamesDia + "快来看看吧！");
		diaog.setButton(DialogInterface.BUTTON_POSITIVE, "查看详情",
				new EditDialog(context));
		diaog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new EditDialog(context));
		diaog.show();
	}

	/**
	 * The update badge shows when there are any pending updates or any unseen new-app names.
	 * appUpdateView is static and set in onCreate, so it must be called only after an instance has
	 * been created. Errors are printed and leave the badge as it is.
	 */
	private static void showRedDot(Context context) {
		try {
			Dao<UpdateApp, Long> updateAppDao = DBHelper.getInstance(context)
					.getUpdateAppDao();
			List<UpdateApp> appList = updateAppDao.queryForAll();
			String appNames = PreferenceUtil.getInstance(context)
					.queryPersistSysString("NEW_APPS_NAMES");
			if (appList.size() > 0 || appNames.length() > 0) {
				appUpdateView.setVisibility(View.VISIBLE);
			} else {
				appUpdateView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
