/*
 * Edits the logged-in user's short phone number, which arrives as the "shortNum" extra. Saving
 * posts the trimmed text, limited to 8 characters, as "Field4". On a "1" result it updates Field4
 * in the "login_user" JSON kept in preferences, clears the cached current user, updates field4 on
 * that user's t_m_user row, and finishes with the new value as the result. The clickable flag
 * blocks repeat requests until a reply arrives. The back button may need two taps: the first can
 * only hide the keyboard.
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
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactShortNumEditActivity extends BaseActivity{

	private EditText remarkView;
	
	private String shortNum ="";
	
	private DBHelper dbHelper = null;//数据库链接

	/**
	 * Fetches the DBHelper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		
		return dbHelper;
		
	}
	private boolean clickable = true;//用户保证只能发送一次请求
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_short_num_edit);
		
		Intent intent = getIntent();
		// Assumes the launching intent carries extras, because getExtras() is called without a
		// null check.
		shortNum = intent.getExtras().getString("shortNum");
		
		
		remarkView = ((EditText)findViewById(R.id.phone_short_edit));

		
		remarkView.setText(shortNum);
		
		// Puts the cursor after the preloaded number, or at 0 when there is none.
		remarkView.setSelection(shortNum==null?0:shortNum.length());
		
		initActionBar();
	}
	

	private void initActionBar() {
		//设置ActionBar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		
		//设置左侧View为返回键及对应的监听
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		//centerView中间没有按钮 设置为空及对应监听
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改手机短号", 0);		
		//设置右侧View为保存按钮及对应的监听
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("修改", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);//设置ActionBar背景

		SeuActionBarView actionBarView = new SeuActionBarView(this,null);
		//按照上述设置初始化actionBarView
		actionBarView.init(builder);
		//将actionBarView设置到actionBar中
		CommonActionBar.getInstance().setActionBar(this,actionBarView,getResources().getDrawable(R.drawable.actionbar_bg_app));

	}

	/**
	 * Starts true and is re-checked on the first back tap. Once false, it stays false and each
	 * later tap exits.
	 */
	private boolean isOpen = true;
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isOpen){
				// If the window's soft input mode is unspecified, the first tap only hides the
				// keyboard and the next tap exits. Any other mode exits on the first tap.
				isOpen=getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
			}
			if(isOpen){
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			}else{
				exitActivity();
			}
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			String newRemarkName =remarkView.getText().toString().trim();
			int length = newRemarkName.length();

			// The limit is fixed at 8 trimmed characters, so 9 shows the toast and sends nothing.
			if (length > 8) {
				Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", 1).show();
			} else{
				if(clickable){
					clickable = false;
					updateUserShortNum(remarkView.getText().toString().trim());
				}
			}
		}
	};

	/**
	 * 退出Activity
	 * */
	private void exitActivity(){
		finish();
	}
	
	 /**
	  * Sends only the new value. The server identifies the user from the login the request
	  * requires.
	  */
	 private void updateUserShortNum(final String newRemarkName){
		 
		 RequestParams params = new RequestParams();
		 params.put("Field4", newRemarkName);
		 
		 params.setNeedLogin(true);
		 SeuHttpClient.getClient().post(Urls.Update_User_Short_Num_URL,params,new SudyJsonHttpResponseHandler(){
			 @Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				 super.onFailure(statusCode, headers, throwable, errorResponse);
				 //若发送失败就再次启用
				 clickable = true;
			}
						 
				   @Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
							   //若发送成功就再次启用
							   clickable = true;
						   if (response!=null) {
							try {						
								 // Any other result logs the server's "reason" and keeps the
								 // screen open.
								 if(response.getString("result").equals("1")){
									 Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();;
									//更新当前用户的短号
									String myId="";
									// myId is read from the stored login user JSON. If parsing
									// fails, the stored JSON is left unchanged, but the table
									// update still runs.
									String userObj = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
									 try {
										JSONObject obj = new JSONObject(userObj);
										myId = obj.get("userId").toString();
										obj.put("Field4", newRemarkName);
										SeuMobileUtil.clearCurrentUser();
										PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", obj.toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {
										getHelper().getUserDao().executeRaw("update t_m_user set field4=? where id=?",newRemarkName,myId+"");
									} catch (SQLException e) {
										e.printStackTrace();
									}
									 Intent intent = new Intent();
									 intent.putExtra("shortNum", newRemarkName);
									 // -1 is Activity.RESULT_OK, and the caller receives the
									 // trimmed number under "shortNum".
									 setResult(-1, intent);
									 //结束当前修改短号的Activity
									 finish();
								 }else{
									 SeuLogUtil.error(TAG, response.getString("reason"));
								 }						
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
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
