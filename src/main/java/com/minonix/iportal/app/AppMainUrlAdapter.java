/*
 * Shows a horizontal strip of screenshots, one ImageView per URL, built in code rather than
 * inflated from a layout. Display options come from the caller, so placeholders and caching are
 * set there.
 */
package com.minonix.iportal.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 应用详情中横向排列的应用截图，每个地址一张。
 */
public class AppMainUrlAdapter extends BaseAdapter {

	private Context mCtx;
	private List<String> urls;
	private DisplayImageOptions options;

	public AppMainUrlAdapter(Context ctx, List<String> urls, DisplayImageOptions options) {
		this.mCtx = ctx;
		this.urls = urls;
		this.options = options;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// URLs carry no id, so the position serves as one.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A recycled view is reused only if it is an ImageView; anything else is ignored and a new
		// image view is created.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			// Sizes are given in dp and converted with the screen density. At density 2.0 the
			// width is 240 px and the padding is 8 px on each side.
			float density = mCtx.getResources().getDisplayMetrics().density;
			imageView = new ImageView(mCtx);
			// 截图为竖屏比例：宽 120dp，高随列表
			imageView.setLayoutParams(new ViewGroup.LayoutParams((int) (120 * density),
					ViewGroup.LayoutParams.MATCH_PARENT));
			int pad = (int) (4 * density);
			imageView.setPadding(pad, pad, pad, pad);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		// Each URL is trimmed before loading, so surrounding spaces in the source list do not
		// reach the loader.
		ImageLoader.getInstance().displayImage(urls.get(position).trim(), imageView, options);
		return imageView;
	}
}
