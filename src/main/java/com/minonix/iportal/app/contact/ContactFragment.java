/*
 * Reuses the ContactsFragmentTeacher address-book page unchanged and only installs its own action
 * bar: a centered title on the message-style background, with no back or right-hand button.
 */
package com.minonix.iportal.app.contact;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.ContactsFragmentTeacher;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 不带消息功能时（Urls.NeedMsg 为 0）的通讯录菜单：就是通讯录页，加上自己的动作栏。
 */
public class ContactFragment extends ContactsFragmentTeacher {

	public static ContactFragment newInstance() {
		return new ContactFragment();
	}

	@Override
	public void onResume() {
		// The bar is rebuilt on every resume, after the parent's resume work, so the host activity
		// shows this page's title each time the page comes back.
		super.onResume();
		SherlockFragmentActivity activity = getSherlockActivity();
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(activity);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("通讯录", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(activity, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(activity, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
}
