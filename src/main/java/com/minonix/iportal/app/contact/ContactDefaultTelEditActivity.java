/*
 * Screen for changing the user's default telephone. The current number arrives in the "defaultTel"
 * extra and is placed in an edit field with the cursor at its end. The action bar's right button
 * posts the trimmed text to Update_User_Phone_URL. On result "1" the activity returns the new
 * number in "defaultTel" with RESULT_OK and finishes; otherwise it logs the reason and stays open.
 * The clickable flag blocks a second post while one is pending.
 */
package com.minonix.iportal.app.contact;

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
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDefaultTelEditActivity extends BaseActivity {
	private EditText defaultTelView;
	private String defaultTel = "";
	
	/**
	 * False while an update request is in flight; the response callbacks set it back.
	 */
	private boolean clickable = true;
	/**
	 * Lets the first back tap close the keyboard and a later one leave the screen.
	 */
	private boolean isOpen = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_default_tel_edit);
		Intent i = getIntent();
		defaultTel = i.getExtras().getString("defaultTel");
		defaultTelView = (EditText) findViewById(R.id.editText_default_tel);
		defaultTelView.setText(defaultTel);
		// Places the cursor after the existing text; a null number gives position 0.
		defaultTelView.setSelection(defaultTel==null?0:defaultTel.length());
		
		this.initActionBar();
	}
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改默认电话", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("修改", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(ContactDefaultTelEditActivity.this, barView,
				this.getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private android.view.View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The open state is checked against softInputMode only while still true; any mode
			// other than SOFT_INPUT_STATE_UNSPECIFIED counts as closed, so this tap exits.
			if(isOpen){
				//用于判断软键盘是否已关闭
				isOpen = getWindow().getAttributes().softInputMode
						== WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
			}
			if(isOpen){
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			}
			else exitActivity();
		}
	};
	private android.view.View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			// Taps made while a request is pending are ignored.
			if (clickable){
				clickable = false;
				updateDefaultTel(defaultTelView.getText().toString().trim());
			}
		}
	};

	private void exitActivity(){
		this.finish();
	}
	private void updateDefaultTel(final String content){
		RequestParams params = new RequestParams();
		params.put("telephone",content);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL,params,new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Re-enabled so the user can retry after a failed request.
				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null){
					// Reset before parsing, so a rejected or unreadable reply still allows another
					// try.
					clickable = true;
					try {
						if (response.getString("result").equals("1")){
							Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							// The caller gets back exactly the trimmed text that was sent.
							intent.putExtra("defaultTel", content);
							ContactDefaultTelEditActivity.this.setResult(RESULT_OK,intent);
							ContactDefaultTelEditActivity.this.finish();
						}else{
							// A rejection is only logged; the screen stays open with the edited
							// text.
							SeuLogUtil.error(TAG,response.getString("reason"));
						}
					} catch (JSONException e){
						SeuLogUtil.error(TAG,"解析json数据失败",e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
}
