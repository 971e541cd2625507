/*
 * Lists every app once on create, through AppListViewAdapter over the shared objs list.
 * MainActivity.isLogin picks the logged-in or anonymous URL. On success, objs is replaced by
 * CacheApp objects parsed from data.ranks. On failure or a server error the list stays empty and
 * the empty view shows a message.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.AppListViewAdapter;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页“添加”格打开的应用列表（低版本系统用它代替 AppAddActivity）：列出应用中心的应用，
 * 在列表里安装的应用即出现在首页应用格子中。
 */
public class IndexAppAddActivity extends BaseActivity {

	/**
	 * Shared with the adapter by reference; it is cleared and refilled in place, and
	 * notifyDataSetChanged makes the list read it again.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private AppListViewAdapter adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index_app_add);
		initActionBar();
		ListView listView = (ListView) findViewById(R.id.index_app_add_list);
		emptyView = (TextView) findViewById(R.id.index_app_add_empty);
		// The empty view shows while objs is empty; its text is set only when the request ends,
		// telling no apps apart from a failed load.
		listView.setEmptyView(emptyView);
		adapter = new AppListViewAdapter(this, objs, true);
		listView.setAdapter(adapter);
		getAppFromNet();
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
		builder.centerTextViewOptions("添加应用", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private void getAppFromNet() {
		RequestParams params = new RequestParams();
		params.put("beginIndex", 0);
		params.put("pageSize", 0);
		// One login flag drives both setNeedLogin and the URL choice, so the two always agree.
		params.setNeedLogin(MainActivity.isLogin);
		String url = MainActivity.isLogin ? Urls.Query_Index_App_URL : Urls.Query_Index_App_Anony_URL;
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Set before parsing, so a result other than "1", a null body or malformed JSON
				// also leaves the no-apps text.
				emptyView.setText("暂无应用");
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray ranks = response.getJSONObject("data").getJSONArray("ranks");
							// The old entries are cleared only after the ranks array has been
							// obtained, so a response without data.ranks keeps the previous list.
							objs.clear();
							for (int i = 0; i < ranks.length(); i++) {
								objs.add(JSONObjectUtil.analysisCacheApp(ranks.getJSONObject(i)));
							}
							adapter.notifyDataSetChanged();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				// The superclass handlers run last, after the list has already been updated.
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				emptyView.setText("加载失败");
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
}
