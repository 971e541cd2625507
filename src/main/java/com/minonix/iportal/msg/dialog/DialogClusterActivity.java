/*
 * Group chat screen. Messages are loaded from the local chat table each time the screen resumes,
 * and incoming ones are added live from the bus. chatData and the speaker map are shared with the
 * adapter and are only changed in place, so the adapter and the list fragment always see the
 * current contents. Outgoing chats pass through prepareOutgoing, are saved as sending, added to
 * the list, and sent with sendChat. The XMPP reply then sets the final status and may replace the
 * chat id. A forwarded refChat is sent once, after the first load has finished.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgAdapterEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.msg.cluster.album.DialogClusterAlbumListActivity;
import com.minonix.iportal.msg.cluster.notice.DialogClusterNoticeAddActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊天：本地保存的群消息（新消息实时加入），发送文字消息，以及转发来的消息（refChat）；打开时更新群成员，
 * 可发群公告。
 * 消息列表放在 ChatListFragment 中，文件消息的详情由它打开并接收返回。
 */
public class DialogClusterActivity extends BaseActivity {

	/** 打开时读取的最近消息条数 */
	private static final long LOAD_COUNT = 100;

	/**
	 * userId and targetId are protocol-prefixed addresses, for example "b:" plus the box id for
	 * the group; userName starts empty, so messages carry a blank sender name when there is no
	 * current user.
	 */
	private String userId, userName = "", targetId, targetName;
	/**
	 * Final and changed only in place, because the adapter holds this same list.
	 */
	private final List<Chat> chatData = new ArrayList<Chat>();
	/**
	 * Speaker head info keyed by id, shared with the adapter; LoadTask refills it in place.
	 */
	private final Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private DialogClusterChatAdapter adapter;
	private ChatListFragment listFragment;
	private EditText inputEdit;
	/**
	 * Null if the DAO cannot be opened; every load and save goes through it.
	 */
	private Dao<Chat, String> chatDao;
	/**
	 * The forwarded chat still waiting to be sent; LoadTask sends it and clears it.
	 */
	private Chat refChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_cluster);
		Intent intent = getIntent();
		targetId = intent.getStringExtra("targetId");
		targetName = intent.getStringExtra("targetName");
		userId = intent.getStringExtra("userId");
		// Without a "userId" extra, the address is built from the logged-in user's id with
		// protocol "u".
		if (userId == null) {
			userId = new Address("u", String.valueOf(SeuMobileUtil.getLoginUserId(this))).toString();
		}
		User me = SeuMobileUtil.getCurrentUser(this);
		if (me != null) {
			userName = me.getUserName();
		}
		// Read only on first creation, so an activity recreated from saved state does not send the
		// forwarded chat again.
		if (savedInstanceState == null) {
			refChat = (Chat) intent.getSerializableExtra("refChat");
		}
		try {
			chatDao = DBHelper.getInstance(this).getChatDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		initActionBar();
		// The path part of the group address is passed as the box id, here and for the notice and
		// album screens.
		ClusterUtil.updateClusterMembers(this, new Address(targetId).getPath());

		// The adapter must exist before the fragment commit, because ChatListFragment takes it
		// from this activity when it builds its view.
		adapter = new DialogClusterChatAdapter(this, chatData, map);
		listFragment = new ChatListFragment();
		adapter.setFragment(listFragment);
		// commit runs asynchronously, so the fragment's ListView may not exist yet when
		// scrollToEnd is first called.
		getSupportFragmentManager().beginTransaction().replace(R.id.cluster_chat_container, listFragment).commit();

		findViewById(R.id.cluster_notice_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterActivity.this, DialogClusterNoticeAddActivity.class);
				intent.putExtra("boxId", new Address(targetId).getPath());
				startActivityForResult(intent, SettingManager.MsgNoticeAddActivity_FORRESULT);
			}
		});
		inputEdit = (EditText) findViewById(R.id.cluster_input_edit);
		findViewById(R.id.cluster_send_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String msg = inputEdit.getText().toString();
				// A message made only of spaces is refused with a toast, but a valid message is
				// sent untrimmed.
				if (msg.trim().length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.tip_gmsg_nocontent, Toast.LENGTH_SHORT).show();
					return;
				}
				inputEdit.setText("");
				// The chat is saved as sending before it appears in the list and before the
				// network send, so it stays in the table even if sending fails.
				Chat chat = newChat(msg);
				addChat(chat);
				sendChat(chat, "");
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
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterActivity.this, DialogClusterAlbumListActivity.class);
				intent.putExtra("boxId", new Address(targetId).getPath());
				intent.putExtra("type", "0");
				startActivity(intent);
			}
		});
		builder.rightTextViewOptions("相册", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this conversation as open while the screen is in front; onPause clears it with
		// empty ids.
		MessageSaveUtil.setCurrentConversation(userId, targetId);
		MNotification.clearNotification(getApplicationContext());
		BusProvider.getInstance().register(this);
		// Every resume reloads the latest messages and replaces the list, so anything stored while
		// paused is shown.
		new LoadTask().execute();
	}

	@Override
	protected void onPause() {
		MessageSaveUtil.setCurrentConversation("", "");
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {
		Chat chat = event.chat;
		// Keeps only chats between this user and this group that are not already listed, going by
		// Chat.equals.
		if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId) && !chatData.contains(chat)) {
			addChat(chat);
			MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
		}
	}

	/** 发送失败的消息点了“重新发送”：附件已在服务器上的带上资源号再发 */
	@Subscribe
	public void onAdapterEvent(MsgAdapterEvent event) {
		if (event.type == 1 && chatData.contains(event.chat)) {
			sendChat(event.chat, ChatOperationUtil.getResId(event.chat));
		}
	}

	private Chat newChat(String content) {
		Chat chat = new Chat();
		// A random id is used until the server's message id replaces it after a successful send.
		chat.setId(Long.valueOf(RandomUtils.nextLong()).toString());
		chat.setContentType(Chat.CONTENT_TYPE_PLAIN_TEXT);
		chat.setContent(content);
		prepareOutgoing(chat);
		return chat;
	}

	/** 填上发送方、本群和发言人，存为“发送中” */
	private void prepareOutgoing(Chat chat) {
		chat.setInOut(Chat.OUT);
		chat.setMyId(userId);
		chat.setChatterId(targetId);
		chat.setChatterName(targetName);
		chat.setDeliverStatus(Chat.SENDING);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setMessageType(Chat.MESSAGETYPE_NORMAL);
		chat.setVersion("1");
		chat.setImReadtype(Chat.IMREADTYPE_0);
		chat.setImLinkUrl("");
		chat.setImSpeakerId(userId);
		chat.setImSpeakerName(userName);
		// Also used for forwarded chats, whose sender, group, status and time are overwritten here
		// while their id and content are kept.
		saveChat(chat);
	}

	private void saveChat(Chat chat) {
		try {
			chatDao.createOrUpdate(chat);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds at the end, which is the newest position, because the list is kept oldest-first.
	 */
	private void addChat(Chat chat) {
		chatData.add(chat);
		adapter.notifyDataSetChanged();
		listFragment.scrollToEnd();
	}

	/**
	 * The message is built from the chat's fields; resId, when not empty, is attached as the only
	 * attachment, and an empty string sends none.
	 */
	private void sendChat(final Chat chat, String resId) {
		Message msg = new Message();
		msg.setId(chat.getId());
		msg.setFrom(chat.getMyId());
		msg.setTo(chat.getChatterId());
		msg.setFromName(userName);
		msg.setToName(chat.getChatterName());
		msg.setMessageType(chat.getMessageType());
		msg.setBusinessType(chat.getBusinessType());
		msg.setBusinessTypeName(chat.getBusinessTypeName());
		msg.setContentType(chat.getContentType());
		msg.setContent(chat.getContent());
		msg.setTimeStamp(chat.getTimeStamp());
		msg.setContentVersion(1);
		if (resId != null && resId.length() > 0) {
			msg.addAttachment(resId);
		}
		// Attributes that are not valid JSON are logged, and the message is sent without them.
		try {
			msg.setAttributes(new JSONObject(chat.getAttributes()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		XMPPManager.getInstance().sendMessage(msg, new IQResponseHandler() {
			@Override
			protected void onRecieveResponse(String content) {
				try {
					JSONObject object = new JSONObject(content);
					String result = object.optString("result");
					String reason = object.optString("reason");
					// The server's timestamp replaces the local one; if the reply has none, the
					// reply time is used.
					chat.setTimeStamp(object.optLong("timeStamp", System.currentTimeMillis()));
					// Reason 20004 is treated as sent, like result "1"; reasons 20005 and 20001
					// get their own failure states, and anything else is a plain send failure.
					if (result.equals("1") || reason.equals("20004")) {
						chat.setDeliverStatus(Chat.SENT);
					} else if (reason.equals("20005")) {
						chat.setDeliverStatus(Chat.FAIL_SENDING_REFUSED);
					} else if (reason.equals("20001")) {
						chat.setDeliverStatus(Chat.FAIL_NOT_FOUND);
					} else {
						chat.setDeliverStatus(Chat.SEND_FAIL);
					}
					// The status is saved under the current id before any id change, so the row
					// being renamed already holds the final status.
					chatDao.createOrUpdate(chat);
					// 发送成功后换成服务器的消息 id
					String messageId = object.optString("messageid");
					// The id is replaced only on success with a messageid that is present and not
					// "0".
					if (result.equals("1") && messageId.length() > 0 && !messageId.equals("0")) {
						// The id is the row's key, so it is changed by a direct UPDATE; a
						// createOrUpdate with the new id would add a second row.
						chatDao.executeRaw("update t_m_chat set id=? where id=?", messageId, chat.getId());
						chat.setId(messageId);
					}
					ChatOperationUtil.updateThisConversation(DialogClusterActivity.this, chat);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void success(String content) {
				adapter.notifyDataSetChanged();
			}

			@Override
			protected void failure(int code, String message) {
				// A transport failure always marks the chat as failed and saves it; the resend
				// path through onAdapterEvent sends it again.
				chat.setDeliverStatus(Chat.SEND_FAIL);
				saveChat(chat);
				ChatOperationUtil.updateThisConversation(DialogClusterActivity.this, chat);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** 读本群最近的消息和发言人的头像信息 */
	class LoadTask extends AsyncTask<Object, Integer, List<Chat>> {
		/**
		 * Filled on the background thread and read only in onPostExecute.
		 */
		private Map<Long, ShowHeadResult> heads;

		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chats = new ArrayList<Chat>();
			try {
				// Takes the newest LOAD_COUNT chats, newest first; with 150 stored, the 100 newest
				// come back.
				chats = chatDao.queryBuilder().orderBy("timeStamp", false).limit(LOAD_COUNT).where()
						.eq("myId", userId).and().eq("chatterId", targetId).query();
				// Reversed to oldest-first so the newest message is at the bottom of the list.
				Collections.reverse(chats);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			List<String> ids = new ArrayList<String>();
			for (Chat chat : chats) {
				Address speaker = new Address(chat.getImSpeakerId());
				// Only speakers with the "u" protocol are looked up, each once.
				if (speaker.getProtocol().equals("u") && !ids.contains(speaker.getPath())) {
					ids.add(speaker.getPath());
				}
			}
			// Head info is queried off the UI thread, together with the chats.
			heads = ShowHeadUtil.getInstance(DialogClusterActivity.this).queryShowHeadResult(ids.toArray(new String[ids.size()]));
			return chats;
		}

		@Override
		protected void onPostExecute(List<Chat> chats) {
			// Both shared collections are replaced in place on the UI thread so the adapter keeps
			// its references.
			map.clear();
			map.putAll(heads);
			chatData.clear();
			chatData.addAll(chats);
			adapter.notifyDataSetChanged();
			listFragment.scrollToEnd();
			MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
			if (refChat != null) {
				Chat chat = refChat;
				// Cleared before sending, so later resumes, which run LoadTask again, do not
				// resend it.
				refChat = null;
				prepareOutgoing(chat);
				addChat(chat);
				// The resource id from ChatOperationUtil lets an attachment already on the server
				// go with the message.
				sendChat(chat, ChatOperationUtil.getResId(chat));
			}
		}
	}

	/** 群消息列表 */
	public static class ChatListFragment extends BaseFragment {
		private ListView listView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			listView = new ListView(getActivity());
			listView.setDivider(null);
			// Assumes the host is a DialogClusterActivity whose adapter is already set.
			listView.setAdapter(((DialogClusterActivity) getActivity()).adapter);
			return listView;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// 文件详情返回：文件可能已下载
			if (requestCode == 3031) {
				((DialogClusterActivity) getActivity()).adapter.notifyDataSetChanged();
			}
		}

		void scrollToEnd() {
			if (listView != null) {
				// Selecting the last row scrolls the list to the newest message.
				listView.setSelection(listView.getCount() - 1);
			}
		}
	}
}
