/*
 * Feeds the recommended-app banner pager. Each page is an ImageView created on demand that shows
 * the app's pushShowUrl image, and tapping it opens that app's detail screen. The ImageView itself
 * is the page key, which is why isViewFromObject compares by identity and destroyItem removes that
 * same object from the container.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.RecommendApp;

import java.util.List;

/**
 * 应用列表顶部的推荐横幅：每页一张 pushShowUrl 图片，点击进入该应用的详情（请求码 3022）
 */
public class AppViewPagerAdapter extends PagerAdapter {

	/**
	 * An Activity rather than a plain Context, because clicks call startActivityForResult on it.
	 */
	private Activity mCtx;
	private List<RecommendApp> rapps;
	private DisplayImageOptions options;

	public AppViewPagerAdapter(Activity ctx, List<RecommendApp> rapps) {
		this.mCtx = ctx;
		this.rapps = rapps;
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return rapps.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final RecommendApp rapp = rapps.get(position);
		ImageView imageView = new ImageView(mCtx);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The app name becomes the content description, which gives the image a spoken label.
		imageView.setContentDescription(rapp.getName());
		ImageLoader.getInstance().displayImage(rapp.getPushShowUrl(), imageView, options);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, AppDetailActivity.class);
				intent.putExtra(AppDetailActivity.AppId, rapp.getId());
				intent.putExtra(AppDetailActivity.AppName, rapp.getName());
				// The result goes back to the hosting activity under request code 3022.
				mCtx.startActivityForResult(intent, 3022);
			}
		});
		// The page is attached to the container here and detached in destroyItem; the pager relies
		// on both steps.
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
