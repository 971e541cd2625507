/*
 * Binds Conversation records to item_msg rows of a message list. Each row shows an unread badge or
 * a quiet unread marker, a display name that prefers a non-empty friend remark, a message preview
 * passed through SmileyParser, a formatted time and an @-mention marker. The avatar is chosen by
 * the prefix of the target address, and person avatars are looked up in ConversationFragment's
 * static map. The caller's list is held by reference, so calling notifyDataSetChanged after
 * changing it refreshes the rows.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class ConversationAdapter extends BaseAdapter {

	/**
	 * This empty default is replaced in the constructor by the caller's list reference.
	 */
	private List<Conversation> cons = new ArrayList<Conversation>();
	private Context mCtx;
	private LayoutInflater inflater;
	private SmileyParser parser;
	/**
	 * Rows show nologon_my while an image loads and when it fails. Loaded images are cached in
	 * memory and on disk.
	 */
	private DisplayImageOptions options;
	private Dao<Friend, Long> friendDao;

	public ConversationAdapter(Context _mCtx, List<Conversation> _cons,
			Map<Long, ShowHeadResult> _map) {
		mCtx = _mCtx;
		inflater = LayoutInflater.from(mCtx);
		parser = new SmileyParser(mCtx);
		this.cons = _cons;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		return cons.size();
	}

	@Override
	public Object getItem(int position) {
		return cons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the conversation's database id.
		return cons.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConversationHolder holder;
		final Conversation con = cons.get(position);
		// A row is inflated and its holder built only when there is no view to recycle. The holder
		// is attached with setTag at the end of getView and read back here on reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_msg, null);
			holder = new ConversationHolder();
			holder.userImage = (ImageView) convertView
					.findViewById(R.id.msg_icon_photo);
			holder.tipsNum = (BadgeView) convertView
					.findViewById(R.id.msg_icon_unread);
			holder.targetName = (TextView) convertView
					.findViewById(R.id.msg_title);
			holder.msgContent = (TextView) convertView
					.findViewById(R.id.msg_content);
			holder.time = (TextView) convertView.findViewById(R.id.msg_time);
			holder.msgAt = (TextView) convertView
					.findViewById(R.id.msg_at_content);
			holder.unreadView = (TextView) convertView
					.findViewById(R.id.msg_icon_free_unread);

		} else {
			holder = (ConversationHolder) convertView.getTag();
		}

		// If checkTroubleFree passes, an unread conversation shows the plain marker with no count.
		// Otherwise the badge shows the count capped at 99, so 5 shows "5" and 120 shows "99+".
		// Every branch sets both views because recycled rows keep their previous state.
		if (con.getUnReadCount() > 0) {
			if (ChatOperationUtil.checkTroubleFree(con)) {
				holder.unreadView.setVisibility(View.VISIBLE);
				holder.tipsNum.hide();
			} else {
				holder.tipsNum.setBadgePosition(5);
				holder.tipsNum
						.setText(con.getUnReadCount() > 99 ? "99+"
								: con.getUnReadCount() + "");
				holder.tipsNum.show();
				holder.unreadView.setVisibility(View.GONE);
			}
		} else {
			holder.tipsNum.hide();
			holder.unreadView.setVisibility(View.GONE);
		}

		// The default is the stored target name. For "u:" targets, a Friend row matching the
		// target's path and the conversation user's path, with a non-empty remark, overrides it.
		// Query errors keep the default.
		String targetName = con.getTargetName();
		try {
			friendDao = DBHelper.getInstance(mCtx).getFriendDao();
			if (con.getTargetId().startsWith("u:")) {
				List<Friend> rs = friendDao.queryBuilder().where()
						.eq("userId", new Address(con.getTargetId()).getPath())
						.and()
						.eq("ownerId", new Address(con.getUserId()).getPath())
						.query();
				if (rs != null && rs.size() > 0) {
					if (rs.get(0).getRemark() != null
							&& rs.get(0).getRemark().length() > 0) {
						targetName = rs.get(0).getRemark();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.targetName.setText(targetName);
		CharSequence content;
		// A group box flag of 1 passes true to the parser; every other value passes false.
		if (con.getIsGroupBox() == 1) {
			content = parser.replace(con.getMsgContent(), true);
		} else {
			content = parser.replace(con.getMsgContent(), false);
		}
		holder.msgContent.setText(content);

		holder.time.setText(DateUtil.getDateStr3(con.getMsgTimeStamp()));

		// "b:0" and "b:1" get fixed drawables. Other "b:" boxes are fetched from
		// GET_MESSAGE_BOX_URL with the box path as boxId. Anything else is treated as a person.
		// Each branch sets a new click listener, so a recycled row never keeps a previous person's
		// handler.
		if (new Address(con.getTargetId()).toString().equals("b:0")) {
			ImageUtil.showNetWorkRoundImage("drawable://2130837950",
					holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

				}
			});
		} else if (new Address(con.getTargetId()).toString().equals("b:1")) {
			ImageUtil.showNetWorkRoundImage("drawable://" + R.drawable.msg_box_friend_request,
					holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

				}
			});

		} else if (new Address(con.getTargetId()).toString().startsWith("b:")) {
			String url = Urls.GET_MESSAGE_BOX_URL
					+ "?type=icon&boxId="
					+ new Address(con.getTargetId()).getPath().toString();
			ImageUtil.showNetWorkRoundImage(url, holder.userImage, options);
			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

				}
			});
		} else {

			holder.userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A conversation whose target is the user's own address opens the own-profile
					// screen. Otherwise the detail screen opens for the target's numeric id.
					if (con.getUserId().equals(con.getTargetId())) {
						Intent intent = new Intent(mCtx,
								UserDetailActivity.class);
						mCtx.startActivity(intent);

					} else {
						Intent intent = new Intent(mCtx,
								ContactSomeOneDetailActivity.class);
						intent.putExtra("fromType", "user");
						intent.putExtra("haveSearchIcon", false);
						intent.putExtra("fromActivity", "MainActivity");
						intent.putExtra("userName", con.getTargetName());
						intent.putExtra("user",
								Long.parseLong(new Address(con.getTargetId())
										.getPath()));
						mCtx.startActivity(intent);
					}
				}
			});
			// Here the target path must be numeric, because parseLong throws NumberFormatException
			// on anything else.
			long userId = Long.parseLong(new Address(con.getTargetId())
					.getPath());
			ShowHeadUtil.getInstance(mCtx).showListHead(
					ConversationFragment.map.get(userId), holder.userImage,
					userId);
		}

		// The @ marker shows only when atMessageId is non-null and non-empty.
		if (con.getAtMessageId() != null && con.getAtMessageId().length() > 0) {
			holder.msgAt.setVisibility(View.VISIBLE);
		} else {
			holder.msgAt.setVisibility(View.GONE);
		}

		convertView.setTag(holder);
		return convertView;
	}

	class ConversationHolder {

		ImageView userImage;
		BadgeView tipsNum;
		TextView targetName;
		TextView msgContent;
		TextView time;
		TextView msgAt;
		TextView unreadView;
	}

}
