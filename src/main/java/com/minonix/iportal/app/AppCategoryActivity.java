/*
 * Paged list of one category's apps. loadPage picks the network or the local database. The network
 * path saves the page and then always reads back from the database, so both paths show stored
 * data. beginIndex is the shared cursor: at 0, links are reset and the banner is rebuilt, and each
 * read advances it. Load-more calls loadPage again, and pull-to-refresh stays off.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个应用分类的应用：横幅（tops）和应用列表（ranks）取自 Query_Category_ReApp_URL，
 * 存入 t_m_recommendapp / t_m_rankapp 并以 t_m_appcategory_app（类型 2 / 1）关联到分类，
 * 再经 DBQueryUtil 分页读出；没有网络时直接读本地。安装、打开由列表适配器经 AppOperationUtil 完成。
 */
public class AppCategoryActivity extends BaseActivity implements XListView.IXListViewListener {

	public static final String CategoryId = "CategoryId";
	public static final String CategoryName = "CategoryName";

	/**
	 * Defaults to 0 when the intent has no CategoryId extra.
	 */
	private long categoryId;
	private String categoryName;
	/**
	 * Number of rank apps already shown. It is the offset for both the request and the database
	 * read, and at 0 saveApps and readAppsFromDb treat the call as the first page.
	 */
	private long beginIndex = 0;
	/**
	 * Mixed list: the first element may be a List of RecommendApp for the banner, followed by
	 * RankApp rows; both adapters receive this shape.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private XListView listView;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_category);
		categoryId = getIntent().getLongExtra(CategoryId, 0);
		categoryName = getIntent().getStringExtra(CategoryName);
		initActionBar();
		listView = (XListView) findViewById(R.id.app_category_listview);
		// Urls.AppItemHasDelete set to 1 picks the adapter variant with delete support; any other
		// value picks the plain list adapter.
		if (Urls.AppItemHasDelete == 1) {
			adapter = new AppListViewHasDeleteAdapter(this, objs);
		} else {
			adapter = new AppListViewAdapter(this, objs);
		}
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(false);
		// Load-more starts disabled; readAppsFromDb turns it on once a full page has been read.
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// Only CacheApp items open the detail screen; the banner entry is a List and taps
				// on it are ignored.
				if (item instanceof CacheApp) {
					CacheApp app = (CacheApp) item;
					Intent intent = new Intent(AppCategoryActivity.this, AppDetailActivity.class);
					intent.putExtra(AppDetailActivity.AppId, app.getId());
					intent.putExtra(AppDetailActivity.AppName, app.getName());
					// Request code 3022 is matched in onActivityResult to redraw the rows on
					// return.
					startActivityForResult(intent, 3022);
				}
			}
		});
		loadPage();
	}

	private void loadPage() {
		if (NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
			getAppsFromNet();
		} else {
			readAppsFromDb();
		}
	}

	private void getAppsFromNet() {
		RequestParams params = new RequestParams();
		params.put("categoryId", categoryId);
		params.put("beginIndex", beginIndex);
		params.put("pageSize", SettingManager.PageSize);
		params.setNeedLogin(MainActivity.isLogin);
		String url = MainActivity.isLogin ? Urls.Query_Category_ReApp_URL : Urls.Query_Category_ReApp_Anony_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A result other than "1" is logged with the server's reason, and save errors
					// are logged too; either way the database read below still runs and shows
					// whatever was stored before.
					if (response != null && response.getString("result").equals("1")) {
						saveApps(response.getJSONObject("data"));
					} else if (response != null) {
						SeuLogUtil.error(TAG, response.getString("reason"));
					}
				} catch (Exception e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				readAppsFromDb();
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A network failure falls back to stored data, the same as being offline.
				readAppsFromDb();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	/** 把服务器返回的一页存入本地；第一页先清掉该分类原有的关联 */
	private void saveApps(JSONObject data) throws Exception {
		DBHelper helper = DBHelper.getInstance(this);
		Dao<AppCategoryApp, String> caDao = helper.getCategoryAppDao();
		Dao<RankApp, Long> rankDao = helper.getRankAppDao();
		Dao<RecommendApp, Long> rappDao = helper.getRappDao();
		// Only the first page deletes the category's type 1 and 2 links and rewrites the banner;
		// later pages only add rank links, so reloading from page 0 drops links to apps no longer
		// listed while the app rows themselves stay.
		if (beginIndex == 0) {
			DeleteBuilder<AppCategoryApp, String> delete = caDao.deleteBuilder();
			delete.where().eq("appCategoryId", categoryId).and().in("type", 1, 2);
			delete.delete();
			JSONArray tops = data.optJSONArray("tops");
			for (int i = 0; tops != null && i < tops.length(); i++) {
				JSONObject object = tops.getJSONObject(i);
				RecommendApp rapp = new RecommendApp();
				rapp.setId(Long.parseLong(object.getString("id")));
				rapp.setName(object.getString("name"));
				rapp.setPushShowUrl(object.getString("pushShowUrl"));
				rapp.setAppCategoryId(categoryId);
				// globalTop is carried over from the stored row; a banner app not stored before
				// gets false.
				RecommendApp old = rappDao.queryForId(rapp.getId());
				rapp.setGlobalTop(old != null && old.isGlobalTop());
				rappDao.createOrUpdate(rapp);
				// Banner links use type 2, with the position in tops as their sort.
				caDao.createOrUpdate(link(rapp.getId(), 2, i));
			}
		}
		JSONArray ranks = data.getJSONArray("ranks");
		for (int i = 0; i < ranks.length(); i++) {
			RankApp app = new RankApp();
			JSONObjectUtil.setApp(ranks.getJSONObject(i), app);
			rankDao.createOrUpdate(app);
			// Rank link sort continues across pages, e.g. with beginIndex 20 the third app of this
			// page gets sort 22, so pages read back in server order.
			caDao.createOrUpdate(link(app.getId(), 1, (int) beginIndex + i));
		}
	}

