/*
 * Turns the gesture lock on or off and opens LockRegisterActivity to change the pattern. The
 * setting is kept in the persistent preferences under "gestureLock" plus the user id, as JSON with
 * an openClose field. onCreate reads that field to set the toggle and to show or hide the
 * change-pattern row. Each toggle change runs setLockConfig, which writes openClose back.
 * setLockConfig only updates JSON that already exists, so nothing is saved when the key holds no
 * value.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @project：iportal
 * 手势锁账号管理
 */
public class LockSettingActivity extends BaseActivity {
	//滑动开关布局
	private ToggleButton myBtn;
	//修改手势锁布局
	private LinearLayout changeGestureLockLayout;
	//用户Id
	private long userID;
	//手势锁开关值
	private final int TYPE_ON = 1;
	/**
	 * These values match the openClose values that onCreate reads.
	 */
	private final int TYPE_OFF = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_locksetting_manage);
		changeGestureLockLayout = (LinearLayout) findViewById(R.id.change_gesture_lock);
		changeGestureLockLayout.setOnClickListener(changeGestureLockListener);
		initActionBar();
		myBtn = (ToggleButton)findViewById(R.id.slipBtn_lock);
		myBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Setting the same state again does not fire the listener a second time, because
				// CompoundButton only notifies on a real change.
				myBtn.setChecked(isChecked);
				int type;
				if (isChecked) {
					type = TYPE_ON;
					changeGestureLockLayout.setVisibility(View.VISIBLE);
				}else {
					type = TYPE_OFF;
					changeGestureLockLayout.setVisibility(View.GONE);
				}
				setLockConfig(type);
			}
		});
		//设置默认各开关的值
		long receiveConfig = 0L;
		// The listener is already attached, so setChecked(true) further down fires it and writes
		// openClose 1 back. setChecked(false) on a toggle that is still unchecked fires nothing.
		userID = 0;
		userID = SeuMobileUtil.getLoginUserId(this);
		String lockJson = PreferenceUtil.getInstance(this).queryPersistSysString("gestureLock"+userID);
		// length>1 skips both empty and one-character values.
		if(lockJson!=null&&lockJson.length()>1){
			try {
				JSONObject obj = new JSONObject(lockJson);
				//确认手势锁是否打开 
				receiveConfig = Long.parseLong(obj.get("openClose").toString().length()>0?obj.get("openClose").toString():"0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Any value other than 0 or 1 leaves the toggle and the row as the layout set them.
		if(receiveConfig==0){
			myBtn.setChecked(false);
			changeGestureLockLayout.setVisibility(View.GONE);
		}else if(receiveConfig==1){
			myBtn.setChecked(true);
			changeGestureLockLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 返回事件
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener changeGestureLockListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// No isGestureLock extra is sent, so LockRegisterActivity only finishes and returns
			// here.
			Intent intent = new Intent(LockSettingActivity.this,LockRegisterActivity.class);
	        startActivity(intent);
	        overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
		}
	};
	
	
	/**
	 * 设置actionBar
	 */
	private void initActionBar(){
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0,null);
		builder.centerTextViewOptions("手势密码锁定",0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this,null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this,barView,this.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	/**
	 * Example: a stored {"openClose":0} becomes {"openClose":1} when switched on. If no JSON is
	 * stored, or parsing fails, nothing is written.
	 */
	private void setLockConfig(int type) {
		String lockJson = PreferenceUtil.getInstance(this).queryPersistSysString("gestureLock" + userID);
		if (lockJson != null && lockJson.length() > 1) {
			try {
				JSONObject obj = new JSONObject(lockJson);
				obj.put("openClose", type);
				PreferenceUtil.getInstance(this).savePersistSys("gestureLock" + userID, obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
