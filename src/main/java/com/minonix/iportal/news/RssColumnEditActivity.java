/*
 * Manages which news columns are subscribed. On open it shows the names of the columns in the
 * navigation table and fetches, with login, the recommended and previously subscribed columns.
 * OptionTask saves these locally, or reuses the local copy when the fetch fails, and lists only
 * those not already in navigation. Every change to the adapter's data reruns NavReadTask, so the
 * line of subscribed names stays current. Going back reports RESULT_OK only when needRefresh was
 * set.
 */
package com.minonix.iportal.news;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToRssEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栏目订阅管理：上方为已订阅（导航中）的栏目，下方为推荐和以前订阅过的栏目，可订阅或退订。
 * 有改动时 needRefresh 为 true，并以 RESULT_OK 返回，新闻页据此重新读取导航栏目。
 */
public class RssColumnEditActivity extends BaseActivity {

	/**
	 * The field is static so code outside this activity can flag a change. It is reset on each
	 * open so a value from an earlier visit is not reported.
	 */
	public static boolean needRefresh = false;

	private List<RssOption> options = new ArrayList<RssOption>();
	private ColumnToRssManageAdapter adapter;
	private TextView myColumnsView;
	private GifMovieView emptyView;
	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rss_column_edit);
		needRefresh = false;
		dbHelper = DBHelper.getInstance(this);
		initActionBar();
		myColumnsView = (TextView) findViewById(R.id.rss_my_columns);
		ListView listView = (ListView) findViewById(R.id.rss_option_list);
		adapter = new ColumnToRssManageAdapter(this, options);
		listView.setAdapter(adapter);
		// 订阅或退订后导航栏目有变，重新读取（读任务排在适配器的删除任务之后）
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// This also fires after OptionTask fills the list, so the names are read again at
				// that point too.
				new NavReadTask().execute();
			}
		});
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		// Names are read from local data at once, without waiting for the request.
		new NavReadTask().execute();
		loadOptions();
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
		builder.centerTextViewOptions("栏目订阅", 0);
		SeuActionBarView barView = new SeuActionBarView(this, null);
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

	/** 可订阅的栏目都已处理完 */
	@Subscribe
	public void onColumnToRss(ColumnToRssEvent event) {
		emptyView.setMovieResource(R.drawable.no_data);
	}

	@Override
	public void onBackPressed() {
		if (needRefresh) {
			// Without this call the result stays at the default RESULT_CANCELED.
			setResult(RESULT_OK);
		}
		finish();
	}

	private void loadOptions() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.QueryRecAndUserSub_URL, params, new SudyJsonHttpResponseHandler() {
			// The (Object) cast makes the varargs array hold one null element rather than being
			// null itself, so params[0] reads null and OptionTask skips saving.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// 显示本地保存的栏目
				new OptionTask().execute((Object) null);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// list stays null unless result is "1" and all of data parses. A null list tells
				// OptionTask to keep the stored options.
				List<RssOption> list = null;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							list = new ArrayList<RssOption>();
							JSONArray data = response.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject o = data.getJSONObject(i);
								RssOption option = new RssOption();
								option.setId(o.getString("id"));
								// The same id field is read twice: once as the string key and once
								// as the long cid.
								option.setCid(o.getLong("id"));
								option.setSiteId(o.getLong("siteId"));
								option.setColumnId(o.getLong("columnId"));
								option.setColumnName(o.getString("name"));
								// 0 推荐栏目，1 以前订阅过的栏目（可退订）
								option.setColumnType(o.getInt("type"));
								list.add(option);
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						// A half-built list is discarded, so partly parsed data never replaces the
						// stored table.
						list = null;
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				new OptionTask().execute(list);
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/** 保存服务器返回的栏目（为 null 时只读本地），返回不在导航中的栏目 */
	class OptionTask extends AsyncTask<Object, Integer, List<RssOption>> {
		@Override
		protected List<RssOption> doInBackground(Object... params) {
			List<RssOption> result = new ArrayList<RssOption>();
			try {
				Dao<RssOption, String> optionDao = dbHelper.getRssOptionDao();
				@SuppressWarnings("unchecked")
				List<RssOption> fromNet = (List<RssOption>) params[0];
				if (fromNet != null) {
					// Only a non-null list replaces the table, and it replaces it wholly, so an
					// empty list from the server leaves no stored options.
					TableUtils.clearTable(dbHelper.getConnectionSource(), RssOption.class);
					for (RssOption option : fromNet) {
						optionDao.createOrUpdate(option);
					}
				}
				List<NavigationRss> navs = dbHelper.getNavRssDao().queryForAll();
				for (RssOption option : optionDao.queryForAll()) {
					boolean inNav = false;
					for (NavigationRss nav : navs) {
						// An option is hidden when any navigation entry has the same siteId and
						// columnId. For example, nav (3, 12) hides option (3, 12) but not (3, 13).
						inNav |= nav.getSiteId() == option.getSiteId() && nav.getColumnId() == option.getColumnId();
					}
					if (!inNav) {
						result.add(option);
					}
				}
			} catch (Exception e) {
				// Any failure returns whatever was collected so far, possibly an empty list.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<RssOption> result) {
			options.clear();
			options.addAll(result);
			// This notify also triggers the observer registered in onCreate, which rereads the
			// navigation names.
			adapter.notifyDataSetChanged();
			if (result.size() == 0) {
				emptyView.setMovieResource(R.drawable.no_data);
			}
		}
	}

	/** 读取导航中的栏目名 */
	class NavReadTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			StringBuilder sb = new StringBuilder();
			try {
				for (NavigationRss nav : dbHelper.getNavRssDao().queryBuilder().orderBy("sort", true).query()) {
					// Names are joined in ascending sort order with "、", for example A、B、C. The
					// separator is added only before names after the first.
					sb.append(sb.length() > 0 ? "、" : "").append(nav.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sb.toString();
		}

		@Override
		protected void onPostExecute(String names) {
			myColumnsView.setText(names.length() > 0 ? names : "还没有订阅栏目");
		}
	}
}
