/*
 * Searches the server for users by keyword and lists them, and tapping a row opens the contact
 * detail screen. search clears the list, shows a loading empty view, posts keyWord and builds User
 * objects from the JSON. showResult then either swaps in the no-result image or refreshes the
 * rows. Friend status is not part of the server data: the adapter checks the local friend table on
 * every bind, so the refresh in onResume picks up friends added on the confirm screen.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友：按姓名或账号在服务器上找人（RemoteContactSearch，同 SearchContactActivity），
 * 不是好友的人可点"添加"去填验证信息（MsgFriendsAddConfirmActivity）。
 */
public class MsgFriendsAddActivity extends BaseActivity {

	private XListView listView;
	private EditText searchEdit;
	private GifMovieView emptyView;
	/**
	 * Backs the adapter and is emptied at the start of every search.
	 */
	private List<User> data = new ArrayList<User>();
	private UserAdapter adapter;
	/**
	 * Used to hide the add button on the user's own row and to limit the friend lookup to this
	 * owner.
	 */
	private long myId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orguser_search);
		SeuUtil.hideActionBar(this);
		myId = SeuMobileUtil.getLoginUserId(this);
		listView = (XListView) findViewById(R.id.app_search_listview);
		listView.setPullRefreshEnable(false);
		adapter = new UserAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// XListView positions include its header views, so the header count is subtracted
				// to index data.
				User user = data.get(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(MsgFriendsAddActivity.this, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "MsgFriendsAddActivity");
				intent.putExtra("userName", user.getUserName());
				intent.putExtra("user", user.getId());
				startActivity(intent);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.setHint("输入姓名或账号查找");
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
		findViewById(R.id.clear_sc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				v.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从验证页回来时好友可能已变
		adapter.notifyDataSetChanged();
	}

	private void search() {
		String keyWord = searchEdit.getText().toString().trim();
		if (keyWord.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
			return;
		}
		findViewById(R.id.clear_sc).setVisibility(View.VISIBLE);
		// Old results are cleared and shown as gone before the request, so they never mix with new
		// ones.
		data.clear();
		adapter.notifyDataSetChanged();
		// A new loading view is set for each search; showResult later changes this same view.
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		RequestParams params = new RequestParams();
		params.put("keyWord", keyWord);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.RemoteContactSearch, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only result "1" reads data; other responses just log the reason. A JSON
					// error midway keeps the users parsed before it.
					if (response != null && response.getString("result").equals("1")) {
						JSONArray array = response.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							User user = new User();
							// userId is required because getLong throws without it; the other
							// fields fall back to empty strings, so hasPhoto is true only for "1".
							user.setId(obj.getLong("userId"));
							user.setUserName(obj.optString("userName"));
							user.setSex(obj.optString("sex"));
							user.setHasPhoto("1".equals(obj.optString("hasPhoto")));
							user.setActivated("1".equals(obj.optString("isActivated")));
							data.add(user);
						}
					} else if (response != null) {
						SeuLogUtil.error(TAG, response.optString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				// Runs on every success path, including parse errors, so the loading animation
				// always ends.
				showResult();
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed request also ends the loading state, which shows the no-result image
				// because data is empty.
				showResult();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void showResult() {
		if (data.isEmpty()) {
			// The loading animation becomes the no-result image only when nothing was found.
			emptyView.setMovieResource(R.drawable.no_person);
		}
		adapter.notifyDataSetChanged();
	}

	/** 已是好友（不算黑名单） */
	private boolean isFriend(long userId) {
		try {
			// Counts rows for this owner and user whose groupId is not -10; an SQL error counts as
			// not a friend, so the add button shows.
			return DBHelper.getInstance(this).getFriendDao().queryBuilder().where().eq("ownerId", myId).and()
					.eq("userId", userId).and().ne("groupId", -10).countOf() > 0;
		} catch (SQLException e) {
			return false;
		}
	}

	private class UserAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_app_user_conncat, parent, false);
				// Hidden once at inflation, because no row here uses the message view.
				view.findViewById(R.id.item_contact_msg).setVisibility(View.GONE);
			}
			final User user = data.get(position);
			ShowHeadUtil.getInstance(MsgFriendsAddActivity.this).showContactListHead(user,
					(ImageView) view.findViewById(R.id.img_user_conncat));
			((TextView) view.findViewById(R.id.txt_user_conncat)).setText(user.getUserName());
			// One database query for each row bound.
			boolean friend = isFriend(user.getId());
			View addView = view.findViewById(R.id.txt_user_conncat_add);
			// Example: on the user's own row the add button is hidden, and the added mark appears
			// only if the user is also a friend.
			addView.setVisibility(friend || user.getId() == myId ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.txt_user_conncat_added).setVisibility(friend ? View.VISIBLE : View.GONE);
			addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MsgFriendsAddActivity.this, MsgFriendsAddConfirmActivity.class);
					// The confirm screen gets the target's id and name plus the marker of where it
					// was opened from.
					intent.putExtra("userId", user.getId());
					intent.putExtra("userName", user.getUserName());
					intent.putExtra("from", "MsgFriendsAddActivity");
					startActivity(intent);
				}
			});
			return view;
		}
	}
}
