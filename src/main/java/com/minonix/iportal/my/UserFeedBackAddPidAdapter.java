/*
 * Feeds the feedback grid, drawing each entry of the activity's shared dataList as a square
 * thumbnail. The list is held by reference, not copied, so changes made by the activity appear
 * after notifyDataSetChanged. Each cell's side is a quarter of the screen width left after a 64dp
 * margin. Images are loaded through ImageLoader from a drawable, an http URL or a local file,
 * depending on the entry.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

public class UserFeedBackAddPidAdapter extends BaseAdapter {

	private DisplayImageOptions options;
	private LayoutInflater inflater;
	private int cellWidth;
	private List<PublishArticleCreatePhoto> dataList;

	public UserFeedBackAddPidAdapter(Context mCtx, List<PublishArticleCreatePhoto> dataList, DisplayImageOptions options) {
		this.options = options;
		this.inflater = LayoutInflater.from(mCtx);
		this.dataList = dataList;

		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		int rightAndLeftMargin = UICommonUtil.dp2px(mCtx, 64);
		// With a 1080-pixel-wide screen, where 64dp comes to 192 pixels, each cell is (1080 − 192)
		// / 4 = 222 pixels square.
		cellWidth = (dm.widthPixels - rightAndLeftMargin) / 4;
	}

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the photo's own id rather than its position.
		return this.dataList.get(position).getId();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View covertView, ViewGroup arg2) {
		View view = null;
		AppItemHolder holder = null;
		PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);
		// Recycled views carry their holder as a tag, set below on each call.
		if (covertView == null) {
			holder = new AppItemHolder();
			view = this.inflater.inflate(R.layout.item_app_feedback_add_pic, null);
			holder.imageView = (ImageView) view.findViewById(R.id.item_icon_app_feedback_add_pic);
		} else {
			view = covertView;
			holder = (AppItemHolder) view.getTag();
		}

		// 最后一项为加号图片时按资源id加载
		if (position == this.getCount() - 1 && dataList.get(position).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))) {
			ImageLoader.getInstance().displayImage("drawable://" + item.getThumbUrl(), holder.imageView, options);
		} else {
			if (item.getThumbUrl().startsWith("http://")) {
				ImageLoader.getInstance().displayImage(item.getThumbUrl(), holder.imageView, options);
			} else {
				ImageLoader.getInstance().displayImage("file://" + item.getThumbUrl(), holder.imageView, options);
			}
		}

		// Width and height are reset on every call, so recycled views stay square at the computed
		// cell size.
		ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
		layoutParams.height = cellWidth;
		layoutParams.width = cellWidth;
		holder.imageView.setLayoutParams(layoutParams);

		view.setTag(holder);

		return view;
	}

	/**
	 * Replaces the list without notifying the grid; the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setDataList(List<PublishArticleCreatePhoto> data) {
		this.dataList = data;
	}

	class AppItemHolder {
		public ImageView imageView;
	}

}
