/*
 * Shows the comments of one article and lets the user post a new one. Comments are paged by
 * publish time: MyReadTask reads up to PageSize rows older than lastPubTime for this article from
 * the local ORMLite Comment table, and a full page is appended and rendered at once. A short page
 * makes getDataFromNet ask the server for a page, which MyInsertDBTask writes to the table before
 * starting another read. isRefresh, hasMoreOnNet and lastPubTime are shared between these steps
 * and the pull-to-refresh and load-more callbacks. Posting goes to a logged-in or anonymous
 * endpoint and then refreshes the list.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleCommentActivity extends BaseActivity implements XListView.IXListViewListener {
	
	/**
	 * Filled from the intent extras with + "", so a missing extra becomes the text "null" instead
	 * of null.
	 */
	private String articleId = "";
	
	private String siteId = "";
	
	private XListView listView;
	
	private ArticleCommentAdapter adapter;
	
	private EditText contentView;
	
	/**
	 * The same list instance is handed to the adapter, so addAll or clear followed by
	 * notifyDataSetChanged is how the view is updated.
	 */
	private List<Comment> data = new ArrayList<Comment>();
	
	/**
	 * Exclusive upper bound on publishTime for the next local read; it starts at the current time
	 * so the first read returns the newest comments, and it advances only when a full page comes
	 * from the table.
	 */
	private Long lastPubTime = System.currentTimeMillis();
	
	private ImageView sendBt;

	private DBHelper dbHelper;

	private Dao<Comment, Long> commentDao;
	
	/**
	 * Set true by onRefresh and false by onLoadMore; when true, MyInsertDBTask clears the table
	 * before writing and render stores a new refresh time.
	 */
	private boolean isRefresh = false;
	
	//最后刷新时间
	private String lastRefershTime = "";

	//网络上是否有数据
	private boolean hasMoreOnNet = true;
	
	/**
	 * 1 gives a review-pending toast after posting, 0 a plain success toast, and any other value
	 * no toast.
	 */
	private int commentNeedConfirm = 0;
	
	private int commentState = 0;	//0不能评论，1需登录评论，2可匿名评论
	
	private boolean isLogin = false;
	
	/**
	 * Blocks a second post while one is in flight; both callbacks of the post request set it back
	 * to true.
	 */
	private boolean clickable = true;
	
	/**
	 * Head results keyed by user id, shared with the adapter; it is rebuilt only when a full page
	 * is appended.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	
	private GifMovieView emptyView;
	
	private LinearLayout articleCommentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		articleId = intent.getExtras().getString("articleId") + "";
		siteId = intent.getExtras().getString("siteId") + "";
		commentNeedConfirm = intent.getExtras().getInt("commentNeedConfirm");
		commentState = intent.getExtras().getInt("commentState");    //0不能评论，1需登录评论，2可匿名评论
		setContentView(R.layout.activity_articlecomment);
		
		// The user counts as logged in only when the stored login_user string is longer than one
		// character and parses as a JSON object.
		String user = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (user != null && user.length() > 1) {
			try {
				new JSONObject(user);
				isLogin = true;
			} catch (JSONException e) {
				isLogin = false;
				e.printStackTrace();
			}
		}
		
		articleCommentLayout = (LinearLayout) findViewById(R.id.article_comment_list_layout);
		// State 0 hides the comment input, 1 shows it only when logged in, 2 always shows it; any
		// other value leaves the layout's default visibility.
		if (commentState == 0){
			articleCommentLayout.setVisibility(View.GONE);
		}else if (commentState == 1){
			if (isLogin){
				articleCommentLayout.setVisibility(View.VISIBLE);
			}else{
				articleCommentLayout.setVisibility(View.GONE);
			}
		}else if (commentState == 2){
			articleCommentLayout.setVisibility(View.VISIBLE);;
		}
		
		listView = (XListView) findViewById(R.id.listview_articlecomment);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
        
		// The key joins site and article ids, the same key render writes; a stored "0" is shown as
		// a fixed label, anything else is formatted by DateUtil.
		lastRefershTime= PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysString(SettingManager.RefershArticleKey+siteId+"_"+articleId);
        if(lastRefershTime.equals("0")){
            lastRefershTime = "刚刚";
        }else{
            lastRefershTime = DateUtil.getDateStr(lastRefershTime);
        }
        sendBt = (ImageView) findViewById(R.id.send_comment_ac);
		contentView = (EditText) findViewById(R.id.comment_detail_ac);


		// Starts the first MyReadTask before the adapter exists; this works because onPostExecute
		// runs on the main thread only after onCreate has returned. Errors are only printed so the
		// screen still opens.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		adapter = new ArticleCommentAdapter(ArticleCommentActivity.this, data, map);
		
		listView.setAdapter(adapter);
		
		sendBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Text that is empty is refused, and text longer than 200 characters after
				// trimming is refused (201 trimmed characters gives the length toast). The
				// untrimmed text is what gets sent.
				if (commentState == 0){
					Toast.makeText(getApplicationContext(), "该文章不能评论！", Toast.LENGTH_SHORT).show();
				}
				else if (commentState == 1 && !isLogin){
					SeuMobileUtil.startLoginActivityForResult(ArticleCommentActivity.this);
				}else{
					if (contentView.getText() == null || contentView.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(), "请填写评论内容", Toast.LENGTH_SHORT).show();
					} else if(contentView.getText().toString().trim().length() > 200){
						Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
					} else {
						if(clickable){
							clickable = false;
							String content = contentView.getText().toString();
							createArticleComment(content);
						}
					}
				}
			}
		});
		
		initActionBar();
		
		// The list's empty view shows a loading animation until a read or request swaps in the
		// no-comment image.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
	}
	
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.actionBarBackgroundOptions(R.drawable.selectsite_bg_news);
    	builder.leftViewOptions(R.drawable.nav_back_black,R.drawable.normal_bg, backListener);
    	SeuActionBarView barView = new SeuActionBarView(ArticleCommentActivity.this,null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(ArticleCommentActivity.this, barView,this.getResources().getDrawable(R.drawable.selectsite_bg_news));
    } 
	
	boolean isOpen = true;
	
	/**
	 * While the soft input mode is unspecified, the first press only hides the keyboard; once
	 * isOpen is false it stays false, so each later press finishes the activity.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isOpen){
				isOpen = getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
			}
			if(isOpen){
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			}else{
				exitActivity();
			}
		}
	};
	
	private void exitActivity(){
		finish();
	}

	/**
	 * Opened lazily; onDestroy closes it and sets it to null, so a later call gets a new instance
	 * from DBHelper.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}
	
	@Override
	public void onResume() {
		// Image loading is paused in onPause and resumed here, so list images are not fetched
		// while the screen is in the background.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
		super.onDestroy();
	}

	private void initData() throws Exception {
		commentDao = getHelper().getCommentDao();
		new MyReadTask().execute();
	}
	
	/**
	 * Expects a List<Comment> as its only parameter. On refresh it clears the whole Comment table,
	 * not only this article's rows, before writing; it then starts a read, so the shown list
	 * always comes from the table and not straight from the response.
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<Comment>> {

		@Override
		protected List<Comment> doInBackground(Object... params) {
			List<Comment> comments = (List<Comment>) params[0];
			try {
				
				if (isRefresh) {
					// Any exception here is only printed, and onPostExecute still starts the read.
					TableUtils.clearTable(getHelper().getConnectionSource(), Comment.class);
				}
				commentDao = getHelper().getCommentDao();
				insertOrUpdateDB(comments);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Comment> result) {
			new MyReadTask().execute();
			super.onPostExecute(result);
		}

	}
	
	/**
	 * All writes run in one DAO batch; createOrUpdate keys on the comment id, so a comment fetched
	 * twice overwrites its row instead of adding a second one.
	 */
	private void insertOrUpdateDB(final List<Comment> comments) throws Exception {
		commentDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (Comment comment : comments) {
					commentDao.createOrUpdate(comment);
				}
				return null;
			}
		});
	}

	/**
	 * Reads at most PageSize comments of this article with publishTime below lastPubTime, newest
	 * first.
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<Comment>> {

		@Override
		protected List<Comment> doInBackground(Object... params) {
			List<Comment> comments = null;
			try {
				commentDao = getHelper().getCommentDao();	
				try {
					QueryBuilder<Comment, Long> queryBuilder = commentDao.queryBuilder();
					queryBuilder.limit(Long.valueOf(SettingManager.PageSize));
					queryBuilder.orderBy("publishTime", false);
					queryBuilder.where().lt("publishTime", lastPubTime).and().eq("articleId", articleId);
					comments = queryBuilder.query();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Comment> comments) {
			// Next cursor: the oldest publish time in this page, else the oldest already shown,
			// else now. With PageSize 10 and 4 local rows whose oldest time is T, the server is
			// asked for comments before T.
			long _lastPubTime = System.currentTimeMillis();
			if (comments.size() > 0) {
				_lastPubTime = Long.parseLong(comments.get(comments.size() - 1).getPublishTime());
			}else if (data.size() > 0){
				_lastPubTime = Long.parseLong(data.get(data.size() - 1).getPublishTime());
			}
			
			// A full page advances lastPubTime, is appended, and rebuilds the head map from every
			// user id now in data.
			if (comments.size() >= SettingManager.PageSize) {
				lastPubTime = _lastPubTime;
				data.addAll(comments);
				listView.setPullLoadEnable(true);

				
				if (data == null || data.size() == 0) {
					listView.setPullRefreshEnable(false);
				}
				String[] ids = new String[ArticleCommentActivity.this.data.size()];
				
				for (int i=0;i<ArticleCommentActivity.this.data.size();i++){
					ids[i] = ArticleCommentActivity.this.data.get(i).getUserId()+"";
				}
				map.clear();
				map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids));
				
				render();
			} else {
				// On a short page lastPubTime is not advanced and the rows are not appended; after
				// the server rows are stored, the next read runs with the same cursor, so those
				// rows are read again with the new ones.
				if (hasMoreOnNet && NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
					getDataFromNet(_lastPubTime);
				} else {
					
					// With no network or nothing more on the server, the short page is shown as
					// the end of the list, load-more is turned off, and an empty result shows the
					// no-comment image.
					if(comments.size() == 0){
						emptyView.setMovieResource(R.drawable.no_comment);
					}

					data.addAll(comments);
					listView.setPullLoadEnable(false);
					
					if (data == null || data.size() == 0) {
						listView.setPullRefreshEnable(false);
					}
					render();
				}
			}
			
			super.onPostExecute(comments);
		}

	}
	
	/**
	 * On refresh, stores the current time under the key read in onCreate and shows it as the
	 * refresh time; in every case it stops the refresh and load-more indicators.
	 */
	private void render() {
		if (isRefresh) {
			lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
			PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(SettingManager.RefershArticleKey+siteId+"_"+articleId, lastRefershTime);
			listView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));
		}
		adapter.notifyDataSetChanged();
		listView.stopRefresh();
		listView.stopLoadMore();
	}
	
	
	/**
	 * Posts the article, site, page size and time cursor; on failure it only renders, which stops
	 * the spinners.
	 */
	private void getDataFromNet(long _lastPubTime) {
		RequestParams params = new RequestParams();

		params.put("articleId", articleId);
		params.put("siteId", siteId);
		params.put("pageSize", SettingManager.PageSize + "");
		params.put("lastPubTime", _lastPubTime + ""); 

		SeuHttpClient.getClient().post(Urls.CommentsByArticleId_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				render();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Only a result of "1" counts as success.
						if (response.getString("result").equals("1")) {
							JSONArray list = response.getJSONArray("data");
							// A page shorter than PageSize marks the server as having no more
							// comments. onLoadMore then reads only the local cache, and MyReadTask stops asking
							// the network until onRefresh sets the flag back to true.
							if (list.length() < SettingManager.PageSize){
								hasMoreOnNet = false;
							}
							final List<Comment> comments = new ArrayList<Comment>();
							for (int i = 0; i < list.length(); i++) {
								Comment comment = new Comment();
								JSONObject item = list.getJSONObject(i);
								comment.setId(Long.parseLong(item.getString("id")));
								// The article id comes from this screen, not from the response, so
								// stored rows match the read query's articleId filter.
								comment.setArticleId(Long.parseLong(articleId));
								comment.setContent(item.getString("content"));
								comment.setPublishTime(item.getString("pubTime"));
								comment.setUserHeadUrl(item.getString("userHeadUrl"));
								comment.setUserId(Long.parseLong(item.getString("userId")));
								comment.setUserName(item.getString("userName"));
								comments.add(comment);
							}
							
							new MyInsertDBTask().execute(comments);
							
						} else {
							// A non-success result shows the no-comment image and stops the
							// spinners; the reason is only logged.
							emptyView.setMovieResource(R.drawable.no_comment);
							render();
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
	 * The isLogin flag is sent as 0 or 1 and also picks which of the two create endpoints is used.
	 */
	private void createArticleComment(String content) {
		if (content == null || content.equals("")) {
			Toast.makeText(getApplicationContext(), "请填写评论内容！", Toast.LENGTH_SHORT).show();
		} else {
			RequestParams params = new RequestParams();
			
			params.put("articleId", articleId);
			params.put("siteId", siteId);
			params.put("content", content);
			int _isLogin = 0;
			if (isLogin){
				_isLogin = 1;
			}
			params.put("isLogin", _isLogin);
			
			String url = "";
			if (isLogin){
				url = Urls.CreateCommentByArticleId_URL;
			}else{
				url = Urls.CreateCommentNoUserByArticleId_URL;
			}
			
			SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					clickable = true;
					
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (response != null) {
						try {
							if (response.getString("result").equals("1")) {
								// Reloads from the server with a fresh cursor; the input is
								// cleared only after a successful result.
								onRefresh();
								if (commentNeedConfirm == 1) {
									Toast.makeText(getApplicationContext(), "评论已成功，管理员会尽快审核！", Toast.LENGTH_SHORT).show();
								} else if (commentNeedConfirm == 0) {
									Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
								}
								contentView.setText("");
							} else {
								SeuLogUtil.error(TAG, response.getString("reason"));
							}

						} catch (JSONException e) {
							SeuLogUtil.error(TAG, "解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, response);
					// Reached after any non-null or null response, including a non-success result
					// or a JSON parse error, since those are caught above.
					clickable = true;
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

			});
		}

	}

	@Override
	public void onRefresh() {
		// Empties the list, allows the network again and resets the cursor to now, then asks the
		// server directly; since isRefresh is true, the returned rows replace the table's
		// contents.
		isRefresh = true;
		data.clear();
		adapter.notifyDataSetChanged();
		hasMoreOnNet = true;
		try {
			lastPubTime = System.currentTimeMillis();
			getDataFromNet(lastPubTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onLoadMore() {
		// False, so rows fetched while loading more are added to the table instead of replacing
		// it.
		isRefresh = false;
		try {
			// Once the server has reported its last page, pulling to load more reads only the local cache.
			if(hasMoreOnNet){
				initData();
			} else {
				new MyReadTask().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
