/*
 * Renders a column's content list in which each ColumnArticleItem becomes one of three sections
 * sharing a single row layout. Type 0 is a sub-column name, type 1 is an article, and type 2 is a
 * horizontal strip of pinned picture articles. getView shows the section for the type, hides the
 * other two, and binds it. The strip is built from a JSON string, and each picture opens
 * ArticleDetailNoExtraActivity with the siteId given at construction. Images load through the
 * shared ImageLoader with the caller's options.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栏目文章列表：下级栏目、文章（首图、标题、来源、时间、评论数），以及置顶图片文章的横向图片条，
 * 点击置顶图片打开该文章。
 */
public class TempNewsMainAdapter extends BaseAdapter {

	private Context mCtx;
	private List<ColumnArticleItem> data;
	private DisplayImageOptions options;
	private LayoutInflater inflater;
	/**
	 * Passed to every picture's detail screen as its siteId.
	 */
	private long siteId;

	/** columnId 为所显示的栏目，列表项自身已带各自的数据，不再另用。 */
	public TempNewsMainAdapter(Context ctx, List<ColumnArticleItem> data, DisplayImageOptions options, long siteId,
			long columnId) {
		this.mCtx = ctx;
		this.data = data;
		this.options = options;
		this.siteId = siteId;
		this.inflater = LayoutInflater.from(ctx);
	}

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
		// Positions serve as ids, because items carry no id the adapter uses.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A new row is inflated and its views are cached in a Holder. A recycled row reuses the
		// Holder stored in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_temp_news, null);
			holder = new Holder();
			holder.columnView = (TextView) convertView.findViewById(R.id.news_column_name);
			holder.articleLayout = convertView.findViewById(R.id.news_article_layout);
			holder.iconView = (ImageView) convertView.findViewById(R.id.news_article_icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.news_article_title);
			holder.infoView = (TextView) convertView.findViewById(R.id.news_article_info);
			holder.topScroll = convertView.findViewById(R.id.news_top_scroll);
			holder.topLayout = (LinearLayout) convertView.findViewById(R.id.news_top_layout);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ColumnArticleItem item = data.get(position);
		// All three visibilities are set on every bind, because a recycled row may have shown
		// another kind of section.
		holder.columnView.setVisibility(item.getType() == 0 ? View.VISIBLE : View.GONE);
		holder.articleLayout.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);
		holder.topScroll.setVisibility(item.getType() == 2 ? View.VISIBLE : View.GONE);
		if (item.getType() == 0) {
			holder.columnView.setText(item.getName());
		} else if (item.getType() == 1) {
			bindArticle(holder, item.getArticle());
		} else {
			bindTop(holder.topLayout, item.getTopArticles());
		}
		return convertView;
	}

	private void bindArticle(Holder holder, Article a) {
		holder.titleView.setText(a.isSpecialTopic() ? "[专题]" + a.getTitle() : a.getTitle());
		StringBuilder info = new StringBuilder();
		if (a.getFrom() != null && a.getFrom().length() > 0) {
			info.append(a.getFrom()).append("  ");
		}
		// Example: source "X" with 3 comments gives "X  <time>  3评论". A null or empty source drops
		// its part along with the two spaces after it.
		info.append(formatTime(a)).append("  ").append(a.getCommentCount()).append("评论");
		holder.infoView.setText(info.toString());
		// Only the first icon URL is shown. The icon is hidden when there are none, so a recycled
		// row does not show the previous icon.
		if (a.getIconUrlList().size() > 0) {
			holder.iconView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(a.getIconUrlList().get(0), holder.iconView, options);
		} else {
			holder.iconView.setVisibility(View.GONE);
		}
	}

	private String formatTime(Article a) {
		try {
			// A null or bad pattern makes the SimpleDateFormat constructor throw a
			// RuntimeException, which the catch below handles.
			return new SimpleDateFormat(a.getDateFormat()).format(new Date(a.getPublishTimestamp()));
		} catch (RuntimeException e) {
			// 没有或无效的日期格式
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(a.getPublishTimestamp()));
		}
	}

	private void bindTop(LinearLayout topLayout, String topArticles) {
		// The strip is cleared first, because a recycled row still holds the previous strip's
		// pictures.
		topLayout.removeAllViews();
		JSONArray pics;
		try {
			pics = new JSONArray(topArticles);
		} catch (JSONException e) {
			// An unparsable string leaves the strip empty.
			return;
		}
		for (int i = 0; i < pics.length(); i++) {
			final JSONObject pic = pics.optJSONObject(i);
			// Entries that are not JSON objects are skipped.
			if (pic == null) {
				continue;
			}
			View v = inflater.inflate(R.layout.item_temp_news_top, topLayout, false);
			((TextView) v.findViewById(R.id.news_top_title)).setText(pic.optString("title"));
			ImageLoader.getInstance().displayImage(pic.optString("picUrl"),
					(ImageView) v.findViewById(R.id.news_top_image), options);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mCtx, ArticleDetailNoExtraActivity.class);
					intent.putExtra("articleId", pic.optLong("id"));
					intent.putExtra("siteId", siteId);
					intent.putExtra("articleUrl", pic.optString("articleUrl"));
					intent.putExtra("articleTitle", pic.optString("title"));
					intent.putExtra("commentNeedConfirm", pic.optInt("isNeedConfirm", 0));
					intent.putExtra("commentState", pic.optInt("commentState", 0));
					mCtx.startActivity(intent);
				}
			});
			topLayout.addView(v);
		}
	}

	class Holder {
		TextView columnView;
		View articleLayout;
		ImageView iconView;
		TextView titleView;
		TextView infoView;
		View topScroll;
		LinearLayout topLayout;
	}
}
