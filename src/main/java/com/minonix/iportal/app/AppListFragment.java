/*
 * Shows app categories in a grid and a paged list of apps, both stored in a local ORMLite database
 * that is refreshed from the server. When the view is created, initData starts MyReadCategoryTask,
 * which displays the stored categories and, if online and the table is empty or more than 15 days
 * old, calls getAppCategoryFromNet; a successful fetch runs MyInsertDBTask, which rewrites the
 * table and starts the read task again. The app list goes getAppFromNet, then insertAppToDb, then
 * readAppFromDb when online, or straight to readAppFromDb offline; each read appends one page to
 * objs and advances beginIndex. The update badge is refreshed in onResume and on bus events,
 * received only between onResume and onPause.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.events.AppUpdateEvent;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class AppListFragment extends BaseFragment implements XListView.IXListViewListener {
	/**
	 * Category grid backed by appCategoryData; MyReadCategoryTask sets its column count from the
	 * number of categories, at most 5.
	 */
	private GridView gridView;
	/**
	 * List backed by objs; its click handler subtracts one from the position, so data items start
	 * one row after position 0.
	 */
	private NewsListView listView;
	/**
	 * Only one of the two list adapters is created, chosen by Urls.AppItemHasDelete in
	 * onCreateView, and every notify call branches on that same flag.
	 */
	private AppListViewAdapter appListViewAdapter;
	/*** 在该adapter中，应用列表的可以删除的adapter */
	private AppListViewHasDeleteAdapter appListViewDelAdapter;
	
	private AppCategoryAdapter appCategoryAdapter;
	
	/**
	 * Assigned in onAttach and used as the context for the database helper, preferences, view
	 * lookups and HTTP cancellation.
	 */
	public SherlockFragmentActivity mCtx;
	private static AppListFragment appFragment;

	private Dao<CacheApp, Long> appDao;
	private Dao<RecommendApp, Long> rappDao;
	private Dao<AppCategory, Long> appCategoryDao;

	/**
	 * Obtained lazily by getHelper; onDestroy closes it and sets it to null, so the next getHelper
	 * call fetches the instance again.
	 */
	private DBHelper dbHelper = null;

	/**
	 * 更新应用数据库
	 */
	private Dao<UpdateApp, Long> updateAppDao = null;

	private BadgeView badgeView;

	private ImageView appUpdateView;

	private FrameLayout rightActionBar;

	/**
	 * Needs mCtx, so it only works after onAttach has run.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	/**
	 * 向表中插入数据的task
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<AppCategory>> {

		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			// params[0] must be a List<AppCategory>; getAppCategoryFromNet passes the list it
			// parsed from the response.
			@SuppressWarnings("unchecked")
			List<AppCategory> categroys = (List<AppCategory>) params[0];
			try {
				// 先清除原来的分类
				TableUtils.clearTable(getHelper().getConnectionSource(), AppCategory.class);

				// insertDB uses the appCategoryDao field, which MyReadCategoryTask assigns; the
				// network fetch that leads here is only started from that task's onPostExecute, so
				// the field is already set.
				insertDB(categroys);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The list is returned even if clearing or inserting failed; the exception is only
			// printed.
			return categroys;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppCategory> result) {
			// Reads the table back so the grid shows what was actually stored, not the parsed
			// list.
			new MyReadCategoryTask().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * 从数据库中读取数据的task
	 */
	class MyReadCategoryTask extends AsyncTask<Object, Integer, List<AppCategory>> {

		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			List<AppCategory> categorys = new ArrayList<AppCategory>();
			try {
				// Also sets the shared field that insertDB writes through.
				appCategoryDao = getHelper().getAppCategoryDao();
				// If the query throws, the empty list created above is returned and the grid is
				// cleared.
				categorys = appCategoryDao.queryForAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return categorys;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppCategory> result) {
			// Categories are cleared before the branch, and the stored ones are shown even when a
			// network fetch starts, until MyInsertDBTask finishes and triggers this task again.
			appCategoryData.clear();
			// Written by getAppCategoryFromNet's onSuccess, so the 15-day check measures from the
			// last successful response.
			long lastRequestTime = PreferenceUtil.getInstance(mCtx).queryCacheSysLong(
					"App_Category_Time");
			// 分类还没有从网络上下载过，且有网络，且本地没有分类或者上次更新分类至今已经超过15天
			if (!categoryFromNet && NetWorkHelper.isNetworkAvailable(mCtx)
					&& (result.size() == 0 || !DateUtil.isInDays(lastRequestTime, 15))) {
				// getAppCategoryFromNet sets categoryFromNet, so when MyInsertDBTask starts this
				// task again the fetch is not repeated; each fragment instance makes at most one
				// category request. Example: empty table and online gives fetch, insert, re-read,
				// and no second fetch.
				getAppCategoryFromNet();
			}
			if (result != null && !result.isEmpty()) {
				// Example: 3 categories give 3 columns in one row; 8 give 5 columns across two
				// rows.
				if (result.size() > 5) {
					gridView.setNumColumns(5);
				} else {
					gridView.setNumColumns(result.size());
				}
				appCategoryData.addAll(result);
				appCategoryAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

	}

	public static AppListFragment newInstance() {
		// Each call replaces the static reference with the newest instance.
		appFragment = new AppListFragment();
		return appFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a SherlockFragmentActivity, otherwise this cast throws
		// ClassCastException.
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_app_add, null);
		// Runs before the lookups below, which search the activity's views through
		// mCtx.findViewById, not the inflated fragment layout.
		initActionBar();
		badgeView = (BadgeView) mCtx.findViewById(R.id.app_update_count);
		badgeView.setText("0");
		badgeView.setVisibility(View.INVISIBLE);

		appUpdateView = (ImageView) mCtx.findViewById(R.id.app_footer_update);
		rightActionBar = (FrameLayout) mCtx.findViewById(R.id.right_actionbar_app);
		rightActionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mCtx, AppUpdateActivity.class);
				// Request code 3050 makes onActivityResult refresh the list adapter, whatever the
				// result code.
				startActivityForResult(intent, 3050);
			}
		});
		gridView = (GridView) view.findViewById(R.id.app_categorys_gridview);
		appCategoryAdapter = new AppCategoryAdapter(mCtx, appCategoryData);
		gridView.setAdapter(appCategoryAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Grid positions map directly to indexes in appCategoryData.
				AppCategory appCategory = appCategoryData.get(arg2);

				Intent intent = new Intent(mCtx, AppCategoryActivity.class);
				intent.putExtra(AppCategoryActivity.CategoryId, appCategory.getId());
				intent.putExtra(AppCategoryActivity.CategoryName, appCategory.getName());
				startActivity(intent);
			}
		});

		listView = (NewsListView) view.findViewById(R.id.listview_app_add);
		if (Urls.AppItemHasDelete == 1) {
			appListViewDelAdapter = new AppListViewHasDeleteAdapter(mCtx, objs);
			listView.setAdapter(appListViewDelAdapter);
		} else {
			appListViewAdapter = new AppListViewAdapter(mCtx, objs);
			listView.setAdapter(appListViewAdapter);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (objs != null && objs.size() > 0) {
					// Only CacheApp entries open details; the List<RecommendApp> that
					// readAppFromDb may put at index 0 of objs is ignored on click.
					if (objs.get(arg2 - 1) instanceof CacheApp) {
						CacheApp app = (CacheApp) objs.get(arg2 - 1);
						Intent intent = new Intent(mCtx, AppDetailActivity.class);
						intent.putExtra(AppDetailActivity.AppId, app.getId());
						intent.putExtra(AppDetailActivity.AppName, app.getName());
						// Request code 3022 refreshes the adapter on return, whatever the result
						// code.
						startActivityForResult(intent, 3022);
					}
				}
			}
		});
		listView.setXListViewListener(this);
		// Paging happens only through onLoadMore; pull-to-refresh stays off, matching the empty
		// onRefresh.
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);

		// Must be read before initData, because readAppFromDb chooses its queries by this static
		// value.
		appTopDisplayType = PreferenceUtil.getInstance(mCtx).queryPersistSysString(
				"appTopDisplayType");
		// Clearing this each time the view is created means initUpdateApp shows the update icon
		// only for UpdateApp rows until the value is written again.
		PreferenceUtil.getInstance(mCtx).savePersistSys("NEW_APPS_NAMES", "");

		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		/**
		 * 取消所有的HTTP请求
		 */
		SeuHttpClient.getClient().cancelByContext(mCtx);
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public void onResume() {
		// Image loading is resumed here and paused in onPause, following the fragment's
		// visibility.
		ImageLoader.getInstance().resume();
		initUpdateApp();
		AppOperationUtil.isOpening = false;
		// Bus registration is paired with the unregister in onPause, so AppUpdateEvent is received
		// only while resumed.
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();

		if (AppOperationUtil.appOpenHandler != null) {
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		BusProvider.getInstance().unregister(this);
		dbHelper.close();
		super.onPause();
	}

	private void initData() throws Exception {
		// The category task and the app list load start independently of each other.
		new MyReadCategoryTask().execute();
		if (NetWorkHelper.isNetworkAvailable(mCtx)) {
			getAppFromNet();
		} else {
			readAppFromDb();
		}
	}

	@Subscribe
	public void onAppUpdateComplete(AppUpdateEvent event) {
		// Only messages equal to "y" refresh the badge; a null msg would throw here.
		if (event.msg.equals("y")) {
			initUpdateApp();
		}
	}

	/**
	 * 
	 * @description 更新应用角标
	 */
	private void initUpdateApp() {
		try {
			updateAppDao = getHelper().getUpdateAppDao();
			List<UpdateApp> updateApps = updateAppDao.queryForAll();
			final String names = PreferenceUtil.getInstance(mCtx).queryPersistSysString("NEW_APPS_NAMES");
			if (updateApps.size() > 0) {
				badgeView.setVisibility(View.VISIBLE);
				// Example: 42 updates show "42"; 100 or more show "99+".
				badgeView.setText(updateApps.size() < 100 ? updateApps.size() + "" : "99+");
			} else {
				badgeView.setVisibility(View.GONE);
			}

			// The update icon stays visible when there are no pending updates if NEW_APPS_NAMES is
			// not empty.
			if (updateApps.size() > 0 || names.length() > 0) {
				appUpdateView.setVisibility(View.VISIBLE);
			} else {
				appUpdateView.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 3022 and 3050 refresh the list on any result; 3002 refreshes only on RESULT_OK.
		if (requestCode == 3022) {
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 3002) {
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		} else if (3050 == requestCode) {
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 
	 * @description 设置头部actionbar
	 */
	private void initActionBar() {
		ActionBar actionBar = mCtx.getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.actionbar_bg_app));

		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_app);
		actionBar.setDisplayShowTitleEnabled(false);

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Same choice as initData, but the request or query uses the beginIndex advanced by the
		// previous readAppFromDb.
		if (NetWorkHelper.isNetworkAvailable(mCtx)) {
			getAppFromNet();
		} else {
			readAppFromDb();
		}
	}

	/**
	 * 查询应用分类列表
	 */
	private void getAppCategoryFromNet() {
		// Set before the request, so even a failed request is not retried by this instance.
		categoryFromNet = true;
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Query_App_Category_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The time is saved on any success callback, even when result is not "1" or
				// parsing fails, which restarts the 15-day wait.
				PreferenceUtil.getInstance(mCtx).saveCacheSys("App_Category_Time",
						System.currentTimeMillis());
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							List<AppCategory> categroys = new ArrayList<AppCategory>();
							for (int i = 0; i < data.length(); i++) {
								AppCategory category = new AppCategory();
								JSONObject object = data.getJSONObject(i);
								category.setId(Long.parseLong(object.getString("id").toString()));
								category.setName(object.getString("name").toString());
								category.setIconUrl(object.getString("icon").toString());
								categroys.add(category);
							}
							new MyInsertDBTask().execute(categroys);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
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

	private void insertDB(final List<AppCategory> categroys) throws Exception {
		// callBatchTasks runs every createOrUpdate as one batch; createOrUpdate matches rows by
		// id.
		appCategoryDao.callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				for (AppCategory categroy : categroys) {
					appCategoryDao.createOrUpdate(categroy);
				}
				return null;
			}
		});
	}

	/**
	 * Mixed contents: at most one List<RecommendApp> (first page only, when present), followed by
	 * CacheApp rows in page order.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private List<AppCategory> appCategoryData = new ArrayList<AppCategory>();
	private boolean categoryFromNet = false;
	/**
	 * Row offset shared by server paging and local paging; only readAppFromDb advances it, by the
	 * number of rows read.
	 */
	private long beginIndex = 0;
	public static String appTopDisplayType = "";

	/**
	 * Only the first successful network page deletes state-0 rows before inserting.
	 */
	private boolean isFirst = true;

	/**
	 * When true, readAppFromDb clears objs before appending the page it just read.
	 */
	private boolean isActivityResult = false;

	/**
	 * 从网络上获取应用列表 beginIndex:从第几条开始返回 pageSize:每页大小
	 */
	private void getAppFromNet() {
		String url;
		RequestParams params = new RequestParams();
		// Logged-in users get the personalised URL and the request is flagged as needing login;
		// others use the anonymous URL.
		if (MainActivity.isLogin) {
			url = Urls.Query_Index_App_URL;
		} else {
			url = Urls.Query_Index_App_Anony_URL;
		}

		params.put("beginIndex", beginIndex);
		params.put("pageSize", SettingManager.PageSize);
		params.setNeedLogin(MainActivity.isLogin);

		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						if (response.getString("result").equals("1")) {
							JSONObject data = response.getJSONObject("data");
							JSONArray tops = data.getJSONArray("tops");
							JSONArray ranks = data.getJSONArray("ranks");
							List<RecommendApp> rapps = new ArrayList<RecommendApp>();
							for (int i = 0; i < tops.length(); i++) {
								RecommendApp rapp = new RecommendApp();
								JSONObject object = tops.getJSONObject(i);
								rapp.setId(Long.parseLong(object.getString("id")));
								rapp.setName(object.getString("name"));
								rapp.setPushShowUrl(object.getString("pushShowUrl"));
								// Marked as global top so that readAppFromDb's "scroll" query can
								// find them.
								rapp.setGlobalTop(true);
								rapp.setAppCategoryId(Long.parseLong(object.getString("categoryId")));
								rapps.add(rapp);
							}
							List<CacheApp> apps = new ArrayList<CacheApp>();
							for (int i = 0; i < ranks.length(); i++) {
								JSONObject object = ranks.getJSONObject(i);
								CacheApp app = JSONObjectUtil.analysisCacheApp(object);
								apps.add(app);
							}
							// Display comes from reading the table back, not from the parsed
							// response.
							insertAppToDb(rapps, apps);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
						// Called only when the response is non-null.
						super.onSuccess(statusCode, headers, response);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}

	/**
	 * 
	 * @description 从本地读取数据
	 */
	private void readAppFromDb() {
		try {
			List<RecommendApp> rapps = new ArrayList<RecommendApp>();

			/**
			 * 分开查询扫动的顶部全局置顶应用
			 */
			if (appTopDisplayType.equals("scroll")) {
				// Recommended global-top apps are loaded only in "scroll" mode; "list" mode loads
				// none and instead sorts cache apps by top.
				rappDao = getHelper().getRappDao();
				QueryBuilder<RecommendApp, Long> rbuilder = rappDao.queryBuilder();
				rbuilder.where().eq("isGlobalTop", true);
				rapps = rbuilder.query();
			} else if (appTopDisplayType.equals("list")) {

			}

			appDao = getHelper().getCacheAppDao();
			QueryBuilder<CacheApp, Long> abuilder = appDao.queryBuilder();
			// Offset and limit page the table to match the server request; for example, with
			// beginIndex at one full page, this returns the second page.
			abuilder.offset(Long.valueOf(beginIndex));
			abuilder.limit(Long.valueOf(SettingManager.PageSize));

			if (appTopDisplayType.equals("list")) {
				// Top apps come first, then all rows in ascending sort order.
				abuilder.orderBy("top", false);
			}
			abuilder.orderBy("sort", true);

			List<CacheApp> apps = abuilder.query();
			if (isActivityResult) {
				isActivityResult = false;
				objs.clear();
			}
			// The recommended list goes in only with the first page, so it appears once, at the
			// start of objs.
			if (beginIndex == 0 && rapps != null && rapps.size() > 0) {
				objs.add(rapps);
			}
			for (CacheApp app : apps) {
				objs.add(app);
			}
			listView.setPullRefreshEnable(false);
			// An empty page disables load-more; a short page advances beginIndex and disables it;
			// a full page advances beginIndex and keeps it on. Example: with PageSize 20, reading
			// 7 rows adds 7 and stops paging.
			if (apps == null || apps.isEmpty()) {
				listView.setPullLoadEnable(false);
			} else if (apps != null && apps.size() > 0 && apps.size() < SettingManager.PageSize) {
				beginIndex += apps.size();
				listView.setPullLoadEnable(false);
			} else {
				beginIndex += apps.size();
				listView.setPullLoadEnable(true);
			}
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void insertAppToDb(final List<RecommendApp> rapps, final List<CacheApp> apps) {
		try {
			rappDao = getHelper().getRappDao();
			appDao = getHelper().getCacheAppDao();

			if (isFirst) {// 第一次
				// The first network load drops rows whose state is 0; rows with state 1 survive
				// and keep their local data.
				rappDao.executeRaw("delete from t_m_recommendapp where state=? and isGlobalTop=1", "0");
				appDao.executeRaw("delete from t_m_cacheapp where state=? ", "0");
			}
			for (RecommendApp app : rapps) {
				rappDao.createOrUpdate(app);
			}
			CacheApp _app;
			for (CacheApp app : apps) {
				// For rows stored with state 1, the state, mainUrl and the index, download and
				// hide-actionbar flags are copied onto the server copy, so createOrUpdate below
				// does not overwrite them.
				_app = appDao.queryForId(app.getId());
				if (_app != null && _app.getState() == 1) {
					app.setState(1);
					app.setMainUrl(_app.getMainUrl());
					if (_app.getIsIndexApp() == 1) {
						app.setIsIndexApp(1);
					}
					if (_app.isDownload()) {
						app.setDownload(true);
					}
					if (_app.getHideActionbar() == 1) {
						app.setHideActionbar(1);
					}
				}
			}
			for (CacheApp app : apps) {
				appDao.createOrUpdate(app);
			}
			// Reads back the page at the current beginIndex, which the server request used too.
			readAppFromDb();
			// Cleared only when every step succeeded; after an SQLException the next load deletes
			// state-0 rows again.
			isFirst = false;
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
