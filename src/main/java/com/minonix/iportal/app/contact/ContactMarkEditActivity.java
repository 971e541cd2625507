/*
 * Lets the user edit a contact's remark, with the "fromType" extra choosing the mode: "user"
 * allows 20 characters and posts "remark"/"userId" to one URL, while any other value, or none,
 * allows 8 and posts "noteName"/"friendId" to another. A text watcher keeps the counter and the
 * clear button in step with the field as the user types. Tapping save checks the trimmed length
 * and uses the clickable flag to block repeat taps. On a "1" result it rewrites the matching row
 * in the local user or friend table and finishes, returning the trimmed text to the caller.
 */
package com.minonix.iportal.app.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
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

public class ContactMarkEditActivity extends BaseActivity{
	
	private EditText remarkView;
	
	private  TextView countView;
	
	private LinearLayout clearLayout;
	
	/**
	 * Overwritten in onCreate by the "remark" extra, which may be null, so later reads check for
	 * null.
	 */
	private String remark ="";

	/** 联系人备注最大字数 */
	private int maxLength;
	private long myId;
	/**
	 * Holds the "userId" extra. It is sent as "userId" or "friendId" depending on the mode, and is
	 * also the row id in the local table update.
	 */
	private long userId=0;
	/**
	 * Stays null when the extra is absent, and every check treats null the same as a non-"user"
	 * value.
	 */
	private String fromType;
	private DBHelper dbHelper = null;//数据库链接

