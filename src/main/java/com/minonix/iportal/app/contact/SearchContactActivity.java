/*
 * Runs a keyword search on the server, lists each returned user as a ContactItem built only from
 * the JSON fields, and opens the detail page when a row is tapped. search clears the list and
 * shows a loading animation. showResult, reached on both success and failure, replaces that
 * animation with the no-person image when nothing came back and reloads the general-contact ids
 * the adapter marks. RESULT_OK is always set up front, and a non-blank searchContent extra starts
 * a search immediately.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在服务器上搜索用户（RemoteContactSearch，参数 keyWord；应答 data 为用户数组：userId、userName、
 * sex、hasPhoto、isActivated）。行的样式随 ContactActivity.fromType；点行看联系人详情。
 */
public class SearchContactActivity extends BaseActivity {

	private XListView listView;
	private EditText searchEdit;
	private View clearView;
	private GifMovieView emptyView;
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orguser_search);
		SeuUtil.hideActionBar(this);
		listView = (XListView) findViewById(R.id.app_search_listview);
		adapter = new ContactAdapter(this, data, generalContacts(), SeuMobileUtil.getLoginUserId(this));
		listView.setAdapter(adapter);
		// Pull-to-refresh is off, so results change only through an explicit search.
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// XListView counts its header rows in position, so they are subtracted; for
				// example, with one header the first result arrives as position 1 and maps to
				// index 0.
				ContactItem item = data.get(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(SearchContactActivity.this, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "SearchContactActivity");
				intent.putExtra("userName", item.getName());
				intent.putExtra("user", item.getId());
				startActivityForResult(intent, 3034);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_edit);
		clearView = findViewById(R.id.clear_sc);
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing also empties the results and hides the clear button again.
				searchEdit.setText("");
				clearView.setVisibility(View.GONE);
				data.clear();
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.search_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 常用联系人可能在这里或详情页里改变，调用方（3032）据此刷新
		setResult(RESULT_OK);
		String content = getIntent().getStringExtra("searchContent");
		// A blank or missing searchContent leaves the page waiting for input.
		if (content != null && content.trim().length() > 0) {
			searchEdit.setText(content.trim());
			search();
		}
	}

	private String generalContacts() {
		return PreferenceUtil.getInstance(this).queryPersistUserString("general_contact");
	}

	private void search() {
		String keyWord = searchEdit.getText().toString().trim();
		// A blank keyword only shows a toast; no request is sent and the previous results stay.
		if (keyWord.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
			return;
		}
		clearView.setVisibility(View.VISIBLE);
		data.clear();
		adapter.notifyDataSetChanged();
		// The empty view is created here, so showResult, which uses it, is reached only after a
		// search has started.
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		RequestParams params = new RequestParams();
		params.put("keyWord", keyWord);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A result other than "1" logs the reason and leaves the list empty; a missing
					// userId throws JSONException, which ends the loop and keeps the rows parsed
					// so far.
					if (response != null && response.getString("result").equals("1")) {
						JSONArray array = response.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							User user = new User();
							user.setId(obj.getLong("userId"));
							user.setUserName(obj.optString("userName"));
							user.setSex(obj.optString("sex"));
							// The flags arrive as strings and are true only for "1".
							user.setHasPhoto("1".equals(obj.optString("hasPhoto")));
							user.setActivated("1".equals(obj.optString("isActivated")));
							data.add(new ContactItem(user));
						}
					} else if (response != null) {
						SeuLogUtil.error(TAG, response.optString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				showResult();
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Failure also goes through showResult, so the loading animation does not stay up.
				showResult();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void showResult() {
		if (data.isEmpty()) {
			emptyView.setMovieResource(R.drawable.no_person);
		}
		// The marks are reloaded from preferences on each call, since general contacts may have
		// changed elsewhere.
		adapter.setIds(generalContacts());
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		adapter.setIds(generalContacts());
		adapter.notifyDataSetChanged();
	}
}
