/*
 * Binds a list of AppCategory entries to grid cells, each showing the category icon loaded from
 * its URL and the category name.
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
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * 应用商店的分类格子：分类图标和名称
 */
public class AppCategoryAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so a caller that changes this list must call
	 * notifyDataSetChanged for the grid to follow.
	 */
	private List<AppCategory> dataList;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public AppCategoryAdapter(Context ctx, List<AppCategory> dataList) {
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(ctx);
		// One options object serves every cell. The app_icon_bg drawable stands in while an icon
		// loads and when it fails, and loaded icons are cached in memory and on disk.
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true).build();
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
		// The row id is the category's own id rather than its position.
		return dataList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A cell is inflated only when there is no recycled view. A recycled one has both icon
			// and name rebound below, so nothing from its previous row survives.
			convertView = inflater.inflate(R.layout.item_app_category, parent, false);
		}
		AppCategory category = dataList.get(position);
		ImageUtil.showNetWorkRoundImage(category.getIconUrl(),
				(ImageView) convertView.findViewById(R.id.item_app_category_icon), options);
		((TextView) convertView.findViewById(R.id.item_app_category_name)).setText(category.getName());
		return convertView;
	}
}
