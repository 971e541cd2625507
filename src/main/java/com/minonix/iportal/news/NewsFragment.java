/*
 * Builds the news tab: a row of text tabs for columns, plus a content area that shows one
 * TempNewsMainFragment for the selected column. loadColumns merges a one-time widget column, the
 * default site's top-level columns from the database and the navigation subscriptions. It removes
 * duplicates by site and column id, then renderColumns rebuilds the tabs. currentSiteId and
 * currentColumnId track which page is shown, so a reload keeps the same tab selected and
 * showColumn does not rebuild an unchanged page. Column lists come back from the network, the
 * subscription editor and a bus event from article lists. Each one either reloads the tabs or
 * swaps the page.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新闻页：默认站点（default_site_Id/Name）的一级栏目和导航中订阅的栏目排成一行标签，每个栏目一页 TempNewsMainFragment。
 * 栏目存在 t_m_column 中，needQueryOnNet 时再从服务器取一次；标题栏的“订阅”打开栏目订阅，改动后重新读取。
 * 主页面传来的 tempRss（小部件要打开的栏目）排在最前并选中；在文章列表中点子栏目时打开该子栏目。
 */
public class NewsFragment extends BaseFragment {

	/**
	 * Set by the host before the view is created. onActivityCreated consumes it once, and only
	 * when a default site exists.
	 */
	public boolean needQueryOnNet = false;

	/**
	 * Assigned in onAttach. The cast means the host must be a SherlockFragmentActivity.
	 */
	private SherlockFragmentActivity mCtx;
	private LinearLayout columnBar;
	private TextView emptyView;
	private long siteId;
	private Column tempColumn;
	private List<Column> columns = new ArrayList<Column>();
	private TempNewsMainFragment currentPage;
	private long currentSiteId;
	/**
	 * Starts at -1 so no column matches in renderColumns, and the first tab is selected on the
	 * first load.
	 */
	private long currentColumnId = -1;

