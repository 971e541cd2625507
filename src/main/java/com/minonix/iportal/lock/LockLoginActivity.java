/*
 * Shows the gesture-unlock screen for the user who is logged in. onCreate wires the views, loads
 * the user's head image and listens for finished patterns on the GestureLockView. A correct
 * pattern opens MainActivity. A wrong one lowers an attempt counter that starts at 5, and when it
 * reaches zero reLogin runs. reLogin and anonyVisit both call ExitUtil.exitClear for the stored
 * user id and act in its done callback. reLogin also switches off the gestureLock preference and
 * opens a login screen for result 3002, while anonyVisit simply opens MainActivity. Image loading
 * is paused and resumed along with the activity.
 */
package com.minonix.iportal.lock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.GestureLockView;

public class LockLoginActivity extends BaseActivity{
	private GestureLockView lpwv;
	private TextView forgetPwd;
	private TextView tipRed;
	private TextView tipBlack;
	private TextView anonyVisit;
	private long userId;
	private ImageView iconHead;
	private DisplayImageOptions options;
	/**
	 * Attempts left. It starts at 5, drops by one on each wrong pattern and is not reset in this
	 * class.
	 */
	private int count = 5;
	
	private View.OnClickListener anonyVisitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			anonyVisit();	
		}
	};
	private View.OnClickListener forgetLockListener  = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			reLogin();
		}
	};
	
	public void onResume() {
		super.onResume();
		// Restarts the ImageLoader work that onPause paused.
		ImageLoader.getInstance().resume(); 
	}

	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause(); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_lock_login);
		tipRed = (TextView) findViewById(R.id.lock_log_tip_red);
		tipBlack = (TextView) findViewById(R.id.lock_log_tip_black);
		forgetPwd = (TextView) findViewById(R.id.forget_pwd);
		forgetPwd.setOnClickListener(forgetLockListener);
		anonyVisit = (TextView) findViewById(R.id.anony_visit);
		anonyVisit.setOnClickListener(anonyVisitListener);
		// Read once; reLogin uses it for the preference key and the login extras.
		this.userId = SeuMobileUtil.getLoginUserId(this);
		iconHead= (ImageView)findViewById(R.id.lock_icon_head);
		// 默认头像设置
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		// 设置头像
		User user = SeuMobileUtil.getCurrentUser();
		ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, iconHead);
		lpwv = (GestureLockView) findViewById(R.id.loginView);
		// This screen sets tag 1, while LockRegisterActivity sets 2 on the same view type.
		lpwv.setLogSetTag(1);
		lpwv.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
			
			@Override
			public void onComplete(String mPassword) {
				// An empty pattern is cleared without counting as an attempt.
				if(mPassword.length() == 0 ){
					lpwv.clearPassword(100);
				}else{
					if (lpwv.verifyPassword(LockLoginActivity.this, mPassword)) {
						lpwv.clearPassword();
						Intent intent = new Intent(LockLoginActivity.this,MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						// Example: the first wrong pattern gives 4 and shows "还可以再试4次"; the fifth
						// gives 0, which starts reLogin and then hides both tips. The lines below
						// still run for that fifth attempt.
						count--;
						if (count < 1) {
							reLogin();
						}
						tipBlack.setText("5次失败后，需要重新登录");
						if (count == 0) {
							tipRed.setVisibility(View.GONE);
							tipBlack.setVisibility(View.GONE);
						}else {
							AnimationUtil.shakeForLeftRight(tipRed);
							tipRed.setText("密码错误，还可以再试"+count+"次");
							tipRed.setTextColor(Color.RED);
						}
						
						// The error state is shown first, then the pattern is cleared.
						lpwv.markError();
						lpwv.clearPassword(500);
					}
				}
			}
		});
	}
	
	

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Runs the exit first; only its done callback opens the login screen. Login type 1 picks
	 * OauthLoginActivity. Both branches pass the target class, the previous user id and the
	 * isGestureLock marker, and use request code 3002.
	 */
	private void reLogin() {
		// 退出并跳转到登录页
		ExitUtil exitUtil = new ExitUtil(this, "正在跳转。。。");
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				if (SeuMobileUtil.getLoginType(getApplicationContext()) == 1) {
					Intent intent = new Intent(LockLoginActivity.this, OauthLoginActivity.class);
					intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
					intent.putExtra("logBeforeUserId", userId);
					intent.putExtra("isGestureLock", true);
					startActivityForResult(intent, 3002);
					finish();
				} else {
					Intent intent = new Intent(LockLoginActivity.this, LoginActivity.class);
					intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
					intent.putExtra("isGestureLock", true);
					intent.putExtra("logBeforeUserId", userId);
					startActivityForResult(intent, 3002);
					finish();
				}
			}
		});
		//将手势解锁的开关关闭
		PreferenceUtil.getInstance(this).savePersistSys("gestureLock" + userId, null);
		exitUtil.exitClear(userId);
	}

	/**
	 * Same exit as reLogin, but it keeps the gesture preference and goes straight to MainActivity.
	 */
	private void anonyVisit() {
		// 退出并以匿名身份进入主页
		ExitUtil exitUtil = new ExitUtil(this, "正在匿名访问。。。");
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				Intent intent = new Intent(LockLoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		exitUtil.exitClear(userId);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK answer for request 3002 opens MainActivity; any other result is
		// ignored.
		if(resultCode == Activity.RESULT_OK && requestCode == 3002){
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
