/*
 * Lets the signed-in user change their email address. The action bar's right button checks the
 * trimmed text with SeuUtil.isEmailAddress, then posts it to the server; an address that fails the
 * check only shows a toast. When the server answers "1", the stored "login_user" JSON is rewritten
 * with the new address, and the screen returns RESULT_OK and closes. The back button and the
 * submit button both hide the keyboard, and the back button shares the isOpen flag across presses.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserEmailEditActivity extends BaseActivity {
	private EditText emailEditText;
	/**
	 * Starts as "" but is replaced by whatever the caller put under the "email" extra, which can
	 * be null.
	 */
	private String email = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_edit_email);
		Intent intent = this.getIntent();
		// getExtras() is dereferenced directly, so the launching Intent must carry at least one
		// extra.
		this.email = intent.getExtras().getString("email");

		emailEditText = (EditText) this.findViewById(R.id.email_edit);

		emailEditText.setText(email);
		// Puts the caret after the prefilled text, for example at 9 for a nine-character address,
		// and at 0 when no address was passed.
		emailEditText.setSelection(this.email != null ? this.email.length() : 0);

		initActionBar();
	}

	/**
	 * Set to false the first time the back button hides the keyboard, and never set back to true.
	 */
	boolean isOpen = true;
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only while the flag is still true is the window's soft-input mode rechecked; any
			// mode other than SOFT_INPUT_STATE_UNSPECIFIED clears it, so that press closes the
			// screen.
			if (isOpen)
				isOpen = getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
			if (isOpen) {
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				exitActivity();
			}
		}
	};

	/**
	 * 发送的点击事件监听器
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			// Holds the email text despite its name; the same trimmed text is read again when the
			// request is built.
			String phonenum = emailEditText.getText().toString().trim();

			if (SeuUtil.isEmailAddress(phonenum)) {
				getLoginedUserFromNet();
			} else {
				Toast.makeText(getApplicationContext(), "\u60a8\u8f93\u5165\u7684\u90ae\u7bb1\u683c\u5f0f\u4e0d\u6b63\u786e", Toast.LENGTH_SHORT).show();
			}

		}
	};

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("\u4fee\u6539\u90ae\u7bb1\u5730\u5740", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("\u4fee\u6539", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBar = new SeuActionBarView(this, null);
		actionBar.init(builder);
		// Installs the built bar together with the same background drawable that the builder was
		// given.
		CommonActionBar.getInstance().setActionBar(this, actionBar, this.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/** 退出当前Activity */
	private void exitActivity() {
		this.finish();
	}

	/**
	 * 上传用户修改信息
	 */
	private void getLoginedUserFromNet() {
		RequestParams params = new RequestParams();
		// Trimmed again here, so leading or trailing spaces never reach the server.
		params.put("email", this.emailEditText.getText().toString().trim());
		// Marks the request as needing a logged-in session.
		params.setNeedLogin(true);

		// The email is posted to Urls.Update_User_Phone_URL.
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Any result other than "1" leaves the screen open and only logs the
						// server's "reason".
						if (response.getString("result").equals("1")) {
							// The stored user JSON must already exist and parse; otherwise the
							// JSONException is caught below and the screen stays open.
							String userJson = PreferenceUtil.getInstance(UserEmailEditActivity.this.getApplicationContext()).queryPersistSysString("login_user");
							JSONObject ob = new JSONObject(userJson);
							ob.put("email", UserEmailEditActivity.this.emailEditText.getText().toString().trim());
							/** 本地清除用户 */
							SeuMobileUtil.clearCurrentUser();
							/** 本地保存用户 */
							PreferenceUtil.getInstance(UserEmailEditActivity.this.getApplicationContext()).savePersistSys("login_user", ob.toString());
							// RESULT_OK with no data tells the caller to reload the user from
							// storage.
							UserEmailEditActivity.this.setResult(RESULT_OK, null);
							UserEmailEditActivity.this.finish();
						} else {
							/** 记录日志 */
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "\u89e3\u6790json\u6570\u636e\u5931\u8d25", e);
					}

				}
				super.onSuccess(statusCode, headers, response);
			};

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

}
