/*
 * Hosts the messaging menu's two pages, the conversation list and the contacts page, and shows one
 * at a time inside this fragment's own layout. The page is chosen by the static loadType when the
 * view is created, by the two action-bar tabs, or by a ReloadConvFragmentEvent on the bus.
 * showPage replaces the hosted page and updateTabs keeps the tab highlight and the search button
 * in step with it. The action bar is rebuilt on every resume, and bus registration lasts only from
 * onResume to onPause.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.groupmsg.GroupMessageActivity;
import com.minonix.iportal.ui.common.CommonActionBar;

/**
 * 消息菜单：会话列表（ConversationFragment）和通讯录（ContactsFragmentTeacher）两页，
 * 由动作栏上的两个标签切换；动作栏左侧打开群发消息。support 库没有子 Fragment，两页加在本页布局里的容器中，
 * 本页的视图销毁时一并移除。
 */
public class MsgMainFragment extends BaseFragment {

	/** 下次打开时显示的页：1 会话，2 通讯录（应用中心打开通讯录时设为 2），用过后回到 1 */
	public static int loadType = 1;

	/**
	 * Cast in onAttach, so the host activity must be a SherlockFragmentActivity; used as the
	 * context for the action bar and for starting activities.
	 */
	private SherlockFragmentActivity mCtx;
	/**
	 * The hosted page; null until the first showPage and again after onDestroyView, which makes
	 * the next showPage always add a fresh page.
	 */
	private SherlockFragment currentFragment;
	private TextView convTab, contactTab, searchView;

	public static MsgMainFragment newInstance() {
		return new MsgMainFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_msg_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before onResume builds the tabs, so updateTabs returns early here and the highlight
		// is set later by initActionBar.
		showPage(loadType);
		// Resets right after use so that later openings start on the conversation page.
		loadType = 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		initActionBar();
		// Covers loadType being set to 2 while this fragment's view still exists, where
		// onActivityCreated does not run again.
		if (loadType == 2) {
			showPage(2);
			loadType = 1;
		}
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// 切换到其他菜单时移除当前页；界面关闭或重建时由 FragmentManager 自己处理
		if (currentFragment != null && isRemoving()) {
			getFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
		}
		// Cleared on every view destruction, so a recreated view never treats an old page as
		// already shown.
		currentFragment = null;
		super.onDestroyView();
	}

	/**
	 * Returns null before the first page is shown or after the view is destroyed.
	 */
	public SherlockFragment getCurrentFragment() {
		return currentFragment;
	}

	/** 在消息菜单上再点一次消息：回到会话列表 */
	@Subscribe
	public void onReloadConv(ReloadConvFragmentEvent event) {
		showPage(1);
	}

	private void showPage(int type) {
		// Nothing is shown without the layout, because the page goes into its container.
		if (getView() == null) {
			return;
		}
		boolean contacts = type == 2;
		// Nothing changes if the requested kind is already shown: with type 2 and a
		// ContactsFragmentTeacher present, both sides are true and the call returns.
		if (currentFragment != null && (currentFragment instanceof ContactsFragmentTeacher) == contacts) {
			return;
		}
		currentFragment = contacts ? ContactsFragmentTeacher.newInstance() : ConversationFragment.newInstance();
		// commitAllowingStateLoss does not throw if the activity state has already been saved; the
		// page change may then be lost when the activity is restored.
		getFragmentManager().beginTransaction().replace(R.id.msg_main_content, currentFragment)
				.commitAllowingStateLoss();
		updateTabs();
	}

	private void initActionBar() {
		// A new bar is inflated on each resume, so the tab fields are rebound to the newest views
		// every time.
		View bar = LayoutInflater.from(mCtx).inflate(R.layout.actionbar_msg_main, null);
		convTab = (TextView) bar.findViewById(R.id.msg_main_conv_tab);
		contactTab = (TextView) bar.findViewById(R.id.msg_main_contact_tab);
		searchView = (TextView) bar.findViewById(R.id.msg_main_search);
		convTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(1);
			}
		});
		contactTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPage(2);
			}
		});
		searchView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(mCtx, MsgContactsSearchActivity.class));
			}
		});
		bar.findViewById(R.id.msg_main_group_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(mCtx, GroupMessageActivity.class));
			}
		});
		CommonActionBar.getInstance().setActionBar(mCtx, bar,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
		updateTabs();
	}

	private void updateTabs() {
		// The tabs exist only after initActionBar has run; updateTabs is called again at the end
		// of initActionBar.
		if (convTab == null) {
			return;
		}
		// A null page counts as the conversation page.
		boolean contacts = currentFragment instanceof ContactsFragmentTeacher;
		convTab.setSelected(!contacts);
		contactTab.setSelected(contacts);
		// 会话页有自己的搜索栏，通讯录页的搜索找好友、群和联系人
		searchView.setVisibility(contacts ? View.VISIBLE : View.INVISIBLE);
	}
}
