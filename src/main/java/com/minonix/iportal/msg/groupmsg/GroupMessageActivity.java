/*
 * Composes a broadcast message, lets the user pick recipients on a separate page and posts the
 * message to GroupSend_URL. Recipients live in the static list owned by
 * GroupMsgSelectReceiverActivity, which the selection and role pages edit in place. This page
 * clears that list on create and after a successful send, and rebuilds the names label when the
 * selection page returns. send validates the input, encodes each recipient as an address string
 * and posts only one request at a time, guarded by sending. On a "1" result it saves a
 * GroupSendMessage record locally before closing.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群发消息：写内容，接收人在 GroupMsgSelectReceiverActivity 中选（3012），在 GroupMsgReceiverDetailActivity
 * 中查看（3013），发出（GroupSend_URL：act=send、content、channels、recipients，recipients 为地址数组，部门
 * "uc_g:名称(id):r" 含下级，人 "uc_c:姓名(id)"；应答 data 为消息 id）。发出的消息存入本地 GroupSendMessage。
 */
public class GroupMessageActivity extends BaseActivity {

	/** 接收人：选择页共用的列表 */
	private List<ContactItem> receivers = GroupMsgSelectReceiverActivity.dataOption;
	/**
	 * Shows the comma-joined recipient names; tapping it opens the detail page only when at least
	 * one recipient is selected.
	 */
	private TextView receiversView;
	private EditText contentEdit;
	/**
	 * True while a post is in flight; both callbacks reset it, so a later tap can retry.
	 */
	private boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_message);
		// The list is static and outlives this page, so without clearing it, an earlier unsent
		// selection would reappear.
		receivers.clear();
		initActionBar();
		receiversView = (TextView) findViewById(R.id.group_msg_receiver_names);
		contentEdit = (EditText) findViewById(R.id.group_msg_content);
		receiversView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!receivers.isEmpty()) {
					Intent intent = new Intent(GroupMessageActivity.this, GroupMsgReceiverDetailActivity.class);
					// The detail page gets the label text, not the ContactItem objects.
					intent.putExtra("receivers", receiversView.getText().toString());
					startActivityForResult(intent, SettingManager.GroupMessageActivity_ForResult2);
				}
			}
		});
		findViewById(R.id.group_msg_select_receiver).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(GroupMessageActivity.this, GroupMsgSelectReceiverActivity.class),
						SettingManager.GroupMessageActivity_ForResult1);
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
		builder.centerTextViewOptions("群发消息", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		builder.rightTextViewOptions("发送", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The selection page edits receivers directly and returns no data, so the label is rebuilt
		// from the list whatever the result code is. Example: a department X and a person Y give
		// "X（部门）,Y".
		if (requestCode == SettingManager.GroupMessageActivity_ForResult1) {
			// 接收人的名称，逗号分隔
			StringBuilder names = new StringBuilder();
			for (ContactItem item : receivers) {
				names.append(names.length() > 0 ? "," : "").append(item.isDept() ? item.getName() + "（部门）" : item.getName());
			}
			receiversView.setText(names);
		}
	}

	private void send() {
		// Content is trimmed, so whitespace-only input counts as empty.
		final String content = contentEdit.getText().toString().trim();
		if (receivers.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请选择接收人", Toast.LENGTH_SHORT).show();
			return;
		}
		if (content.length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入消息内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// Checked after validation, so a second tap during a send shows no toast and posts
		// nothing.
		if (sending) {
			return;
		}
		sending = true;
		final JSONArray recipients = new JSONArray();
		// A department with id 5 named X becomes "uc_g:X(5):r"; a person with id 7 named Y becomes
		// "uc_c:Y(7)".
		for (ContactItem item : receivers) {
			recipients.put(item.isDept() ? "uc_g:" + item.getName() + "(" + item.getId() + "):r"
					: "uc_c:" + item.getName() + "(" + item.getId() + ")");
		}
		RequestParams params = new RequestParams();
		params.put("act", "send");
		params.put("content", content);
		params.put("channels", "im");
		params.put("recipients", recipients.toString());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GroupSend_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				sending = false;
				if (response != null && "1".equals(response.optString("result"))) {
					User me = SeuMobileUtil.getCurrentUser();
					GroupSendMessage msg = new GroupSendMessage();
					// If the response has no data field, a generated UUID becomes the id, so the
					// record still has a key. createOrUpdate replaces any stored row with the same
					// id.
					msg.setId(response.optString("data", SeuUtil.getUUID()));
					msg.setContent(content);
					msg.setChannels("im");
					msg.setRecipients(recipients.toString());
					// Author and sender are built from the current user in the same address format
					// used for recipients.
					msg.setSendAuthor("uc_c:" + me.getUserName() + "(" + me.getId() + ")");
					msg.setFromUserId("u:" + me.getId());
					msg.setFromUserName(me.getUserName());
					msg.setTimeStamp(System.currentTimeMillis());
					// A failed local save is only logged; the send is still reported as successful
					// because the server accepted it.
					try {
						DBHelper.getInstance(getApplicationContext()).getDao(GroupSendMessage.class).createOrUpdate(msg);
					} catch (Exception e) {
						SeuLogUtil.error(TAG, "保存群发消息失败", e);
					}
					Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
					// Cleared before finishing, so the next compose page and the selection page
					// start empty.
					receivers.clear();
					finish();
				} else {
					// A null response or a missing reason falls back to a generic failure text;
					// the selection and the content are kept, so the user can send again.
					Toast.makeText(getApplicationContext(), response == null ? "发送失败" : response.optString("reason", "发送失败"),
							Toast.LENGTH_SHORT).show();
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				sending = false;
				Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}
}
