/*
 * Turns a list of PublishArticleItem into rows. Folder rows show only a name and an arrow. Article
 * rows show the title, a status-and-time line and, in edit mode, a check box. Edit mode comes from
 * the static PublishArticleActivity.isShow flag, which is read each time a row binds. Toggling
 * that flag or an item's selection only shows after notifyDataSetChanged.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.util.List;

/**
 * 信息发布列表：目录（带箭头）与文章（标题、状态、创建时间）；编辑模式下文章前显示选择框。
 */
public class PublishArticleAdapter extends BaseAdapter {

	/**
	 * The caller's own list, not a copy: changes the caller makes appear after
	 * notifyDataSetChanged.
	 */
	private List<PublishArticleItem> data;
	private LayoutInflater inflater;

	public PublishArticleAdapter(Context ctx, List<PublishArticleItem> data) {
		this.data = data;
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
		// The folder's id for folder rows and the article's id for article rows, taken from
		// PublishArticleItem.getId.
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Recycled rows reuse the Holder in their tag, so each branch below must reset every view
		// it touches; a reused article row would otherwise keep a folder row's visibility.
		if (convertView == null) {
			// Inflated without a parent, so the root layout params in the XML are not applied.
			convertView = inflater.inflate(R.layout.item_publish_article, null);
			holder = new Holder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.publish_article_check);
			holder.titleView = (TextView) convertView.findViewById(R.id.publish_article_title);
			holder.infoView = (TextView) convertView.findViewById(R.id.publish_article_info);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.publish_article_arrow);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		PublishArticleItem item = data.get(position);
		holder.titleView.setText(item.getName());
		if (item.isColumn()) {
			holder.checkBox.setVisibility(View.GONE);
			holder.infoView.setVisibility(View.GONE);
			holder.arrowView.setVisibility(View.VISIBLE);
		} else {
			// Read on every bind; changing edit mode without refreshing the adapter leaves boxes
			// in their old state.
			holder.checkBox.setVisibility(PublishArticleActivity.isShow ? View.VISIBLE : View.GONE);
			// The box only mirrors item.isSelected(); no listener is set here, so the state is
			// changed elsewhere.
			holder.checkBox.setChecked(item.isSelected());
			holder.infoView.setVisibility(View.VISIBLE);
			// The status and time are joined by two spaces. For example, status "s" with time "t"
			// gives "s  t". A null status shows only the time, and if both are null the line is
			// empty but still visible.
			String status = item.getStatus() == null ? "" : item.getStatus() + "  ";
			holder.infoView.setText(status + (item.getCreateTime() == null ? "" : item.getCreateTime()));
			holder.arrowView.setVisibility(View.GONE);
		}
		return convertView;
	}

	class Holder {
		CheckBox checkBox;
		TextView titleView;
		TextView infoView;
		ImageView arrowView;
	}
}
