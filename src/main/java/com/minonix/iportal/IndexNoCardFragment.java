/*
 * Builds a one-entry card list whose only card is the app grid with id 3, and fills IndexAdapter's
 * static apps list from installed MicroApp rows. loadAppData rebuilds that list on view creation,
 * on every resume and on return from request 3008. onResume also redraws the action bar with the
 * current user's head. The host must be MainActivity.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 不用卡片的首页（Urls.IndexCardType 为 0）：只有已安装应用的格子，由 IndexAdapter 的应用卡片显示，
 * 拖动排序、删除、打开、添加都与卡片首页相同。动作栏左侧是当前用户头像（进入“我的”），右侧是反馈。
 */
public class IndexNoCardFragment extends BaseFragment {

	private MainActivity mCtx;
	private IndexAdapter adapter;
	private List<Component> components = new ArrayList<Component>();

	public static IndexNoCardFragment newInstance() {
		return new IndexNoCardFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if any other activity hosts this fragment.
		mCtx = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets the shared edit flag, so the grid always starts out of delete mode when the view
		// is created.
		SeuMobileAppliaction.indexAppEdit = false;
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		XListView listView = (XListView) view.findViewById(R.id.components_index);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);
		// 应用格子即编号 3 的内置卡片；缓存的卡片视图还挂在上一次的列表上，不能复用
		Component appCard = new Component();
		appCard.setId(3L);
		appCard.setType(1);
		appCard.setName("应用导航");
		components.clear();
		components.add(appCard);
		IndexAdapter.viewCache.clear();
		adapter = new IndexAdapter(this, mCtx, components, DBHelper.getInstance(mCtx));
		// Loaded before setAdapter, so the first layout already has the apps plus the add cell.
		loadAppData();
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		initActionBar();
		loadAppData();
		// Reloading from the database on every resume picks up installs and removals made on other
		// screens.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only redraws the list; it changes no state itself.
	 */
	public void setDelImageState() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code goes straight to super without reloading, and the result code is
		// ignored for 3008.
		if (requestCode == 3008) {
			loadAppData();
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 已安装应用按 sort 排列，最后是“添加”格 */
	private void loadAppData() {
		// apps is a static list on IndexAdapter, shared by every instance; it is cleared first so
		// repeated loads never duplicate entries.
		IndexAdapter.apps.clear();
		try {
			QueryBuilder<MicroApp, Long> builder = DBHelper.getInstance(mCtx).getMicroAppDao().queryBuilder();
			// Only rows with state 1 are shown, in ascending sort order; a query failure is
			// printed and leaves just the add cell.
			builder.where().eq("state", 1);
			builder.orderBy("sort", true);
			IndexAdapter.apps.addAll(builder.query());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The add cell is always appended last, which is where the reorder guards expect it; its
		// iconUrl is the drawable id as decimal text, parsed back by IndexAppAdapter.
		MicroApp add = new MicroApp();
		add.setLast(true);
		add.setType(5);
		add.setDownload(true);
		add.setIconUrl(String.valueOf(R.drawable.index_app_add));
		IndexAdapter.apps.add(add);
	}

	private void initActionBar() {
		// "1".equals is null-safe, so a missing sudy_version preference gives false.
		String sudyVersion = PreferenceUtil.getInstance(mCtx).queryPersistSysString("sudy_version");
		CommonActionBar.getInstance().setActionBar(mCtx, R.layout.actionbar_index,
				mCtx.getResources().getDrawable(R.drawable.app_bg), R.id.title_actionbar_icon_index,
				R.drawable.school_icon, R.id.left_actionbar_icon_index_top, "1".equals(sudyVersion),
				R.id.left_actionbar_index, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(mCtx, MyMainActivity.class));
					}
				}, R.id.right_actionbar_index, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Feedback requires a login: anonymous users get the login screen with
						// request code 5004 instead.
						if (!MainActivity.isLogin) {
							SeuMobileUtil.startLoginActivityForResult(mCtx, 5004);
						} else {
							startActivity(new Intent(mCtx, UserFeedBackActivity.class));
						}
					}
				});
		ImageView headView = (ImageView) mCtx.findViewById(R.id.left_actionbar_icon_index);
		User user = SeuMobileUtil.getCurrentUser();
		// With no current user the default head image is shown.
		if (user != null) {
			ShowHeadUtil.getInstance(mCtx).showIndexHead(user, headView);
		} else {
			headView.setImageResource(R.drawable.home_head_default);
		}
	}
}
