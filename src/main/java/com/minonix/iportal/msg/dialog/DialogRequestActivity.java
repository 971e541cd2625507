/*
 * Lists friend-verification messages for one conversation and opens the matching screen for each.
 * onResume marks this conversation as current in MessageSaveUtil, clears notifications, registers
 * on the event bus and reloads. onPause clears the marker and unregisters, so incoming messages
 * trigger reloads only while the screen is visible. LoadTask reads every chat between userId and
 * targetId newest first and keeps the friend-verify subtype. describe and openRequest branch on
 * the same verify command, so a row's text and its tap target agree.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.msg.friend.DealFriendRequestActivity;
import com.minonix.iportal.msg.friend.FriendRequestStateActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友验证消息（会话 b:1）：收到的好友申请和对方对我的申请的答复，新的在上。
 * 申请打开处理界面，拒绝的答复打开验证通知，同意的答复打开对方的资料。
 */
public class DialogRequestActivity extends BaseActivity {

	/**
	 * Conversation keys. They must match the myId and chatterId columns for both the query and the
	 * event filter to hit, and defaults fill in whatever the intent lacks.
	 */
	private String userId, targetId, targetName;
	private final List<Chat> requests = new ArrayList<Chat>();
	private RequestAdapter adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_request);
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		targetId = intent.getStringExtra("targetId");
		targetName = intent.getStringExtra("targetName");
		// 处理完申请后回到这里时可能没有带参数
		if (userId == null) {
			userId = "u:" + SeuMobileUtil.getLoginUserId(this);
		}
		if (targetId == null) {
			targetId = "b:1";
		}
		if (targetName == null) {
			targetName = "验证消息";
		}
		// Runs after the defaults because the title uses targetName.
		initActionBar();
		emptyView = (TextView) findViewById(R.id.request_empty_view);
		ListView listView = (ListView) findViewById(R.id.request_listview);
		adapter = new RequestAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRequest(requests.get(position));
			}
		});
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(targetName, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MessageSaveUtil.setCurrentConversation(userId, targetId);
		MNotification.clearNotification(getApplicationContext());
		BusProvider.getInstance().register(this);
		// Reloads on every resume to pick up changes made while this screen was paused.
		new LoadTask().execute();
	}

	@Override
	protected void onPause() {
		// Empty strings clear the current-conversation marker set in onResume.
		MessageSaveUtil.setCurrentConversation("", "");
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {
		// Only events for this exact owner and chatter reload, and each one starts a new full
		// query.
		if (event.chat.getMyId().equals(userId) && event.chat.getChatterId().equals(targetId)) {
			new LoadTask().execute();
		}
	}

	private void openRequest(Chat chat) {
		String command = chat.getImFriendVerifyCommand();
		Intent intent;
		// An agreement reply opens the sender's profile. The id is the path part of the sender
		// address and must be all digits to parse as the long user id; otherwise the tap does
		// nothing.
		if (Chat.IMFRIENDVERIFYCOMMAND_AGREE.equals(command)) {
			String fromId = new Address(chat.getImFromUserId()).getPath();
			if (!fromId.matches("\\d+")) {
				return;
			}
			intent = new Intent(this, ContactSomeOneDetailActivity.class);
			intent.putExtra("fromType", "friend");
			intent.putExtra("fromActivity", "MainActivity");
			intent.putExtra("userName", chat.getImFromUserName());
			intent.putExtra("user", Long.parseLong(fromId));
		} else {
			// A refusal opens the notice screen, and anything without a reply command (an incoming
			// request) opens the handling screen. Both get the same extras from the chat.
			intent = new Intent(this, Chat.IMFRIENDVERIFYCOMMAND_DISAGREE.equals(command)
					? FriendRequestStateActivity.class : DealFriendRequestActivity.class);
			intent.putExtra("fromUserId", chat.getImFromUserId());
			intent.putExtra("fromUserName", chat.getImFromUserName());
			intent.putExtra("myReason", chat.getImMyReason());
			intent.putExtra("chatId", chat.getId());
			intent.putExtra("categoryId", chat.getImCategoryId());
			intent.putExtra("noteName", chat.getImNoteName());
		}
		startActivity(intent);
	}

	/** 一条验证消息的说明：申请及其处理状态，或对方的答复 */
	private String describe(Chat chat) {
		String command = chat.getImFriendVerifyCommand();
		// Reply commands are checked first. Only messages without one are requests, worded by
		// their handling state: a request whose state is agree reads as already accepted.
		if (Chat.IMFRIENDVERIFYCOMMAND_AGREE.equals(command)) {
			return "同意了你的好友申请";
		} else if (Chat.IMFRIENDVERIFYCOMMAND_DISAGREE.equals(command)) {
			return "拒绝了你的好友申请";
		}
		String state = chat.getImFriendVerifyState();
		if (Chat.IMFRIENDVERIFYSTATE_AGREE.equals(state)) {
			return "请求添加你为好友（已同意）";
		} else if (Chat.IMFRIENDVERIFYSTATE_DISAGREE.equals(state)) {
			return "请求添加你为好友（已拒绝）";
		}
		return "请求添加你为好友";
	}

	class LoadTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... params) {
			try {
				// Returns every chat of the conversation. The friend-verify filter runs later in
				// onPostExecute on the UI thread.
				return DBHelper.getInstance(DialogRequestActivity.this).getChatDao().queryBuilder()
						.orderBy("timeStamp", false).where().eq("myId", userId).and()
						.eq("chatterId", targetId).query();
			} catch (Exception e) {
				// Errors are logged and give an empty list, which shows the empty view.
				e.printStackTrace();
				return new ArrayList<Chat>();
			}
		}

		@Override
		protected void onPostExecute(List<Chat> chats) {
			requests.clear();
			for (Chat chat : chats) {
				if (Chat.IMSYSSUBTYPE_FRIENDVERIFY.equals(chat.getImSysSubtype())) {
					requests.add(chat);
				}
			}
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
			// Runs after every completed load, including loads started by bus events.
			MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
		}
	}

	class RequestAdapter extends BaseAdapter {
		public int getCount() {
			return requests.size();
		}

		public Object getItem(int position) {
			return requests.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, since rows have no other id here.
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so every field below is set each time to avoid keeping an earlier
			// row's text or visibility.
			if (view == null) {
				view = LayoutInflater.from(DialogRequestActivity.this).inflate(R.layout.item_dialog_request, parent, false);
			}
			Chat chat = requests.get(position);
			((TextView) view.findViewById(R.id.request_name)).setText(chat.getImFromUserName());
			((TextView) view.findViewById(R.id.request_state)).setText(describe(chat));
			String reason = chat.getImMyReason();
			TextView reasonView = (TextView) view.findViewById(R.id.request_reason);
			reasonView.setText(reason);
			// Hidden when the reason is null or empty, so rows without a note leave no blank line.
			reasonView.setVisibility(reason == null || reason.length() == 0 ? View.GONE : View.VISIBLE);
			ShowHeadUtil.getInstance(DialogRequestActivity.this).showNormalDetailHead(
					new Address(chat.getImFromUserId()).getPath(), (ImageView) view.findViewById(R.id.request_head));
			return view;
		}
	}
}
