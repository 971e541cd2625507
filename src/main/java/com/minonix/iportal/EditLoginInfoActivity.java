/*
 * Hosts the web page named by the editUrl extra under a custom action bar titled from the title
 * extra. The page's close request becomes RESULT_OK carrying its result string, and back
 * navigation walks the page history before the activity is left.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 登录时打开的网页（首次登录完善信息、新生查询）。页面通过 JS 的 WindowService.closeWindow(result)
 * 关闭本页，result 以 webViewResult 返回给登录页。
 */
public class EditLoginInfoActivity extends BaseActivity {

	private SeuWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a null or empty editUrl nothing is loaded; the activity still opens and can only be
		// left with back.
		String editUrl = getIntent().getStringExtra("editUrl");
		initActionBar(getIntent().getStringExtra("title"));
		setContentView(R.layout.activity_html_app);
		webView = (SeuWebView) findViewById(R.id.app_html_webview);
		webView.setProgressBar((ProgressBar) findViewById(R.id.webview_progressbar));
		webView.addCloseListener(new SeuWebView.CloseListener() {
			@Override
			public boolean onClose(String result) {
				Intent data = new Intent();
				// The result string is passed through unchanged, including null, for the calling
				// screen to read.
				data.putExtra("webViewResult", result);
				setResult(RESULT_OK, data);
				finish();
				return true;
			}
		});
		if (editUrl != null && editUrl.length() > 0) {
			webView.loadUrl(editUrl);
		}
	}

	private void initActionBar(String title) {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(title, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	@Override
	public void onBackPressed() {
		// Both the action bar's back icon and the hardware back key step through web history
		// first; leaving this way sets no result, so the caller receives RESULT_CANCELED.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
