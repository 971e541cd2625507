/*
 * Lists the apps that have an update, read from the UpdateApp table, and lets the user update each
 * one. readUpdateApps() refills dataList, which the inner adapter reads directly, and toggles the
 * empty message. It runs on create, whenever the window regains focus, and after an install
 * reports success, so a row leaves the list once the table no longer holds it.
 */
package com.minonix.iportal.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 可更新的应用：MainActivity / AppFragment 存入 UpdateApp 表的行。点“更新”经 AppOperationUtil
 * 下载并替换本地应用，成功后该行被删除；安装完成、界面重新获得焦点时重读列表。
 */
public class AppUpdateActivity extends BaseActivity {

	/**
	 * Owned by the activity and read by UpdateAdapter; only readUpdateApps() changes it.
	 */
	private List<UpdateApp> dataList = new ArrayList<UpdateApp>();
	private UpdateAdapter adapter;
	private TextView emptyView;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);
		initActionBar();
		emptyView = (TextView) findViewById(R.id.app_update_empty);
		ListView listView = (ListView) findViewById(R.id.app_update_listview);
		adapter = new UpdateAdapter();
		listView.setAdapter(adapter);
		readUpdateApps();
	}

	private void readUpdateApps() {
		dataList.clear();
		try {
			dataList.addAll(DBHelper.getInstance(this).getUpdateAppDao().queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		emptyView.setVisibility(dataList.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns, for example, when a dialog or another screen over this one closes.
		// Re-reading then picks up table changes made in the meantime.
		if (hasFocus) {
			readUpdateApps();
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("应用更新", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/**
	 * A non-static inner adapter: it reads the activity's dataList and progressDialog rather than
	 * holding its own copies.
	 */
	private class UpdateAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(AppUpdateActivity.this);
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg)
				.cacheInMemory(true).cacheOnDisk(true).build();

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return dataList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses the general app row layout. Every field, including the button, is rebound
				// for each position, so recycled rows carry nothing over.
				convertView = inflater.inflate(R.layout.item_apps_listview_normal, parent, false);
			}
			final UpdateApp app = dataList.get(position);
			ImageUtil.showNetWorkRoundImage(app.getIconUrl(),
					(ImageView) convertView.findViewById(R.id.item_app_icon_img), options);
			((TextView) convertView.findViewById(R.id.item_app_name_text)).setText(app.getName());
			((TextView) convertView.findViewById(R.id.item_app_install_count_text)).setText("版本 " + app.getVersion());
			((TextView) convertView.findViewById(R.id.item_app_size_text)).setText(app.getAppSize());
			((TextView) convertView.findViewById(R.id.item_app_description_text)).setText(app.getNewFunction());
			TextView button = (TextView) convertView.findViewById(R.id.item_app_open_install);
			// The shared row's action button is relabelled as an update button on every row.
			button.setText("更新");
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap gets an operation from AppOperationUtil.getInstance with the
					// activity's progressDialog field and false. It registers a listener that
					// re-reads the table after a successful install, then starts updateApp for
					// this row's app.
					AppOperationUtil.getInstance(AppUpdateActivity.this, progressDialog, false)
							.setInstallSuccessListener(new InstallListener() {
								@Override
								public void onInstallSuccess() {
									readUpdateApps();
								}
							}).updateApp(app);
				}
			});
			return convertView;
		}
	}
}
