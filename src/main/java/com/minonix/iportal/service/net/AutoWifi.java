/*
 * Keeps retrying Wi-Fi portal authentication while the device is on the campus network.
 * startMonitor builds a LoopTask, and each run is posted through an Android Handler. Every run
 * rechecks the SSID and the auto-login preference, then calls doLogin, which fetches a signature
 * and queries the state endpoint; it calls login only when the reply says the device is not yet
 * authenticated. Each response path either stops the task or calls doNext, which reposts the same
 * runnable with longer delays. Outcomes and every task status change go to the shared loginResult
 * callback, read at each call.
 */
package com.minonix.iportal.service.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.SignuatureUtil.CommonResult;
import com.minonix.iportal.util.SignuatureUtil.Result;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用于登陆nju wifi
 */
public class AutoWifi {
	/**
	 * Static, and overwritten by isConnectNju when the "nju_ssid" preference is non-empty, so the
	 * override persists for later instances too.
	 */
	public static String WIFI_NAME = "NJU-WLAN";
	private Context context;
	private LoopTask task;
	/**
	 * Cached by getInstance; only the first caller's Context is kept, and contexts passed later
	 * are ignored.
	 */
	private static AutoWifi instance;
	/**
	 * 300000 ms is 5 minutes, the wait used after runs 20 to 29.
	 */
	private static final long RETRY_TIME = 300000;
	/**
	 * Receives login outcomes (code 0 for success, 1 for failure with a message) and status
	 * changes (code ON_STATUS_CHANGE, with value set to the task); may be null, and every call
	 * site checks it.
	 */
	private Result<CommonResult> loginResult;

	public AutoWifi(Context context) {
		this.context = context;
	}

	public static AutoWifi getInstance(Context context) {
		if (instance == null) {
			instance = new AutoWifi(context);
		}
		return instance;
	}

	public void setLoginResult(Result<CommonResult> loginResult) {
		this.loginResult = loginResult;
	}

	public LoopTask getLoopTask() {
		return task;
	}

	/**
	 * 开始循环尝试登陆，状态: 1 运行中 2 等待 3 已取消
	 */
	public void startMonitor() {
		// No loop is started when there is no current user.
		User user = SeuMobileUtil.getCurrentUser();
		if (user != null) {
			// Cancels any earlier loop first; its already-posted runnable then sees the cancel
			// flag and returns, so the old loop schedules no further runs.
			stopMonitor();
			task = new LoopTask() {
				@Override
				protected void doTask(LoopTask task) {
					// Leaving the campus SSID or turning off auto-login ends the loop; a later
					// startMonitor call is needed to resume.
					if (!isConnectNju()) {
						task.stop();
						return;
					}
					if (!isAuto()) {
						task.stop();
						return;
					}
					doLogin(task);
				}
			};
			// Delay 0 posts the first run at once on the Handler's thread.
			task.start(0);
		}
	}

	public void stopMonitor() {
		if (task != null) {
			task.stop();
		}
	}

