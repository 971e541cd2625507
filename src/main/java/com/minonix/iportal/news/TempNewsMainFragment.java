/*
 * Shows one news column as a pull-to-refresh list of its sub-columns and articles, read page by
 * page from the local ORMLite database and refilled from the server when the stored data is
 * missing or stale. The first load and each load-more start with MyReadArticleTask, while
 * pull-to-refresh goes straight to getArticleDataFromNet. A successful response is written by
 * MyInsertArticleDBTask, which then starts a read task; a failed one starts a read task directly.
 * hasQueryOnNet ends that cycle after one request, and rowId is the paging cursor shared by the
 * local query, the request and the read. isRefresh, isRefreshing and isLoadingMore record which
 * gesture started a load and block a repeat until render clears them.
 */
package com.minonix.iportal.news;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ColumnToEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.NewsListView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempNewsMainFragment extends BaseFragment implements XListView.IXListViewListener {
	private long siteId;
	private long columnId;
	private DBHelper dbHelper;
	private Dao<Article, Long> articleDao;
	private Dao<Column, Long> columnDao;

	/**
	 * Backing list of the adapter. onCreateView hands this exact instance to TempNewsMainAdapter,
	 * so later loads must clear and add to it rather than reassign it, or the adapter would keep
	 * showing the old list.
	 */
	private List<ColumnArticleItem> data = new ArrayList<ColumnArticleItem>();

	private NewsListView listview;
	private TempNewsMainAdapter adapter;
	private DisplayImageOptions options; // 加载图片参数
	private SherlockFragmentActivity mCtx;
	private String lastRefershTime = "刚刚";
	private GifMovieView emptyView;

	/**
	 * Set when a request starts, so the read task run from either network callback renders local
	 * rows instead of requesting again.
	 */
	private boolean hasQueryOnNet = false;
	/**
	 * Paging cursor: 0 means the first page (sub-columns, top item, cleared list); otherwise it is
	 * the rowId of the last shown article, and both the query and the request fetch rows after it.
	 */
	private long rowId = 0;
	/**
	 * True for the first load and pull-to-refresh, false for load-more; it decides whether stored
	 * rows are deleted before insert and whether the refresh time is saved.
	 */
	private boolean isRefresh = true;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	/**
	 * Lazily fetches the helper with mCtx, so it must not run before onAttach; onDestroy closes it
	 * and nulls the field, so a later call fetches it again.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public static TempNewsMainFragment newInstance(long siteId, long currentColumnId) {
		TempNewsMainFragment testFragment = new TempNewsMainFragment();
		testFragment.siteId = siteId;
		testFragment.columnId = currentColumnId;
		testFragment.data = new ArrayList<ColumnArticleItem>();
		return testFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every article image shows the same placeholder while loading and on failure, and is
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		data = new ArrayList<ColumnArticleItem>();
	}

	private void initData() throws Exception {
		new MyReadArticleTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_index_news, null);
		listview = (NewsListView) v.findViewById(R.id.listview_index_news2);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);

		// The value is the date string render saved for this column; a stored "0" keeps the
		// default label, anything else is turned into a display label by DateUtil.getDateStr.
		lastRefershTime = PreferenceUtil.getInstance(mCtx).queryCacheSysString(
				SettingManager.RefershArticleKey + columnId);
		if (lastRefershTime.equals("0")) {
			lastRefershTime = "刚刚";
		} else {
			lastRefershTime = DateUtil.getDateStr(lastRefershTime);
		}

		// A fresh list, adapter and cursor on each view creation, so a recreated view reloads from
		// the first page.
		data = new ArrayList<ColumnArticleItem>();
		adapter = new TempNewsMainAdapter(mCtx, data, options, siteId, columnId);
		hasQueryOnNet = false;
		rowId = 0;
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}

		emptyView = SeuUtil.setListEmptyView(mCtx, listview, R.drawable.iportal_loading);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is attached after onCreateView has already started the first read task; that
		// task's results arrive later on the main thread and notify this adapter.
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(itemListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		// Bus events are received only while resumed; this pairs with the unregister in onPause.
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	/** 停止刷新后，恢复起元素的状态 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}

	/**
	 * Ignored while a refresh is running. Clears the shown list and the cursor, then asks the
	 * server first; the read task that follows the insert renders the new first page.
	 */
	public void onRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			isRefresh = true;
			data.clear();
			adapter.notifyDataSetChanged();
			rowId = 0;
			hasQueryOnNet = false;
			getArticleDataFromNet();
		}
	}

	/**
	 * Reads the next page from the database first, with rowId still at the last shown article;
	 * hasQueryOnNet is reset so that read may still ask the server for this page.
	 */
	public void onLoadMore() {
		if (!isLoadingMore) {
			isLoadingMore = true;
			isRefresh = false;
			hasQueryOnNet = false;
			new MyReadArticleTask().execute();
		}
	}

	/**
	 * 访问网络，获取文章详情。只刷新一次，当前记录访问过了，就不再访问网络了
	 */
	private void getArticleDataFromNet() {
		// Set before the request so the read task started from either callback takes the render
		// branch instead of calling this method again.
		hasQueryOnNet = true;
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("columnId", columnId + "");
		params.put("rowId", rowId);
		params.put("pageSize", SettingManager.PageSize + "");
		SeuHttpClient.getClient().post(Urls.Query_SubColumn_Article, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable,
					org.json.JSONObject errorResponse) {
				// 如果网络访问失败了，直接显示本地数据
				new MyReadArticleTask().execute();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			};

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
				// 更新读取网络更新时间
				PreferenceUtil.getInstance(mCtx).saveCacheSys(
						"NewsIndexFragment_" + siteId + "_" + columnId + "_" + MainActivity.isLogin,
						System.currentTimeMillis());
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONObject dataTemp = response.getJSONObject("data");
							// 更新置顶文章
							JSONArray pics = dataTemp.getJSONArray("pics");
							try {
								Dao<NavigationRss, Long> navRss = getHelper().getNavRssDao();
								NavigationRss currentNav = navRss.queryBuilder().where().eq("siteId", siteId).and()
										.eq("columnId", columnId).queryForFirst();
								if (currentNav != null) {
									currentNav.setTopArticles(pics.toString());
									navRss.update(currentNav);
								}
							} catch (java.sql.SQLException e) {
								e.printStackTrace();
							}

							JSONArray articles = dataTemp.getJSONArray("articles");
							List<Article> articleList = new ArrayList<Article>();
							for (int i = 0; i < articles.length(); i++) {
								Article a = new Article();
								JSONObject fromObject = articles.getJSONObject(i);
								// Numeric fields arrive as strings and are parsed here; a missing
								// key throws JSONException, which is only logged, and nothing from
								// this response is stored or shown.
								a.setId(Long.parseLong(fromObject.getString("id")));
								a.setArticleUrl(fromObject.getString("articleUrl"));
								a.setCommentCount(Integer.parseInt(fromObject.getString("commentCount")));
								a.setFrom(fromObject.getString("from"));
								a.setIconUrls(fromObject.getString("iconUrls"));
								String temp = fromObject.getString("title");
								SeuMobileUtil sm = new SeuMobileUtil();
								temp = sm.escapeCharacter(temp);
								a.setTitle(temp);
								a.setSpecialTopic(fromObject.getString("isSpecialTopic") != null
										&& fromObject.getString("isSpecialTopic").equals("1"));
								a.setPublishTimestamp(Long.parseLong(fromObject.getString("publishTimestamp")));
								a.setColumnId(columnId);
								a.setSiteId(siteId);
								a.setRowId(Long.parseLong(fromObject.getString("rowId")));
								// Optional comment settings default to 0 when the key is absent.
								a.setCommentState(fromObject.has("commentState") ? fromObject.getInt("commentState")
										: 0);
								a.setCommentNeedConfirm(fromObject.has("isNeedConfirm") ? fromObject
										.getInt("isNeedConfirm") : 0);

								if (fromObject.has("dateFormat")) {
									a.setDateFormat(fromObject.getString("dateFormat"));
								} else {
									a.setDateFormat("yyyy-MM-dd HH:mm");
								}
								// 保存并显示文章的图片
								String iconUrlArray = a.getIconUrls();
								try {
									// iconUrls is itself a JSON array held in a string; a
									// malformed one leaves the list empty but keeps the article.
									JSONArray jsonArray = new JSONArray(iconUrlArray);
									for (int j = 0; j < jsonArray.length(); j++) {
										a.getIconUrlList().add(jsonArray.get(j).toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								articleList.add(a);
							}

							JSONArray columns = dataTemp.getJSONArray("subColumns");
							List<Column> columnList = new ArrayList<Column>();
							for (int i = 0; i < columns.length(); i++) {
								Column c = new Column();
								JSONObject fromObject = columns.getJSONObject(i);
								c.setId(Long.parseLong(fromObject.getString("id")));
								c.setColumnName(fromObject.getString("name"));
								c.setHasChild(fromObject.getString("hasChild") != null
										&& fromObject.getString("hasChild").equals("1"));
								// Sub-columns are stored under the current column, which is how
								// the read task finds them through parentColumnId.
								c.setParentColumnId(columnId);
								c.setSiteId(siteId);
								columnList.add(c);
							}

							// Articles go first and columns second, matching the casts in
							// doInBackground.
							new MyInsertArticleDBTask().execute(articleList, columnList);
						} else {
							// A non-"1" result shows the no-data image and, as on failure, the stored
							// articles; the read task calls render, which clears the refresh and
							// load-more flags.
							emptyView.setMovieResource(R.drawable.no_data);
							new MyReadArticleTask().execute();
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				// 请不要删除此句
				super.onSuccess(statusCode, headers, response);
			};

			@Override
			public void onFinish() {
				super.onFinish();
			};
		});
	}

	/**
	 * Requires articleDao and columnDao to be set first, as MyInsertArticleDBTask does. Each list
	 * is written in one ORMLite batch; createOrUpdate inserts new ids and overwrites rows whose id
	 * already exists, so an article sent again takes the server's latest fields.
	 */
	private void insertArticleDB(final List<Article> articles, final List<Column> columns) throws Exception {
		articleDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (Article article : articles) {
					articleDao.createOrUpdate(article);
				}
				return null;
			}
		});

		columnDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (Column column : columns) {
					columnDao.createOrUpdate(column);
				}
				return null;
			}
		});
	}

	/**
	 * Ends each rendered load: only a refresh records the current time for this column and updates
	 * the header label; every call notifies the adapter of changes made to data and clears both
	 * busy flags so new gestures are accepted.
	 */
	private void render() {
		if (isRefresh) {
			lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
			PreferenceUtil.getInstance(mCtx).saveCacheSys(SettingManager.RefershArticleKey + columnId,
					lastRefershTime);
			listview.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		}
		adapter.notifyDataSetChanged();

		isLoadingMore = false;
		isRefreshing = false;
		onLoad();
	}

	/**
	 * Writes a fetched page off the main thread, then starts a read task on the main thread so the
	 * stored page is shown.
	 */
	class MyInsertArticleDBTask extends AsyncTask<Object, Integer, List<Article>> {

		@Override
		protected List<Article> doInBackground(Object... objs) {
			List<Article> articles = (List<Article>) objs[0];
			List<Column> columns = (List<Column>) objs[1];

			try {
				articleDao = getHelper().getArticleDao();
				columnDao = getHelper().getColumnDao();
				// 刷新时，清空本地文章和本地下级栏目
				if (isRefresh) {
					// Deleting first makes items the server no longer lists disappear; load-more
					// keeps existing rows and only adds.
					articleDao.executeRaw("delete from t_m_article where columnId=?", columnId + "");
					columnDao.executeRaw("delete from t_m_column where parentColumnId=?", columnId + "");
				}
				insertArticleDB(articles, columns);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected void onPostExecute(List<Article> result) {
			new MyReadArticleTask().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds one page of list items in the background, then on the main thread either shows it or
	 * asks the server for it.
	 */
	class MyReadArticleTask extends AsyncTask<Object, Integer, List<ColumnArticleItem>> {

		@Override
		protected List<ColumnArticleItem> doInBackground(Object... objs) {
			List<ColumnArticleItem> allItems = new ArrayList<ColumnArticleItem>();
			// 首先读取下级栏目信息，只在第一次请求时读取下级栏目
			if (rowId == 0) {
				List<Column> columnList = new ArrayList<Column>();
				try {
					columnDao = getHelper().getColumnDao();
					QueryBuilder<Column, Long> columnBuilder = columnDao.queryBuilder();
					columnBuilder.orderBy("id", true);
					columnBuilder.where().eq("parentColumnId", columnId);
					columnList = columnBuilder.query();
				} catch (Exception e) {
					e.printStackTrace();
				}
				for (Column column : columnList) {
					allItems.add(new ColumnArticleItem(column));
				}
			}

			// 然后再读取文章信息，每次读取pageSize条
			List<Article> articleList = new ArrayList<Article>();
			try {
				articleDao = getHelper().getArticleDao();
				QueryBuilder<Article, Long> builder = articleDao.queryBuilder();
				// Articles flagged top come first, then ascending rowId; only rows after the
				// cursor are read, at most PageSize of them.
				builder.limit(Long.valueOf(SettingManager.PageSize));
				builder.orderBy("top", false);
				builder.orderBy("rowId", true);
				builder.where().gt("rowId", rowId).and().eq("columnId", columnId);
				articleList = builder.query();

				for (Article a : articleList) {
					// 保存并显示文章的图片
					String iconUrlArray = a.getIconUrls();
					if (iconUrlArray != null) {
						try {
							JSONArray jsonArray = new JSONArray(iconUrlArray);
							for (int j = 0; j < jsonArray.length(); j++) {
								// Entries containing empty.gif are skipped, so they are not shown
								// as images.
								if (!jsonArray.get(j).toString().contains("empty.gif")) {
									a.getIconUrlList().add(jsonArray.get(j).toString());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (Article a : articleList) {
				allItems.add(new ColumnArticleItem(a));
			}
			return allItems;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected void onPostExecute(List<ColumnArticleItem> result) {
			// The first page rebuilds data from scratch: the stored pics JSON becomes one leading
			// item, added only when it parses to a non-empty array.
			if (rowId == 0) {
				data.clear();
				try {
					Dao<NavigationRss, Long> navRss = getHelper().getNavRssDao();
					NavigationRss currentNav = navRss.queryBuilder().where().eq("siteId", siteId).and()
							.eq("columnId", columnId).queryForFirst();
					if (currentNav != null && currentNav.getTopArticles() != null
							&& currentNav.getTopArticles().length() > 0) {
						JSONArray topArticles = new JSONArray(currentNav.getTopArticles());
						if (topArticles.length() > 0) {
							data.add(new ColumnArticleItem(currentNav.getTopArticles()));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 如果网络可用，网络访问时间距上一次读取网络的时间大于10分钟，则去访问网络
			long lastTime = PreferenceUtil.getInstance(mCtx).queryCacheSysLong(
					"NewsIndexFragment_" + siteId + "_" + columnId + "_" + MainActivity.isLogin);
			// Local rows are shown when the server was already tried for this load, when there is
			// no network, or when the last fetch is under ten minutes old and the page is full.
			// result.size() counts sub-columns too: with a page size of 20, 3 sub-columns plus 20
			// articles give 23 and render; 3 plus 12 give 15 and go to the server.
			if (hasQueryOnNet || !NetWorkHelper.isNetworkAvailable(mCtx)
					|| (DateUtil.isInTenMinutes(lastTime) && result.size() >= SettingManager.PageSize)) {

				// 计算是否已经到最后了, 这里不包括下级栏目
				int realCount = 0;
				for (ColumnArticleItem i : result) {
					if (i.getType() == 1) {
						realCount++;
					}
				}

				// 取最后一个元素的rowId
				if (result.size() == 0) {
					// An empty result only switches the empty view to the no-data image; data and
					// rowId stay as they were.
					emptyView.setMovieResource(R.drawable.no_data);
				} else {
					// 每次只返回pageSize个文章信息，但可能会有下级栏目信息，所以加载结束的判断只以文章个数来决定
					// 由于第一次返回文章时一次性返回所有下级栏目，所以本次请求时不以下级栏目来更新rowId
					if (realCount > 0) {
						// When only sub-columns came back, the cursor stays unchanged.
						rowId = result.get(result.size() - 1).getRowId();
					}
					data.addAll(result);
				}
				// With a page size of 20, twenty articles keep load-more enabled; seven mean the
				// column is exhausted and the footer is disabled.
				if (realCount < SettingManager.PageSize) {
					// 加载结束了
					listview.setPullLoadEnable(false);
				} else {
					listview.setPullLoadEnable(true);
				}
				render();
			} else {
				// 否则继续请求网络
				getArticleDataFromNet();
			}
			super.onPostExecute(result);
		}
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions are offset by one leading row: position 0 is ignored and position n maps
			// to data index n - 1.
			if (position == 0)
				return;
			if (data.get(position - 1).getType() == 1) {
				ColumnArticleItem selectArticle = data.get(position - 1);
				// Type 1 rows open the article detail screen with the article's id, URL, title and
				// comment settings.
				Intent intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
				intent.putExtra("articleId", selectArticle.getId());
				intent.putExtra("siteId", siteId);
				intent.putExtra("articleUrl", selectArticle.getArticleUrl());
				intent.putExtra("articleTitle", selectArticle.getName());
				intent.putExtra("commentNeedConfirm", selectArticle.getCommentNeedConfirm());
				intent.putExtra("commentState", selectArticle.getCommentState());
				startActivity(intent);
			} else if (data.get(position - 1).getType() == 0) {
				// Type 0 rows are sub-columns: a Column holding only id and name is posted on the
				// bus as a ColumnToEvent for a registered subscriber; other types do nothing here.
				long _columnId = data.get(position - 1).getId();
				Column c = new Column();
				c.setId(_columnId);
				c.setColumnName(data.get(position - 1).getName());
				BusProvider.getInstance().post(new ColumnToEvent(c));
			}
		}
	};
}
