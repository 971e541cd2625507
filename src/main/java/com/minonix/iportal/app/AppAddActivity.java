/*
 * Shows the screen for adding apps: a grid of app categories and a paged list of apps, both read
 * from local ORMLite tables and refreshed from the server when the network is up. Categories load
 * in a background task, which fetches from the server when the table is empty or the last fetch is
 * not within 15 days; the fetched rows replace the table and the task reruns to show them. For
 * apps, each server response is merged with cached rows, written to the database, and then a page
 * is read back from the database into objs. beginIndex is the paging offset shared by the network
 * request and both database queries, and isFirst decides whether stale rows are purged before
 * writing. The list's load-more gesture drives the next page through onLoadMore.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so that the list view's load-more gesture calls onLoadMore;
 * onRefresh is never reached because pull-to-refresh stays disabled.
 */
public class AppAddActivity extends BaseActivity implements XListView.IXListViewListener {
	private DBHelper dbHelper;
	private Dao<AppCategory, Long> appCategoryDao;
	private Dao<RecommendApp, Long> rappDao;
	private Dao<CacheApp, Long> appDao;
	private Dao<MicroApp, Long> microAppDao;
	/**
	 * Backs the category grid adapter; it is cleared and refilled in place so the adapter keeps
	 * the same list reference.
	 */
	private List<AppCategory> appCategoryData = new ArrayList<AppCategory>();

	/**
	 * Only one of the two list adapters is created, chosen by Urls.AppItemHasDelete, and the other
	 * stays null, so every notify call checks the same flag.
	 */
	private AppCategoryAdapter appCategoryAdapter;
	private AppListViewAdapter appListViewAdapter;
	private AppListViewHasDeleteAdapter appListViewDelAdapter;

	private GridView gridView;
	private NewsListView listView;
	/**
	 * Set once the category request is sent, so the category read that reruns after insertion
	 * shows what is stored instead of fetching again, even when the server returned no categories.
	 */
	private boolean categoryFromNet = false;
	/**
	 * Offset of the next page of apps; it is sent to the server and advanced by the size of each
	 * page read from the database.
	 */
	private long beginIndex = 0;
	/**
	 * True until the first successful insertAppToDb, so state-0 rows are purged only before the
	 * first page is written and later pages do not erase rows written by earlier ones.
	 */
	private boolean isFirst = true;

	/**
	 * Read from preferences in onCreate: "scroll" adds the recommended-app row at the head of the
	 * list, and "list" sorts apps by top before sort.
	 */
	public static String appTopDisplayType = "";
	/**
	 * Mixed list behind the app list adapter: at most one List of RecommendApp at the head,
	 * followed by CacheApp items, which is why item clicks check the type.
	 */
	private List<Object> objs = new ArrayList<Object>();
	/**
	 * The value "4" switches paging to dhQuery over an in-memory list and sends pageSize 0 in the
	 * request.
	 */
	private String appDisplayType = "";

	/**
	 * Both lists are filled only by dhQueryTotal at beginIndex 0; cacheApps ends up holding apps
	 * not yet installed, followed by the installed ones.
	 */
	List<CacheApp> installApps = new ArrayList<CacheApp>();
	List<CacheApp> cacheApps = new ArrayList<CacheApp>();