	private ProgressDialog progressDialog;
	/**
	 * Fetches the DBHelper on first use and reuses it afterwards.
	 */
	private DBHelper getHelper() 
	{
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		
		return dbHelper;
		
	}
	/**
	 * Both reply handlers set this back to true, so a failed or rejected save can be tried again.
	 */
	private boolean clickable = true;//用户保证只能发送一次请求
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_edit);
		Intent intent = getIntent();
		// Assumes the launching intent carries extras, because getExtras() is called without a
		// null check.
		remark = intent.getExtras().getString("remark");
		userId = intent.getExtras().getLong("userId");
		if(intent.getExtras().getString("fromType")!=null){
			fromType = intent.getExtras().getString("fromType");
		}
		
		// For example, "user" gives a limit of 20, while "friend" or a missing type gives 8.
		if(fromType!=null&&fromType.equals("user")){
			maxLength = 20;
		}else{
			maxLength = 8;
		}
		
		
		remarkView = ((EditText)findViewById(R.id.remark_cd_edit));
		if(fromType!=null&&fromType.equals("user")){
			remarkView.setHint(getResources().getString(R.string.tip_contacter_hint));
		}else{
			remarkView.setHint(getResources().getString(R.string.tip_friend_hint));
		}
		
		if(remark!=null){
			remarkView.setText(remark);
		}
		
		// Puts the cursor after the preloaded text, or at 0 when there is none.
		remarkView.setSelection(remark == null ? 0 : remark.length());
		remarkView.setHorizontallyScrolling(true);
		clearLayout = (LinearLayout)findViewById(R.id.remark_cd_clear);
		clearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remarkView.setText("");
			}
		});
		countView = (TextView)findViewById(R.id.remark_cd_count);
		// Set by hand because the watcher is attached only afterwards. For example, remark "Tom"
		// in user mode shows "3/20".
		countView.setText((remark != null ? remark.length() : 0) + "/" + maxLength);

		// Attached after the initial setText, so loading the remark does not run the watcher.
		remarkView.addTextChangedListener(watcher);

		initActionBar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher that onCreate attached.
		remarkView.removeTextChangedListener(watcher);
	}

	/**
	 * Builds the bar with a back button, a title that depends on the mode, and a text "保存" button
	 * wired to rightListener.
	 */
	private void initActionBar() {
		//设置ActionBar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);

		//设置左侧View为返回键及对应的监听
		builder.leftViewOptions(R.drawable.nav_back_white,R.drawable.app_bg, backListener);
		//centerView中间没有按钮 设置为空及对应监听
		builder.centerViewOptions(0, null);
		if(fromType!=null&&fromType.equals("user")){
			builder.centerTextViewOptions("修改备注", 0);
		}else{
			builder.centerTextViewOptions("修改别名",0);
		}
		//设置右侧View为保存按钮及对应的监听
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		//修改别名界面的保存键设置为文字而非图标
		builder.rightTextViewOptions("保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);//设置ActionBar背景

		SeuActionBarView actionBarView = new SeuActionBarView(this,null);
		//按照上述设置初始化actionBarView
		actionBarView.init(builder);
		//将actionBarView设置到actionBar中
		CommonActionBar.getInstance().setActionBar(this,actionBarView,getResources().getDrawable(R.drawable.actionbar_bg_app));

	}

	/**
	 * Only afterTextChanged does work. It sees the full text after every edit, including the clear
	 * button's setText("").
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Counts the raw length, while the save check trims first. For example, in friend
			// mode, 8 characters plus a trailing space shows "9/8" here but passes the save check.
			int textLength = s.toString().length();
			
			if(textLength>0){
				clearLayout.setVisibility(View.VISIBLE);
			}else{
				clearLayout.setVisibility(View.GONE);
			}
			// For example, with a limit of 8 and 10 characters, the counter turns red and shows
			// "内容超过!10/8".
			if (textLength > maxLength) {
				countView.setText("内容超过!" + textLength + "/" + maxLength);
				countView.setTextColor(getResources().getColor(R.color.red_tip));
			} else {
				countView.setText(textLength + "/" + maxLength);
				countView.setTextColor(getResources().getColor(R.color.fun_window_pressed));
			}
		}
	};

	/**
	 * Leaves without saving anything and without setting a result.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			exitActivity();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			// The limit applies to trimmed text, so spaces at the ends do not count.
			int length = remarkView.getText().toString().trim().length();

			if (length > maxLength) {
				Toast.makeText(getApplicationContext(), "字数过长", 1).show();
			} else if(clickable){
				// Cleared before the request so repeated taps send only one request. It is set
				// back once the reply arrives.
				clickable = false;
				// The untrimmed text is sent and written locally. Only the result extra handed
				// back to the caller is trimmed.
				updateFriendNoteName(remarkView.getText().toString());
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
	 * 更新联系人备注名称
	 * @param newRemarkName 需要更新的备注名称
	 * */
	private void updateFriendNoteName(final String newRemarkName){

		// The parameter names and URL depend on the mode, and the same userId value fills
		// whichever id field is used.
		RequestParams params = new RequestParams();
		String url = "";
		if(fromType!=null&&fromType.equals("user")){
			url = Urls.AddUserRemark_URL;
			params.put("remark", newRemarkName);
			params.put("userId", userId);
		}else{
			url = Urls.Update_Friend_By_Id_URL;
			params.put("noteName", newRemarkName);
			params.put("friendId", userId);
		}
		params.setNeedLogin(true);

		// The progress dialog is created only while the activity is not finishing.
		if(!isFinishing()){
			progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, getResources().getString(R.string.tip_update_remark_ing));
		}

		// Every outcome dismisses the dialog if one exists and resets clickable. Only a "1" result
		// touches local data or finishes.
		SeuHttpClient.getClient().post(url,params,new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				//若发送失败就再次启用
				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				clickable = true;
				
				// A null response only dismisses the dialog and re-enables saving.
				if (response!=null) {
					try {
						 // getString throws JSONException when "result" is missing, and the catch
						 // below logs it.
						 if(response.getString("result").equals("1")){
							 Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
							 if(fromType!=null&&fromType.equals("user")){
								//更新user数据库中的对应联系人的备注名称
								try {
									// The id is bound as a string parameter of the raw SQL update.
									getHelper().getUserDao().executeRaw("update t_m_user set remark=? where id=?",newRemarkName,userId+"");
								} catch (SQLException e) {
									e.printStackTrace();
								}
							 }else{
								//更新持久化的联系人versionCode
								myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
								// The stored friend list version is bumped by one, for example "5"
								// becomes "6". A missing or empty value is left unchanged.
								String friendsVersion = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("friend_list_version");

								if(friendsVersion != null && !friendsVersion.equals("")){
									int version = Integer.parseInt(friendsVersion);
									int newVersion = version + 1;
									friendsVersion = newVersion+"";
									PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("friend_list_version", friendsVersion);
								} 
								//更新friend数据库中对应联系人的备注名称
								try {
									if(newRemarkName==null){
										return;
									}else{
										getHelper().getFriendDao().executeRaw("update t_m_friend set remark=? where id=?",newRemarkName,userId+"");
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							 }
							 Intent intent = new Intent();
							 intent.putExtra("remark", remarkView.getText().toString().trim());
							 // -1 is Activity.RESULT_OK, so the caller can read the "remark"
							 // extra.
							 setResult(-1, intent);
							 //结束当前保存备注的Activity
							 finish();
						 }else{
							 SeuLogUtil.error(TAG, response.getString("reason"));
						 }						
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				// The base handler runs after this class's own handling of the reply.
				super.onSuccess(statusCode, headers, response);
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

}
