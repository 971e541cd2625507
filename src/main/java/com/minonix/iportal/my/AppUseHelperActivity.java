/*
 * Shows the usage-help page whose URL comes from a string resource, with a progress bar passed to
 * the web view. Both the action bar back arrow and the system back key step back through the web
 * history first, and close the screen only when there is no history left. A right-hand close
 * button, shown only when Urls.IndexCardType is 0, always closes at once.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

public class AppUseHelperActivity extends BaseActivity {
	private SeuWebView webView;
	String appHelperUrl;
	ProgressBar progressbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_helper);
		
		initActionBar();
		webView = (SeuWebView) findViewById(R.id.app_helper_webview);
	
		progressbar = (ProgressBar) findViewById(R.id.app_helper_progressbar);
		progressbar.setProgress(0);
		webView.setProgressBar(progressbar);
		appHelperUrl = getResources().getString(R.string.app_helper_url);
		if(appHelperUrl != null){
			webView.loadUrl(appHelperUrl);
		}
	}
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(AppUseHelperActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("使用帮助 ", 0);
		if(Urls.IndexCardType == 0)
		{
			builder.rightViewOptions(R.drawable.app_bg, rightListener);
			builder.rightTextViewOptions("关闭",0);
		}else{
			// Other card types get no right-hand button and no listener.
			builder.rightViewOptions(0, null);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
				
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Example: after following two links, two taps go back to the first page and a third
			// closes the activity.
			if (webView.canGoBack()) { 
				webView.goBack();
			} else {
				finish();
			}
		}
		
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	@Override 
    public void onBackPressed() { 
		 // Overrides the default back handling with the same history-first rule as the action bar
		 // arrow.
		 if (webView.canGoBack()) { 
			 webView.goBack();
		 } else {
			 finish();
		 }
	}
}
