/*
 * Shows the screen a user lands on after their account was logged in on another device, and offers
 * two ways out: exit or log in again. startSelfActivity puts the date and device name into the
 * intent. onCreate reads the login user id, builds the views and then writes those two values into
 * the tip text. Each button hides the message layout and sets its own busy flag. It then starts an
 * ExitUtil clear for that user id, and the done callback clears the flag and opens either
 * MainActivity or a login screen. The back key is swallowed, so leaving needs one of the two
 * buttons.
 */
package com.minonix.iportal.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

/**
 * @project iportal
 * 强制下线的界面
 */
public class ForceOfflineActivity extends BaseActivity {
	private TextView exitView;//退出按钮
	private TextView reloginView;//重新登录按钮
	private LinearLayout offlineLayout;//报文容器
	private TextView forceOfflineTipView;//强制下线提示
	private long userId;//当前用户的用户id 
	
	private String date;//发生强制下线的时间
	private String fromDeviceName;//挤下线的设备的名称
	
	private boolean isExiting = false;//是否退出中
	private boolean isRelogining = false;    //判断是否正在重新登录
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read once here; both click listeners pass this id to ExitUtil.
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		// initView runs super.onCreate and finds the views, so it must come before dealIntent,
		// which writes into forceOfflineTipView.
		initView(savedInstanceState);
		dealIntent();
	}

	/**
	 * 初始化数据
	 */
	private void dealIntent() {
		Intent intent = this.getIntent();
		// The tip is replaced only when both extras are present; otherwise the text from the
		// layout stays.
		if ((intent.getStringExtra("date") !=null) && (intent.getStringExtra("fromDeviceName") != null) ) {
			date = intent.getStringExtra("date");
			fromDeviceName = intent.getStringExtra("fromDeviceName");
			String forceOfflineTip = "您的账号于"+date+"在另一台"+fromDeviceName+"手机登录。";
			forceOfflineTipView.setText(forceOfflineTip);
		}
		
	}

	/**
	 * Empty on purpose: the back key does nothing, so the user must choose exit or relogin.
	 */
	@Override
	public void onBackPressed() {
		
	}

	
	/**
	 * 初始化界面
	 */
	private void initView(Bundle savedInstanceState) {
		// BaseActivity's onCreate is called here, before setContentView, rather than directly in
		// onCreate.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline);
		SeuUtil.hideActionBar(this);
		exitView = (TextView) findViewById(R.id.exit_view);
		reloginView = (TextView) findViewById(R.id.relogin_view);
		offlineLayout =  (LinearLayout) findViewById(R.id.offline_layout);
		forceOfflineTipView =  (TextView) findViewById(R.id.force_offline_tip_view);
		exitView.setOnClickListener(exitListener);
		reloginView.setOnClickListener(reloginListener);
	}
	/**
	 * 退出的点击事件
	 */
	private View.OnClickListener exitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Blocks repeat taps while the clear runs; isExiting goes back to false only in
			// onDone.
			if (isExiting == false) {
				offlineLayout.setVisibility(LinearLayout.GONE);    //隐藏提示界面
				isExiting = true;
				ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
					@Override
					public void onDone() {
						isExiting = false;
						Intent newIntent = new Intent(ForceOfflineActivity.this,MainActivity.class);
						// The static field is set before the start so MainActivity can read it
						// when it opens.
						MainActivity.showType = 2;
						startActivity(newIntent);
						finish();
					}
				});
				
				exitUtil.exitClear(userId);
			}
			
		}
	};
	/**
	 * 重新登录按钮的事件
	 */
	private View.OnClickListener reloginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Uses its own flag, separate from isExiting, so it only blocks repeat taps of this
			// button.
			if (isRelogining == false) {
				offlineLayout.setVisibility(LinearLayout.GONE);    //隐藏提示界面
				isRelogining = true;
				ExitUtil exitUtil = new ExitUtil(ForceOfflineActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
					
					@Override
					public void onDone() {
						isRelogining = false;
						finish();
						Intent logIntent = null;
						// Login type 1 opens OauthLoginActivity; any other value opens
						// LoginActivity.
						if(SeuMobileUtil.getLoginType(ForceOfflineActivity.this) == 1){
							logIntent = new Intent(ForceOfflineActivity.this,OauthLoginActivity.class);
						}else{
							logIntent = new Intent(ForceOfflineActivity.this,LoginActivity.class);
						}
						logIntent.putExtra("fromOffline", true);    //是从这个强制下线页面到登录界面，要区别一下
						startActivity(logIntent);
					}
				});
				// The relogin path uses offlineRelogExitClear, while the exit button uses
				// exitClear.
				exitUtil.offlineRelogExitClear(userId);
			}
		}
	};
	/**
	 * 启动方法，设置flag，启动Activity
	 * @param context 上下文
	 * @param date 发生强制下线的时间
	 * @param fromDeviceName 挤下线的设备的名称
	 */
	public static void startSelfActivity(Context context, String date ,String fromDeviceName) { 
		Intent intent = new Intent(context, ForceOfflineActivity.class);
		intent.putExtra("date", date);
		intent.putExtra("fromDeviceName", fromDeviceName);
		// Needed because callers may pass a context that is not an Activity, and Android requires
		// NEW_TASK to start an activity from such a context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		context.startActivity(intent);
	}
	
	
}
