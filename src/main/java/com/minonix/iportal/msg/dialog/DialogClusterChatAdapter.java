/*
 * Binds a conversation's list of Chat records to list rows, choosing one of three row layouts per
 * item and filling the normal layout by sender side, delivery status and content type. getView
 * inflates or recycles a row and caches its views in a GroupViewHolder kept as the row's tag. It
 * then hands content display to showByContentType and tap handling to openChat. Long-press and the
 * send-failure icon open option dialogs whose copy, delete, forward and resend actions act on the
 * shared chatList, the local database, the server and the event bus. setFragment must be called
 * before a file message is tapped, because that launch goes through the fragment.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgAdapterEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.MyURLSpan;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ItemDialogFileLayout;
import com.minonix.iportal.view.ItemDialogLinkLayout;
import com.minonix.iportal.view.ItemDialogNewsLayout;
import com.minonix.iportal.view.ItemDialogPositionLayout;
import com.minonix.iportal.view.ItemDialogSoundLayout;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint warning is suppressed for the Long-keyed HashMap used as the head cache.
 */
@SuppressLint("UseSparseArrays")
public class DialogClusterChatAdapter extends BaseAdapter {
	/**
	 * Avatar loading options: the nologon_my drawable shows while loading and on failure, and
	 * bitmaps are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Options for chat photos: cached like avatars but with no loading or failure placeholder.
	 */
	private DisplayImageOptions photoOptions;
	/**
	 * Turns message text into displayable text with smileys; used only in the text branch of
	 * showByContentType.
	 */
	private SmileyParser parser;

	/**
	 * The caller's list, kept by reference: deleteMsgFromLocal removes items from it, so the
	 * caller sees the removal as well.
	 */
	private List<Chat> chatList;
	/**
	 * Hosting activity, used for resources, dialogs, the clipboard and every activity launch
	 * except the file-detail one.
	 */
	private SherlockFragmentActivity ctx;
	private LayoutInflater mInflater;
	/**
	 * Head lookups keyed by user id, read when showing another user's avatar; the constructor
	 * replaces this empty map with the caller's.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();

	/**
	 * Needed only by the file-message click in openChat, which starts DialogFileDetailActivity
	 * through it with request code 3031; it is null until setFragment is called.
	 */
	private SherlockFragment fragment;

	/**
	 * Builds the smiley parser and the two image option sets once, so every row reuses them.
	 */
	public DialogClusterChatAdapter(SherlockFragmentActivity _ctx,
			List<Chat> _list, Map<Long, ShowHeadResult> _map) {
		this.ctx = _ctx;
		this.chatList = _list;
		this.map = _map;

		parser = new SmileyParser(_ctx);
		this.mInflater = LayoutInflater.from(ctx);

		// 网络加载头像异步加载配置
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();

		// 网络加载图片异步加载配置
		photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
	}

