/*
 * Edits the signed-in user's mobile number. onCreate fills an EditText from the "mobilePhone"
 * intent extra; the right action-bar button checks the text with SeuUtil.isMobileNO and, if it
 * passes, getLoginedUserFromNet posts it to Urls.Update_User_Phone_URL. When the server answers
 * with result "1", the cached "login_user" JSON in PreferenceUtil is rewritten with the new number
 * and the activity finishes with RESULT_OK; any other answer is only logged and the screen stays
 * open. The back button may first just hide the keyboard, and leaving that way sets no result.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPhoneEditActivity extends BaseActivity {

	private EditText phoneNumber;
	private String mobilePhone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_edit);
		Intent intent = getIntent();
		// Throws if the launching Intent has no extras; the extra is the number shown for editing.
		this.mobilePhone = intent.getExtras().getString("mobilePhone");

		phoneNumber = (EditText) findViewById(R.id.phone_number_edit);
		phoneNumber.setText(mobilePhone);
		phoneNumber.setSelection(phoneNumber.length());
		initActionBar();
	}

	/**
	 * Shared with backListener: starts true so the first back press may be used to hide the
	 * keyboard rather than leave.
	 */
	boolean isOpen = true;
	private void initActionBar() {

		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改联系方式", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("修改", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));

	}

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isOpen == true) {
				// Checked only while still true; any softInputMode value other than
				// SOFT_INPUT_STATE_UNSPECIFIED clears the flag so this press exits directly.
				isOpen = (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
			}
			if (isOpen == true) {
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
				return;
			} else {
				exitActivity();
			}
		}
	};
	private OnClickListener rightListener = new OnClickListener() {

		// 修改个人联系方式
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			// An invalid number only gets a toast; nothing is sent and the activity stays open for
			// correction.
			if (SeuUtil.isMobileNO(phoneNumber.getText().toString())) {
				getLoginedUserFromNet(phoneNumber.getText().toString());
			} else {
				Toast.makeText(getApplicationContext(), "您输入的手机号不正确",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	private void exitActivity() {
		// No setResult call here, so the caller sees Android's default RESULT_CANCELED when the
		// user backs out.
		UserPhoneEditActivity.this.finish();
	}

	/**
	 * The final parameter, not the mobilePhone field, is what the response handler writes into the
	 * cached user, so the stored number is exactly the one that was sent.
	 */
	private void getLoginedUserFromNet(final String mobilePhone) {
		RequestParams params = new RequestParams();
		params.put("mobilePhone", mobilePhone);
		// Flags the request as requiring a logged-in session.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// getString throws JSONException when "result" is absent, which
								// lands in the catch below and is only logged.
								if (response.getString("result")
										.equals("1")) {
									// 修改成功
									String userJson = PreferenceUtil
											.getInstance(
													getApplicationContext())
											.queryPersistSysString("login_user");

									// The stored "login_user" string must parse as a JSON object;
									// otherwise the JSONException is caught and logged, and
									// neither the cache nor the activity result is updated even
									// though the server accepted the change.
									JSONObject obj = new JSONObject(userJson);
									obj.put("mobilePhone", mobilePhone);
									// The current user held by SeuMobileUtil is cleared before the
									// edited JSON is saved back under the same key.
									SeuMobileUtil.clearCurrentUser();
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistSys("login_user",
													obj.toString());
									// RESULT_OK with no data is set only on this accepted-update
									// path.
									UserPhoneEditActivity.this.setResult(Activity.RESULT_OK,
											null);
									UserPhoneEditActivity.this.finish();
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}
						// The base handler's onSuccess still runs for every response, including
						// rejected and null ones.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}
}
