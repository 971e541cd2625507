/*
 * Collects a URL for a link message. The right-hand send button trims the input and rejects an
 * empty string with a toast; otherwise it finishes with RESULT_OK and the text under linkUrl. Back
 * finishes without a result.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 发送链接：用户填的网址作为 linkUrl 返回，聊天界面取网页标题后发出。
 */
public class DialogLinkActivity extends BaseActivity {

	private EditText urlView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_link);
		urlView = (EditText) findViewById(R.id.dialog_link_url);
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("链接", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				// Only emptiness is checked. The text goes back as typed apart from trimming, so "
				// example.org " becomes "example.org" with no scheme added.
				String url = urlView.getText().toString().trim();
				if (url.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入网址", Toast.LENGTH_SHORT).show();
					return;
				}
				setResult(RESULT_OK, new Intent().putExtra("linkUrl", url));
				finish();
			}
		});
		builder.rightTextViewOptions("发送", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
}
