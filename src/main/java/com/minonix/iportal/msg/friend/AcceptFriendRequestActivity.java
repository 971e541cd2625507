/*
 * Reads the requester and the request message id from the intent and lets the user pick a group
 * through MsgGroupManageActivity. It then sends the choice with sendCommand and waits for the
 * callback. The clickable flag blocks a second send until success or failure arrives. On result
 * "1" it updates the stored Chat, reloads friends from the network and returns to
 * DialogRequestActivity, clearing the activities above it.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 同意好友请求：选分组、填备注，发 XMPP 命令 acceptAddFriend（参数同 rejectAddFriend，另有自己选的
 * categoryId、noteName 和对方选的 targetCategoryId、targetNoteName）。成功后请求消息标为已同意（1）。
 */
public class AcceptFriendRequestActivity extends BaseActivity {

	private String fromUserId;
	private String fromUserName;
	private String chatId;
	/**
	 * -1 until a group is picked, and sent as categoryId unchanged.
	 */
	private long groupId = -1;
	private TextView groupNameView;
	private EditText remarkEdit;
	/**
	 * Cleared before the command is sent and set again in both callbacks.
	 */
	private boolean clickable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accept_friend_request);
		Intent intent = getIntent();
		fromUserId = intent.getStringExtra("fromUserId");
		fromUserName = intent.getStringExtra("fromUserName");
		chatId = intent.getStringExtra("chatId");
		initActionBar();
		((TextView) findViewById(R.id.accept_user_name)).setText(fromUserName);
		remarkEdit = (EditText) findViewById(R.id.accept_remark);
		groupNameView = (TextView) findViewById(R.id.accept_group_name);
		// Default label, kept unless a Group row with the current groupId is found.
		groupNameView.setText("我的好友");
		try {
			Group group = DBHelper.getInstance(this).getGroupDao().queryForId(groupId);
			if (group != null) {
				groupNameView.setText(group.getName());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		findViewById(R.id.accept_select_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AcceptFriendRequestActivity.this, MsgGroupManageActivity.class);
				intent.putExtra("needBlack", "0");
				intent.putExtra("groupId", groupId);
				// 3007 is the request code that onActivityResult matches; the current groupId goes
				// along with the request.
				startActivityForResult(intent, 3007);
			}
		});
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
		builder.centerTextViewOptions("同意好友请求", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		builder.rightTextViewOptions("完成", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3007 && resultCode == RESULT_OK && data != null) {
			// Keeps the previous groupId if the result carries none.
			groupId = data.getLongExtra("groupId", groupId);
			groupNameView.setText(data.getStringExtra("groupName"));
		}
	}

	private void accept() {
		String remark = remarkEdit.getText().toString().trim();
		// Measured after trimming, so "  abc  " counts 3; anything over 8 stops before the network
		// is touched.
		if (remark.length() > 8) {
			Toast.makeText(getApplicationContext(), "输入的别名长度超过最大长度", Toast.LENGTH_LONG).show();
			return;
		}
		// Checked after validation, so rejected input never locks the button.
		if (!clickable) {
			return;
		}
		clickable = false;
		Command cmd = new Command();
		cmd.setMethod("acceptAddFriend");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("targetUserId", fromUserId);
		map.put("targetUserName", fromUserName);
		map.put("categoryId", groupId);
		map.put("noteName", remark);
		// The requester's own choices are forwarded from the intent as they came, and are null
		// when the extras are absent.
		map.put("targetCategoryId", getIntent().getStringExtra("targetCategoryId"));
		map.put("targetNoteName", getIntent().getStringExtra("targetNoteName"));
		map.put("messageId", chatId);
		// The current user's id is sent with the "u:" prefix.
		map.put("fromUserId", "u:" + SeuMobileUtil.getCurrentUser().getId());
		map.put("fromName", SeuMobileUtil.getCurrentUser().getUserName());
		cmd.setParams(map);
		XMPPManager.getInstance().sendCommand(cmd, new IQResponseHandler() {
			@Override
			protected void success(String content) {
				// Set again first, so every later path, including a refused request, allows
				// another try.
				clickable = true;
				try {
					JSONObject obj = new JSONObject(content);
					// Any result other than "1" shows the server's reason and leaves the screen
					// open.
					if (!obj.getString("result").equals("1")) {
						Toast.makeText(getApplicationContext(), obj.optString("reason"), Toast.LENGTH_SHORT).show();
						return;
					}
					// Exceptions in this block, including content that is not JSON, are only
					// printed, and control then falls through to the steps after the catch.
					Dao<Chat, String> chatDao = DBHelper.getInstance(getApplicationContext()).getChatDao();
					Chat chat = chatDao.queryForId(chatId);
					if (chat != null) {
						chat.setImFriendVerifyState("1");
						chatDao.update(chat);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reloads the friend list from the server so the new friend appears.
				FriendUtil.initFriendFomeNet(getApplicationContext());
				Toast.makeText(getApplicationContext(), "已同意好友请求", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(AcceptFriendRequestActivity.this, DialogRequestActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing DialogRequestActivity instead
				// of stacking a new one, and drops the screens above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}

			@Override
			protected void failure(int errorCode, String msg) {
				// Sets clickable again so the user can retry after a failed command.
				clickable = true;
				Toast.makeText(getApplicationContext(), "同意好友请求失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
