/*
 * Hosts a web app in SeuWebView, configured by intent extras for URL, title, bars, buttons and
 * orientation. The back button first dispatches an "iPortalBack" DOM event into the page. If a
 * page handler sets cancelBehavior, nothing else happens; otherwise the web view goes back in
 * history or the activity finishes. The first back press also reveals a close button after 500 ms,
 * which broadcasts CLOSE_ACTIVITY so every open instance finishes. The receiver is registered in
 * onCreate and unregistered in onDestroy, and onResume reapplies the requested orientation.
 */
package com.minonix.iportal.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

public class HtmlAppActivity extends BaseActivity {

	protected SeuWebView webView;
	private LinearLayout rightll;
	public static final String APP_ID = "APP_ID";
	public static final String AppUrl = "appUrl";
	public static final String AppName = "appName";
	public static final String AppDisplayBar = "appDisplayBar";
	public static final String HideStatusBar = "hideStatusBar";
	public static final String HideCloseButton = "hideCloseButton";
	public static final String HideBackButton = "hideBackButton";
	public static final String Orientation = "orientation";
	public static final String Title = "title";
	/**
	 * Broadcast action every live instance listens for, so one close press closes all stacked
	 * pages of this activity.
	 */
	public static final String CLOSE_ACTIVITY = HtmlAppActivity.class.getName() + "_close";

	/**
	 * Returns the string "true" only when a listener set event.cancelBehavior; a throwing listener
	 * is swallowed, leaving the result "false".
	 */
	private static final String BACK_EVENT_JS = "(function(){"
			+ "var event = document.createEvent('HTMLEvents');"
			+ "event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;try{"
			+ "window.dispatchEvent(event);}catch(e){} "
			+ "return event.cancelBehavior? \"true\":\"false\";})()";
	private TextView rightTextView;
	private ImageView rightImageView;
	private ProgressBar progressbar;

	private String title;
	/**
	 * 页面启动时是否隐藏状态栏
	 */
	private int hideStatusBar;
	/**
	 * 是否隐藏关闭按钮（web版）
	 */
	private int hideCloseButton;
	/**
	 * 是否隐藏标题栏
	 */
	private int appDisplayBar;
	/**
	 * 是否隐藏back键
	 */
	private int hideBackButton;
	/**
	 * 页面启动时的屏幕方向
	 */
	private String orientation = "";
	private TextView centerTextView;

	private String appUrl;

	private String appName;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		this.appUrl = intent.getStringExtra(AppUrl);
		this.appName = intent.getStringExtra(AppName);
		// These flags act only when equal to 1; missing extras default to 0.
		this.appDisplayBar = intent.getIntExtra(AppDisplayBar, 0);
		final String appId = intent.getStringExtra(APP_ID);
		this.hideStatusBar = intent.getIntExtra(HideStatusBar, 0);
		this.hideCloseButton = intent.getIntExtra(HideCloseButton, 0);
		this.hideBackButton = intent.getIntExtra(HideBackButton, 0);
		this.title = intent.getStringExtra(Title);
		this.orientation = intent.getStringExtra(Orientation);
		// A missing or empty orientation falls back to portrait.
		if (orientation == null || orientation.equals("")) {
			this.orientation = "portrait";
		}

		// 注册广播用于结束自身
		IntentFilter filter = new IntentFilter(CLOSE_ACTIVITY);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(closeAll, filter);

		// A missing title falls back to the app name.
		if (this.title == null) {
			title = appName;
		}
		if (hideStatusBar == 1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// requestWindowFeature must run before setContentView. When the bar is hidden,
		// initActionBar never runs, so centerTextView and the right-side views stay null.
		if (appDisplayBar == 1) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			initActionBar();
		}
		setContentView(R.layout.activity_html_app);

		progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		progressbar.setProgress(0);

		webView = (SeuWebView) findViewById(R.id.app_html_webview);
		webView.setProgressBar(progressbar);
		webView.setTitleView(centerTextView);
		webView.setDefaultTitle(title);
		
		
		if (this.appUrl != null) {
			// The app id is wrapped in a JSAddress and passed with the URL; with no URL nothing is
			// loaded.
			final JSAddress jSAddress = new JSAddress("a", appId);
			webView.loadUrl(appUrl, jSAddress.toString());
		}

	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		if (hideBackButton != 1) {
			builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		}

		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(title, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
		rightll = (LinearLayout) this.findViewById(R.id.right_actionbar_base);
		rightTextView = (TextView) this.findViewById(R.id.right_actionbar_text_base);
		rightImageView = (ImageView) this.findViewById(R.id.right_actionbar_icon_base);
		centerTextView = (TextView) this.findViewById(R.id.title_actionbar_base);

	}

	@Override
	public void finish() {
		super.finish();
		// Loads a blank page after finishing, replacing the web app's content.
		webView.loadUrl("about:blank");
	}

	/**
	 * Ensures the close-button timer is scheduled only on the first back press.
	 */
	private boolean hasShow = false;

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 首次返回后延时显示关闭按钮
			if (hideCloseButton != 1) {
				if (!hasShow) {
					hasShow = true;
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {

							// rightll is null when the action bar is hidden, so no close button
							// appears then.
							if (rightll != null) {
								rightll.setVisibility(View.VISIBLE);
								rightImageView.setVisibility(View.GONE);
								rightTextView.setVisibility(View.VISIBLE);
								rightTextView.setText("关闭");
								rightTextView.setTextColor(getResources().getColor(R.color.white_bg));
								rightll.setOnClickListener(rightListener);
								rightll.setBackgroundResource(R.drawable.app_bg);
							}
						}
					}, 500);
				}
			}
			webView.callJs(BACK_EVENT_JS, new JsInterface.JsReceiver() {

				@Override
				public void onResult(String pResult) {
					// Only the exact string "true" cancels; any other result, including null, goes
					// back in history or finishes.
					if (!"true".equals(pResult)) {
						if (webView.canGoBack()) {
							webView.goBack();
						} else {
							finish();
						}
					}
				}
			});

		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Broadcasts instead of calling finish so every registered instance closes, not just
			// this one.
			Intent intent = new Intent(CLOSE_ACTIVITY);
			sendBroadcast(intent);
		}
	};
	
	private BroadcastReceiver closeAll = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}; 
	
	@Override
	public void onBackPressed() {
		// The hardware back key shares the toolbar logic; the null view is never used by that
		// listener.
		backListener.onClick(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// "sensor" leaves orientation alone; "landscape" forces landscape and any other value
		// forces portrait. This is rechecked on every resume and set only when it differs.
		if (!"sensor".equals(orientation)) {
			if ("landscape".equals(orientation)) {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeAll);
	}

}
