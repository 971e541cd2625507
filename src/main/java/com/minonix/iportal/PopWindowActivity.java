/*
 * Shows a stored popup page and counts how often it appears. onCreate reads the current popup id,
 * then the URL, mode, countdown, remaining count and title saved under keys ending in that id. It
 * lowers the remaining count and raises the shown count before loading the page. In auto mode the
 * close control only becomes active when a once-per-second countdown reaches zero; otherwise it is
 * active at once, and it hands control to MainActivity through InitUtil.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuWebView;

public class PopWindowActivity extends BaseActivity {
	private String id;
	private String url;
	private String type;
	private String time;
	private String count;
	private String title;
	private TextView passView;
	private LinearLayout leftLayout;
	private TextView titleView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_window);
		id = PreferenceUtil.getInstance(this).queryPersistSysString(
				"POPUP_WINDOW_ID");
		url = PreferenceUtil.getInstance(this).queryPersistSysString(
				"POPUP_WINDOW_URL_" + id);
		type = PreferenceUtil.getInstance(this).queryPersistSysString(
				"POPUP_WINDOW_TYPE_" + id);
		time = PreferenceUtil.getInstance(this).queryPersistSysString(
				"POPUP_WINDOW_TIME_" + id);
		count = PreferenceUtil.getInstance(this).queryPersistSysString(
				"POPUP_WINDOW_COUNT_" + id);
		title = PreferenceUtil.getInstance(this).queryPersistSysString(
				"POPUP_WINDOW_TITLE_" + id);
		// count must be a numeric string; example: 3 becomes "2", 1 becomes the empty string
		// rather than "0", and 0 is left unchanged.
		int countInt = Integer.parseInt(count);
		if (countInt != 0) {
			int temp = countInt - 1;
			if (temp == 0) {
				PreferenceUtil.getInstance(this).savePersistSys(
						"POPUP_WINDOW_COUNT_" + id, "");
			} else {
				String newCount = temp + "";
				PreferenceUtil.getInstance(this).savePersistSys(
						"POPUP_WINDOW_COUNT_" + id, newCount);
			}
		}
		String alreadyCount = PreferenceUtil
				.getInstance(this)
				.queryPersistSysString(
						"POPUP_WINDOW_ALREADY_COUNT_" + id);
		// A missing counter is treated as 0, so the first display stores "1".
		if (alreadyCount.length() == 0) {
			alreadyCount = "0";
		}
		int appCountInt = Integer.parseInt(alreadyCount);
		int tempp = appCountInt + 1;
		String appCount = tempp + "";
		PreferenceUtil.getInstance(this).savePersistSys(
				"POPUP_WINDOW_ALREADY_COUNT_" + id, appCount);
		SeuWebView webView = (SeuWebView) findViewById(R.id.pop_window_webview);
		webView.loadUrl(url);
		passView = (TextView) findViewById(R.id.pop_window_left_text);
		leftLayout = (LinearLayout) findViewById(R.id.pop_window_left_layout);
		titleView = (TextView) findViewById(R.id.pop_window_title);
		titleView.setText(title);
		initTitle();
	}

	private void initTitle() {
		// Only type "auto" starts the countdown from time; any other type enables the close
		// control immediately.
		if (type.equals("auto")) {
			passView.setText(time);
			Handler mHandler = new Handler();
			mHandler.postDelayed(countdownRunnable, 1000); // 一秒后开始倒计时
		} else {
			passView.setText("关闭");
			leftLayout.setOnClickListener(rightListener);
		}

	}

	Runnable countdownRunnable = new Runnable() {
		public void run() {
			// Each tick lowers time by one and posts itself again a second later; example: time
			// "3" shows 2, then 1, then enables close, about three seconds after start.
			int timeInt = Integer.parseInt(time);
			timeInt--;
			if (timeInt > 0) {
				time = timeInt + "";
				passView.setText(time);
				Handler mHandler = new Handler();
				mHandler.postDelayed(countdownRunnable, 1000);
			} else {
				passView.setText("关闭");
				leftLayout.setOnClickListener(rightListener);
			}
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			new InitUtil(PopWindowActivity.this).passToMainActivity();
		}
	};
}
