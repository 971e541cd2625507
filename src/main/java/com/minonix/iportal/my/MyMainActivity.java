/*
 * Shows the signed-in user's head image, name, account, phone and email, plus entries to settings
 * pages, and handles login and logout. Every view in ENTRIES routes through the single onClick
 * switch. onResume rereads the current user each time and toggles the login button, the user block
 * and the logout entry, so a login, a logout or changes made on pages opened from here show on
 * return. Phone and email come from the persisted "login_user" JSON rather than from the User
 * object.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.lock.LockSettingActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.SeuActionBarView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * “我的”：当前用户的头像、姓名和账号，以及个人设置的入口（个人资料、手机、邮箱、二维码、手势密码、
 * 消息设置、首页应用行数、反馈、关于、设置）和退出登录。未登录时只显示登录按钮和与用户无关的入口。
 */
public class MyMainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * onCreate calls setOnClickListener on each id without a null check, so every id here must
	 * exist in the layout.
	 */
	private static final int[] ENTRIES = { R.id.my_login, R.id.my_phone, R.id.my_email, R.id.my_profile,
			R.id.my_code, R.id.my_lock, R.id.my_msg_setting, R.id.my_app_rows, R.id.my_feedback, R.id.my_about,
			R.id.my_about_setting, R.id.my_logout };

	private ImageView headView;
	private TextView nameView;
	private TextView accountView;
	private TextView phoneView;
	private TextView emailView;
	private TextView appRowsView;
	/**
	 * Null when nobody is logged in; refreshed in onResume and read by onClick and logout.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_main);
		initActionBar();
		headView = (ImageView) findViewById(R.id.my_head);
		nameView = (TextView) findViewById(R.id.my_name);
		accountView = (TextView) findViewById(R.id.my_account);
		phoneView = (TextView) findViewById(R.id.my_phone);
		emailView = (TextView) findViewById(R.id.my_email);
		appRowsView = (TextView) findViewById(R.id.my_app_rows);
		for (int id : ENTRIES) {
			findViewById(id).setOnClickListener(this);
		}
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
		builder.centerTextViewOptions("我的", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/** 每次回到本页都重读用户：登录、修改手机或邮箱、退出后显示随之更新 */
	@Override
	protected void onResume() {
		super.onResume();
		user = SeuMobileUtil.getCurrentUser(this);
		boolean login = user != null;
		findViewById(R.id.my_login).setVisibility(login ? View.GONE : View.VISIBLE);
		findViewById(R.id.my_user_layout).setVisibility(login ? View.VISIBLE : View.GONE);
		findViewById(R.id.my_logout).setVisibility(login ? View.VISIBLE : View.GONE);
		// The app-row count is shown whether or not a user is logged in.
		appRowsView.setText("首页应用行数：" + SeuMobileUtil.getIndexAppRows(this));
		if (login) {
			ShowHeadUtil.getInstance(this).showIndexHead(user, headView);
			nameView.setText(user.getUserName());
			accountView.setText(user.getLoginName());
			phoneView.setText("手机号码：" + userValue("mobilePhone"));
			emailView.setText("邮箱：" + userValue("email"));
		} else {
			headView.setImageResource(R.drawable.home_head_default);
			nameView.setText("未登录");
			accountView.setText("");
		}
	}

	/** 登录用户 JSON 中的一项，没有时为空串 */
	private String userValue(String key) {
		try {
			// Reads the stored string on every call; a value that doesn't parse as JSON gives "",
			// and optString gives "" for a missing key.
			return new JSONObject(PreferenceUtil.getInstance(this).queryPersistSysString("login_user")).optString(key);
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.my_login:
			SeuMobileUtil.backToLoginActivity(this);
			break;
		case R.id.my_phone:
			intent = new Intent(this, UserPhoneEditActivity.class);
			intent.putExtra("mobilePhone", userValue("mobilePhone"));
			// The current value is passed so the edit page can prefill it; on return onResume
			// rereads and redisplays the stored value.
			startActivityForResult(intent, SettingManager.UserPhoneEditActivity_ForResult);
			break;
		case R.id.my_email:
			intent = new Intent(this, UserEmailEditActivity.class);
			intent.putExtra("email", userValue("email"));
			startActivityForResult(intent, SettingManager.UserEmailEditActivity_ForResult);
			break;
		case R.id.my_profile:
			startActivityForResult(new Intent(this, UserDetailActivity.class), SettingManager.UserDetailActivity_ForResult);
			break;
		case R.id.my_code:
			startActivity(new Intent(this, MyCodeActivity.class));
			break;
		case R.id.my_lock:
			startActivity(new Intent(this, LockSettingActivity.class));
			break;
		case R.id.my_msg_setting:
			startActivity(new Intent(this, MsgSettingManagerActivity.class));
			break;
		case R.id.my_app_rows:
			intent = new Intent(this, UserIndexAppRowsEditActivity.class);
			// Passed as a string, not as an int.
			intent.putExtra("indexAppRows", String.valueOf(SeuMobileUtil.getIndexAppRows(this)));
			startActivityForResult(intent, SettingManager.UserIndexAppRowsEditActivity_ForResult);
			break;
		case R.id.my_feedback:
			// Feedback needs a login; the other entries open regardless.
			if (user == null) {
				SeuMobileUtil.backToLoginActivity(this);
			} else {
				startActivity(new Intent(this, UserFeedBackActivity.class));
			}
			break;
		case R.id.my_about:
			startActivity(new Intent(this, MyAboutActivity.class));
			break;
		case R.id.my_about_setting:
			startActivity(new Intent(this, AboutSettingActivity.class));
			break;
		case R.id.my_logout:
			// Logout runs only after confirmation; cancel just closes the dialog.
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确定退出登录吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							logout();
						}
					}).show();
			break;
		default:
			break;
		}
	}

	/** 退出登录后回到首页 */
	private void logout() {
		ExitUtil exitUtil = new ExitUtil(this);
		exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
			@Override
			public void onDone() {
				// The static value is set before MainActivity is started, so it is already in
				// place when that activity comes up.
				MainActivity.showType = 2;
				Intent intent = new Intent(MyMainActivity.this, MainActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes the
				// activities above it instead of creating a new instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		// user is non-null here because the logout entry is visible only while logged in; the
		// listener above runs once ExitUtil reports it is done.
		exitUtil.exitClear(user.getId());
	}
}
