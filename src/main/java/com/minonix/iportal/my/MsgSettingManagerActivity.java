/*
 * Shows and syncs the message notification switches: stranger messages, email alerts, push after
 * exit and sound alerts. onCreate uses the cached "snsConfig" string to decide which rows are
 * visible, then getMsgConfig and getEmailWarn fetch the server values and set the switches in
 * code. After that, each user toggle posts the new 0/1 value through its own set or save method,
 * and that method's success handler mirrors the value into PreferenceUtil. Because setChecked
 * fires the same listeners as user input, the first-change flags and isInEmailRequest swallow
 * those loaded changes so they are not echoed back to the server.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSettingManagerActivity extends BaseActivity{
	/**
	 * Read from the "receScope" preference in onCreate. A value of 1 flips the stranger switch so
	 * that checked means "only friends" instead of "accept strangers".
	 */
	private int receScope = 0;
	/**
	 * Each first-change flag is raised just before a setChecked(true) in getMsgConfig. The
	 * matching listener clears the flag instead of posting, so exactly one listener call is
	 * skipped.
	 */
	private boolean isMsgFirstChange = false;//是否是第一次改变
	private boolean isPushFirstChange = false;
	private boolean isVoiceFirstChange = false;
	/**
	 * Starts true so that email switch changes made while getEmailWarn is pending are not saved.
	 * Either of its response handlers clears it.
	 */
	private boolean isInEmailRequest = true;
	private ToggleButton receMsgBtn;//接收陌生人消息开关
	private ToggleButton msgExitBtn;//退出通知提醒开关
	private ToggleButton msgVoiceBtn;// 声音提示开关
	private ToggleButton receEmailBtn;// 邮件通提醒开关
	/**
	 * Values posted to the server and cached in preferences: 1 for on, 0 for off.
	 */
	private final int TYPE_ON = 1;
	private final int TYPE_OFF = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msgsetting_manage);
		initActionBar();

		// 获取snsconfig,为了判断是否有"接收陌生人信息"的配置权限
		String ids = PreferenceUtil.getInstance(this).queryPersistSysString("snsConfig");

		// receScope默认值是0
		String receScopeStr = PreferenceUtil.getInstance(this).queryPersistSysString(
				"receScope");
		// A missing or empty preference falls back to 0, so parseInt never sees "".
		if (receScopeStr == null || receScopeStr.equals("")) {
			receScopeStr = "0";
		}
		this.receScope = Integer.parseInt(receScopeStr);
		LinearLayout receMsgLayout = (LinearLayout) findViewById(R.id.rece_msg_layout);
		TextView receMsgTv = (TextView) findViewById(R.id.setting_msg);
		receMsgBtn = (ToggleButton) findViewById(R.id.slipBtn_msg);
		LinearLayout receEmailLayout = (LinearLayout) findViewById(R.id.rece_email_layout);
		receEmailBtn = (ToggleButton) findViewById(R.id.slipBtn_email);
		LinearLayout msgExitLayout = (LinearLayout) findViewById(R.id.msg_exit_layout);
		msgExitBtn = (ToggleButton) findViewById(R.id.msg_exit_slipBtn);
		LinearLayout msgVoiceLayout = (LinearLayout) findViewById(R.id.msg_voice_layout);
		msgVoiceBtn = (ToggleButton) findViewById(R.id.msg_voice_slipBtn);
		// A row is shown only when its id appears wrapped in commas. For example, ",1," matches
		// inside ",1,3," but not inside ",11,". The cached list therefore needs leading and
		// trailing commas for its first and last ids to match.
		if (ids.indexOf(",1,") != -1) {
			receMsgLayout.setVisibility(View.VISIBLE);
		} else {
			receMsgLayout.setVisibility(View.GONE);
		}
		if (ids.indexOf(",2,") != -1) {
			receEmailLayout.setVisibility(View.VISIBLE);
			// The email state is fetched only when its row is visible. Otherwise isInEmailRequest
			// stays true and the hidden switch never posts.
			getEmailWarn();
		} else {
			receEmailLayout.setVisibility(View.GONE);
		}
		if (ids.indexOf(",3,") != -1) {
			msgVoiceLayout.setVisibility(View.VISIBLE);
		} else {
			msgVoiceLayout.setVisibility(View.GONE);
		}
		if (ids.indexOf(",4,") != -1) {
			msgExitLayout.setVisibility(View.VISIBLE);
		} else {
			msgExitLayout.setVisibility(View.GONE);
		}
		// NeedMsg为0时隐藏陌生人消息开关
		if (Urls.NeedMsg == 0) {
			receMsgLayout.setVisibility(View.GONE);
		}
		// 陌生人列表大开关
		if (receScope == 1) {
			receMsgTv.setText("仅接收好友消息");
		} else {
			receMsgTv.setText("接收陌生人消息");
		}

		// 初始化msg、pushIsReceiveMsg、msgVoiceConfig系统消息提示开关
		getMsgConfig();
		// 接收陌生人消息开关设置
		receMsgBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			int type;

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				receMsgBtn.setChecked(isChecked);
				// Maps the switch to the server value. With receScope 1, checked sends 1 (only
				// friends). Otherwise checked sends 0 (accept strangers); for example, receScope 0
				// with the switch unchecked sends 1.
				if (receScope == 1) {// 仅接收好友消息
					if (isChecked == true) {// 仅接收好友消息
						type = TYPE_ON;
					} else {// 接收陌生人消息
						type = TYPE_OFF;
					}
				} else {// 接收陌生人消息
					if (isChecked == true) {// 接收陌生人消息
						type = TYPE_OFF;
					} else {// 不接收陌生人消息
						type = TYPE_ON;
					}
				}
				// A raised flag means this call came from getMsgConfig loading the stored value,
				// so it is consumed without posting.
				if (isMsgFirstChange) {
					isMsgFirstChange = false;
				} else {
					setOnlyReceiveFriendMsg(type);
				}
			}
		});
		receEmailBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			private int type;
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				receEmailBtn.setChecked(isChecked);
				if (isChecked) {
					this.type = TYPE_ON;
				} else {
					this.type = TYPE_OFF;
				}
				// While getEmailWarn is pending, the change is taken to come from its response and
				// is not saved. Without this, the loaded value would be posted straight back.
				if (isInEmailRequest) {
					// 当正在对服务器请求是否开启邮件提醒服务状态，不需要再进行相应的设置，避免陷入死循环
				} else {
					saveEmailWarn(this.type);
				}
			}
		});
		//退出提示开关
		msgExitBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			private int type;

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				msgExitBtn.setChecked(isChecked);
				if (isChecked == true) {
					type = TYPE_ON;
				} else {
					type = TYPE_OFF;
				}
				// Skips the one call caused by getMsgConfig checking this switch from server data.
				if (isPushFirstChange) {
					isPushFirstChange = false;
				} else {
					setIsReceivePushMsg(type);
				}
			}
		});
		//声音提示开关
		msgVoiceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			private int type;

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				msgVoiceBtn.setChecked(isChecked);
				if (isChecked == true) {
					type = TYPE_ON;
				} else {
					type = TYPE_OFF;
				}
				// Same one-shot skip as above, for the sound switch.
				if (isVoiceFirstChange) {
					isVoiceFirstChange = false;
				} else {
					setPushIsVoiceAlert(type);
				}
			}
		});
	}
	
	//初始化ActionBar
	private void initActionBar() {
		// Builds a back arrow wired to backListener, a fixed title and a background, then installs
		// the bar through CommonActionBar.
		SeuActionBarView.ActionBarBuilder actionBarBuilder = new SeuActionBarView.ActionBarBuilder(this);
		actionBarBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		actionBarBuilder.centerViewOptions(0, null);
		actionBarBuilder.centerTextViewOptions("消息设置", 0);
		actionBarBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this,null);
		actionBarView.init(actionBarBuilder);
		CommonActionBar.getInstance().setActionBar(
				this,
				actionBarView,
				this.getResources()
						.getDrawable(R.drawable.actionbar_bg_my));
	}
	
	//初始化一些消息设置的开关
	private void getMsgConfig() {
		RequestParams params = new RequestParams();
		// Unlike the setters below, this read is sent without requiring login.
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params,new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// Only result "1" carries data. Any other result logs the server's reason
						// instead.
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							// 接受陌生人信息开关设置
							String _receiveConfig = obj
									.getString("isOnlyReceiveFriendMsg");
							// setChecked notifies listeners only when the state actually changes,
							// so the flag is raised just before checking. With receScope 1 and
							// "1", the switch becomes checked and the listener skips posting. With
							// "0" or null, the switch is unchecked with no flag raised, so a real
							// state change does reach the listener. Values other than "0" and "1"
							// leave the switch as it is.
							if (receScope == 1) {
								if (_receiveConfig != null
										&& !_receiveConfig.equals("0")) {
									if (_receiveConfig.equals("1")) {
										isMsgFirstChange = true;
										receMsgBtn.setChecked(true);// 仅接收好友消息
									}
								} else {
									receMsgBtn.setChecked(false);
								}

							} else {
								// For other scopes the mapping inverts: "1" unchecks the switch,
								// while "0" or null checks it with the flag raised.
								if (_receiveConfig != null
										&& !_receiveConfig.equals("0")) {
									if (_receiveConfig.equals("1")) {
										receMsgBtn.setChecked(false);
									}
								} else {
									isMsgFirstChange = true;
									receMsgBtn.setChecked(true);// 接受陌生人消息
								}
							}
							// 退出后推送消息
							String noticeWarn = obj.getString("isReceivePushMsg");
							// Cached before the switch is set, so the preference matches the
							// server even when the listener skips posting.
							PreferenceUtil.getInstance(getApplicationContext())
									.savePersistUser("exitIsReceiveMsg", noticeWarn);
							
							// Unlike the stranger switch, null or any value other than "1" turns
							// this switch off.
							if (noticeWarn != null && noticeWarn.equals("1")) {
								isPushFirstChange = true;
								msgExitBtn.setChecked(true);
							} else {
								msgExitBtn.setChecked(false);
							}
							// 声音提醒
							String voiceWarn = obj.getString("isVoiceAlert");
							PreferenceUtil.getInstance(getApplicationContext())
									.savePersistUser("msgVoiceConfig", voiceWarn);
							
							if (voiceWarn != null && voiceWarn.equals("1")) {
								isVoiceFirstChange = true;
								msgVoiceBtn.setChecked(true);
							} else {
								msgVoiceBtn.setChecked(false);
							}
						} else {
							SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext()
									.getClass().getName(), response
									.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext()
								.getClass().getName(),
								"解析json数据失败");
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	// 设置是否仅接受朋友消息
	private void setOnlyReceiveFriendMsg(final int type) {
		RequestParams params = new RequestParams();
		// Type 1 means friends only and 0 means strangers accepted, as chosen by the listener
		// above.
		params.add("isOnlyReceiveFriendMsg", String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SET_ONLY_RECEIVE_FRIEND_MSG_URL,
				params, new SudyJsonHttpResponseHandler() {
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
								if (!response.getString("result").equals("1")) {
									SeuLogUtil.error(MsgSettingManagerActivity.this
											.getApplicationContext().getClass()
											.getName(), response
											.getString("reason"));
								} else {
									// 保存陌生人开关
									String tempLoginUserStr = PreferenceUtil.getInstance(
											getApplicationContext()).queryPersistSysString(
											"login_user");
									// Updates the cached "login_user" JSON only when it holds more
									// than one character. Its receiveConfig is overwritten with
									// the posted type and the JSON is stored back, with
									// SeuMobileUtil.clearCurrentUser called in between.
									if (tempLoginUserStr != null
											&& tempLoginUserStr.length() > 1) {
										try {
											JSONObject loginUser = new JSONObject(
													tempLoginUserStr);
											loginUser.put("receiveConfig", type);
											SeuMobileUtil.clearCurrentUser();
											PreferenceUtil
													.getInstance(
															getApplicationContext())
													.savePersistSys("login_user",
															loginUser.toString());
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							} catch (JSONException e) {
								SeuLogUtil.error(MsgSettingManagerActivity.this
										.getApplicationContext().getClass()
										.getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});

	}

	// 设置退出后是否后台推送消息
	private void setIsReceivePushMsg(final int type) {
		RequestParams params = new RequestParams();
		params.add("isReceivePushMsg", String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SET_IS_RECEIVE_PUSH_MSG_URL, params,new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// This setter and setPushIsVoiceAlert show a network error toast on
						// failure. The other requests here add nothing before calling super.
						Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								if (!response.getString("result").equals("1")) {
									SeuLogUtil.error(MsgSettingManagerActivity.this
											.getApplicationContext().getClass()
											.getName(), response.getString("reason"));
								} else {// 保存后台接收消息开关
									// The preference changes only after the server accepts the
									// value. The switch stays as the user left it either way.
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser("exitIsReceiveMsg",
													String.valueOf(type));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(MsgSettingManagerActivity.this
										.getApplicationContext().getClass().getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});

	}

	// 设置是否声音提醒
	private void setPushIsVoiceAlert(final int type) {
		RequestParams params = new RequestParams();
		// Sent under the key "pushIsVoiceAlert", while getMsgConfig reads the same state back from
		// "isVoiceAlert".
		params.add("pushIsVoiceAlert", String.valueOf(type));
		params.setNeedLogin(true);

		SeuHttpClient.getClient().post(Urls.SET_PUSH_IS_VOICE_ALERT_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (!response.getString("result").equals("1")) {
									SeuLogUtil.error(MsgSettingManagerActivity.this
											.getApplicationContext().getClass()
											.getName(), response
											.getString("reason"));
								} else {
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser("msgVoiceConfig",
													String.valueOf(type));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(MsgSettingManagerActivity.this
										.getApplicationContext().getClass()
										.getName(), "解析json数据失败");
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
	
	/**
	 * 获取邮件提醒服务状态
	 */
	private void getEmailWarn() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GET_EMAIL_WARN_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				isInEmailRequest = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					// A null response or a result other than "1" leaves the switch untouched and
					// logs nothing, but isInEmailRequest is still cleared below.
					if (response != null && response.getString("result").equals("1")) {
						JSONObject data = response.getJSONObject("data");
						String emailWarn = data.getString("emailWarn");
						PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("receiveEmailConfig", emailWarn);
						if (emailWarn != null && emailWarn.equals("1")) {
							// This setChecked passes through the email listener while it is still
							// muted, because isInEmailRequest is cleared only afterwards.
							receEmailBtn.setChecked(true);
						} else {
							receEmailBtn.setChecked(false);
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext()
							.getClass().getName(), "解析json数据失败");
				}
				// Cleared after the switch is updated. From here on, user toggles call
				// saveEmailWarn.
				isInEmailRequest = false;
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	private void saveEmailWarn(final int type){
		RequestParams params = new RequestParams();
		// The email setting is posted as a generic "type" paired with "act" set to "emailWarn",
		// rather than under a named flag field.
		params.add("type", String.valueOf(type));
		params.add("act", "emailWarn");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SAVE_EMAIL_WARN_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response != null) {
						if (response.getString("result").equals("1")) {
							// The value is cached only on result "1". Any other result logs the
							// server's reason.
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("receiveEmailConfig", String.valueOf(type));
						} else {
							SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext()
									.getClass().getName(), response.getString("reason"));
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(MsgSettingManagerActivity.this.getApplicationContext()
							.getClass().getName(), "解析json数据失败");
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * Field initializers run at construction, so this listener already exists when onCreate passes
	 * it to initActionBar.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MsgSettingManagerActivity.this.finish();
		}
	};
}
