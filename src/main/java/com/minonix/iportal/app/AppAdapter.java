/*
 * Backs the "my apps" grid over a caller-owned MicroApp list. Delete mode is a per-adapter flag
 * switched by notifyDataDel. reorder moves an entry within the list, and removeItem hands the app
 * to AppFragment. Unlike the home grid, the add cell's icon is loaded through the image loader as
 * a drawable URI.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * “我的应用”格子。最后一格是“添加应用”（isLast，图标串是 drawable 的资源号）；
 * 删除状态下其余格子右上角显示删除标记，点它由 AppFragment 确认并卸载。
 */
public class AppAdapter extends BaseAdapter {

	private List<MicroApp> dataList;
	private AppFragment fragment;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	/**
	 * Local to this adapter, unlike the static home-grid flag, so each new adapter starts out of
	 * delete mode.
	 */
	private boolean delState = false;

	public AppAdapter(Context ctx, List<MicroApp> dataList, AppFragment fragment) {
		this.dataList = dataList;
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(ctx);
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** 进入（true）或退出（false）删除状态 */
	public void notifyDataDel(boolean del) {
		delState = del;
		notifyDataSetChanged();
	}

	public boolean getDelImageSate() {
		return delState;
	}

	/** 拖动排序：from 位置的应用移到 to 位置，“添加应用”格始终在最后 */
	public void reorder(int from, int to) {
		// Equal, out-of-range or add-cell positions are ignored, e.g. with three apps and the add
		// cell at index 3, reorder(0, 3) does nothing and reorder(2, 0) moves the third app to the
		// front.
		if (from == to || from >= dataList.size() || to >= dataList.size()
				|| dataList.get(from).isLast() || dataList.get(to).isLast()) {
			return;
		}
		MicroApp app = dataList.remove(from);
		dataList.add(to, app);
		notifyDataSetChanged();
	}

	/** 点了删除标记：请 AppFragment 确认后卸载该应用 */
	public void removeItem(int position) {
		// Out-of-range positions are ignored, so a stale position after the list has shrunk does
		// nothing.
		if (position >= 0 && position < dataList.size()) {
			fragment.delAppFormMicroApp(dataList.get(position));
		}
	}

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
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_app_grid, parent, false);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.item_app_grid_icon);
			holder.name = (TextView) convertView.findViewById(R.id.item_app_grid_name);
			holder.del = convertView.findViewById(R.id.del_signal_app);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		MicroApp app = dataList.get(position);
		if (app.isLast()) {
			ImageUtil.showNetWorkRoundImage("drawable://" + app.getIconUrl(), holder.icon, options);
			holder.name.setText("添加应用");
			holder.del.setVisibility(View.GONE);
		} else {
			ImageUtil.showNetWorkRoundImage(app.getIconUrl(), holder.icon, options);
			holder.name.setText(app.getName());
			// Set on every bind because holders are recycled; the delete mark shows only on real
			// apps and only in delete state.
			holder.del.setVisibility(delState ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	private static class Holder {
		ImageView icon;
		TextView name;
		View del;
	}
}
