/*
 * Lets the user walk a tree of news sites, pick one as the default site, and browse its columns
 * and their articles. All sites are fetched once into sites, and each level is a filter by parent
 * id. Picking a non-category site stores it in preferences, fetches its top-level columns, saves
 * them and lists them in the same ListView. Opening a column hides the list and stacks a
 * TempNewsMainFragment, and deeper columns arrive as ColumnToEvent while the screen is resumed.
 * currentCategory and currentSite together record the level shown, and onBackPressed unwinds
 * fragments first, then the column list, then categories, and only then leaves.
 */
package com.minonix.iportal.news;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择新闻站点（分类站点可逐级展开）。选中的站点记为默认站点（新闻页显示它），随后列出并保存它的栏目，
 * 点击栏目显示该栏目的文章列表（TempNewsMainFragment），其中的下级栏目再逐级打开。
 */
public class NewsSiteSelectActivity extends BaseActivity {

	/** 站点列表地址及是否需要登录；子类可换成别的站点来源 */
	protected String siteUrl = Urls.Site_URL;
	/**
	 * Both values are read only once, when loadSites runs from onCreate, so changing them later
	 * does not refetch.
	 */
	protected boolean siteNeedLogin = false;

	/**
	 * Holds every site from the last fetch, at all levels. showSites filters it by parentId, and
	 * onBackPressed searches it for the parent category.
	 */
	private List<Site> sites = new ArrayList<Site>();
	/**
	 * rows and names are parallel lists. names backs the adapter, and a clicked position indexes
	 * rows to get the Site or Column behind it. setRows is the only method that fills them, which
	 * keeps both the same length.
	 */
	private List<Object> rows = new ArrayList<Object>();
	private List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private GifMovieView emptyView;
	private SeuActionBarView barView;
	private View listLayout;
	private View fragmentLayout;
	/**
	 * null means the top level (parentId 0). Otherwise this is the category whose child sites are
	 * listed.
	 */
	private Site currentCategory;
	/**
	 * Non-null while that site's columns, or a column's articles, are shown. It is null while
	 * sites are listed.
	 */
	private Site currentSite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_select);
		initActionBar();
		listLayout = findViewById(R.id.site_select_list_layout);
		fragmentLayout = findViewById(R.id.site_news_fragment);
		ListView listView = (ListView) findViewById(R.id.site_select_list);
		adapter = new ArrayAdapter<String>(this, R.layout.item_site_select, R.id.site_select_name, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemListener);
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		loadSites();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.actionBarBackgroundOptions(R.drawable.selectsite_bg_news);
		builder.leftViewOptions(R.drawable.nav_back_black, R.drawable.normal_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择站点", 0);
		barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.selectsite_bg_news));
	}

	@Override
	protected void onResume() {
		super.onResume();
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Columns are only in rows after a site was chosen, so a Column opens its articles. A
			// category site descends one level, and any other site becomes the default.
			Object row = rows.get(position);
			if (row instanceof Column) {
				openColumn(((Column) row).getId(), ((Column) row).getColumnName());
			} else if (((Site) row).isCategorySite()) {
				currentCategory = (Site) row;
				showSites();
			} else {
				onSiteChosen((Site) row);
			}
		}
	};

	/** 选中一个站点：记为默认新闻站点并列出其栏目 */
	protected void onSiteChosen(Site site) {
		// The default is stored before the columns load, so it changes even if the column request
		// fails.
		PreferenceUtil.getInstance(this).savePersistSys(SettingManager.Default_Site, site.getId() + "");
		PreferenceUtil.getInstance(this).savePersistSys(SettingManager.Default_Site_Name, site.getSiteName());
		currentSite = site;
		final Site chosen = site;
		barView.updateCenterTextView(site.getSiteName());
		setRows(new ArrayList<Object>());
		// setRows with an empty list switches the empty view to the no-data image, so the loading
		// animation must be set after that call, not before.
		emptyView.setMovieResource(R.drawable.iportal_loading);
		RequestParams params = new RequestParams();
		params.put("siteId", site.getId() + "");
		SeuHttpClient.getClient().post(Urls.ColumnBySiteId_URL, params, new ListHandler() {
			@Override
			void onData(JSONArray data) throws JSONException {
				// chosen lets the response check that it still belongs to the current site. If the
				// user went back (currentSite null) or picked another site before the response
				// arrived, the data is dropped and is neither saved nor shown.
				if (currentSite != chosen) {
					return;
				}
				List<Object> columns = new ArrayList<Object>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject o = data.getJSONObject(i);
					Column c = new Column();
					c.setId(Long.parseLong(o.getString("id")));
					c.setColumnName(o.getString("name"));
					// The site id comes from currentSite, which the guard above has matched to
					// this request. hasChild is true only for exactly "1".
					c.setSiteId(currentSite.getId());
					c.setHasChild("1".equals(o.optString("hasChild")));
					columns.add(c);
				}
				saveColumns(columns);
				setRows(columns);
			}
		});
	}

	/** 保存站点的一级栏目，新闻页按默认站点读取它们 */
	private void saveColumns(List<Object> columns) {
		try {
			Dao<Column, Long> dao = DBHelper.getInstance(this).getColumnDao();
			DeleteBuilder<Column, Long> delete = dao.deleteBuilder();
			// Only this site's top-level rows (parentColumnId 0) are replaced, so columns the
			// server no longer returns disappear, while other sites' columns and deeper columns
			// stay.
			delete.where().eq("siteId", currentSite.getId()).and().eq("parentColumnId", 0);
			delete.delete();
			for (Object c : columns) {
				dao.createOrUpdate((Column) c);
			}
		} catch (SQLException e) {
			// On SQLException only the stack trace is printed, and the caller still shows the
			// columns.
			e.printStackTrace();
		}
	}

	private void loadSites() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(siteNeedLogin);
		SeuHttpClient.getClient().post(siteUrl, params, new ListHandler() {
			@Override
			void onData(JSONArray data) throws JSONException {
				// The list is cleared before refilling, so it reflects only this response.
				sites.clear();
				for (int i = 0; i < data.length(); i++) {
					JSONObject o = data.getJSONObject(i);
					Site s = new Site();
					s.setId(Long.parseLong(o.getString("id")));
					s.setSiteName(o.getString("name"));
					// A missing parentId defaults to 0, which places the site at the top level.
					// isCategorySite counts only when it is exactly "1".
					s.setParentId(o.optLong("parentId", 0));
					s.setCategorySite("1".equals(o.optString("isCategorySite")));
					sites.add(s);
				}
				showSites();
			}
		});
	}

	/** 当前分类（或顶层）下的站点 */
	private void showSites() {
		// Example: with currentCategory id 5, only sites whose parentId is 5 are listed. At the
		// top level the filter value is 0.
		long parentId = currentCategory == null ? 0 : currentCategory.getId();
		List<Object> list = new ArrayList<Object>();
		for (Site s : sites) {
			if (s.getParentId() == parentId) {
				list.add(s);
			}
		}
		barView.updateCenterTextView(currentCategory == null ? "选择站点" : currentCategory.getSiteName());
		setRows(list);
	}

	private void setRows(List<Object> list) {
		rows.clear();
		names.clear();
		for (Object o : list) {
			rows.add(o);
			names.add(o instanceof Site ? ((Site) o).getSiteName() : ((Column) o).getColumnName());
		}
		// Only the empty case changes the empty view. Callers that want the loading animation set
		// it after this call.
		if (list.size() == 0) {
			emptyView.setMovieResource(R.drawable.no_data);
		}
		adapter.notifyDataSetChanged();
	}

	private void openColumn(long columnId, String name) {
		listLayout.setVisibility(View.GONE);
		fragmentLayout.setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.site_news_fragment, TempNewsMainFragment.newInstance(currentSite.getId(), columnId))
				.addToBackStack(name).commit();
		barView.updateCenterTextView(name);
	}

	/** 文章列表中点击了下级栏目 */
	@Subscribe
	public void onColumnTo(ColumnToEvent event) {
		// The event is ignored while sites are listed, because openColumn needs currentSite.
		if (currentSite != null) {
			openColumn(event.column.getId(), event.column.getColumnName());
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// The count is read before popBackStack, which is asynchronous, so count still includes
		// the entry being removed.
		int count = fm.getBackStackEntryCount();
		if (count > 0) {
			fm.popBackStack();
			if (count == 1) {
				// Popping the last entry returns to the column list, whose title is the site name.
				fragmentLayout.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				barView.updateCenterTextView(currentSite.getSiteName());
			} else {
				// Example: with three entries, popping leaves entries 0 and 1. Entry 1 (count - 2)
				// is the column now shown, so its name becomes the title.
				barView.updateCenterTextView(fm.getBackStackEntryAt(count - 2).getName());
			}
		} else if (currentSite != null) {
			// Leaves the column list for the site list of currentCategory. The saved default site
			// and its columns stay as chosen.
			currentSite = null;
			showSites();
		} else if (currentCategory != null) {
			// Finds the parent category by id. If no site in sites has that id, up stays null and
			// the top level is shown.
			Site up = null;
			for (Site s : sites) {
				if (s.getId() == currentCategory.getParentId()) {
					up = s;
				}
			}
			currentCategory = up;
			showSites();
		} else {
			super.onBackPressed();
		}
	}

	/** 列表接口的公共处理：result 为 "1" 时交出 data 数组，否则显示无数据 */
	abstract class ListHandler extends SudyJsonHttpResponseHandler {
		abstract void onData(JSONArray data) throws JSONException;

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// A failed request shows the no-data image instead of the loading animation.
			setRows(new ArrayList<Object>());
			super.onFailure(statusCode, headers, throwable, errorResponse);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			if (response != null) {
				try {
					// A missing result or data field throws JSONException, which is only logged,
					// so the rows and the loading animation stay as they were.
					if (response.getString("result").equals("1")) {
						onData(response.getJSONArray("data"));
					} else {
						setRows(new ArrayList<Object>());
						SeuLogUtil.error(TAG, response.getString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
			}
			super.onSuccess(statusCode, headers, response);
		}
	}
}
