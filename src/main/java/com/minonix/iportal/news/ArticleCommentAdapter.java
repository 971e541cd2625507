/*
 * Adapts a list of Comment objects to rows of the item_comment layout. Each row's views are cached
 * in a Holder stored as the view's tag. The head picture is drawn by ShowHeadUtil from the entry
 * in the shared map for the comment's user id. The publish time is turned into a date string when
 * it is numeric.
 */
package com.minonix.iportal.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;

import java.util.List;
import java.util.Map;

/**
 * 文章评论列表：头像（按 map 中该用户的头像信息显示）、用户名、时间、内容。
 */
public class ArticleCommentAdapter extends BaseAdapter {

	private Context mCtx;
	private List<Comment> data;
	/**
	 * Keyed by user id and shared with the caller, so head information added later shows up on the
	 * next getView for that row.
	 */
	private Map<Long, ShowHeadResult> map;
	private LayoutInflater inflater;

	public ArticleCommentAdapter(Context ctx, List<Comment> data, Map<Long, ShowHeadResult> map) {
		this.mCtx = ctx;
		this.data = data;
		this.map = map;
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
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// The view is inflated without a parent, and the holder lookups and hiding of the
			// title run only on this first inflation.
			convertView = inflater.inflate(R.layout.item_comment, null);
			holder = new Holder();
			holder.headView = (ImageView) convertView.findViewById(R.id.comment_head);
			holder.userView = (TextView) convertView.findViewById(R.id.comment_user);
			holder.timeView = (TextView) convertView.findViewById(R.id.comment_time);
			holder.contentView = (TextView) convertView.findViewById(R.id.comment_content);
			// The shared comment layout has a title view that is not used in this list. A recycled
			// row keeps it hidden, so it is not set again later.
			convertView.findViewById(R.id.comment_title).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Comment comment = data.get(position);
		// When the map has no entry for this user, null is passed on together with the user id.
		ShowHeadUtil.getInstance(mCtx).showListHead(map.get(comment.getUserId()), holder.headView,
				comment.getUserId());
		holder.userView.setText(comment.getUserName());
		holder.timeView.setText(formatTime(comment.getPublishTime()));
		holder.contentView.setText(comment.getContent());
		return convertView;
	}

	/** publishTime 为毫秒时间戳 */
	static String formatTime(String publishTime) {
		try {
			return DateUtil.getDateStr(Long.parseLong(publishTime));
		} catch (NumberFormatException e) {
			return publishTime == null ? "" : publishTime;
		}
	}

	class Holder {
		ImageView headView;
		TextView userView;
		TextView timeView;
		TextView contentView;
	}
}
