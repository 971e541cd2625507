/*
 * Shows the account status after a Wi-Fi login error and keeps retrying in the background.
 * onCreate fills in the user and login method, then registers loginResult with the AutoWifi
 * singleton so that loop progress, failures and success update this screen. Unless the intent
 * marks the login as limited, timerTry restarts the AutoWifi monitor and runs a once-per-second
 * Timer that posts a retry countdown to the UI thread. The overridden finish removes the callback
 * and cancels the timer, and every exit path here (back, exit login, success) goes through it.
 * doWifiLogin signs a request and posts it directly to the login URL.
 */
package com.minonix.iportal.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.net.AutoWifi;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiLoginErrorActivity extends BaseActivity{
	
	private TextView accountView;
	private TextView usernameView;
	private TextView loginWayView;
	private TextView loginStateView;
	private TextView errorInfoView;
	private TextView reloginTimeTiew;
	
	private TextView exitLoginView;
	private TextView loginAgainView;
	
	private User user;
	private Timer timer;
	/**
	 * Set when the intent or a login reply (code "3") marks the login as limited.
	 */
	private boolean isLimitLog=false;

	private SignuatureUtil.Result<SignuatureUtil.CommonResult> loginResult = new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
		@Override
		public void onResult(SignuatureUtil.CommonResult result) {

			// Code 2 carries the running AutoWifi.LoopTask in value. Status 1 shows "logging in"
			// and status 3 shows "automatic login stopped"; other statuses leave the text
			// unchanged.
			if (result.code == 2) {

				// 正在登录中
				AutoWifi.LoopTask loopTask = (AutoWifi.LoopTask) result.value;

				if (loopTask.getStatus() == 1) {
					errorInfoView.setText("正在登录...");
				}

				if (loopTask.getStatus() == 3) {
					errorInfoView.setText("自动登录已经停止。");
				}

			} else if (result.code != 0) {
				errorInfoView.setText("登录失败," + result.msg);
				Toast.makeText(WifiLoginErrorActivity.this, "登录失败：" + result.msg, Toast.LENGTH_SHORT).show();
			}else{
				// Code 0 goes to the success screen with log_way_boolean set to true, and this
				// screen finishes.
				Intent intent=new Intent(WifiLoginErrorActivity.this,WifiLoginSuccessActivity.class);
				intent.putExtra("log_way_boolean", true);
				startActivity(intent);
				finish();
			}
		}
	};
	
	private View.OnClickListener relogListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AutoWifi wifi=AutoWifi.getInstance(WifiLoginErrorActivity.this);
			// Stopping before starting restarts the monitor, so a new loop begins rather than
			// joining the current one.
			wifi.stopMonitor();
			wifi.startMonitor();
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_login_error);
		initActionBar();
		initViews();
		initDatas();
		
		//判断登录结果
		AutoWifi.getInstance(this).setLoginResult(loginResult);
	}
	
	private void initDatas() {
		user = SeuMobileUtil.getCurrentUser();
		if (null != user) {

			if (user.getLoginName() != null) {
				accountView.setText(user.getLoginName());
			}

			if (user.getUserName() != null) {
				usernameView.setText(user.getUserName());
			}
		}
		
		Intent intent=getIntent();
		// The same extra is forwarded by the success paths here, and true is shown as automatic
		// login.
		boolean isSelfLogin=intent.getBooleanExtra("log_way_boolean", false);
		if(isSelfLogin){
			loginWayView.setText("自动登录");
		}else{
			loginWayView.setText("手动登录");
		}
		loginStateView.setText("出现错误");
		errorInfoView.setText("服务器无法连接");
		
		loginAgainView.setOnClickListener(relogListener);
		
		boolean isLimitLogin=intent.getBooleanExtra("isLimitLog", false);
		// With the limit flag, the button background changes and no countdown or monitor restart
		// happens, so timer stays null, which finish checks for.
		if(isLimitLogin){
			loginAgainView.setBackgroundResource(R.drawable.corner_view_wifi_click_after);
			isLimitLog=true;
		}else{
			timerTry();
		}
	}
	
	private void timerTry() {
		reloginTimeTiew.setVisibility(View.VISIBLE);
		
		timer = new Timer();
		
		final AutoWifi wifi=AutoWifi.getInstance(this);

		wifi.stopMonitor();
		wifi.startMonitor();
		
		// The first run is 1000 ms after scheduling, and it repeats every 1000 ms. TimerTask runs
		// on the Timer's own thread, so the view updates are posted with runOnUiThread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AutoWifi.LoopTask loopTask = wifi.getLoopTask();
						if (loopTask.getStatus() == 1 || loopTask.getStatus() == 3) {
							reloginTimeTiew.setVisibility(View.GONE);
						} else {
							// Integer division truncates, so a next try 15,500 ms away shows as
							// "15秒后重试". A time already past gives zero or a negative number.
							long relogTime=(loopTask.getNextTryTime()-System.currentTimeMillis())/1000;
							reloginTimeTiew.setText(relogTime+"秒后重试");
						}
					}
				});
			}
		}, 1000, 1000);
	}
	
	private void initViews() {
		accountView=(TextView) findViewById(R.id.account_view);
		usernameView=(TextView) findViewById(R.id.username_view);
		loginWayView=(TextView) findViewById(R.id.login_way_view);
		loginStateView=(TextView) findViewById(R.id.login_state_view);
		errorInfoView=(TextView) findViewById(R.id.error_info_view);
		reloginTimeTiew=(TextView) findViewById(R.id.relogin_time_view);
		
		exitLoginView=(TextView) findViewById(R.id.exit_login_view);
		loginAgainView=(TextView) findViewById(R.id.login_again_view);
		

		
		exitLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the saved wifi_self_login flag before stopping the monitor leaves the
				// manual login screen as the way back in.
				PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("wifi_self_login", false);
				AutoWifi.getInstance(WifiLoginErrorActivity.this).stopMonitor();
				Intent intent=new Intent(WifiLoginErrorActivity.this,WifiLoginSelfActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}


	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("账户状态", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionview = new SeuActionBarView(this, null);
		actionview.init(builder);
		CommonActionBar.getInstance().setActionBar(
				this,
				actionview,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	public void exitActivity() {
		finish();
	}
	
	@Override
	public void finish() {
		// Clearing the callback means AutoWifi no longer calls into this finished screen.
		// Cancelling the timer stops the countdown thread from posting to its views.
		super.finish();
		AutoWifi.getInstance(this).setLoginResult(null);

		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Cleared when the login request completes, in both onFailure and onSuccess.
	 */
	private boolean isWifiLogin=false;
	private void doWifiLogin() {
		// The login is only sent after the signature check returns code 0. The signed query string
		// in result.value is appended to Urls.Wifi_Login, giving "<Wifi_Login>?<value>", and
		// posted with empty body params.
		SignuatureUtil.checkSignature(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {
			@Override
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					RequestParams params = new RequestParams();
					String loginUrl = String.format("%s?%s", Urls.Wifi_Login, result.value.toString());
					SeuHttpClient.getClient().post(loginUrl, params, new SudyJsonHttpResponseHandler(){
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							isWifiLogin=false;
						}
						
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							isWifiLogin=false;
							if(response!=null){
								String replyCode;
								try {
									replyCode = response.getString("reply_code");
									String replyMsg=response.getString("reply_msg");
									// Reply "1" records the login time in milliseconds and sets
									// wifi_login_state to false before opening the success screen.
									// Reply "3" marks the limit, and any other code shows
									// reply_msg in a toast.
									if(replyCode.equals("1")){
										//登录成功
										PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("wifi_login_time", new Date().getTime());
										PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("wifi_login_state", false);
										Intent intent=new Intent(WifiLoginErrorActivity.this,WifiLoginSuccessActivity.class);
										intent.putExtra("log_way_boolean",true);
										startActivity(intent);
										finish();
									}else if(replyCode.equals("3")){
										//登录次数超限
										loginAgainView.setBackgroundResource(R.drawable.corner_view_wifi_click_after);
										isLimitLog=true;
									}else{
										Toast.makeText(getApplicationContext(), replyMsg, Toast.LENGTH_LONG).show();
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
				}else{
					// A failed signature check is only logged, and no request is sent.
					SeuLogUtil.error("check-signature", "check signature error" + result.msg);
				}
			}
		});
	}

}