	/**
	 * 判断是否连接上nju wifi
	 * 
	 * @return
	 */
	public boolean isConnectNju() {
		// 当前网络名称
		String currentName = "";
		// currentName stays empty unless an available Wi-Fi network is active, so mobile data or
		// no network yields false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				currentName = NetWorkHelper.getCurrentWifiName(context);
			}
		}
		String ssid = PreferenceUtil.getInstance(context).queryCacheSysString("nju_ssid");
		if (!ssid.equals("")) {
			WIFI_NAME = PreferenceUtil.getInstance(context).queryCacheSysString("nju_ssid");
		}
		// 网络名称可能带有引号
		return WIFI_NAME.equals(currentName) || ("\"" + WIFI_NAME + "\"").equals(currentName);
	}

	/**
	 * 判断是否打开了设置
	 * 
	 * @return
	 */
	private boolean isAuto() {
		// Read on every run, so changing the setting takes effect at the next retry.
		Boolean isAuto = PreferenceUtil.getInstance(context).queryPersistUserBoolean("wifi_self_login");
		return isAuto;
	}

	/**
	 * 执行登陆
	 * 
	 * @param task
	 */
	private void doLogin(final LoopTask task) {
		Log.d("autoLogin", "try to auth to nju wifi");
		SignuatureUtil.checkSignature(new Result<CommonResult>() {
			@Override
			public void onResult(CommonResult result) {
				// A signature failure still retries through doNext.
				if (result.code != 0) {
					SeuLogUtil.error("check-signature", "check signature error" + result.msg);
					task.doNext();
					return;
				}
				RequestParams params = new RequestParams();
				// The signature result's toString() is used directly as the query string for both
				// the state request and the login request.
				String url = String.format("%s?%s", Urls.Wifi_State, result.value.toString());
				Log.d("wifi_signature", url);
				SeuHttpClient.getClient().get(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						JSONObject rootObj = parseJson(responseBody);
						Log.d("wifi_signature", String.valueOf(rootObj));
						try {
							// -1 stands for an unparseable body and falls through to the failure
							// branch.
							int status = -1;
							if (rootObj != null) {
								status = rootObj.getInt("reply_code");
							}
							// reply_code 0 means the device is already authenticated: success is
							// reported and the loop ends without logging in.
							if (status == 0) {
								if (loginResult != null && !task.isCancle()) {
									loginResult.onResult(new CommonResult(0, ""));
								}
								// 停止循环
								task.stop();
								return;
							} else if (status == 2 && !task.isCancle()) {
								// 未登录则执行登陆（已停止的循环不再登录）
								login(result.value.toString(), task);
								// Returns without doNext because login's own callbacks reschedule
								// or stop the task.
								return;
							} else {
								if (loginResult != null && !task.isCancle())
									loginResult.onResult(new CommonResult(1, rootObj.getString("reply_msg")));
							}
						} catch (Exception e) {
							// Any exception here, including a missing reply_msg, is swallowed so
							// that doNext below still runs.
							e.printStackTrace();
						}
						task.doNext();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (loginResult != null && !task.isCancle())
							loginResult.onResult(new CommonResult(1, "网络请求失败,状态码" + statusCode));
						task.doNext();
					}
				});

			}
		});
	}

	/**
	 * Sends the login request with the same signature. reply_code 1 or 6 counts as success and
	 * ends the loop, 3 ends it as a failure, and any other code reports reply_msg and retries.
	 */
	protected void login(String sign, final LoopTask task) {
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().get(String.format("%s?%s", Urls.Wifi_Login, sign), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						JSONObject rootObj = parseJson(responseBody);
						Log.d("wifi_signature", String.valueOf(rootObj));
						try {
							// rootObj is null when parseJson failed; the resulting exception is
							// caught, and doNext still retries.
							int status = rootObj.getInt("reply_code");
							if (status == 1 || status == 6) {
								if (loginResult != null && !task.isCancle()) {
									loginResult.onResult(new CommonResult(0, ""));
								}
								// 停止循环
								task.stop();
								return;
							} else {
								if (status == 3) {
									// stop() sets the cancel flag first, so the isCancle() check
									// below then suppresses the failure callback and doNext()
									// schedules nothing.
									task.stop();
								}
								if (loginResult != null && !task.isCancle()) {
									loginResult.onResult(new CommonResult(1, rootObj.getString("reply_msg")));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						task.doNext();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						if (loginResult != null && !task.isCancle()) {
							loginResult.onResult(new CommonResult(1, "网络请求失败,状态码" + statusCode));
						}
						task.doNext();
					}
				});

	}

	/**
	 * 解析json请求结果
	 * 
	 * @param result
	 * @return
	 */
	private JSONObject parseJson(byte[] result) {
		// Returns null when the body is null or is not UTF-8 JSON; callers treat null as a
		// failure.
		JSONObject rootObj = null;
		try {
			String res = new String(result, "UTF-8");
			rootObj = new JSONObject(res);
		} catch (Exception e) {
			SeuLogUtil.error("nju-wifi", e.toString());
		}
		return rootObj;
	}

	/**
	 * Inner, non-static class, so setStatus can reach the enclosing loginResult. A task runs only
	 * once: the cancel flag is never cleared, so running again needs a new LoopTask. The Handler
	 * binds to the Looper of the thread that creates the task, and every run happens on that
	 * thread.
	 */
	public abstract class LoopTask {
		public final static int RUNNING = 1;
		public final static int WAITING = 2;
		public final static int CANCLE = 3;
		/**
		 * Result code used to tell loginResult about a status change, distinct from the outcome
		 * codes 0 and 1.
		 */
		public final static int ON_STATUS_CHANGE = 2;
		private boolean cancle;
		/**
		 * Wall-clock milliseconds of the next scheduled run, set by doNext(long).
		 */
		private long nextTry;
		/**
		 * Created by start and reused by doNext, so start must be called before any doNext.
		 */
		private Runnable runnable;
		private Handler handler = new Handler();
		private int runCount;
		private int status;

		public LoopTask() {

		}

		public void start(long delay) {
			runnable = new Runnable() {

				@Override
				public void run() {
					// Cancelling does not remove posted callbacks; this check turns a pending run
					// into a no-op.
					if (cancle) {
						return;
					}
					// Counted before doTask, so the count includes the current run and drives the
					// backoff in doNext.
					runCount = runCount + 1;
					setStatus(RUNNING);
					doTask(LoopTask.this);
				}
			};
			handler.postDelayed(runnable, delay);

		}

		void stop() {
			cancle = true;
			setStatus(CANCLE);
		}

		private void setStatus(int status) {
			this.status = status;
			if (loginResult != null) {
				CommonResult result = new CommonResult(ON_STATUS_CHANGE, "");
				result.value = this;
				loginResult.onResult(result);
			}
		}

		protected abstract void doTask(final LoopTask task);

		public boolean isCancle() {
			return cancle;
		}

		public long getNextTryTime() {
			return nextTry;
		}

		public int getStatus() {
			return status;
		}

		/**
		 * Trace: after runs 1 to 19 the wait is 30 s, after runs 20 to 29 it is 5 minutes, and the
		 * 30th run's doNext stops the loop, so there are at most 30 attempts.
		 */
		public void doNext() {
			if (runCount < 20) {
				// 前20次，每30秒执行一次
				doNext(30000);
			} else if (runCount < 30) {
				// 之后10次每5分钟执行一次
				doNext(RETRY_TIME);
			} else {
				// 执行30次之后停止
				stop();
			}
		}

		public void doNext(long time) {
			if (cancle)
				return;
			// Each wait notifies the listener, which can then read getNextTryTime() and
			// getRunCount().
			setStatus(WAITING);
			nextTry = System.currentTimeMillis() + time;
			handler.postDelayed(runnable, time);
		}

		public int getRunCount() {
			return runCount;
		}
	}
}
