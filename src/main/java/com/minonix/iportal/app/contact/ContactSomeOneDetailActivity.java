/*
 * Shows another user's profile by merging three sources in showData. The server's answer held in
 * netUser wins, then the logged-in user's friend row, then the local user row, and department
 * names from local membership rows are appended. showData only reads fields and rebuilds the items
 * list, so it is called freely: on creation, on a new intent, after the friend event, after the
 * "more" screen returns OK and when the server answer arrives. The add-friend button and the "更多"
 * action follow whether a friend row existed at the last showData.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 他人的资料（extra "user" 为用户 id）：先显示本地的好友或通讯录信息和所在部门，再以服务器上
 * 对我可见的信息（findUserInfo15）替换。可以发消息；不是好友时加好友，是好友时打开“更多”操作。
 */
public class ContactSomeOneDetailActivity extends BaseActivity {

	/**
	 * Stays 0 when no "user" extra was passed.
	 */
	private long userId;
	private long myId;
	private String userName;
	private String fromActivity;
	/**
	 * The logged-in user's friend row for userId; null means not a friend, which drives the
	 * add-friend and "更多" visibility.
	 */
	private Friend friend;
	/** 服务器返回的用户：userName、loginName 和可见的属性 attributes（id、name、value、type、isExtra） */
	private JSONObject netUser;
	private final List<ContactSomeOneItem> items = new ArrayList<ContactSomeOneItem>();
	private ContactSomeOneAdapter adapter;
	private TextView nameView, subView, addFriendView;
	private SeuActionBarView actionBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// The extra is read as an Object and parsed from its string form, so it may be put as a
		// long or as a String; for example, a Long 42 and the text "42" both give 42.
		Object user = extras == null ? null : extras.get("user");
		userId = user == null ? 0 : Long.parseLong(user.toString());
		userName = getIntent().getStringExtra("userName");
		fromActivity = getIntent().getStringExtra("fromActivity");
		myId = SeuMobileUtil.getLoginUserId(this);
		// Opening one's own id jumps to the own-profile screen and returns before any layout is
		// set, so nothing below runs.
		if (userId == myId) {
			startActivity(new Intent(this, UserDetailActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_contact_someone_detail);
		initActionBar();
		nameView = (TextView) findViewById(R.id.someone_name);
		subView = (TextView) findViewById(R.id.someone_sub);
		addFriendView = (TextView) findViewById(R.id.someone_add_friend);
		ListView listView = (ListView) findViewById(R.id.someone_listview);
		adapter = new ContactSomeOneAdapter(this, items);
		listView.setAdapter(adapter);
		ShowHeadUtil.getInstance(this).showNormalDetailHead(String.valueOf(userId),
				(ImageView) findViewById(R.id.someone_head_img));
		findViewById(R.id.someone_chat).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContactSomeOneDetailActivity.this, DialogPersonActivity.class);
				// Both chat ids are passed with a "u:" prefix.
				intent.putExtra("userId", "u:" + myId);
				intent.putExtra("targetId", "u:" + userId);
				intent.putExtra("targetName", userName);
				startActivity(intent);
			}
		});
		addFriendView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContactSomeOneDetailActivity.this, MsgFriendsAddConfirmActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("userName", userName);
				intent.putExtra("from", "ContactSomeOneDetailActivity");
				startActivity(intent);
			}
		});
		// Local data is shown at once, and the server query calls showData again when its answer
		// arrives; initActionBar must already have run, because showData updates actionBarView.
		showData();
		FriendUtil.initFriendFomeNet(this);
		getUserFromNet();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("详细资料", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ContactSomeOneDetailActivity.this, MoreOperationAboutFriendActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("fromActivity", fromActivity);
				startActivityForResult(intent, SettingManager.MoreOperationAboutFriendActivity_ForResult);
			}
		});
		builder.rightTextViewOptions("更多", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The friend event is delivered only while this screen is resumed.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/** 加好友后回到这里：好友关系等对方验证，先按本地数据刷新 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showData();
	}

	@Subscribe
	public void onFriendInit(FriendInitCompleteEvent event) {
		showData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 改了备注或已不是好友
		if (requestCode == SettingManager.MoreOperationAboutFriendActivity_ForResult && resultCode == RESULT_OK) {
			showData();
		}
	}

	private void showData() {
		User user = null;
		List<String> depts = new ArrayList<String>();
		try {
			DBHelper helper = DBHelper.getInstance(this);
			// The query matches both userId and ownerId, so friend rows stored for another account
			// are ignored.
			friend = helper.getFriendDao().queryBuilder().where().eq("userId", userId).and().eq("ownerId", myId)
					.queryForFirst();
			user = helper.getUserDao().queryForId(userId);
			Dao<Department, Long> deptDao = helper.getDeptDao();
			for (DepartmentUser du : helper.getDepartmentUserDao().queryBuilder().where().eq("userId", userId).query()) {
				Department dept = deptDao.queryForId(du.getDeptId());
				if (dept != null) {
					depts.add(dept.getName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The login name comes from the server answer if present, otherwise from the friend row;
		// the local user row is not consulted.
		String loginName = null;
		if (netUser != null) {
			loginName = netUser.optString("loginName");
		} else if (friend != null) {
			loginName = friend.getLoginName();
		}
		// A name from the intent is kept. Only a missing or empty name is filled, and an empty
		// fallback is retried on the next call, for example once netUser arrives.
		if (userName == null || userName.length() == 0) {
			userName = netUser != null ? netUser.optString("userName")
					: friend != null ? friend.getUserName() : user != null ? user.getUserName() : "";
		}
		nameView.setText(userName);
		String sub = loginName != null && loginName.length() > 0 ? "账号：" + loginName : "";
		// A non-blank remark is trimmed and put first; for example, remark " Lab " with login name
		// "t01" gives "备注：Lab    账号：t01".
		if (friend != null && friend.getRemark() != null && friend.getRemark().trim().length() > 0) {
			sub = "备注：" + friend.getRemark().trim() + (sub.length() > 0 ? "    " + sub : "");
		}
		subView.setText(sub);
		// The add-friend button shows only without a friend row, and the right action text shows
		// only with one.
		addFriendView.setVisibility(friend == null ? View.VISIBLE : View.GONE);
		actionBarView.updateRightTextView(friend != null, "更多");

		// Rows are rebuilt from scratch on each call, so repeated calls never duplicate entries.
		items.clear();
		if (netUser != null) {
			JSONArray attrs = netUser.optJSONArray("attributes");
			// Server attributes replace the local ones completely: type "phone" maps to the
			// contact category, "mail" to the mail category and anything else to the other
			// category; isExtra is true only for the string "1".
			for (int i = 0; attrs != null && i < attrs.length(); i++) {
				JSONObject attr = attrs.optJSONObject(i);
				String type = attr.optString("type");
				addItem(attr.optString("id"), attr.optString("name"), attr.optString("value"),
						"phone".equals(type) ? "联系方式" : "mail".equals(type) ? "邮箱" : "其它",
						"1".equals(attr.optString("isExtra")));
			}
		} else if (friend != null) {
			// The friend fallback uses fixed ids and labels, all in the contact or mail category.
			addItem("mobilePhone", "手机", friend.getMobilePhone(), "联系方式", false);
			addItem("ContactTel", "办公电话", friend.getTelephone(), "联系方式", false);
			addItem("Field4", "短号", friend.getField4(), "联系方式", false);
			addItem("Email", "邮箱", friend.getEmail(), "邮箱", false);
		} else if (user != null) {
			// A row from the plain contact table only offers the mobile phone.
			addItem("mobilePhone", "手机", user.getMobilePhone(), "联系方式", false);
		}
		// Department names are joined with a full-width comma, so A and B give "A，B"; they are
		// added in every branch, including after the server answer.
		if (!depts.isEmpty()) {
			StringBuilder names = new StringBuilder();
			for (String name : depts) {
				names.append(names.length() > 0 ? "，" : "").append(name);
			}
			addItem("department", "部门", names.toString(), "其它", false);
		}
		adapter.notifyDataSetChanged();
	}

	private void addItem(String id, String name, String content, String type, boolean extra) {
		// Null or empty values are dropped, so a missing attribute never shows as a blank row.
		if (content == null || content.length() == 0) {
			return;
		}
		ContactSomeOneItem item = new ContactSomeOneItem();
		item.setId(id);
		item.setName(name);
		item.setContent(content);
		item.setType(type);
		item.setExtra(extra);
		items.add(item);
	}

	private void getUserFromNet() {
		RequestParams params = new RequestParams();
		// The user id is sent as text, and the request is marked as needing login.
		params.put("userId", String.valueOf(userId));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Query_User_By_Id_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Only result "1" stores the data and re-renders; otherwise the reason is
						// logged and the local view stays. A missing key throws JSONException,
						// which is logged as well.
						if (response.getString("result").equals("1")) {
							netUser = response.getJSONObject("data");
							showData();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				// super.onSuccess runs whether or not the answer was usable.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
