/*
 * Lists home-page cards from the Component table with a show box and a move-up button. Each change
 * is written straight to the database and sets the NEED_REFRESH_INDEX flag so the home page
 * reloads. loadData rebuilds the list, with shown cards first in sort order. It filters out cards
 * that the home page would also hide. setShown and moveUp both depend on this shown-first order
 * and on comDao being set by loadData.
 */
package com.minonix.iportal.componment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页卡片设置：勾选决定卡片是否显示（state 1/0），“上移”调整显示顺序（sort）。
 * 从首页“添加”进入（fromActivity=IndexFragment）时只列出未显示的卡片。
 * 可设置的卡片与首页相同：内置卡片，以及应用已安装（未登录时为免登录应用）的应用卡片。
 */
public class ComponmentConfigActivity extends BaseActivity {

	/**
	 * True when opened from the home page. Only hidden cards are listed, and moving is disabled.
	 */
	private boolean addMode;
	private List<Component> data = new ArrayList<Component>();
	/**
	 * Reads the data list directly, so any change to data needs notifyDataSetChanged.
	 */
	private ConfigAdapter adapter = new ConfigAdapter();
	/**
	 * Assigned in loadData, which onCreate calls before any click can reach setShown or moveUp.
	 */
	private Dao<Component, Long> comDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addMode = "IndexFragment".equals(getIntent().getStringExtra("fromActivity"));
		setContentView(R.layout.activity_componment_config);
		initActionBar(addMode ? "添加卡片" : "卡片管理");
		ListView listView = (ListView) findViewById(R.id.componment_list);
		TextView emptyView = (TextView) findViewById(R.id.componment_empty);
		emptyView.setText(addMode ? "没有可添加的卡片" : "暂无卡片");
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);
		loadData();
	}

	private void initActionBar(String title) {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(title, 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/** 显示的卡片在前（按 sort），未显示的在后 */
	private void loadData() {
		data.clear();
		try {
			comDao = DBHelper.getInstance(this).getComponentDao();
			Dao<MicroApp, Long> appDao = DBHelper.getInstance(this).getMicroAppDao();
			QueryBuilder<Component, Long> builder = comDao.queryBuilder();
			if (addMode) {
				// In add mode only cards with state 0 are fetched, so a card leaves the list as
				// soon as it is shown.
				builder.where().eq("state", 0);
			}
			// State descending puts shown cards (1) before hidden ones (0), each group by
			// ascending sort.
			builder.orderBy("state", false).orderBy("sort", true);
			for (Component c : builder.query()) {
				// Card id 2 is skipped whenever Urls.NeedMsg is 0.
				if (Urls.NeedMsg == 0 && c.getId() == 2) {
					continue;
				}
				// A card with an appId needs a MicroApp whose orginAppId matches. When not logged
				// in, only apps with authType 2, 3 or 5 are kept.
				if (c.getAppId() != 0) {
					MicroApp app = appDao.queryBuilder().where().eq("orginAppId", c.getAppId()).queryForFirst();
					if (app == null || (!MainActivity.isLogin && app.getAuthType() != 2 && app.getAuthType() != 3
							&& app.getAuthType() != 5)) {
						continue;
					}
				}
				data.add(c);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	private void setShown(Component c, boolean show) {
		try {
			// Set only in memory here; the database still holds the old state until update below.
			c.setState(show ? 1 : 0);
			if (show) {
				// 新显示的卡片排在最后，首页大图固定在第一位
				Component last = comDao.queryBuilder().orderBy("sort", false).where().eq("state", 1).queryForFirst();
				// For example, if shown sorts are 0, 1 and 2, the new card gets 3, or 0 if none
				// are shown. Card id 1 always gets -2 so it sorts before every other card. Hiding
				// a card keeps its old sort.
				c.setSort(c.getId() == 1 ? -2 : (last == null ? 0 : last.getSort() + 1));
			}
			comDao.update(c);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Set even when the update failed, so the home page reloads either way.
		PreferenceUtil.getInstance(this).savePersistSys("NEED_REFRESH_INDEX", true);
		if (addMode) {
			Toast.makeText(this, "已添加到首页", Toast.LENGTH_SHORT).show();
		}
		// Reloading re-sorts the list; in add mode the card just shown drops out of it.
		loadData();
	}

	/** 与上一张显示的卡片交换位置，再按列表顺序重写所有显示卡片的 sort */
	private void moveUp(int position) {
		// Removes the card and inserts it one place earlier. For example, [A, B, C] with position
		// 2 becomes [A, C, B].
		data.add(position - 1, data.remove(position));
		try {
			// Stops at the first hidden card, relying on shown cards coming first. Each shown
			// card's sort becomes its list index, so [id 1, X, Y] gives -2, 1, 2.
			for (int i = 0; i < data.size() && data.get(i).getState() == 1; i++) {
				Component c = data.get(i);
				c.setSort(c.getId() == 1 ? -2 : i);
				comDao.update(c);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		PreferenceUtil.getInstance(this).savePersistSys("NEED_REFRESH_INDEX", true);
		// No reload is needed, because the list is already in its new order.
		adapter.notifyDataSetChanged();
	}

	private class ConfigAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_componment_config, parent, false);
			}
			final Component c = data.get(position);
			((TextView) convertView.findViewById(R.id.componment_name)).setText(c.getName());
			// A new listener is set on every bind because rows are recycled. isChecked() is read
			// after the click has already toggled the box.
			final CheckBox showView = (CheckBox) convertView.findViewById(R.id.componment_show);
			showView.setChecked(c.getState() == 1);
			showView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setShown(c, showView.isChecked());
				}
			});
			View upView = convertView.findViewById(R.id.componment_up);
			Component prev = position > 0 ? data.get(position - 1) : null;
			// Moving is allowed only between two shown cards, never in add mode. Card id 1 neither
			// moves nor lets another card move above it.
			boolean canUp = !addMode && c.getState() == 1 && c.getId() != 1 && prev != null
					&& prev.getState() == 1 && prev.getId() != 1;
			// INVISIBLE rather than GONE keeps rows aligned whether or not the button shows.
			upView.setVisibility(canUp ? View.VISIBLE : View.INVISIBLE);
			upView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the position captured at bind time. moveUp refreshes the adapter, so
					// rows are rebound with current positions before the next tap.
					moveUp(position);
				}
			});
			return convertView;
		}
	}
}
