/*
 * Searches the app store by keyword and lists the results page by page in an XListView. search()
 * reads the box and resets the paging offset and the list, then queryApps() posts the keyword,
 * offset and page size. It uses the logged-in or anonymous URL depending on MainActivity.isLogin.
 * Each successful page is appended to objs, which the adapter also reads, and the offset advances
 * by the page length. Load-more calls queryApps() again, and returning from a detail screen
 * redraws the rows.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按关键字搜索应用商店（Query_Apps_Like_URL，未登录时用匿名地址；data 为应用数组），
 * 结果分页显示，安装、打开由列表适配器经 AppOperationUtil 完成，点行进入详情。
 */
public class AppSearchActivity extends BaseActivity implements XListView.IXListViewListener {

	private EditText keywordView;
	private TextView emptyView;
	private XListView listView;
	private BaseAdapter adapter;
	/**
	 * Shared with the row adapter. It holds the result objects, and only items that are CacheApp
	 * open a detail screen when tapped.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private String keyword = "";
	/**
	 * Offset of the next page: zero for a new search, then the number of results already received.
	 */
	private long beginIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_search);
		initActionBar();
		keywordView = (EditText) findViewById(R.id.app_search_edit);
		emptyView = (TextView) findViewById(R.id.app_search_empty);
		listView = (XListView) findViewById(R.id.app_search_listview);
		// Urls.AppItemHasDelete picks the row adapter; both adapters are given the same objs list.
		if (Urls.AppItemHasDelete == 1) {
			adapter = new AppListViewHasDeleteAdapter(this, objs);
		} else {
			adapter = new AppListViewAdapter(this, objs);
		}
		listView.setAdapter(adapter);
		// Pull-to-refresh stays off, and load-more is switched on only after a full page arrives.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof CacheApp) {
					CacheApp app = (CacheApp) item;
					Intent intent = new Intent(AppSearchActivity.this, AppDetailActivity.class);
					intent.putExtra(AppDetailActivity.AppId, app.getId());
					intent.putExtra(AppDetailActivity.AppName, app.getName());
					// Request code 3022 is matched in onActivityResult to redraw the rows on
					// return.
					startActivityForResult(intent, 3022);
				}
			}
		});
		keywordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
					// A hardware Enter arrives as IME_NULL with both a down and an up event.
					// Searching only on down, or when there is no event, runs one search per
					// press, while returning true consumes both events.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						search();
					}
					return true;
				}
				return false;
			}
		});
	}

	/** 用输入框里的关键字从头搜索 */
	private void search() {
		SoftInputUtil.hideSoftInput(keywordView);
		keyword = keywordView.getText().toString().trim();
		// A blank or spaces-only keyword shows a prompt and leaves the previous results in place.
		if (keyword.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入应用名称", Toast.LENGTH_SHORT).show();
			return;
		}
		beginIndex = 0;
		objs.clear();
		// The adapter is notified at once, so the old rows disappear before the new request
		// answers.
		adapter.notifyDataSetChanged();
		queryApps();
	}

	private void queryApps() {
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.put("beginIndex", beginIndex);
		params.put("pageSize", SettingManager.PageSize);
		params.setNeedLogin(MainActivity.isLogin);
		String url = MainActivity.isLogin ? Urls.Query_Apps_Like_URL : Urls.Query_Apps_Like_Anony_URL;
		// Captures this request's keyword; onSuccess compares it with the current keyword before
		// using the response.
		final String query = keyword;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// 等待期间又搜了别的关键字时丢弃这次结果
				if (response != null && query.equals(keyword)) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray data = response.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								objs.add(JSONObjectUtil.analysisCacheApp(data.getJSONObject(i)));
							}
							// With PageSize 20, a first page of 20 moves the offset to 20 and
							// keeps load-more on. A following page of 7 moves it to 27 and turns
							// load-more off.
							beginIndex += data.length();
							listView.setPullLoadEnable(data.length() >= SettingManager.PageSize);
							// The empty message appears only when nothing at all has been received
							// for this keyword.
							emptyView.setVisibility(objs.isEmpty() ? View.VISIBLE : View.GONE);
							adapter.notifyDataSetChanged();
						} else {
							// Any result other than "1" only logs the server's reason; the list
							// stays unchanged.
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (Exception e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), "搜索失败，请检查网络", Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				// This runs after both success and failure, so the load-more footer never stays
				// stuck in its loading state.
				listView.stopLoadMore();
				super.onFinish();
			}
		});
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Reuses the stored keyword and offset, so the next page continues the current search even
		// if the box text has been edited since.
		queryApps();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3022 is the detail screen started from this activity, while 3002 counts only with
		// RESULT_OK. Both cases just redraw the rows from objs.
		if (requestCode == 3022 || (requestCode == 3002 && resultCode == RESULT_OK)) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		// Resets the shared AppOperationUtil.isOpening flag each time this screen returns to the
		// front.
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Image loading pauses while the screen is hidden and resumes in onResume. Any pending
		// app-open request held in AppOperationUtil.appOpenHandler is cancelled.
		ImageLoader.getInstance().pause();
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
		builder.centerTextViewOptions("搜索应用", 0);
		// The right action-bar button runs the same search as the keyboard's search action.
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		builder.rightImageViewOptions(R.drawable.search);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
}