	public static NewsFragment newInstance() {
		return new NewsFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, null);
		columnBar = (LinearLayout) view.findViewById(R.id.news_column_bar);
		emptyView = (TextView) view.findViewById(R.id.news_empty);
		String site = PreferenceUtil.getInstance(mCtx).queryPersistSysString("default_site_Id");
		// An empty preference gives 0, which means no default site. The database query then looks
		// for site 0 and the network fetch is skipped.
		siteId = site.length() > 0 ? Long.parseLong(site) : 0;
		// 小部件要打开的栏目只用一次
		NavigationRss tempRss = (NavigationRss) mCtx.getIntent().getSerializableExtra("tempRss");
		if (tempRss != null) {
			// The extra is removed so the column is not taken again when the view is recreated.
			// tempColumn itself stays in the field and keeps its place at the front on every
			// reload.
			mCtx.getIntent().removeExtra("tempRss");
			tempColumn = new Column();
			tempColumn.setId(tempRss.getColumnId());
			tempColumn.setSiteId(tempRss.getSiteId());
			tempColumn.setColumnName(tempRss.getName());
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadColumns();
		if (needQueryOnNet && siteId != 0) {
			needQueryOnNet = false;
			getColumnsFromNet();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initActionBar();
		// Registering in onResume and unregistering in onPause means onColumnTo only receives
		// events while this page is in the foreground.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/** 栏目页挂在活动的 FragmentManager 上，本页的视图销毁时一并移除 */
	@Override
	public void onDestroyView() {
		// The column page is added to the activity's fragment manager, not a child manager. It is
		// removed here, except when the activity is finishing.
		if (currentPage != null && !mCtx.isFinishing()) {
			mCtx.getSupportFragmentManager().beginTransaction().remove(currentPage).commitAllowingStateLoss();
			currentPage = null;
		}
		super.onDestroyView();
	}

	private void initActionBar() {
		String siteName = PreferenceUtil.getInstance(mCtx).queryPersistSysString("default_site_Name");
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(mCtx);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(siteName.length() > 0 ? siteName : "新闻", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(mCtx, RssColumnEditActivity.class), SettingManager.EditRssColumn_ForResult);
			}
		});
		builder.rightTextViewOptions("订阅", 0);
		SeuActionBarView barView = new SeuActionBarView(mCtx, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(mCtx, barView, mCtx.getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reload needs the tab bar, so it is skipped when this fragment's view no longer exists.
		if (requestCode == SettingManager.EditRssColumn_ForResult && resultCode == Activity.RESULT_OK && getView() != null) {
			loadColumns();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 小部件的栏目、站点的一级栏目、导航中订阅的栏目，同一栏目只排一次 */
	private void loadColumns() {
		columns.clear();
		List<Column> all = new ArrayList<Column>();
		if (tempColumn != null) {
			all.add(tempColumn);
		}
		try {
			Dao<Column, Long> dao = DBHelper.getInstance(mCtx).getColumnDao();
			// parentColumnId 0 selects the site's top-level columns. Subcolumns are kept in the
			// same table.
			all.addAll(dao.queryBuilder().where().eq("siteId", siteId).and().eq("parentColumnId", 0).query());
			// Subscriptions are added in ascending sort order after the site's own columns.
			for (NavigationRss nav : DBHelper.getInstance(mCtx).getNavRssDao().queryBuilder().orderBy("sort", true).query()) {
				Column c = new Column();
				c.setId(nav.getColumnId());
				c.setSiteId(nav.getSiteId());
				c.setColumnName(nav.getName());
				all.add(c);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The first occurrence wins. For example, a widget column (site 3, column 10) that is also
		// subscribed appears once, at the front.
		for (Column c : all) {
			boolean shown = false;
			for (Column other : columns) {
				shown |= other.getId() == c.getId() && other.getSiteId() == c.getSiteId();
			}
			if (!shown) {
				columns.add(c);
			}
		}
		renderColumns();
	}

	private void renderColumns() {
		columnBar.removeAllViews();
		emptyView.setVisibility(columns.isEmpty() ? View.VISIBLE : View.GONE);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
		// After a reload, the tab for the column still showing stays selected if it is in the new
		// list. Otherwise the first tab is used.
		int selected = 0;
		for (int i = 0; i < columns.size(); i++) {
			final Column column = columns.get(i);
			TextView tab = new TextView(mCtx);
			tab.setText(column.getColumnName());
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setTextSize(16);
			tab.setTextColor(getResources().getColorStateList(R.color.news_column_text));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(v);
					// Tapping the tab that is already shown only reselects it, because showColumn
					// returns early for the same column.
					showColumn(column.getSiteId(), column.getId());
				}
			});
			columnBar.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			if (column.getId() == currentColumnId && column.getSiteId() == currentSiteId) {
				selected = i;
			}
		}
		if (!columns.isEmpty()) {
			selectTab(columnBar.getChildAt(selected));
			showColumn(columns.get(selected).getSiteId(), columns.get(selected).getId());
		}
	}

	private void selectTab(View tab) {
		for (int i = 0; i < columnBar.getChildCount(); i++) {
			columnBar.getChildAt(i).setSelected(columnBar.getChildAt(i) == tab);
		}
	}

	private void showColumn(long columnSiteId, long columnId) {
		// The page is rebuilt only when none exists yet or the column differs, so reloading the
		// tabs does not reset the page being viewed.
		if (currentPage != null && columnSiteId == currentSiteId && columnId == currentColumnId) {
			return;
		}
		currentSiteId = columnSiteId;
		currentColumnId = columnId;
		currentPage = TempNewsMainFragment.newInstance(columnSiteId, columnId);
		// Replacing the page in news_content discards the previous column's page.
		mCtx.getSupportFragmentManager().beginTransaction().replace(R.id.news_content, currentPage)
				.commitAllowingStateLoss();
	}

	/** 文章列表中点了子栏目：在本页打开它，标签都不选中 */
	@Subscribe
	public void onColumnTo(ColumnToEvent event) {
		// No tab equals null, so every tab is deselected.
		selectTab(null);
		// The subcolumn is opened under the site of the page currently shown.
		showColumn(currentSiteId, event.column.getId());
	}

	/** 取站点的一级栏目，替换本地保存的栏目后重新显示 */
	private void getColumnsFromNet() {
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		SeuHttpClient.getClient().post(Urls.ColumnBySiteId_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray array = response.getJSONArray("data");
							List<Column> list = new ArrayList<Column>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								Column c = new Column();
								c.setId(Long.parseLong(obj.getString("id")));
								c.setColumnName(obj.getString("name"));
								c.setHasChild("1".equals(obj.optString("hasChild")));
								c.setSiteId(siteId);
								c.setParentColumnId(0);
								list.add(c);
							}
							// The rows are saved before loadColumns, because loadColumns reads
							// columns back from the database.
							saveColumns(list);
							// The response can arrive after this fragment is detached or its view
							// is destroyed. In that case only the database is updated.
							if (isAdded() && getView() != null) {
								loadColumns();
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Deletes every top-level column of the site and then writes the new list, so columns the
	 * server no longer returns disappear. Subcolumns of the site are left as they are.
	 */
	private void saveColumns(List<Column> list) {
		try {
			Dao<Column, Long> dao = DBHelper.getInstance(mCtx).getColumnDao();
			DeleteBuilder<Column, Long> delete = dao.deleteBuilder();
			delete.where().eq("siteId", siteId).and().eq("parentColumnId", 0);
			delete.delete();
			for (Column c : list) {
				dao.createOrUpdate(c);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
