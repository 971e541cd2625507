/*
 * Shows the app's download link in a text view and, on the share button, sends a plain-text
 * recommendation with that link through the system share chooser. The action bar only offers a
 * back button that closes the screen.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 分享应用：显示应用的下载页地址，并用系统分享把推荐语和地址发给别人。
 */
public class ShareAppActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_app);
		initActionBar();
		// 应用的打开/下载页
		final String link = Urls.PERSON_QRCODE_CONTENT;
		((TextView) findViewById(R.id.share_app_link)).setText(link);
		// The link is final so the anonymous listener can capture it, which makes the text on
		// screen and the text that is sent always the same string.
		findViewById(R.id.share_app_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String appName = getString(R.string.app_name);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, appName);
				// With an app name of X, the message reads 推荐你使用“X”，下载地址： followed by the link.
				// The app name also becomes the share subject.
				intent.putExtra(Intent.EXTRA_TEXT, "推荐你使用“" + appName + "”，下载地址：" + link);
				// Wrapping the send intent in a chooser makes the system show its app picker,
				// titled 分享到, on every press instead of reusing a default target.
				startActivity(Intent.createChooser(intent, "分享到"));
			}
		});
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("分享应用", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		// The background drawable given to the builder is passed again here, so both calls have to
		// be changed together.
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
}
