/*
 * Shows a read-only grid of receiver names passed in a comma-separated "receivers" extra, with one
 * GroupMessageReceiverEditLayout per name. The top text button is relabeled to close the screen.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.FixGridLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout;

public class GroupMsgReceiverDetailActivity extends BaseActivity {

	private FixGridLayout receiverLayout;
	private String[] receivers;
	private TextView clearAllTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_detail);
		SeuUtil.hideActionBar(this);
		receiverLayout = (FixGridLayout) findViewById(R.id.reciver_grid);
		clearAllTextView = (TextView) findViewById(R.id.clear_all_txt);
		Intent intent = getIntent();
		if (intent.getStringExtra("receivers") != null) {
			// Splitting "a,b" gives two cells, while an empty extra gives one blank cell.
			receivers = intent.getStringExtra("receivers").split(",");
		}
		clearAllTextView.setText("关闭");
		clearAllTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				GroupMsgReceiverDetailActivity.this.finish();
			}
		});

		if (receivers != null && receivers.length > 0) {
			refreshLayout();

		}
	}

	private void refreshLayout() {
		// The grid is emptied first, so rebuilding it never repeats entries.
		receiverLayout.removeAllViews();
		for (int i = 0; i < receivers.length; i++) {
			GroupMessageReceiverEditLayout flayout = new GroupMessageReceiverEditLayout(
					this);
			flayout.setNameText(receivers[i]);
			flayout.setViewVisibility(false);
			receiverLayout.addView(flayout);

		}

	}

}
