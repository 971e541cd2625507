/*
 * Binds app comments to list rows showing the reviewer's head image, name, time, optional title
 * and content. A Holder stored as the row's tag caches the child views, so recycled rows skip
 * findViewById, and every field is rebound on each call. The publish time is formatted as a date
 * when it parses as a long and is shown as given otherwise.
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
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * 应用评价列表：评价人头像、姓名、时间、标题、内容。
 */
public class AppCommentAdapter extends BaseAdapter {

	private List<AppComment> comments;
	private LayoutInflater inflater;
	/**
	 * The person_head_icon drawable covers loading, failure and an empty URI, so a reviewer
	 * without a head image still gets a placeholder.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.person_head_icon).showImageOnFail(R.drawable.person_head_icon)
			.showImageForEmptyUri(R.drawable.person_head_icon).cacheInMemory(true).cacheOnDisk(true).build();

	public AppCommentAdapter(Context ctx, List<AppComment> comments) {
		this.comments = comments;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return comments.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_comment, null);
			holder = new Holder();
			holder.headView = (ImageView) convertView.findViewById(R.id.comment_head);
			holder.userView = (TextView) convertView.findViewById(R.id.comment_user);
			holder.timeView = (TextView) convertView.findViewById(R.id.comment_time);
			holder.titleView = (TextView) convertView.findViewById(R.id.comment_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.comment_content);
			// The tag is the only link between a recycled view and its holder; the else branch
			// below depends on it.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		AppComment comment = comments.get(position);
		ImageUtil.showNetWorkRoundImage(comment.getUserHeadUrl(), holder.headView, options);
		holder.userView.setText(comment.getUserName());
		String time = comment.getPublishTime();
		try {
			// For example, "1500000000000" is parsed and passed to DateUtil.getDateStr as a long.
			// Non-numeric text, or null, throws NumberFormatException and keeps its original
			// value.
			time = DateUtil.getDateStr(Long.parseLong(time));
		} catch (NumberFormatException e) {
			// 不是时间戳时原样显示
		}
		holder.timeView.setText(time);
		boolean hasTitle = comment.getTitle() != null && comment.getTitle().length() > 0;
		// A null or empty title hides the view so it takes no space. setText still runs on the
		// next line, so a recycled row never keeps a previous title.
		holder.titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
		holder.titleView.setText(comment.getTitle());
		holder.contentView.setText(comment.getContent());
		return convertView;
	}

	class Holder {
		ImageView headView;
		TextView userView;
		TextView timeView;
		TextView titleView;
		TextView contentView;
	}
}
