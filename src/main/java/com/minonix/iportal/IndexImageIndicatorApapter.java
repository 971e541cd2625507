/*
 * Pager adapter over a caller-owned list of HomePageArticle. Each page is inflated fresh and shows
 * the article image through ImageLoader, with an optional title. A tap opens the article link in
 * HtmlAppActivity. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds
 * every page from the current list.
 */
package com.minonix.iportal;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.homepage.HomePageArticle;

import java.util.List;

/**
 * 首页轮播图：每页一篇首页文章的图片（及标题），点击在网页容器中打开文章链接。
 */
public class IndexImageIndicatorApapter extends PagerAdapter {

	private Context mCtx;
	private List<HomePageArticle> articles;
	private DisplayImageOptions options;

	private IndexImageIndicatorApapter(Context ctx, List<HomePageArticle> articles) {
		this.mCtx = ctx;
		this.articles = articles;
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.imgload_news)
				.showImageOnFail(R.drawable.imgload_news).cacheInMemory(true).cacheOnDisk(true).build();
	}

	/** 每次返回一个新的适配器，绑定到调用方当前的轮播列表 */
	public static IndexImageIndicatorApapter getInstance(Context ctx, List<HomePageArticle> articles) {
		return new IndexImageIndicatorApapter(ctx, articles);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager can be given this adapter before any
		// articles exist.
		return articles == null ? 0 : articles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes ViewPager drop and recreate every live page on notifyDataSetChanged,
		// so edits to the list never leave stale pages, at the cost of re-inflating them.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final HomePageArticle article = articles.get(position);
		View page = LayoutInflater.from(mCtx).inflate(R.layout.item_index_image, container, false);
		ImageLoader.getInstance().displayImage(article.getIconUrl(),
				(ImageView) page.findViewById(R.id.index_image), options);
		TextView titleView = (TextView) page.findViewById(R.id.index_image_title);
		titleView.setText(article.getTitle());
		// The title is always set, but it shows only when the article asks for it.
		titleView.setVisibility(article.isDisplayTitle() ? View.VISIBLE : View.GONE);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openArticle(article);
			}
		});
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private void openArticle(HomePageArticle article) {
		String url = article.getArticleUrl();
		// Articles with a null or empty link do nothing on tap.
		if (url == null || url.length() == 0) {
			return;
		}
		Intent intent = new Intent(mCtx, HtmlAppActivity.class);
		intent.putExtra(HtmlAppActivity.AppUrl, url);
		intent.putExtra(HtmlAppActivity.AppName, article.getTitle());
		intent.putExtra(HtmlAppActivity.Title, article.getTitle());
		// The intent carries no FLAG_ACTIVITY_NEW_TASK, so mCtx has to be an Activity context for
		// this call to succeed.
		mCtx.startActivity(intent);
	}
}
