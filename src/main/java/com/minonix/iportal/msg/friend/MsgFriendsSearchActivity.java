/*
 * Searches the current user's friends in the local database as the user types, and tapping a row
 * opens ContactSomeOneDetailActivity. Every text change runs a LIKE query over several fields and
 * refreshes the list. An optional searchContent extra fills the box at start, and because setText
 * fires the watcher, the first query runs without any typing.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.stmt.Where;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 在本地好友里搜索（姓名、拼音、账号、备注），点开联系人详情。
 */
public class MsgFriendsSearchActivity extends BaseActivity {

	private XListView listView;
	private List<Friend> data = new ArrayList<Friend>();
	private FriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orguser_search);
		SeuUtil.hideActionBar(this);
		listView = (XListView) findViewById(R.id.app_search_listview);
		listView.setPullRefreshEnable(false);
		adapter = new FriendAdapter();
		listView.setAdapter(adapter);
		// Set once; it appears whenever data is empty, including before any text is entered.
		SeuUtil.setListEmptyView(this, listView, R.drawable.no_person);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header count is subtracted because XListView positions include its headers.
				Friend friend = data.get(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(MsgFriendsSearchActivity.this, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "friend");
				intent.putExtra("fromActivity", "friendManage");
				intent.putExtra("userName", friend.getUserName());
				intent.putExtra("user", friend.getUserId());
				startActivity(intent);
			}
		});
		final EditText searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.setHint("搜索好友");
		final View clearView = findViewById(R.id.clear_sc);
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which hides this button and empties
				// the list.
				searchEdit.setText("");
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs for typed and programmatic changes alike.
				clearView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				search(s.toString().trim());
			}
		});
		findViewById(R.id.search_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the query the watcher already ran for the current text.
				search(searchEdit.getText().toString().trim());
			}
		});
		findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String content = getIntent().getStringExtra("searchContent");
		// setText fires the watcher even with an empty string, so the list starts empty through
		// the normal search path.
		searchEdit.setText(content == null ? "" : content);
	}

	private void search(String text) {
		// Cleared first, so empty text or an SQL error leaves an empty list.
		data.clear();
		if (text.length() > 0) {
			// Example: "li" becomes "%li%", which matches any value containing li; % or _ typed by
			// the user also act as LIKE wildcards.
			String like = "%" + text + "%";
			try {
				Where<Friend, Long> where = DBHelper.getInstance(this).getFriendDao().queryBuilder().where();
				where.and(where.eq("ownerId", SeuMobileUtil.getLoginUserId(this)), where.or(where.like("userName", like),
						where.like("pinyin", like), where.like("loginName", like), where.like("remark", like)));
				data.addAll(where.query());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Notifies on every path, so the list always matches data.
		adapter.notifyDataSetChanged();
	}

	private class FriendAdapter extends BaseAdapter {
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
				view = getLayoutInflater().inflate(R.layout.item_msg_friendmanage, parent, false);
				// The select button is hidden once at inflation, because this screen never selects
				// friends.
				view.findViewById(R.id.selectButton).setVisibility(View.GONE);
			}
			Friend friend = data.get(position);
			String remark = friend.getRemark();
			((TextView) view.findViewById(R.id.friend_name)).setText(remark != null && remark.length() > 0
					? remark + "（" + friend.getUserName() + "）" : friend.getUserName());
			ShowHeadUtil.getInstance(MsgFriendsSearchActivity.this).showFriendListHead(friend,
					(ImageView) view.findViewById(R.id.friend_img));
			return view;
		}
	}
}
