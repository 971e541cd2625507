/*
 * Searches the login user's local conversations as the text changes. Each edit cancels the running
 * SearchTask and starts a new one, which queries the database in the background and replaces the
 * list shown by ConversationAdapter. A conversation matches when its name or last message contains
 * the key in any case, or when a plain-text chat with its target contains it. Tapping a result
 * opens the same dialog screen that the conversation list would.
 */
package com.minonix.iportal.msg;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.SelectArg;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 搜索本地的会话：名称或最后一条消息含关键字的会话，以及聊天文字中含关键字的会话。
 */
public class MsgConversationSearchActivity extends BaseActivity {

	private EditText searchEdit;
	private TextView emptyView;
	private List<Conversation> result = new ArrayList<Conversation>();
	private ConversationAdapter adapter;
	private SearchTask task;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SeuUtil.hideActionBar(this);
		setContentView(R.layout.activity_msg_conversation_search);
		// The "u:" form is matched against Chat.myId and Conversation.userId in both queries.
		userId = "u:" + SeuMobileUtil.getLoginUserId(this);
		searchEdit = (EditText) findViewById(R.id.conv_search_edit);
		emptyView = (TextView) findViewById(R.id.conv_search_empty);
		ListView listView = (ListView) findViewById(R.id.conv_search_listview);
		adapter = new ConversationAdapter(this, result, new HashMap<Long, ShowHeadResult>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openConversation(result.get(position));
			}
		});
		findViewById(R.id.conv_search_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitActivity();
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The text is trimmed, so spaces alone count as empty and clear the results.
				search(s.toString().trim());
			}
		});
	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	private void exitActivity() {
		finish();
		overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
	}

	private void search(String key) {
		if (task != null) {
			// cancel(false) lets a running query finish, but its result is not shown, so only the
			// newest task fills the list.
			task.cancel(false);
		}
		// An empty key clears the list and hides the empty text instead of matching everything.
		if (key.length() == 0) {
			result.clear();
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(View.GONE);
			return;
		}
		task = new SearchTask();
		task.execute(key);
	}

	/** 与会话列表相同：好友请求、群、其他一对一或消息盒子 */
	private void openConversation(Conversation con) {
		Class<?> screen;
		// "b:1" is tested before the group flag, so it wins even for a conversation marked as a
		// group box.
		if (con.getTargetId().equals("b:1")) {
			screen = DialogRequestActivity.class;
		} else if (con.getIsGroupBox() == 1) {
			screen = DialogClusterActivity.class;
		} else {
			screen = DialogPersonActivity.class;
		}
		Intent intent = new Intent(this, screen);
		intent.putExtra("userId", con.getUserId());
		intent.putExtra("targetId", con.getTargetId());
		intent.putExtra("targetName", con.getTargetName());
		startActivity(intent);
	}

	class SearchTask extends AsyncTask<String, Integer, List<Conversation>> {

		@Override
		protected List<Conversation> doInBackground(String... params) {
			String key = params[0];
			List<Conversation> found = new ArrayList<Conversation>();
			try {
				DBHelper helper = DBHelper.getInstance(MsgConversationSearchActivity.this);
				Set<String> chatHits = new HashSet<String>();
				// SelectArg binds the pattern as a parameter, so quotes in the key cannot break
				// the SQL. A % or _ in the key still acts as a LIKE wildcard.
				List<Chat> chats = helper.getChatDao().queryBuilder().where().eq("myId", userId).and()
						.eq("contentType", Chat.CONTENT_TYPE_PLAIN_TEXT).and()
						.like("content", new SelectArg("%" + key + "%")).query();
				for (Chat chat : chats) {
					// chatterId is compared with Conversation.targetId exactly as stored, so both
					// must use the same id form.
					chatHits.add(chat.getChatterId());
				}
				List<Conversation> all = helper.getConversationDao().queryBuilder()
						.orderBy("timeStamp", false).where().eq("userId", userId).query();
				for (Conversation con : all) {
					if (contains(con.getTargetName(), key) || contains(con.getMsgContent(), key)
							|| chatHits.contains(con.getTargetId())) {
						found.add(con);
					}
				}
			} catch (Exception e) {
				// On a database error the matches collected so far are returned, and the screen
				// shows them or the empty text.
				e.printStackTrace();
			}
			return found;
		}

		private boolean contains(String text, String key) {
			// Case is folded with the default locale on both sides, and a null name or message
			// never matches. For example, the key "Ab" matches "tab".
			return text != null && text.toLowerCase().contains(key.toLowerCase());
		}

		@Override
		protected void onPostExecute(List<Conversation> found) {
			// Guards against a superseded task replacing the list with stale matches.
			if (isCancelled()) {
				return;
			}
			result.clear();
			result.addAll(found);
			adapter.notifyDataSetChanged();
			// The empty text appears only after a finished search with no matches.
			emptyView.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
