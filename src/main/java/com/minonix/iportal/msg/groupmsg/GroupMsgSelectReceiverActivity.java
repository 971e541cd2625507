/*
 * Shows the current recipient selection as removable chips and leads to the role and department
 * browser to add more. All state is the static dataOption list, shared with GroupMessageActivity
 * and GroupMsgSelectRolesActivity. This page only reads from it and removes from it, and it
 * redraws on every resume because additions happen on the other page. Confirm and back both just
 * finish, because the list already holds the selection.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.FixGridLayout;
import com.minonix.iportal.view.GroupMessageReceiverEditLayout;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发消息的接收人：按角色和部门或搜索添加，点一个移除；确定后回到 GroupMessageActivity。
 */
public class GroupMsgSelectReceiverActivity extends BaseActivity {

	/** 已选的接收人（部门或人） */
	public static List<ContactItem> dataOption = new ArrayList<ContactItem>();

	/**
	 * Holds one chip per entry of dataOption; refreshReceivers rebuilds it from scratch.
	 */
	private FixGridLayout receiverLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_msg_select_receiver);
		initActionBar();
		receiverLayout = (FixGridLayout) findViewById(R.id.group_msg_receivers);
		findViewById(R.id.group_msg_add_receiver).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the static browsing position, so the role page always opens at the root
				// rather than at the level it was last left on.
				GroupMsgSelectRolesActivity.currentDept = GroupMsgSelectRolesActivity.rootDept();
				startActivity(new Intent(GroupMsgSelectReceiverActivity.this, GroupMsgSelectRolesActivity.class));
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
		builder.centerTextViewOptions("选择接收人", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.rightTextViewOptions("确定", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshReceivers();
	}

	/** 每个接收人一块，点它移除 */
	private void refreshReceivers() {
		receiverLayout.removeAllViews();
		for (final ContactItem item : dataOption) {
			GroupMessageReceiverEditLayout view = new GroupMessageReceiverEditLayout(this);
			view.setNameText(item.isDept() ? item.getName() + "（部门）" : item.getName());
			view.setViewVisibility(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs on a later click, not during the loop, so removing from the iterated
					// list is harmless. The item's add flag is cleared and all chips are rebuilt
					// from the remaining list.
					item.setAdd(false);
					dataOption.remove(item);
					refreshReceivers();
				}
			});
			receiverLayout.addView(view);
		}
	}
}
