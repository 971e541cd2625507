/*
 * Displays a feature-introduction page from a bundled asset in a SeuWebView, under an action bar
 * titled "功能介绍" whose back button closes the screen. The progress bar is hidden and is not
 * attached to the web view.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

public class AppIntroActivity extends BaseActivity{

	private ProgressBar progressbar;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html_app);
		
		initActionBar();
		progressbar = (ProgressBar) findViewById(R.id.webview_progressbar);
		
		progressbar.setVisibility(View.GONE);
		SeuWebView webView = (SeuWebView) findViewById (R.id.app_html_webview);
		
		webView.loadUrl("file:///android_asset/www/versionInfo/14.html");
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(AppIntroActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("功能介绍", 0);
	
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		// The action bar drawable passed here differs from the one given to the builder.
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
