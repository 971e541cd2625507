/*
 * Shows a read-only view of a friend request the other side has turned down. onCreate loads the
 * Chat named by the chatId extra and closes the screen if it is missing. It then fills the shared
 * friend-request layout from the intent extras, hides the accept and refuse buttons and shows a
 * fixed rejection notice. Tapping the user row opens the contact detail screen, and the back
 * button finishes.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

public class FriendRequestStateActivity extends BaseActivity{
	private LinearLayout userDetailLayout;
	private ImageView headImg;
	private TextView userNameView;
	private TextView userRemark;
	private TextView acceptView;
	private TextView refuseView;
	private DBHelper dbHelper;
	private Dao<Chat, String> chatDao;
	private Chat chat;

	private String fromUserId;// u:userId
	private String fromUserName;
	private String myReason;
    private String chatId;
    private String targetCategoryId;
    private String noteName;
    private TextView requestResultView;
    private boolean clickable = true;
    
    /**
     * Fetches the DBHelper on first use and caches it in dbHelper for later calls.
     */
    private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(FriendRequestStateActivity.this);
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
		// A SQLException is only printed and leaves chat null, which the check below turns into
		// finish().
		try {
			chatDao = getHelper().getChatDao();
			chat = chatDao.queryForId(chatId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The Chat row is read only to confirm it exists; none of its fields are shown on this
		// screen.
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
		requestResultView = (TextView)findViewById(R.id.friend_request_deal_result);
		refuseView = (TextView)findViewById(R.id.refuse_friend_request);
		// The buttons are hidden whatever the stored verify state is, and the label says the other
		// party refused your friend request.
		acceptView.setVisibility(View.GONE);
		refuseView.setVisibility(View.GONE);
		requestResultView.setVisibility(View.VISIBLE);
		requestResultView.setText("对方拒绝了你的好友申请");
		ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(new Address(fromUserId).getPath(), headImg);
	}
	
	/**
	 * The title bar reads 验证通知, a verification notice, with a back button wired to backListener.
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(FriendRequestStateActivity.this);
		builder.leftViewOptions(
				R.drawable.nav_back_white, 
				R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("验证通知", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		 
		SeuActionBarView barView = new SeuActionBarView(FriendRequestStateActivity.this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(FriendRequestStateActivity.this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	android.view.View.OnClickListener toDetailListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			Intent intent = new Intent(FriendRequestStateActivity.this, ContactSomeOneDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("userName", fromUserName);
			// Sends the same extras as DealFriendRequestActivity, including that class name as
			// fromActivity.
			intent.putExtra("fromActivity", "DealFriendRequestActivity");
			// The Address path of fromUserId must be all digits, or Long.parseLong throws
			// NumberFormatException; 3034 is the request code.
			intent.putExtra("user", Long.parseLong(new Address(fromUserId).getPath()));
			startActivityForResult(intent,3034);
		}
	};
	
	android.view.View.OnClickListener backListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View paramView) {
			FriendRequestStateActivity.this.finish();
		}
	};

	@Override
	protected void onResume() {
		// Image loading pauses while the screen is hidden and resumes when it returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
}
