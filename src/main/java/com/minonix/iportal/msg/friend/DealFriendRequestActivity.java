/*
 * Shows an incoming friend request stored as a Chat row and lets the user accept or refuse it.
 * onCreate loads the Chat named by the chatId extra and closes the screen if it cannot be found.
 * It then fills the layout from the intent extras and, from the stored verify state, shows either
 * the buttons or a result label. Accepting hands the request details to
 * AcceptFriendRequestActivity. Refusing opens a dialog for a reason, sends a rejectAddFriend
 * command through XMPPManager and, on a server result of "1", marks the Chat refused and returns
 * to DialogRequestActivity.
 */
package com.minonix.iportal.msg.friend;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DealFriendRequestActivity extends BaseActivity{
	private LinearLayout userDetailLayout;
	private ImageView headImg;
	private TextView userNameView;
	private TextView userRemark;
	private TextView acceptView;
	private TextView refuseView;
	private DBHelper dbHelper;
	private Dao<Chat, String> chatDao;
	/**
	 * Loaded once in onCreate and later updated in place by the refuse callback; onCreate never
	 * gets past the lookup while it is null.
	 */
	private Chat chat;

	private String fromUserId;// u:userId
	private String fromUserName;
	private String myReason;
    private String chatId;
    private String targetCategoryId;
    private String noteName;
    private TextView requestResultView;
    /**
     * Cleared before a rejectAddFriend command is sent and set again in both the success and
     * failure callbacks, so confirm taps while a reply is pending are ignored.
     */
    private boolean clickable = true;
    
    /**
     * Fetches the DBHelper on first use and caches it in dbHelper for later calls.
     */
    private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(DealFriendRequestActivity.this);
		}
		return dbHelper;
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deal_friend_request);
		initActionBar();
		Intent intent = getIntent();
		fromUserId = intent.getStringExtra("fromUserId");
		fromUserName = intent.getStringExtra("fromUserName");
		myReason = intent.getStringExtra("myReason");
		chatId = intent.getStringExtra("chatId");
		targetCategoryId = intent.getStringExtra("categoryId");
		noteName = intent.getStringExtra("noteName");
		// A SQLException is only printed and leaves chat null, so it ends in the same finish() as
		// a missing row.
		try {
			chatDao = getHelper().getChatDao();
			chat = chatDao.queryForId(chatId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Returning here before any view is bound means every later use of chat in this activity
		// can take it as non-null.
		if(chat == null){
			finish();
			return;
		}
		userDetailLayout = (LinearLayout)findViewById(R.id.user_detail_layout);
		userDetailLayout.setOnClickListener(toDetailListener);
		headImg = (ImageView)findViewById(R.id.friend_request_img);
		userNameView = (TextView)findViewById(R.id.friend_request_name);
		userNameView.setText(fromUserName);
		userRemark = (TextView)findViewById(R.id.friend_request_remark);
		userRemark.setText(myReason);
		acceptView = (TextView)findViewById(R.id.accept_friend_request);
		acceptView.setOnClickListener(acceptListener);
		requestResultView = (TextView)findViewById(R.id.friend_request_deal_result);
		refuseView = (TextView)findViewById(R.id.refuse_friend_request);
		refuseView.setOnClickListener(new View.OnClickListener() {
			// Rebound to the buttons of a freshly inflated dialog view on every tap of refuse.
			private TextView m_btnConfirm;
			private TextView m_btnCancel;
			
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(DealFriendRequestActivity.this);
				// Each tap inflates a new dialog layout, so a reason typed in an earlier dialog is
				// not kept.
				final View textEntryView = factory.inflate(R.layout.item_msg_group_dialog, null);
				final EditText etCon = (EditText)textEntryView.findViewById(R.id.edittext_edit);
				TextView tv = (TextView) textEntryView.findViewById(R.id.edittext_view);
				etCon.setHint("拒绝理由");
				tv.setText("拒绝好友请求");
				m_btnConfirm = (TextView) textEntryView.findViewById(R.id.plsBtnConfirm);
				m_btnCancel = (TextView) textEntryView.findViewById(R.id.plsBtnCancel);
				
				final AlertDialog m_currDlg = new AlertDialog.Builder(DealFriendRequestActivity.this).create();
				m_currDlg.setView(textEntryView);
				m_currDlg.show();
				View.OnClickListener clickListener = new View.OnClickListener() {
					public void onClick(View v) {
						long id = v.getId();
						if (id == R.id.plsBtnConfirm) {
							// The reason is trimmed before the check: 21 characters plus
							// surrounding spaces trims to 21 and is refused with a toast, while
							// exactly 20 is sent; an empty reason also passes.
							if(etCon.getText().toString().trim().length()>20){
								Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
							}
							else{
								final String rejectReason = etCon.getText().toString().trim();
								Command cmd = new Command();
								cmd.setMethod("rejectAddFriend");
								Map<String,Object> map = new HashMap<String,Object>();
								map.put("targetUserId", fromUserId);
								map.put("targetUserName", fromUserName);
								map.put("myReason", rejectReason);
								map.put("messageId", chatId);
								// The current user's id gets the u: prefix, so id 42 is sent as
								// u:42.
								map.put("fromUserId", "u:"+SeuMobileUtil.getCurrentUser().getId());
								map.put("fromName", SeuMobileUtil.getCurrentUser().getUserName());
								cmd.setParams(map);
								// When an earlier send is still waiting for its reply, the tap
								// does nothing and the dialog stays open.
								if(clickable){
									clickable = false;
									XMPPManager.getInstance().sendCommand(cmd, new IQResponseHandler() {
										@Override
										protected void success(String content) {
											// Reset before parsing, so a malformed reply that
											// throws below still leaves confirm usable.
											clickable = true;
											JSONObject obj;
											try {
												obj = new JSONObject(content);
												if(obj.getString("result").equals("1")){//拒绝成功
													try {
														if(chat != null){
															// The state changes only for im_friendVerify chats,
															// but the row is written back either way.
															if(chat.getImSysSubtype().equals("im_friendVerify")){
																chat.setImFriendVerifyState("2");
															}
															chatDao.update(chat);
														}
													} catch (SQLException e) {
														e.printStackTrace();
													}
													Toast.makeText(getApplicationContext(), "好友请求拒绝成功", Toast.LENGTH_SHORT).show();
													m_currDlg.dismiss();
													// CLEAR_TOP with SINGLE_TOP returns to an existing
													// DialogRequestActivity in the task, finishing the
													// activities above it, such as this one, and
													// delivers the intent to that instance instead of
													// creating a new one.
													Intent intent = new Intent(DealFriendRequestActivity.this,DialogRequestActivity.class);
													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
													startActivity(intent);
												}
												else{//失败原因
													// Any other result shows the server-provided reason;
													// if the reply has no reason key, getString throws
													// and the error is only printed.
													String reason = obj.getString("reason");
													Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										@Override
										protected void failure(int errorCode, String msg) {
											Toast.makeText(getApplicationContext(), "好友请求拒绝失败", Toast.LENGTH_SHORT).show();
											clickable = true;
										}
									});
								}
							}
						} else if (id == R.id.plsBtnCancel) {
							m_currDlg.cancel();
						}
					}
				};
				m_btnConfirm.setOnClickListener(clickListener);
				m_btnCancel.setOnClickListener(clickListener);
			}
		});
		// Verify state 1 shows the accepted label and 2 shows the refused label. State 0 shows the
		// two action buttons. Any other state or subtype keeps the layout's default visibility.
		if(chat.getImSysSubtype().equals("im_friendVerify")){
			if(chat.getImFriendVerifyState().equals("1")){
				acceptView.setVisibility(View.GONE);
				refuseView.setVisibility(View.GONE);
				requestResultView.setVisibility(View.VISIBLE);
				requestResultView.setText("已同意");
			}
			else if(chat.getImFriendVerifyState().equals("2")){
				acceptView.setVisibility(View.GONE);
				refuseView.setVisibility(View.GONE);
				requestResultView.setVisibility(View.VISIBLE);
				requestResultView.setText("已拒绝");
			}
			else if(chat.getImFriendVerifyState().equals("0")){
				acceptView.setVisibility(View.VISIBLE);
				refuseView.setVisibility(View.VISIBLE);
				requestResultView.setVisibility(View.GONE);
			}
		}
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(new Address(fromUserId).getPath(), headImg);
	}
	
	/**
	 * Builds the title bar, titled friend request, with a back button wired to backListener, which
	 * finishes this screen.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(DealFriendRequestActivity.this);
		builder.leftViewOptions(
				R.drawable.nav_back_white, 
				R.drawable.app_bg,
				backListener);
		builder.centerTextViewOptions("好友申请", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		 
		SeuActionBarView barView = new SeuActionBarView(DealFriendRequestActivity.this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(DealFriendRequestActivity.this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	android.view.View.OnClickListener toDetailListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			Intent intent = new Intent(DealFriendRequestActivity.this, ContactSomeOneDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("userName", fromUserName);
			intent.putExtra("fromActivity", "DealFriendRequestActivity");
			// Long.parseLong throws NumberFormatException unless the Address path of fromUserId is
			// all digits; 3034 is the request code for the contact detail screen.
			intent.putExtra("user", Long.parseLong(new Address(fromUserId).getPath()));
			startActivityForResult(intent,3034);
		}
	};
	
	android.view.View.OnClickListener acceptListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			// Passes the request on under renamed keys: categoryId arrives here and leaves as
			// targetCategoryId, and noteName leaves as targetNoteName. This screen stays on the
			// back stack.
			Intent intent = new Intent(DealFriendRequestActivity.this, AcceptFriendRequestActivity.class);
			intent.putExtra("fromUserId", fromUserId);
			intent.putExtra("fromUserName", fromUserName);
			intent.putExtra("chatId", chatId);
			intent.putExtra("targetCategoryId", targetCategoryId);
			intent.putExtra("targetNoteName", noteName);
			DealFriendRequestActivity.this.startActivity(intent);
		}
	};
	
	android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			DealFriendRequestActivity.this.finish();
		}
	};

	@Override
	protected void onResume() {
		// Image loading is paused while this screen is not in front and resumed when it returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}
