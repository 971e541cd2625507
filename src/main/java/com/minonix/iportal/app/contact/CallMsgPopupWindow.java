/*
 * Shows a bottom menu of phone actions for the numbers passed in the intent. For each non-empty
 * number it adds a dial button and, when type is "callMsg", an SMS button. Each button starts its
 * intent and then closes the screen. Tapping the cancel button or the outer layout also closes it.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuUtil;

import java.util.regex.Pattern;

/**
 * 从屏幕底部弹出的电话菜单：每个号码一行"呼叫"，type 为 callMsg（手机）时再加"发短信"。
 * phoneNum 可含多个号码（以 , | ， 分隔，isManyNumber 为 true）。
 */
public class CallMsgPopupWindow extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_msg_popup);
		SeuUtil.hideActionBar(this);
		Intent intent = getIntent();
		String phoneNum = intent.getStringExtra("phoneNum");
		boolean withMsg = "callMsg".equals(intent.getStringExtra("type"));
		// When isManyNumber is set, the string is split on an ASCII comma, a vertical bar or a
		// full-width comma, so "123,456|789" gives three numbers. Otherwise the whole string is
		// one number.
		String[] numbers = intent.getBooleanExtra("isManyNumber", false)
				? Pattern.compile("(\\,)|(\\|)|(\\，)").split(phoneNum) : new String[] { phoneNum };
		LinearLayout menu = (LinearLayout) findViewById(R.id.call_msg_menu);
		for (String number : numbers) {
			final String num = number.trim();
			// Splitting "123,,456" yields an empty middle entry, which is skipped here, as is a
			// blank single number.
			if (num.length() == 0) {
				continue;
			}
			// ACTION_DIAL opens the dialler with the number filled in; it does not place the call.
			addButton(menu, "呼叫 " + num, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num)));
			if (withMsg) {
				addButton(menu, "发短信 " + num, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + num)));
			}
		}
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.call_msg_cancel).setOnClickListener(close);
		findViewById(R.id.call_msg_layout).setOnClickListener(close);
	}

	private void addButton(LinearLayout menu, String text, final Intent action) {
		TextView button = (TextView) getLayoutInflater().inflate(R.layout.item_call_msg_button, menu, false);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(action);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "没有可以处理此号码的应用", Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		});
		// Inserting before the last existing child keeps the buttons in the order they were added,
		// all above whatever the layout places last.
		menu.addView(button, menu.getChildCount() - 1);
	}
}
