/*
 * Hosts one MsgFileNetFragment per tab and keeps the selection in static state shared with
 * MsgFileNetAdapter, which reads isSelected and calls toggle. Each toggle posts MsgFilesEditEvent
 * on the bus, and this activity updates the send count only while it is resumed and registered.
 * send turns the selected items into ChatFile objects and hands them back to the caller. Both
 * fromType and the selection are static and outlive the activity: onCreate clears the selection,
 * and fromType is only read here.
 */
package com.minonix.iportal.msg.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesEditEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 我的网盘文件，按类别分页（每页一个 MsgFileNetFragment）。fromType 为 2 时（默认，聊天里选文件）
 * 勾选文件后"发送"，以结果 999 带回 fileItemSelectList（ChatFile 列表）；其他值只浏览。
 */
public class MsgFileSelectActivity extends BaseActivity {

	/**
	 * Never assigned in this class; the adapters and initActionBar read whatever value it holds
	 * when they run.
	 */
	public static int fromType = 2;

	/** 已勾选的文件，按消息 id */
	private static Map<String, FileItem> selected = new LinkedHashMap<String, FileItem>();

	private LinearLayout tabs;
	private MsgFileNetFragment[] fragments;
	private SeuActionBarView barView;

	static boolean isSelected(FileItem item) {
		return selected.containsKey(item.getId());
	}

	/** 勾选或取消一个文件，并通知各页刷新 */
	static void toggle(FileItem item) {
		// remove returns null when the id was absent, so one call both detects and clears a
		// selection, and an id can never be held twice.
		if (selected.remove(item.getId()) == null) {
			selected.put(item.getId(), item);
		}
		// Lets the fragments rebind their checkboxes and this activity update its send count.
		BusProvider.getInstance().post(new MsgFilesEditEvent());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_file_select);
		// The map is static, so without this a previous visit's choices would carry over.
		selected.clear();
		initActionBar();
		tabs = (LinearLayout) findViewById(R.id.msg_file_tabs);
		// One slot per tab child; showSort fills each slot on first use.
		fragments = new MsgFileNetFragment[tabs.getChildCount()];
		for (int i = 0; i < tabs.getChildCount(); i++) {
			final int index = i;
			tabs.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSort(index);
				}
			});
		}
		showSort(0);
	}

	private void showSort(int index) {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setSelected(i == index);
		}
		if (fragments[index] == null) {
			// The tab's text is passed to the fragment as its category.
			fragments[index] = MsgFileNetFragment.newInstance(((TextView) tabs.getChildAt(index)).getText().toString());
		}
		// Cached instances are reused, so switching back to a tab does not create a new fragment.
		getSupportFragmentManager().beginTransaction().replace(R.id.msg_file_container, fragments[index]).commit();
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
		builder.centerTextViewOptions(fromType == 2 ? "选择文件" : "我的文件", 0);
		// The send button exists only in selection mode.
		if (fromType == 2) {
			builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send();
				}
			});
			builder.rightTextViewOptions("发送", 0);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private void send() {
		if (selected.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请选择文件", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<ChatFile> files = new ArrayList<ChatFile>();
		// LinkedHashMap iterates in insertion order, so files come back in the order they were
		// first ticked.
		for (FileItem item : selected.values()) {
			ChatFile file = item.getChatDocument().getFile();
			// This changes the ChatFile held by the FileItem itself, not a copy.
			if (file.getName() == null) {
				file.setName(item.getChatDocument().getName());
			}
			file.setChatId(item.getId());
			// 服务器上已有的文件（有 resId）直接引用，否则从本机上传
			file.setLocalNet(file.getResId() != null && file.getResId().length() > 0 ? 1 : 0);
			files.add(file);
		}
		Intent intent = new Intent();
		intent.putExtra("fileItemSelectList", files);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Subscribe
	public void onSelectionChanged(MsgFilesEditEvent event) {
		if (fromType == 2) {
			// Example: with two files ticked the button reads 发送(2); with none it reads 发送.
			barView.updateRightTextView(true, selected.isEmpty() ? "发送" : "发送(" + selected.size() + ")");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so selection events reach this activity
		// only while it is in front.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}
}