	/**
	 * Must be called before a file message is tapped, or the click handler in openChat
	 * dereferences a null fragment.
	 */
	public void setFragment(SherlockFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	/**
	 * Returns the position as the id, so ids are not stable: after deleteMsgFromLocal removes an
	 * item, every later item's id drops by one.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Picks the row layout: 0 for an accepted friend-verification system message, 1 for a news
	 * item whose bubble value is 0 or an announcement whose decoration turns the bubble off, and 2
	 * for everything else. The tests run in order, so a message matching the first is type 0
	 * whatever its content type.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		Chat item = (Chat) getItem(position);

		// For message type 0 the subtype and command must be non-null, since equals is called on
		// them. Content type 16 with bubble 0 gives type 1; content type 16 with bubble 1 fails
		// both later tests and gives type 2.
		if (item.getMessageType() == 0
				&& item.getImSysSubtype().equals("im_friendVerify")
				&& item.getImFriendVerifyCommand().equals("agree")) {
			type = 0;
		} else if (item.getContentType() == 16
				&& item.getChatNews().getBubble() == 0) {
			// 是新闻、没有气泡
			type = 1;
		} else if (item.getContentType() == 20
				&& item.getChatMix().getDecoration() != null
				&& !item.getChatMix().getDecoration().isBubble()) {
			// 是公告、没有气泡
			type = 1;
		} else {
			type = 2;
		}

		return type;
	}

	/**
	 * Must match the 0 to 2 range of getItemViewType. ListView recycles a row only into a request
	 * of the same type, which is what lets getView cast a recycled tag to a holder with the right
	 * fields set.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Caches the views of one row. Which fields get filled depends on the layout: type 0 sets only
	 * the time layout, time text and tip text; type 1 sets the time views plus the news and mix
	 * layouts; type 2 sets all of them. Unused fields remain null.
	 */
	class GroupViewHolder {
		TextView timeView;
		TextView nameView;
		TextView dialogTextView;
		ImageView dialogImageView;

		ItemDialogSoundLayout itemSoundLayout;
		ItemDialogFileLayout itemFileLayout;
		ItemDialogNewsLayout itemNewsLayout;
		ItemDialogMixLayout itemMixLayout;
		ItemDialogPositionLayout itemPositionLayout;
		ItemDialogLinkLayout itemLinkLayout;

		ImageView headView;
		ImageView footView;
		LinearLayout layout;

		LinearLayout timeLayout;
		LinearLayout imageLayout;

		LinearLayout stateLayout;
		LinearLayout contentLayout;
		View blankView;
		ProgressBar progressBar;
		ImageView sendFail;

		TextView refusedTipTextView;
	}

	/**
	 * Each branch either reuses the holder stored on a recycled row or inflates the layout for the
	 * row type and looks up its views, then binds the item. The tag is set at the end in every
	 * case.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		final Chat item = (Chat) getItem(position);
		// A new listener is created on every bind, so it refers to this item and not to whatever
		// item the recycled row showed before.
		MsgOnLongClickListener onlongLis = new MsgOnLongClickListener(item);

		if (getItemViewType(position) == 0) {
			if (convertView != null) {
				holder = (GroupViewHolder) convertView.getTag();
			} else {
				holder = new GroupViewHolder();

				convertView = mInflater.inflate(R.layout.item_dialog_text,
						parent, false);

				holder.timeLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_system_time_layout);
				holder.timeView = ((TextView) convertView
						.findViewById(R.id.msg_system_time));
				holder.refusedTipTextView = (TextView) convertView
						.findViewById(R.id.msg_system_accept);
			}

			// Type 0 rows only hide their time header; nothing else is bound for them here.
			holder.timeLayout.setVisibility(View.GONE);
		} else if (getItemViewType(position) == 1) {
			if (convertView != null) {
				holder = (GroupViewHolder) convertView.getTag();
			} else {
				holder = new GroupViewHolder();

				convertView = mInflater.inflate(R.layout.item_dialog_complex,
						parent, false);

				holder.timeLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_complex_time_layout);
				holder.timeView = ((TextView) convertView
						.findViewById(R.id.msg_complex_time));
				holder.itemNewsLayout = (ItemDialogNewsLayout) convertView
						.findViewById(R.id.msg_complex_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) convertView
						.findViewById(R.id.msg_complex_mix_layout);
			}

			// Type 1 rows set the time text but leave the time layout's visibility unchanged.
			Date d1 = new Date();
			d1.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(d1));

			// 新闻
			if (item.getContentType() == 16) {
				holder.itemNewsLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setVisibility(View.GONE);
				// Passes false here, while the bubbled path in showByContentType passes true.
				holder.itemNewsLayout.setChatData(item, false);
			} else if (item.getContentType() == 20) {
				holder.itemNewsLayout.setVisibility(View.GONE);
				holder.itemMixLayout.setVisibility(View.VISIBLE);
				holder.itemMixLayout.setMixText(item.getChatMix());
			}
		} else {
			if (convertView != null) {
				holder = (GroupViewHolder) convertView.getTag();
			} else {
				holder = new GroupViewHolder();

				convertView = mInflater.inflate(R.layout.item_dialog_normal,
						parent, false);

				holder.timeLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_dialog_time_layout);
				holder.timeView = ((TextView) convertView
						.findViewById(R.id.msg_dialog_time));
				holder.headView = (ImageView) convertView
						.findViewById(R.id.msg_dialog_other);
				holder.dialogTextView = ((TextView) convertView
						.findViewById(R.id.msg_dialog_detail_text));
				holder.dialogImageView = ((ImageView) convertView
						.findViewById(R.id.msg_dialog_detail_img));
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.msg_dialog_content_img_layout);
				holder.itemSoundLayout = (ItemDialogSoundLayout) convertView
						.findViewById(R.id.msg_dialog_sound_layout);
				holder.itemFileLayout = (ItemDialogFileLayout) convertView
						.findViewById(R.id.msg_dialog_file_layout);
				holder.itemNewsLayout = (ItemDialogNewsLayout) convertView
						.findViewById(R.id.msg_dialog_news_layout);
				holder.itemMixLayout = (ItemDialogMixLayout) convertView
						.findViewById(R.id.msg_dialog_mix_layout);
				holder.itemPositionLayout = (ItemDialogPositionLayout) convertView
						.findViewById(R.id.msg_dialog_position_layout);
				holder.itemLinkLayout = (ItemDialogLinkLayout) convertView
						.findViewById(R.id.msg_dialog_link_layout);
				holder.footView = (ImageView) convertView
						.findViewById(R.id.msg_dialog_my);
				holder.layout = ((LinearLayout) convertView
						.findViewById(R.id.msg_dialog_detail_layout));

				holder.stateLayout = ((LinearLayout) convertView
						.findViewById(R.id.chat_state_layout));
				holder.blankView = convertView
						.findViewById(R.id.chat_blank_view);
				holder.contentLayout = (LinearLayout) convertView
						.findViewById(R.id.dialog_content_view);
				holder.progressBar = ((ProgressBar) convertView
						.findViewById(R.id.chat_progress_bar));
				holder.sendFail = ((ImageView) convertView
						.findViewById(R.id.chat_send_fail));

				holder.refusedTipTextView = ((TextView) convertView
						.findViewById(R.id.msg_refused_tip));
				holder.nameView = ((TextView) convertView
						.findViewById(R.id.msg_dialog_detail_other_name));
			}

			Date d = new Date();
			d.setTime(item.getTimeStamp());
			holder.timeView.setText(DateUtil.getDateStr2(d));

			// The first row always shows its time. A later row hides it when
			// DateUtil.isInFifteenMinutes returns true for the previous item's timestamp and this
			// one, so a run of messages shares one header.
			if (position == 0) {
				holder.timeLayout.setVisibility(View.VISIBLE);
			} else {
				long currentTime = item.getTimeStamp();

				if (DateUtil.isInFifteenMinutes(
						((Chat) getItem(position - 1)).getTimeStamp(),
						currentTime)) {
					holder.timeLayout.setVisibility(View.GONE);
				} else {
					holder.timeLayout.setVisibility(View.VISIBLE);
				}
			}
			// 如果是自己
			if (item.getInOut() == 1) {
				// Own messages (inOut 1): no name and no left avatar, own avatar on the right, the
				// delivery-status area shown and the spacer view hidden.
				holder.nameView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.GONE);
				holder.footView.setVisibility(View.VISIBLE);
				holder.stateLayout.setVisibility(View.VISIBLE);
				holder.blankView.setVisibility(View.GONE);
				// 公告按气泡颜色设置背景
				if (item.getContentType() == 20
						&& item.getChatMix().getDecoration() != null
						&& item.getChatMix().getDecoration().getBubbleColor() != null
						&& item.getChatMix().getDecoration().getBubbleColor()
								.length() > 0) {
					// Looks up a drawable named my_dialog_bg_ plus the bubble colour in the
					// package given by SeuUtil.SUDY_TAG; colour blue selects my_dialog_bg_blue. If
					// no such drawable exists, getIdentifier returns 0, and
					// setBackgroundResource(0) clears the background.
					int sid = ctx.getResources().getIdentifier(
							"my_dialog_bg_"
									+ item.getChatMix().getDecoration()
											.getBubbleColor(),
							"drawable",
							com.minonix.iportal.util.SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(sid);
				} else {
					// Default own bubble, used for non-announcements and for announcements without
					// a colour.
					holder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);
				}

				// Tapping one's own avatar always opens the user's own detail screen.
				holder.footView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SoftInputUtil.hideSoftInput(v);
						// 如果点的是自己
						Intent intent = new Intent(ctx,
								UserDetailActivity.class);
						ctx.startActivity(intent);
					}
				});

				// The own avatar comes from the current user, not from the shared head cache.
				User user = SeuMobileUtil.getCurrentUser();
				ShowHeadUtil.getInstance(ctx).showContactListHead(user,
						holder.footView);

				holder.layout.setGravity(Gravity.RIGHT);
				// Status 1 shows the progress spinner, which is what sendMsg sets while resending.
				// Status 3 shows the failure icon wired to FailClick. Statuses 6 and 7 show a tip
				// from two different string resources. Any other status hides all three.
				if (item.getDeliverStatus() == 1) {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.sendFail.setVisibility(View.GONE);
				} else if (item.getDeliverStatus() == 3) {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.VISIBLE);
					// Attached again on each bind, so the dialog acts on this row's item.
					holder.sendFail.setOnClickListener(new FailClick(item));
				} else if (item.getDeliverStatus() == 6) {
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources()
							.getString(R.string.msg_unrecive));
				} else if (item.getDeliverStatus() == 7) {
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
					holder.refusedTipTextView.setVisibility(View.VISIBLE);
					holder.refusedTipTextView.setText(ctx.getResources()
							.getString(R.string.msg_unrecive_not_found));
				} else {
					holder.refusedTipTextView.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.sendFail.setVisibility(View.GONE);
				}
			} else {
				// Other side: speaker name and left avatar shown, status area hidden and spacer
				// view shown.
				holder.nameView.setVisibility(View.VISIBLE);
				holder.nameView.setText(item.getImSpeakerName());
				holder.refusedTipTextView.setVisibility(View.GONE);
				holder.headView.setVisibility(View.VISIBLE);
				holder.footView.setVisibility(View.GONE);
				holder.stateLayout.setVisibility(View.GONE);
				holder.blankView.setVisibility(View.VISIBLE);

				// 公告按气泡颜色设置背景
				if (item.getContentType() == 20
						&& item.getChatMix().getDecoration() != null
						&& item.getChatMix().getDecoration().getBubbleColor() != null
						&& item.getChatMix().getDecoration().getBubbleColor()
								.length() > 0) {
					// Same colour lookup as for own messages, but with the other_dialog_bg_
					// prefix.
					int sid = ctx.getResources().getIdentifier(
							"other_dialog_bg_"
									+ item.getChatMix().getDecoration()
											.getBubbleColor(),
							"drawable",
							com.minonix.iportal.util.SeuUtil.SUDY_TAG);
					holder.contentLayout.setBackgroundResource(sid);
				} else {
					holder.contentLayout.setBackgroundResource(R.drawable.other_dialog_bg);
				}
				// The protocol of the speaker id decides the avatar. Protocol u means a user whose
				// address path is parsed as a numeric user id; any other protocol gets an icon,
				// either bundled or from the message box.
				Address address = new Address(item.getImSpeakerId());
				if (address.getProtocol().equals("u")) {
					holder.headView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A left-side message can still carry the current user's id as
							// speaker; that case opens the own detail screen instead of the
							// contact screen.
							if (item.getMyId().equals(item.getImSpeakerId())) {
								SoftInputUtil.hideSoftInput(v);
								// 如果点的是自己
								Intent intent = new Intent(ctx,
										UserDetailActivity.class);
								ctx.startActivity(intent);
							} else {
								SoftInputUtil.hideSoftInput(v);
								// 如果点的是别人
								Intent intent = new Intent(ctx,
										ContactSomeOneDetailActivity.class);
								intent.putExtra("fromType", "user");
								intent.putExtra("fromActivity",
										"DialogNewActivity");
								intent.putExtra("haveSearchIcon", false);
								intent.putExtra("userName",
										item.getImSpeakerName());
								// Long.parseLong throws NumberFormatException if the address path
								// is not numeric.
								intent.putExtra("user",
										Long.parseLong(new Address(item
												.getImSpeakerId()).getPath()));
								ctx.startActivity(intent);
							}
						}
					});

					long userId = Long.parseLong(new Address(
							item.getImSpeakerId()).getPath());
					// A user id with no cache entry passes null to showListHead together with the
					// user id.
					ShowHeadResult result = map.get(Long.valueOf(userId));

					// 有缓存的头像直接加载，没有则重新获取
					ShowHeadUtil.getInstance(ctx).showListHead(result,
							holder.headView, userId);
				} else {
					// 系统消息
					if (item.getImSpeakerId().equals("b:0")) {
						ImageUtil.showNetWorkRoundImage(
								"drawable://" + R.drawable.secretary,
								holder.headView, options);
					} else {
						// Other non-user speakers load their icon from the message-box URL with
						// type=icon and the address path as boxId.
						String actionUrl = Urls.GET_MESSAGE_BOX_URL
								+ "?type=icon&boxId=" + address.getPath();

						ImageUtil.showNetWorkRoundImage(actionUrl,
								holder.headView, options);
					}
				}

				// Incoming messages never show the sending progress or the failure icon.
				holder.layout.setGravity(Gravity.LEFT);
				holder.progressBar.setVisibility(View.GONE);
				holder.sendFail.setVisibility(View.GONE);
			}

			// 显示不同的内容
			showByContentType(item, holder, onlongLis);

			// 点击消息内容，打开消息
			openChat(item, holder);
		}

		// Set after binding in all three branches, so a recycled row carries its holder back into
		// the next getView.
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Makes exactly one content view visible per content type and hides the rest, because a
	 * recycled row may still show the view of its previous item. Types 10, 11, 12, 16, 20, 13 and
	 * 14 each have their own view; any other type is shown as text.
	 */
	private void showByContentType(Chat item, GroupViewHolder holder,
			OnLongClickListener onlongLis) {
		// 图片消息
		if (item.getContentType() == 10) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);

			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.contentLayout.setOnLongClickListener(onlongLis);
			// The photo object of the chat loads the image itself, using photoOptions and the chat
			// id.
			item.getChatPhoto().showImage(holder.dialogImageView, ctx,
					photoOptions, item.getId());
		}
		// 语音消息
		else if (item.getContentType() == 11) {
			// Voice messages do not set the content layout's long-press here; the sound layout
			// gets the listener at the end of this method.
			holder.itemSoundLayout.setChatData(item);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.VISIBLE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
		}
		// 文件消息
		else if (item.getContentType() == 12) {
			holder.itemFileLayout.setChatData(item);
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.VISIBLE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		}
		// 新闻
		else if (item.getContentType() == 16) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);

			holder.itemNewsLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);

			// Passes true here, where type 1 rows in getView pass false.
			holder.itemNewsLayout.setChatData(item, true);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		}
		// 日信公告
		else if (item.getContentType() == 20) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);

			holder.itemMixLayout.setVisibility(View.VISIBLE);
			holder.itemMixLayout.setMixText(item.getChatMix());
			holder.itemPositionLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		}
		// 地图
		else if (item.getContentType() == 13) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemLinkLayout.setVisibility(View.GONE);

			holder.itemPositionLayout.setVisibility(View.VISIBLE);
			holder.itemPositionLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		}
		// 链接
		else if (item.getContentType() == 14) {
			holder.dialogTextView.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);

			holder.itemLinkLayout.setVisibility(View.VISIBLE);
			holder.itemLinkLayout.setChatData(item);
			holder.contentLayout.setOnLongClickListener(onlongLis);
		} else {
			holder.imageLayout.setVisibility(View.GONE);
			holder.itemSoundLayout.setVisibility(View.GONE);
			holder.itemFileLayout.setVisibility(View.GONE);
			holder.itemNewsLayout.setVisibility(View.GONE);
			holder.itemMixLayout.setVisibility(View.GONE);
			holder.itemPositionLayout.setVisibility(View.GONE);

			holder.dialogTextView.setVisibility(View.VISIBLE);
			holder.itemLinkLayout.setVisibility(View.GONE);

			// The text branch also covers every content type without a dedicated view, so their
			// raw content is parsed as text.
			String text = item.getContent();
			// Only texts longer than one character get link handling; a text of one character or
			// less goes to the else branch, which only sets the text and the long-press.
			if (text.length() > 1) {
				// If the parsed text is one character or shorter, four spaces are put in front, so
				// a single parsed character is shown as five characters. replace is called up to
				// three times, parsing the same text each time.
				holder.dialogTextView
						.setText((parser.replace(text, true).length() > 1) ? parser
								.replace(text, true) : "    "
								+ parser.replace(text, true));
				holder.contentLayout.setOnLongClickListener(onlongLis);

				// 让一篇内容里的url显示成超链接,点击可以跳转过去
				if (holder.dialogTextView.getText() instanceof Spannable) {
					// 消息是否带有链接地址
					boolean hasLink = false;
					// Link rewriting runs only when the shown text is a Spannable. hasLink is true
					// when the message carries a link URL that is neither empty nor the literal
					// string null, and it is passed to every MyURLSpan.
					if (item.getImLinkUrl() != null
							&& !item.getImLinkUrl().equals("")
							&& !item.getImLinkUrl().equals("null")) {
						hasLink = true;
					}

					Spannable sp = (Spannable) holder.dialogTextView.getText();
					int end = holder.dialogTextView.getText().length();
					// Collects the URLSpans already present in the shown text.
					URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
					SpannableStringBuilder style = new SpannableStringBuilder(
							holder.dialogTextView.getText());
					// Each URLSpan is swapped for a MyURLSpan over the same range. Start and end
					// are read from sp, which holds the same characters as style, so the offsets
					// match.
					for (URLSpan url : urls) {
						style.removeSpan(url);
						MyURLSpan myURLSpan = new MyURLSpan(ctx, url.getURL(),
								hasLink);
						style.setSpan(myURLSpan, sp.getSpanStart(url),
								sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					holder.dialogTextView.setText(style);
					// The movement method makes the new spans react to taps, and the text view
					// gets the same long-press listener as the bubble.
					holder.dialogTextView.setMovementMethod(LinkMovementClickMethod
							.getInstance_2());
					holder.dialogTextView.setOnLongClickListener(onlongLis);
				}
			} else {
				holder.dialogTextView
						.setText((parser.replace(text, true).length() > 1) ? parser
								.replace(text, true) : "    "
								+ parser.replace(text, true));
				holder.contentLayout.setOnLongClickListener(onlongLis);
			}
		}

		// Applied for every content type, so a long-press on the sound layout always opens the
		// options dialog.
		holder.itemSoundLayout.setOnLongClickListener(onlongLis);
	}

	/**
	 * 打开消息
	 * 
	 * @param item
	 * @param holder
	 */
	private void openChat(final Chat item, GroupViewHolder holder) {
		// Cleared first because a recycled row may still hold the click listener of a previous
		// item. Messages matching no branch below keep no click handling.
		holder.contentLayout.setOnClickListener(null);
		// For message type 3, a usable link URL opens in HtmlAppActivity. Otherwise a b: speaker
		// other than b:0 opens through ChatOperationUtil.openAppMsg, and b:0 gets no click.
		if (item.getMessageType() == 3) {
			if (item.getImLinkUrl() != null && !item.getImLinkUrl().equals("")
					&& !item.getImLinkUrl().equals("null")) {
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						User user = SeuMobileUtil.getCurrentUser();

						// The receiver fields are empty when there is no current user, recvBoxId
						// is always empty, and ucp_sendMsgId comes from the message's attributes.
						String params = "iportal.im.imid=" + item.getId()
								+ "&iportal.im.recvUid="
								+ (user == null ? "" : user.getId())
								+ "&iportal.im.recvUxid="
								+ (user == null ? "" : user.getUxid())
								+ "&iportal.im.recvBoxId=" + ""
								+ "&ucp_sendMsgId="
								+ item.getImAttrbutes("ucp_sendMsgId");

						String url = item.getImLinkUrl();

						// Appends with & if the URL already has a query, else starts one: /page
						// becomes /page?iportal.im.imid=..., while /page?a=1 becomes
						// /page?a=1&iportal.im.imid=....
						if (url.indexOf("?") != -1) {
							url += "&" + params;
						} else {
							url += "?" + params;
						}

						// 启动应用WEB版
						Intent intent = new Intent(ctx, HtmlAppActivity.class);
						intent.putExtra("appUrl", url);
						ctx.startActivity(intent);
					}
				});
			} else if (item.getImSpeakerId().startsWith("b:")
					&& !item.getImSpeakerId().equals("b:0")) {
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 应用消息，交给工具类打开
						ChatOperationUtil.openAppMsg(ctx, item);
					}
				});
			}
		} else if (item.getImSpeakerId().startsWith("u:")) {
			// 图片消息
			if (item.getContentType() == 10
					|| item.getContentType() == 1) {
				// For user speakers, content types 10 and 1 open the picture viewer.
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SoftInputUtil.hideSoftInput(v);

						// Stores the visible window height and the screen width in DeviceInfo's
						// static fields, then launches the viewer with request code 3004.
						Rect r = new Rect();
						ctx.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(r);

						DeviceInfo.displayHeight = r.height();
						DeviceInfo.screenWidth = SeuMobileUtil
								.getScreenWidth(ctx);
						Intent intent = new Intent(ctx,
								DialogPictureActivity.class);
						intent.putExtra("chatId", item.getId());
						intent.putExtra("type", "0");
						ctx.startActivityForResult(intent, 3004);
					}
				});
			}
			// 文件消息
			else if (item.getContentType() == 12) {
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx,
								DialogFileDetailActivity.class);
						intent.putExtra("chatId", item.getId());
						intent.putExtra("doc", item.getChatDocument());

						// Launched through the fragment, so the result for request code 3031 goes
						// to the fragment's onActivityResult; fragment must have been set with
						// setFragment.
						fragment.startActivityForResult(intent, 3031);
					}
				});
			}
			// 位置消息
			else if (item.getContentType() == 13) {
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx,
								DialogMapDetailActivity.class);
						intent.putExtra("chatId", item.getId());
						ctx.startActivity(intent);
					}
				});
			}
			// 链接
			else if (item.getContentType() == 14) {
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, HtmlAppActivity.class);
						intent.putExtra("appUrl", item.getChatLink().getHref());

						// Without a title, the href is used as the page name as well.
						String title = item.getChatLink().getTitle();
						if (title == null || title.length() == 0) {
							title = item.getChatLink().getHref();
						}
						intent.putExtra("appName", title);

						ctx.startActivity(intent);
					}
				});
			}
			// 其他消息
			else {
				// An empty listener, so tapping other user messages does nothing.
				holder.contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		}
	}

	/**
	 * select=0，复制
	 * 
	 * select=1，删除
	 * 
	 * select=2，转发(仅发送成功的消息有转发)
	 */
	class MsgOnLongClickListener implements OnLongClickListener {
		private Chat item;

		public MsgOnLongClickListener(Chat item) {
			this.item = item;
		}

		@Override
		public boolean onLongClick(View v) {
			// Builds the options dialog for this item. The forward entry is added only for status
			// 2, so which == 2 can only come from such a message. Returns true to consume the
			// long-press.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("操作");

			String[] strArray = null;
			if (item.getDeliverStatus() == 2) {
				strArray = new String[] { "复制消息内容", "删除消息", "转发" };
			} else {
				strArray = new String[] { "复制消息内容", "删除消息" };
			}

			// Single-choice list with the first entry pre-checked; picking any entry runs it and
			// dismisses the dialog at once.
			builder.setSingleChoiceItems(strArray, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								@SuppressWarnings("deprecation")
								ClipboardManager clip = (ClipboardManager) ctx
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// Non-text types show a toast and clear the clipboard instead of
								// copying. Types 1 and 10 count as image and types 11 and 4 as
								// voice.
								if (item.getContentType() == 1
										|| item.getContentType() == 10) {
									Toast.makeText(ctx,
											"图片不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 11
										|| item.getContentType() == 4) {
									Toast.makeText(ctx,
											"语音不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 12) {
									Toast.makeText(ctx,
											"文件不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 16) {
									Toast.makeText(ctx,
											"新闻不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 20) {
									Toast.makeText(ctx,
											"公告不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 13) {
									Toast.makeText(ctx,
											"位置不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 14) {
									Toast.makeText(ctx,
											"链接不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else {
									// Text copying replaces each mention tag with a space: hi <at
									// uid=1 uxid=2 name=x/> there is copied as hi, three spaces,
									// there.
									String newText = item.getContent()
											.replaceAll(
													"<at.*?uid.*?uxid.*?name.*?/>",
													" ");
									clip.setText(newText);
								}
							} else if (which == 1) {
								// Statuses 1, 3, 6 and 7 are deleted only locally; status 2 and
								// any unlisted status go through deleteMsgFromNet, which deletes
								// on the server first.
								if (item.getDeliverStatus() == 3) {
									deleteMsgFromLocal(item);
								} else if (item.getDeliverStatus() == 1) {
									deleteMsgFromLocal(item);
								} else if (item.getDeliverStatus() == 2) {
									deleteMsgFromNet(item);
								} else if (item.getDeliverStatus() == 6
										|| item.getDeliverStatus() == 7) {
									deleteMsgFromLocal(item);
								} else {
									deleteMsgFromNet(item);
								}
							} else if (which == 2) {
								// 公告没有转发功能
								if (item.getContentType() == 20) {
									// Announcements (type 20) are turned away before any forward
									// copy is built.
									Toast.makeText(ctx,
											"公告不能转发", Toast.LENGTH_SHORT)
											.show();
									return;
								}

								// Builds a new chat from this one's content and type to be
								// forwarded.
								Chat refChat = ChatOperationUtil.refChat(ctx,
										item.getContent(),
										item.getContentType());

								String resourceId = ChatOperationUtil
										.getResId(item);
								String thumbResourceId = ChatOperationUtil
										.getThumbResId(item);

								// Resource ids are rewritten to ref:<chat id>:<resource id> unless
								// they already start with ref; chat id abc and resource r1 give
								// ref:abc:r1. An id that already has the prefix is kept as it is,
								// so forwarding a forward does not nest the prefix.
								if (resourceId.length() > 0
										&& !resourceId.startsWith("ref")) {
									// 不是ref格式，添加
									ChatOperationUtil.setResId(refChat, "ref:"
											+ item.getId() + ":" + resourceId);
								}

								if (thumbResourceId != null
										&& thumbResourceId.length() > 0
										&& !thumbResourceId.startsWith("ref")) {
									// 不是ref格式，添加
									ChatOperationUtil.setThumbResId(refChat,
											"ref:" + item.getId() + ":"
													+ thumbResourceId);
								}

								// The copy keeps status 2 when the source was sent; otherwise it
								// gets 1, the status that getView shows with a progress spinner.
								if (item.getDeliverStatus() == 2) {
									// 发送成功状态
									refChat.setDeliverStatus(2);
								} else {
									// 直接发送
									refChat.setDeliverStatus(1);
								}

								// DialogRefSelectConvActivity receives the prepared chat under the
								// refChat extra.
								Intent intent = new Intent(ctx,
										DialogRefSelectConvActivity.class);
								intent.putExtra("refChat", refChat);
								ctx.startActivity(intent);
							}

							dialog.dismiss();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();

			return true;
		}
	}

	/**
	 * 聊天失败的事件控制
	 */
	class FailClick implements OnClickListener {
		private Chat item;

		public FailClick(Chat _item) {
			item = _item;
		}

		/**
		 * Offers resend, copy and delete for a failed own message; delete here is always local
		 * only, with no server call.
		 */
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("操作");

			String[] strArray = new String[] { "重新发送", "复制消息内容", "删除消息" };

			builder.setSingleChoiceItems(strArray, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								// 图片
								if (item.getContentType() == 10) {
									// Resend passes the local file behind the message: the photo
									// thumbnail path, the audio path or the document path. Other
									// types pass an empty path, which sendMsg does not check on
									// disk.
									sendMsg(item, item.getChatPhoto().getThumb()
											.getPath());
								} else if (item.getContentType() == 11) {
									sendMsg(item, item.getChatSound().getAudio()
											.getPath());
								} else if (item.getContentType() == 12) {
									sendMsg(item, item.getChatDocument()
											.getFile().getPath());
								} else {
									sendMsg(item, "");
								}
							} else if (which == 1) {
								@SuppressWarnings("deprecation")
								ClipboardManager clip = (ClipboardManager) ctx
										.getSystemService(Context.CLIPBOARD_SERVICE);
								// Same copy rules and regex as in the long-press dialog.
								if (item.getContentType() == 1
										|| item.getContentType() == 10) {
									Toast.makeText(ctx,
											"图片不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 11
										|| item.getContentType() == 4) {
									Toast.makeText(ctx,
											"语音不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 12) {
									Toast.makeText(ctx,
											"文件不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 16) {
									Toast.makeText(ctx,
											"新闻不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 20) {
									Toast.makeText(ctx,
											"公告不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 13) {
									Toast.makeText(ctx,
											"位置不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else if (item.getContentType() == 14) {
									Toast.makeText(ctx,
											"链接不能复制到剪贴板",
											Toast.LENGTH_SHORT).show();
									clip.setText("");
								} else {
									String newText = item.getContent()
											.replaceAll(
													"<at.*?uid.*?uxid.*?name.*?/>",
													" ");
									clip.setText(newText);
								}
							} else if (which == 2) {
								deleteMsgFromLocal(item);
							}
							dialog.dismiss();
						}
					});

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		}
	}

	/**
	 * Deletes the row from t_m_chat, removes the item from chatList and posts the new latest
	 * timestamp on the bus. When the removed item was the last one, it also rewrites the
	 * conversation preview, and it ends by refreshing the list.
	 */
	private void deleteMsgFromLocal(Chat item) {
		String messageId = item.getId();

		try {
			Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
			Dao<Conversation, Long> convDao = DBHelper.getInstance(ctx)
					.getConversationDao();

			// The database delete runs first, so an SQLException here leaves chatList unchanged.
			chatDao.executeRaw("delete from t_m_chat where id=?", messageId);

			// The index is taken before removal; an item not in the list gives -1, which never
			// matches the size check below.
			int index = chatList.indexOf(item);
			chatList.remove(item);

			// 判断消息是否为最后一条消息，是的话，更新会话列表
			if (chatList.size() > 0) {
				// The new last item supplies the timestamp posted in MsgAdapterEvent.
				Chat chatItem = chatList.get(chatList.size() - 1);
				BusProvider.getInstance().post(
						new MsgAdapterEvent(chatItem.getTimeStamp()));

				// True only when the removed item was the last one: with five items, removing
				// index 4 leaves size 4 and updates the preview, while removing index 2 does not.
				if (index == chatList.size()) {
					String content = ChatOperationUtil.getContentFromChat(ctx,
							chatItem);

					// The conversation row is found by the new last item's chatter id and gets
					// that item's content text and its timestamp as a string.
					convDao.executeRaw("update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?",
									content, chatItem.getTimeStamp() + "",
									chatItem.getChatterId());
				}
			} else {
				// With no messages left, the current time is posted instead.
				BusProvider.getInstance().post(
						new MsgAdapterEvent(System.currentTimeMillis()));
			}

			DialogClusterChatAdapter.this.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An id of -1 is deleted only locally, with no request. Any other id is posted to
	 * DELETE_MSG_URL with the owner id and message id, and the local delete runs only when the
	 * response's result is 1.
	 */
	private void deleteMsgFromNet(final Chat item) {
		String messageId = item.getId();

		if (messageId.equals("-1")) {
			deleteMsgFromLocal(item);
		} else {
			RequestParams params = new RequestParams();
			params.put("ownerId", item.getMyId());
			params.put("messageId", messageId);

			SeuHttpClient
					.getClient()
					.post(Urls.DELETE_MSG_URL, params,
							new SudyJsonHttpResponseHandler() {
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									// A failed request only reaches the base handler; nothing is
									// removed.
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									if (response != null) {
										try {
											if (response.getString("result").equals("1")) {
												deleteMsgFromLocal(item);
											} else {
												// Any other result is logged with the server's
												// reason, and the message stays in the list.
												SeuLogUtil.error(toString(),
														response.getString("reason"));
											}
										} catch (JSONException e) {
											// A response without result or reason fields is logged
											// as a parse failure.
											SeuLogUtil.error(toString(),
													"解析json数据失败", e);
										}
									}

									super.onSuccess(statusCode, headers,
											response);
								}

								@Override
								public void onFinish() {
									super.onFinish();
								}
							});
		}
	}

	/**
	 * 重新发送消息到服务器
	 * 
	 * @param item
	 * @param filePath
	 */
	private void sendMsg(Chat item, String filePath) {
		// A non-empty path must name an existing file; otherwise the resend stops with a toast and
		// the status stays unchanged.
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (!file.exists()) {
				Toast.makeText(ctx, "获取文件失败",
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// 正在发送
		item.setDeliverStatus(1);
		// Refreshing after setting status 1 makes the row show the progress spinner and hide the
		// failure icon.
		this.notifyDataSetChanged();

		// The adapter sends nothing itself: it posts the item and path on the bus for whichever
		// subscriber performs the resend.
		BusProvider.getInstance().post(new MsgAdapterEvent(item, filePath));
	}
}