	private AppCategoryApp link(long appId, int type, int sort) {
		AppCategoryApp ca = new AppCategoryApp();
		// The link id is categoryId_type_appId, e.g. category 5, type 1, app 42 gives "5_1_42", so
		// createOrUpdate replaces an existing link instead of adding a duplicate.
		ca.setId(categoryId + "_" + type + "_" + appId);
		ca.setAppCategoryId(categoryId);
		ca.setAppId(appId);
		ca.setType(type);
		ca.setSort(sort);
		return ca;
	}

	private void readAppsFromDb() {
		// Only the first page clears objs and rebuilds the banner; null entries are dropped, and
		// the banner is added only when at least one app remains.
		if (beginIndex == 0) {
			objs.clear();
			List<RecommendApp> rapps = new ArrayList<RecommendApp>();
			for (RecommendApp rapp : DBQueryUtil.queryReApps(this, categoryId)) {
				if (rapp != null) {
					rapps.add(rapp);
				}
			}
			if (!rapps.isEmpty()) {
				objs.add(rapps);
			}
		}
		List<RankApp> apps = DBQueryUtil.queryRankApps(this, categoryId, beginIndex);
		objs.addAll(apps);
		// The cursor advances by the rows the database returned, so the next request starts after
		// the stored rows.
		beginIndex += apps.size();
		// Load-more stays on only after a full page, e.g. with a PageSize of 20, 20 rows enable it
		// and 13 rows disable it.
		listView.setPullLoadEnable(apps.size() >= SettingManager.PageSize);
		listView.stopLoadMore();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		loadPage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3022 redraws whatever the result code; 3002 redraws only on RESULT_OK.
		if (requestCode == 3022 || (requestCode == 3002 && resultCode == RESULT_OK)) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		// Image loading resumes with the screen, and the shared isOpening flag is reset every time
		// this screen returns.
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		// Pausing cancels any pending request held in AppOperationUtil.appOpenHandler, so its
		// response does not arrive after the screen has gone.
		if (AppOperationUtil.appOpenHandler != null) {
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		super.onPause();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(categoryName, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
}