	/**
	 * Lazily obtains the shared DBHelper, which every DAO lookup below goes through.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_add);
		initActionBar();
		// Only warns when external storage is not mounted; the screen still loads.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getApplicationContext(), "内存卡不可用,应用无法安装！", Toast.LENGTH_SHORT).show();
		}
		gridView = (GridView) findViewById(R.id.app_categorys_gridview);
		appCategoryAdapter = new AppCategoryAdapter(this, appCategoryData);
		gridView.setAdapter(appCategoryAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The grid has no header row, so the position indexes appCategoryData directly.
				AppCategory appCategory = appCategoryData.get(arg2);
				Intent intent = new Intent(AppAddActivity.this, AppCategoryActivity.class);
				intent.putExtra(AppCategoryActivity.CategoryId, appCategory.getId());
				intent.putExtra(AppCategoryActivity.CategoryName, appCategory.getName());
				startActivity(intent);
			}
		});

		listView = (NewsListView) findViewById(R.id.listview_app_add);
		if (Urls.AppItemHasDelete == 1) {
			appListViewDelAdapter = new AppListViewHasDeleteAdapter(this, objs);
			listView.setAdapter(appListViewDelAdapter);
		} else {
			appListViewAdapter = new AppListViewAdapter(this, objs);
			listView.setAdapter(appListViewAdapter);
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (objs != null && objs.size() > 0) {
					// List positions are one ahead of objs, so position 1 maps to objs index 0;
					// the recommended-app row is a List and is skipped here.
					if (objs.get(arg2 - 1) instanceof CacheApp) {
						CacheApp app = (CacheApp) objs.get(arg2 - 1);
						Intent intent = new Intent(getApplicationContext(), AppDetailActivity.class);
						intent.putExtra(AppDetailActivity.AppId, app.getId());
						intent.putExtra(AppDetailActivity.AppName, app.getName());
						// Request code 3022 is handled in onActivityResult by redrawing the list
						// whatever the result code.
						startActivityForResult(intent, 3022);
					}
				}
			}
		});
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		
		appTopDisplayType = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("appTopDisplayType");
		appDisplayType = PreferenceUtil.getInstance(this).queryPersistSysString("appDisplayType");
		
		// Opening this screen resets the stored NEW_APPS_NAMES value to an empty string.
		PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
		
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initData() {
		// Categories load in the background on their own, separately from the app list loading
		// below.
		new MyReadCategoryTask().execute();
		if (NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
			getAppFromNet();
		} else {
			readAppFromDb();
		}
	}

	/** 获取推荐的应用 **/
	private void getAppFromNet() {
		RequestParams params = new RequestParams();
		String url = "";
		// Login state picks both the endpoint and whether the request is flagged as needing login.
		if (MainActivity.isLogin) {
			url = Urls.Query_Index_App_URL;
		}else {
			url = Urls.Query_Index_App_Anony_URL;
		}
		
		params.put("beginIndex", beginIndex);
		// In display type 4 the request asks for pageSize 0, while the screen pages through the
		// stored rows itself in dhQuery.
		if (appDisplayType.equals("4")) {
			params.put("pageSize", 0);
		}else{
			params.put("pageSize", SettingManager.PageSize);
		}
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
						// Only a result of "1" is treated as success; any other value logs the
						// server's reason and writes nothing.
						if (response.getString("result").equals("1")) {// 成功
							JSONObject data = response.getJSONObject("data");
							JSONArray tops = data.getJSONArray("tops");
							JSONArray ranks = data.getJSONArray("ranks");
							List<RecommendApp> rapps = new ArrayList<RecommendApp>();
							for (int i = 0; i < tops.length(); i++) {
								RecommendApp rapp = new RecommendApp();
								JSONObject object = tops.getJSONObject(i);
								// The ids arrive as strings and are parsed to long; a bad number
								// throws, and the catch below then drops the whole response.
								rapp.setId(Long.parseLong(object.getString("id")));
								rapp.setName(object.getString("name"));
								rapp.setPushShowUrl(object.getString("pushShowUrl"));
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

							insertAppToDb(rapps, apps);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
						// The parent onSuccess is reached only for a non-null response that parsed
						// without throwing.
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

	/** 将应用结果插入本地数据库 */
	private void insertAppToDb(List<RecommendApp> rapps, List<CacheApp> apps) {
		try {
			rappDao = getHelper().getRappDao();
			appDao = getHelper().getCacheAppDao();
			// 重试需要考虑到state的问题，先删除state=0的
			if (isFirst) {
				// 将state为0的应用删除，推荐应用仅限于global_top
				rappDao.executeRaw("delete from t_m_recommendapp where state=? and isGlobalTop=1", "0");
				appDao.executeRaw("delete from t_m_cacheapp where state=? ", "0");
			}

			for (RecommendApp app : rapps) {
				rappDao.createOrUpdate(app);
			}

			// For each incoming app already cached with state 1, local fields (mainUrl and the
			// index, download and hide-actionbar flags) are copied onto the server object so
			// createOrUpdate does not overwrite them. For example, a cached app with state 1 and a
			// stored mainUrl keeps both after the update.
			for (CacheApp app : apps) {
				CacheApp _app = appDao.queryForId(app.getId());
				if (_app != null) {
					if (_app.getState() == 1) {
						app.setState(1);// 下载成功
						app.setMainUrl(_app.getMainUrl());
						// Each flag is copied only when set locally; otherwise the server value
						// stands.
						if (_app.getIsIndexApp() == 1) {
							app.setIsIndexApp(1);// 是否是主页应用
						}
						if (_app.isDownload()) {
							app.setDownload(true);
						}
						if (_app.getHideActionbar() == 1) {
							app.setHideActionbar(1);
						}
					}
				}
			}

			for (CacheApp app : apps) {
				appDao.createOrUpdate(app);
			}
			// Reads the next page back from the database, which appends to objs and advances
			// beginIndex; isFirst is cleared only after the whole write has succeeded.
			readAppFromDb();
			isFirst = false;

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 获取应用 **/
	private void readAppFromDb() {
		try {

			List<RecommendApp> rapps = new ArrayList<RecommendApp>();
			// The recommended row is added only on the first page and only when it has at least
			// one app, as a single element holding the whole list.
			if (appTopDisplayType.equals("scroll")) {
				rappDao = getHelper().getRappDao();
				QueryBuilder<RecommendApp, Long> rbuilder = rappDao.queryBuilder();
				rbuilder.where().eq("isGlobalTop", true);
				rapps = rbuilder.query();
				if (beginIndex == 0 && null != rapps && rapps.size() > 0) {
					objs.add(rapps);
				}
			}

			if (appDisplayType.equals("4")) {
				dhQuery();
			} else {
				normalQuery();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Redraws through whichever adapter onCreate created.
		if (Urls.AppItemHasDelete == 1) {
			appListViewDelAdapter.notifyDataSetChanged();
		} else {
			appListViewAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 分页显示全部应用，已安装的应用排在最后
	 */
	private void dhQuery() throws SQLException {
		// Builds the ordered list only when beginIndex is 0; later pages reuse it.
		dhQueryTotal();
		List<CacheApp> apps = new ArrayList<CacheApp>();
		long count = 0;
		// count is the smaller of beginIndex plus the page size and the list size; for example,
		// beginIndex 20 with 25 cached apps gives 25.
		if (beginIndex + SettingManager.PageSize > cacheApps.size()) {
			count = cacheApps.size();
		}else{
			count = beginIndex + SettingManager.PageSize;
		}
		
		// The loop starts at beginIndex, so a recommended-app row already in objs does not shift
		// the slice. With 25 cached apps and a page size of 10, the pages
		// cover indexes 0-9, 10-19 and then 20-24.
		for (int i = (int) beginIndex; i < count; i++) {
			apps.add(cacheApps.get(i));
		}
		objs.addAll(apps);

		listView.setPullRefreshEnable(false);
		// A short page ends paging by turning load-more off, a full page keeps it on, and an empty
		// page turns it off.
		if (null != apps && !apps.isEmpty()) {
			if (null != apps && apps.size() > 0 && apps.size() < SettingManager.PageSize) {
				beginIndex = beginIndex + apps.size();
				listView.setPullLoadEnable(false);
			} else {
				beginIndex = beginIndex + apps.size();
				listView.setPullLoadEnable(true);
			}
		} else {
			listView.setPullLoadEnable(false);
		}
	}

	/**
	 * 对已安装的应用排序
	 */
	private void dhQueryTotal() throws SQLException {
		if (beginIndex == 0) {
			appDao = getHelper().getCacheAppDao();
			microAppDao = getHelper().getMicroAppDao();
			QueryBuilder<CacheApp, Long> abuilder = appDao.queryBuilder();

			// In "list" mode apps sort by top descending first, then by sort ascending.
			if (appTopDisplayType.equals("list")) {
				abuilder.orderBy("top", false);
			}

			abuilder.orderBy("sort", true);
			List<CacheApp> apps = abuilder.query();
			
			// An app whose id also has a MicroApp row counts as installed and is moved to the end
			// of the list.
			for (CacheApp app : apps) {
				MicroApp insApp = microAppDao.queryForId(app.getId());
				if (insApp != null) {
					installApps.add(app);
				}else {
					cacheApps.add(app);
				}
			}

			// Not-installed apps come first and installed apps last, each group in query order.
			cacheApps.addAll(installApps);
		}
	}

	/**
	 * 普通机构排序规则
	 */
	private void normalQuery() throws SQLException {
		appDao = getHelper().getCacheAppDao();
		QueryBuilder<CacheApp, Long> abuilder = appDao.queryBuilder();
		// Pages directly in SQL; beginIndex counts only CacheApp rows, so the recommended row at
		// the head of objs does not shift the offset.
		abuilder.offset(Long.valueOf(beginIndex));
		abuilder.limit(Long.valueOf(SettingManager.PageSize));
		if (appTopDisplayType.equals("list")) {
			abuilder.orderBy("top", false);
		}
		abuilder.orderBy("sort", true);
		List<CacheApp> apps = abuilder.query();
		for (CacheApp app : apps) {
			objs.add(app);
		}

		listView.setPullRefreshEnable(false);
		// With a page size of 10 and exactly 20 rows, the second page is full and keeps load-more
		// on; the third read returns nothing and turns it off.
		if (null != apps && !apps.isEmpty()) {
			if (null != apps && apps.size() > 0 && apps.size() < SettingManager.PageSize) {
				beginIndex = beginIndex + apps.size();
				listView.setPullLoadEnable(false);
			} else {
				beginIndex = beginIndex + apps.size();
				listView.setPullLoadEnable(true);
			}
		} else {
			listView.setPullLoadEnable(false);
		}
	}


	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Online and not in type 4, the next page comes from the server, which then reads it from
		// the database; type 4 and offline read straight from the database.
		if (NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
			if (appDisplayType.equals("4")) {
				readAppFromDb();
			}else {
				getAppFromNet();
			}
		} else {
			readAppFromDb();
		}
	}

	/**
	 * 从服务器获取应用分类
	 */
	private void getAppCategoryFromNet() {
		// Set before the request is sent, so the flag holds even if the request fails.
		categoryFromNet = true;
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Query_App_Category_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {// 成功
							// The fetch time is saved as soon as the result is a success;
							// MyReadCategoryTask compares it with a 15-day window.
							PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("App_Category_Time",
									System.currentTimeMillis());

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
							// The database write runs in MyInsertDBTask, off the callback.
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

	/**
	 * Runs all createOrUpdate calls as one ORMLite batch; appCategoryDao is assigned in
	 * MyReadCategoryTask, which runs before any category fetch is started.
	 */
	private void insertDB(final List<AppCategory> categroys) throws Exception {
		appCategoryDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (AppCategory categroy : categroys) {
					appCategoryDao.createOrUpdate(categroy);
				}
				return null;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the detail screen (3022) redraws the list whatever the result; request
		// code 3002 redraws only with RESULT_OK.
		if(requestCode == 3022){
			if (Urls.AppItemHasDelete == 1) {
				appListViewDelAdapter.notifyDataSetChanged();
			} else {
				appListViewAdapter.notifyDataSetChanged();
			}
		}else{
			if (resultCode == RESULT_OK && requestCode == 3002) {
				if (Urls.AppItemHasDelete == 1) {
					appListViewDelAdapter.notifyDataSetChanged();
				} else {
					appListViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Resumes image loading paused in onPause and resets AppOperationUtil.isOpening.
		ImageLoader.getInstance().resume();
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pauses image loading and cancels any pending app-open request while the screen is
		// hidden.
		ImageLoader.getInstance().pause();
		if (null != AppOperationUtil.appOpenHandler) {
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Cancels requests registered under the application context before leaving, as the back
		// button in the action bar also does.
		SeuHttpClient.getClient().cancelByContext(getApplicationContext());
		super.onBackPressed();
	}

	// ---------------------asyncTask ------begin--------------------
	/**
	 * 后台读取分类数据
	 * 
	 */
	class MyReadCategoryTask extends AsyncTask<Object, Integer, List<AppCategory>> {
		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			List<AppCategory> categorys = new ArrayList<AppCategory>();
			try {
				appCategoryDao = getHelper().getAppCategoryDao();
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
			// Cleared first so the grid is empty while a server fetch is running.
			appCategoryData.clear();
			long lastRequestTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysLong("App_Category_Time");
			// Fetches only when no fetch has been made yet, the network is up, and either the
			// table is empty or the last fetch is not within 15 days; otherwise it shows what is
			// stored, using at most 5 columns: 3 categories give 3 columns and 8 give 5.
			if (!categoryFromNet && NetWorkHelper.isNetworkAvailable(getApplicationContext()) && (result.size() == 0 || !DateUtil.isInDays(lastRequestTime, 15))) {
				getAppCategoryFromNet();
			} else {
				if (result != null && !result.isEmpty()) {
					if (result.size() > 5) {
						gridView.setNumColumns(5);
					} else {
						gridView.setNumColumns(result.size());
					}
					appCategoryData.addAll(result);
					appCategoryAdapter.notifyDataSetChanged();

				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 后台将分类数据插入数据库
	 * 
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<AppCategory>> {
		@Override
		protected List<AppCategory> doInBackground(Object... params) {
			// The list passed to execute arrives as the first parameter.
			List<AppCategory> categroys = (List<AppCategory>) params[0];
			try {
				// 先将表清空
				TableUtils.clearTable(getHelper().getConnectionSource(), AppCategory.class);
				insertDB(categroys);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return categroys;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppCategory> result) {
			// Because categoryFromNet is now true, this reread shows the stored categories instead
			// of fetching again.
			new MyReadCategoryTask().execute();
			super.onPostExecute(result);
		}
	}

	// ---------------------asyncTask --------end--------------------

	/**
	 * 顶部栏的设置
	 */
	private void initActionBar() {
		// Builds the action bar with a back button on the left, the title in the centre and a
		// search button on the right.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("添加应用", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.search);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/**
	 * 搜索按钮监听事件
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AppAddActivity.this, AppSearchActivity.class);
			startActivity(intent);
		}
	};

	/** 返回按钮监听事件 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SeuHttpClient.getClient().cancelByContext(getApplicationContext());
			finish();
		}
	};
}
