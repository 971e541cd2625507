/*
 * Sets a gesture pattern in two steps. The first pattern drawn is kept in password. The second
 * must match it, and then GestureLockView.resetPassWord stores it. The boolean flag records which
 * step the user is on. The isGestureLock intent extra decides whether finishing, by success or by
 * the back button, also opens MainActivity. The action bar carries the title and the back button.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * @project iportal
 * 注册滑动手势解锁
 */
public class LockRegisterActivity extends BaseActivity {
	//是否来自手势锁界面，完成后需回到主页
	private boolean isGestureLock;
	//手势解锁View
	private GestureLockView lpwv;
	//默认头像显示配置
	private DisplayImageOptions options;
	//是否是第一次绘制图案的标识
	private boolean flag = true;
	//第一次绘制的图案
	private String password;
	//显示提示语的TextView
	private TextView tip;
	//头像
	private ImageView iconHead;
	//提示语
	private Toast toast;
	
	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume(); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause(); 
	}
	
	/**
	 * Reuses one Toast, so quick messages replace its text instead of queuing new toasts.
	 */
	private void showToast(CharSequence msg) {
		if(toast == null){
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		}else{
			toast.setText(msg);
		}
		toast.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_register);
		initActionBar();
		// Defaults to false when the caller, such as LockSettingActivity, does not send the extra.
		isGestureLock = getIntent().getBooleanExtra("isGestureLock", false);
		//解锁手势 View
		lpwv = (GestureLockView)findViewById(R.id.registerview);
		lpwv.setLogSetTag(2);
		//显示提示语的TextView
		tip = (TextView) findViewById(R.id.tip);
		tip.setText("请绘制解锁图案，至少连接三个点");
		iconHead= (ImageView)findViewById(R.id.lock_icon_head);
		// 默认头像设置
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		// 设置头像
		User user = SeuMobileUtil.getCurrentUser();
		ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, iconHead);
		lpwv.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
			
			@Override
			public void onComplete(String mPassword) {
				// The confirm-step check comes before the first-step check. On the first draw flag
				// is true, so only the lower block runs. On later draws flag is false, so the
				// lower block is skipped.
				if (!flag) {
					if (password!=null&&mPassword.equals(password)) {
						// A false result shows a message asking the user to log in first, but the
						// activity still finishes.
						boolean result = lpwv.resetPassWord(password, LockRegisterActivity.this);
						if(result){
							
							showToast("设置成功");
						}else{
							showToast("设置失败，请先登录再设置");
						}
						if (isGestureLock) {
							Intent intent = new Intent(getApplicationContext(),MainActivity.class);
							startActivity(intent);
						}
						finish();
					}else{
						// flag stays false on a mismatch, so the next draw is checked again
						// against the same first pattern. Example: first "123", then "124" is
						// rejected, then "123" saves.
						showToast("与上一次绘制图案不一致");
						lpwv.markError();
						lpwv.clearPassword(1000);
					};
				}
				// Stores the first pattern and switches to the confirm step; this block does not
				// check the pattern's length.
				if (flag) {
					tip.setText("确认解锁图案");
					password = mPassword;
					flag = false;
					lpwv.clearPassword(500);
				}
				
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * 返回事件
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same rule as a successful save: the main page opens only when the screen was entered
			// with isGestureLock.
			if(isGestureLock){
				Intent intent = new Intent(getApplicationContext(),MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	};
	
	/**
	 * 设置actionBar
	 */
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0,null);
		builder.centerTextViewOptions("设置手势密码",0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this,null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this,barView,this.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
}
