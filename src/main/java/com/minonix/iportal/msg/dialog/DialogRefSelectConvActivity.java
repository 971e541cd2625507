/*
 * Lets the user pick a conversation to forward refChat to. LoadTask queries the conversation table
 * for rows owned by refChat's myId, newest timestamp first. It keeps targets with the "u:" prefix
 * and group boxes, and swaps them into the list the adapter already holds. A tap asks for
 * confirmation, then opens the group or person chat screen with the target's ids and refChat, and
 * closes itself.
 */
package com.minonix.iportal.msg.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.ConversationAdapter;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 转发消息：从自己的聊天（好友和群，不含系统消息、验证消息和应用消息盒子）中选一个，
 * 确认后打开那个聊天，由聊天界面把 refChat 发出去。
 */
public class DialogRefSelectConvActivity extends BaseActivity {

	private Chat refChat;
	private final List<Conversation> convs = new ArrayList<Conversation>();
	private ConversationAdapter adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_ref_select);
		initActionBar();
		refChat = (Chat) getIntent().getSerializableExtra("refChat");
		if (refChat == null) {
			finish();
			return;
		}
		emptyView = (TextView) findViewById(R.id.ref_select_empty);
		ListView listView = (ListView) findViewById(R.id.ref_select_listview);
		// The adapter is built over convs itself, so clearing it, refilling it and calling
		// notifyDataSetChanged is all a refresh needs. An empty ShowHeadResult map is passed in.
		adapter = new ConversationAdapter(this, convs, new HashMap<Long, ShowHeadResult>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirm(convs.get(position));
			}
		});
		new LoadTask().execute();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择聊天", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private void confirm(final Conversation con) {
		new AlertDialog.Builder(this).setTitle("转发").setMessage("发送给 " + con.getTargetName() + "？")
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(DialogRefSelectConvActivity.this,
								con.getIsGroupBox() == 1 ? DialogClusterActivity.class : DialogPersonActivity.class);
						intent.putExtra("userId", con.getUserId());
						intent.putExtra("targetId", con.getTargetId());
						intent.putExtra("targetName", con.getTargetName());
						intent.putExtra("refChat", refChat);
						startActivity(intent);
						// Finishing after startActivity takes the picker off the back stack, so
						// back from the chat skips it.
						finish();
					}
				}).setNegativeButton("取消", null).show();
	}

	class LoadTask extends AsyncTask<Object, Integer, List<Conversation>> {
		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> result = new ArrayList<Conversation>();
			try {
				List<Conversation> all = DBHelper.getInstance(DialogRefSelectConvActivity.this).getConversationDao()
						.queryBuilder().orderBy("timeStamp", false).where().eq("userId", refChat.getMyId()).query();
				for (Conversation con : all) {
					// Filtering happens in memory after the query. A target such as "u:42" is
					// always kept, while "b:1" is kept only if its isGroupBox is 1.
					if (con.getTargetId().startsWith("u:") || con.getIsGroupBox() == 1) {
						result.add(con);
					}
				}
			} catch (Exception e) {
				// Errors are logged and leave the result empty. onPostExecute then shows the empty
				// view.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<Conversation> result) {
			// Runs on the UI thread, so convs only changes on the thread where the adapter reads
			// it.
			convs.clear();
			convs.addAll(result);
			adapter.notifyDataSetChanged();
			emptyView.setVisibility(convs.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
