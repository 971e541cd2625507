/*
 * Shows two tabs of people, favourites and recent, each fetched with act=query and drawn through
 * ContactAdapter. Every reply passes through request(), which saves favourite replies under
 * general_contact and redraws only when the reply's tab is still on screen. showList turns the
 * [{id, name}] text into ContactItems, using the local User row when one exists. A long press on a
 * favourite sends act=delete, whose reply is the new favourite list. onResume redraws favourites
 * from the stored copy, and onActivityResult gives the adapter the stored ids again.
 */
package com.minonix.iportal.msg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactAdapter;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用联系人与最近联系人。两个接口的 data 都是 [{id, name}]；常用联系人（act=query/delete）
 * 的应答即整个常用列表，存为 general_contact（ContactAdapter 也这样存）。"+" 到通讯录里添加。
 */
public class GeneralContactActivity extends BaseActivity {

	private TextView favoriteTab;
	private TextView recentTab;
	private ListView listView;
	private GifMovieView emptyView;
	/**
	 * Shared with the adapter: it is cleared and refilled in place and then notified, so it must
	 * not be replaced by a new list.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ContactAdapter adapter;
	/**
	 * Marks the tab on screen. Reply callbacks compare their own tab against it, so a slow reply
	 * from the other tab cannot overwrite the list.
	 */
	private boolean showRecent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general_contact);
		initActionBar();
		favoriteTab = (TextView) findViewById(R.id.general_favorite_tab);
		recentTab = (TextView) findViewById(R.id.general_recent_tab);
		favoriteTab.setOnClickListener(tabListener);
		recentTab.setOnClickListener(tabListener);
		listView = (ListView) findViewById(R.id.general_contact_listview);
		adapter = new ContactAdapter(this, data, generalContacts(), SeuMobileUtil.getLoginUserId(this));
		listView.setAdapter(adapter);
		// Starts as the loading animation; showList switches it to no_person when nothing is
		// found.
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactItem item = data.get(position);
				Intent intent = new Intent(GeneralContactActivity.this, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "GeneralContactActivity");
				intent.putExtra("userName", item.getName());
				// The id goes under "user" and the name under "userName". The reply comes back to
				// onActivityResult, which ignores the request code.
				intent.putExtra("user", item.getId());
				startActivityForResult(intent, 3034);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only favourites can be removed. On the recent tab the long press is consumed and
				// does nothing, and returning true stops a click from following.
				if (!showRecent) {
					confirmDelete(data.get(position));
				}
				return true;
			}
		});
		loadFromNet();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("常用联系人", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 通讯录里的用户行改为"添加"按钮
				ContactActivity.fromType = 1;
				startActivity(new Intent(GeneralContactActivity.this, ContactActivity.class));
			}
		});
		builder.rightImageViewOptions(R.drawable.add);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private View.OnClickListener tabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any tap reloads, including a tap on the tab that is already selected.
			showRecent = v == recentTab;
			loadFromNet();
		}
	};

	private String generalContacts() {
		// Read fresh on every call, because request() and ContactAdapter both rewrite this
		// preference.
		return PreferenceUtil.getInstance(this).queryPersistUserString("general_contact");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the static flag set by the "+" button, so ContactActivity is back at 0 once this
		// screen shows again.
		ContactActivity.fromType = 0;
		// This also runs right after onCreate, so stored favourites appear at once and the reply
		// from loadFromNet replaces them later. The recent tab has no stored copy and is left
		// alone.
		if (!showRecent) {
			showList(generalContacts());
		}
	}

	private void loadFromNet() {
		favoriteTab.setSelected(!showRecent);
		recentTab.setSelected(showRecent);
		// Clearing first means a failed request empties the recent tab, while the favourite tab
		// falls back to the stored list in onFailure.
		data.clear();
		adapter.notifyDataSetChanged();
		emptyView.setMovieResource(R.drawable.iportal_loading);
		RequestParams params = new RequestParams();
		params.put("act", "query");
		// Both tabs send act=query, and only the URL differs. The current tab is passed as recent
		// so the callback knows which tab the reply belongs to.
		request(showRecent ? Urls.RecentContacts_URL : Urls.FavoriteContacts_URL, params, showRecent);
	}

	private void confirmDelete(final ContactItem item) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("从常用联系人中移除" + item.getName() + "？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						RequestParams params = new RequestParams();
						params.put("act", "delete");
						params.put("userId", item.getId());
						// The delete reply is the whole new favourite list, so it goes through the
						// same path with recent=false and is saved and shown like a query.
						request(Urls.FavoriteContacts_URL, params, false);
					}
				}).setNegativeButton("取消", null).show();
	}

	private void request(String url, RequestParams params, final boolean recent) {
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// result must be the string "1". A missing result or data key throws a
					// JSONException, which is only logged.
					if (response != null && response.getString("result").equals("1")) {
						String list = response.getJSONArray("data").toString();
						if (!recent) {
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("general_contact", list);
						}
						// For example, the user opens recent and then taps favourite before the
						// reply arrives. recent (true) differs from showRecent (false), so the
						// late list is dropped, although a favourite reply is still saved.
						if (recent == showRecent) {
							showList(list);
						}
					} else if (response != null) {
						SeuLogUtil.error(TAG, response.optString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (recent == showRecent) {
					// The recent tab has no stored copy, so it is given "" and shows the empty
					// image.
					showList(recent ? "" : generalContacts());
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	/** list 为 [{id, name}]；本地通讯录里有这个人时用本地的资料（头像） */
	private void showList(String list) {
		data.clear();
		try {
			// An empty string is read as an empty array instead of failing as JSON.
			JSONArray array = new JSONArray(list.length() == 0 ? "[]" : list);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// Accepts the id as a number or a string, so 42 and " 42" both give 42L. A
				// non-numeric id throws and ends the loop.
				long id = Long.parseLong(obj.get("id").toString().trim());
				// queryForId returns null when the person is not in the local database, and a User
				// with only id and name is then built from the reply.
				User user = DBHelper.getInstance(this).getUserDao().queryForId(id);
				if (user == null) {
					user = new User();
					user.setId(id);
					user.setUserName(obj.optString("name"));
				}
				data.add(new ContactItem(user));
			}
		} catch (Exception e) {
			// Any error stops the loop, but the rows already added stay shown.
			SeuLogUtil.error(TAG, "常用联系人数据有误", e);
		}
		if (data.isEmpty()) {
			emptyView.setMovieResource(R.drawable.no_person);
		}
		// The adapter re-reads the stored favourites, which request() may just have rewritten.
		adapter.setIds(generalContacts());
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The request and result codes are not checked. The rows themselves are redrawn by
		// onResume, which runs after this.
		adapter.setIds(generalContacts());
		adapter.notifyDataSetChanged();
	}
}
