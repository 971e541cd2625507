/*
 * Backs the home app grid with a caller-owned MicroApp list. The delete mode is the static
 * SeuMobileAppliaction.indexAppEdit flag, so every reader of it switches together. Taps on a
 * delete mark go to IndexAdapter.delAppClickListener. Badge counts are fetched asynchronously
 * through TransactionCount and written only if the row still shows the same app.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.service.common.CallBack;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.view.BadgeView;

import java.util.List;

/**
 * 首页应用格子。最后一项是“添加”格（isLast，图标串是 drawable 的资源号）。
 * 编辑状态（SeuMobileAppliaction.indexAppEdit）下应用右上角显示删除标记，点它由 IndexAdapter 确认并卸载；
 * 平时右上角显示应用的待办数。
 */
public class IndexAppAdapter extends BaseAdapter {

	private Context mCtx;
	private List<MicroApp> dataList;
	private IndexAdapter indexAdapter;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public IndexAppAdapter(Context ctx, List<MicroApp> dataList, IndexAdapter indexAdapter) {
		this.mCtx = ctx;
		this.dataList = dataList;
		this.indexAdapter = indexAdapter;
		this.inflater = LayoutInflater.from(ctx);
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true).build();
	}

	public List<MicroApp> getDataList() {
		return dataList;
	}

	/** 进入（true）或退出（false）删除状态 */
	public void notifyDataDel(boolean del) {
		// The flag is static, so setting it also changes what any other code reading indexAppEdit
		// sees, not just this grid.
		SeuMobileAppliaction.indexAppEdit = del;
		notifyDataSetChanged();
	}

	/** 拖动排序：from 位置的应用移到 to 位置，“添加”格始终在最后 */
	public void reorder(int from, int to) {
		// Equal, out-of-range or add-cell positions are ignored. For example, with four apps and
		// the add cell at index 4, reorder(1, 4) does nothing while reorder(3, 0) moves the fourth
		// app to the front.
		if (from == to || from >= dataList.size() || to >= dataList.size()
				|| dataList.get(from).isLast() || dataList.get(to).isLast()) {
			return;
		}
		MicroApp app = dataList.remove(from);
		dataList.add(to, app);
		notifyDataSetChanged();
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

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_index_app, parent, false);
			holder = new Holder();
			holder.icon = (ImageView) convertView.findViewById(R.id.index_app_icon);
			holder.name = (TextView) convertView.findViewById(R.id.index_app_name);
			holder.del = (ImageView) convertView.findViewById(R.id.del_signal_app);
			holder.count = (BadgeView) convertView.findViewById(R.id.index_app_count);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final MicroApp app = dataList.get(position);
		// The row is tagged with its current app before the async count request, so the callback
		// can tell whether the row was reused; the badge is hidden first so a reused row never
		// shows the old count.
		holder.count.setTag(app);
		holder.count.setVisibility(View.GONE);
		if (app.isLast()) {
			// For the add cell the icon string holds a drawable resource id as decimal text, as
			// IndexNoCardFragment builds it; a non-numeric string would throw
			// NumberFormatException here.
			holder.icon.setImageResource(Integer.parseInt(app.getIconUrl()));
			holder.name.setText("添加");
			holder.del.setVisibility(View.GONE);
			return convertView;
		}
		ImageUtil.showNetWorkRoundImage(app.getIconUrl(), holder.icon, options);
		holder.name.setText(app.getName());
		holder.del.setVisibility(SeuMobileAppliaction.indexAppEdit ? View.VISIBLE : View.GONE);
		// 用触摸而不用点击：DragSortGridView 会把该标记的点击事件改接到 onEditAction
		holder.del.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && v.getVisibility() == View.VISIBLE) {
					indexAdapter.delAppClickListener(app);
				}
				// Returning true consumes every touch on the mark, so none reaches the grid;
				// deletion fires only on ACTION_UP and only while the mark is visible.
				return true;
			}
		});
		// Counts are requested only outside edit mode, so badges stay hidden while delete marks
		// show.
		if (!SeuMobileAppliaction.indexAppEdit) {
			TransactionCount.getInstance(mCtx).getNoticeCount(app, new CallBack.ValueResultCallBack<Integer>() {
				@Override
				public void onResult(Integer result) {
					// 视图可能已被其他应用复用
					if (holder.count.getTag() == app && result != null && result > 0) {
						// Counts above 99 are capped, e.g. 7 shows "7" and 150 shows "99+"; null
						// or zero leaves the badge hidden.
						holder.count.setText(result < 100 ? result + "" : "99+");
						holder.count.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		return convertView;
	}

	private static class Holder {
		ImageView icon;
		TextView name;
		ImageView del;
		BadgeView count;
	}
}
