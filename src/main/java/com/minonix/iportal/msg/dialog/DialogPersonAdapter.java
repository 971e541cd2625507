/*
 * Renders one conversation's messages as list rows and handles what the user can do with each
 * message. getView asks getItemViewType which of four row layouts a Chat needs, fills that layout,
 * then calls showByContentType to pick the content view and openChat to set the tap action.
 * Long-press and failed-send dialogs copy text, delete, forward or resend a message. Deleting
 * changes the server, the local database and the shared chatList in that order. Marking a message
 * read changes the server command queue, the Chat row and the conversation summary, and then
 * refreshes the list.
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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.broadcast.Command;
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
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.LinkMovementClickMethod;
import com.minonix.iportal.util.MessageSaveUtil;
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
 * The lint suppression covers the HashMap with Long keys declared below, which lint would
 * otherwise flag.
 */
@SuppressLint("UseSparseArrays")
public class DialogPersonAdapter extends BaseAdapter {
    // 保存用户头像信息
    private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
    private SherlockFragmentActivity ctx;
    /**
     * This is the caller's own list, not a copy. deleteMsgFromLocal removes items from it, so the
     * caller sees each removal, and getCount reads its size on every call.
     */
    private List<Chat> chatList;
    private LayoutInflater mInflater;
    /**
     * Avatar options show the nologon_my drawable while loading and on failure. photoOptions has
     * no placeholder and is used only for image messages.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions photoOptions;
    /**
     * Turns smiley codes in text messages into displayable text.
     */
    private SmileyParser parser;

    /**
     * The list and map are kept by reference, so later changes the caller makes to them show up on
     * the next notifyDataSetChanged.
     */
    public DialogPersonAdapter(SherlockFragmentActivity _ctx, List<Chat> _list, Map<Long, ShowHeadResult> _map) {
        this.ctx = _ctx;
        this.chatList = _list;
        this.map = _map;
        this.parser = new SmileyParser(_ctx);
        mInflater = LayoutInflater.from(ctx);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
                .showImageOnFail(R.drawable.nologon_my).cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer()).build();
        photoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .displayer(new SimpleBitmapDisplayer()).build();
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return chatList.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The id is the row position, not the chat id. It changes for every row after a deleted
        // message.
        return arg0;
    }

    @Override
    public int getItemViewType(int position) {
        Chat chat = (Chat) getItem(position);
        if (chat.getMessageType() == 0 && chat.getImSysSubtype().equals("im_friendVerify")
                && chat.getImFriendVerifyCommand().equals("agree")) {
            return 0;
        } else if (chat.getContentType() == 16 && chat.getChatNews().getBubble() == 0) {
            return 1;
        } else if (chat.getContentType() == 20 && chat.getImUnReadStyle().equals("app")) {
            return 3;
        } else if (chat.getContentType() == 20) {
            if (chat.getChatMix().getDecoration() == null || chat.getChatMix().getDecoration().isBubble()) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the values 0 to 3 that getItemViewType returns. ListView keeps one recycle
        // pool per type, and a type of 4 or more would be out of range.
        return 4;
    }

    @Override
    public View getView(int arg0, View convertView, ViewGroup parent) {
        PersonViewHolder holder;
        View view;
        final Chat item = (Chat) getItem(arg0);
        // Built fresh on every bind so the long-press dialog acts on this position's Chat rather
        // than on one a recycled view held before.
        MsgOnLongClickListener onlongLis = new MsgOnLongClickListener(item);
        // 系统联系人添加
        if (getItemViewType(arg0) == 0) {
            if (convertView != null) {
                view = convertView;
                holder = (PersonViewHolder) convertView.getTag();
            } else {
                holder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_text, parent, false);
                holder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_system_time_layout);
                holder.timeView = (TextView) view.findViewById(R.id.msg_system_time);
                holder.refusedTipTextView = (TextView) view.findViewById(R.id.msg_system_accept);
            }
            holder.timeLayout.setVisibility(View.GONE);
        } else if (getItemViewType(arg0) == 1) {
            if (convertView != null) {
                view = convertView;
                holder = (PersonViewHolder) convertView.getTag();
            } else {
                holder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_complex, parent, false);
                holder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_complex_time_layout);
                holder.timeView = (TextView) view.findViewById(R.id.msg_complex_time);
                holder.itemNewsLayout = (ItemDialogNewsLayout) view.findViewById(R.id.msg_complex_news_layout);
                holder.itemMixLayout = (ItemDialogMixLayout) view.findViewById(R.id.msg_complex_mix_layout);
            }
            Date date = new Date();
            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));// 格式化时间显示
            // Both child layouts are set in each branch, so a recycled row never shows the card
            // left over from its previous message.
            if (item.getContentType() == 16) {
                holder.itemNewsLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setVisibility(View.GONE);
                holder.itemNewsLayout.setChatData(item, false);
            } else if (item.getContentType() == 20) {
                holder.itemNewsLayout.setVisibility(View.GONE);
                holder.itemMixLayout.setVisibility(View.VISIBLE);
                holder.itemMixLayout.setMixText(item.getChatMix());
            }
        } else if (getItemViewType(arg0) == 3) {
            if (convertView != null) {
                view = convertView;
                holder = (PersonViewHolder) convertView.getTag();
            } else {
                holder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_msg_component, parent, false);
                holder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_compon_time_layout);
                holder.timeView = (TextView) view.findViewById(R.id.msg_compon_time);
                holder.contentLayout = (LinearLayout) view.findViewById(R.id.msg_compon_layout);
                holder.headView = (ImageView) view.findViewById(R.id.msg_compon_bg);
                holder.itemMixLayout = (ItemDialogMixLayout) view.findViewById(R.id.msg_compon_content);
                holder.footView = (ImageView) view.findViewById(R.id.msg_compon_unread);
            }
            Date date = new Date();
            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));// 格式化时间显示
            // The first row always shows its time. On later rows, only box senders ("b:") change
            // the header here: it shows when DateUtil.isInOneDay says this message and the
            // previous one are not in one day.
            if (arg0 == 0)// 动态显示信息的时间
            {
                holder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                long currentTime = item.getTimeStamp();
                long lastTime = ((Chat) this.getItem(arg0 - 1)).getTimeStamp();
                if (item.getChatterId().startsWith("b:")) {
                    if (!DateUtil.isInOneDay(lastTime, currentTime)) {
                        holder.timeLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.timeLayout.setVisibility(View.GONE);
                    }
                }
            }
            // isDeal marks a handled message. Handled rows hide the unread marker and use the read
            // header colour. dealChatFromLocal sets this flag and refreshes the list, so a tapped
            // row is drawn again in the read style.
            if (item.isDeal()) {
                holder.footView.setVisibility(View.GONE);
                holder.headView.setBackgroundColor(ctx.getResources().getColor(R.color.dialog_msg_com_read));
            } else {
                holder.footView.setVisibility(View.VISIBLE);
                holder.headView.setBackgroundColor(ctx.getResources().getColor(R.color.dialog_msg_com_unread));
            }
            holder.itemMixLayout.setVisibility(View.VISIBLE);
            holder.itemMixLayout.setMixText(item.getChatMix());
            holder.contentLayout.setOnLongClickListener(onlongLis);
            // needDeal is true here, so tapping a type 3 row also marks the message read.
            openChat(item, holder, true);
        } else {
            if (convertView != null) {
                view = convertView;
                holder = (PersonViewHolder) convertView.getTag();
            } else {
                holder = new PersonViewHolder();
                view = mInflater.inflate(R.layout.item_dialog_normal, parent, false);
                holder.timeLayout = (LinearLayout) view.findViewById(R.id.msg_dialog_time_layout);
                holder.timeView = (TextView) view.findViewById(R.id.msg_dialog_time);
                holder.headView = (ImageView) view.findViewById(R.id.msg_dialog_other);
                holder.dialogTextView = (TextView) view.findViewById(R.id.msg_dialog_detail_text);
                holder.dialogImageView = (ImageView) view.findViewById(R.id.msg_dialog_detail_img);
                holder.imageLayout = (LinearLayout) view.findViewById(R.id.msg_dialog_content_img_layout);
                holder.itemSoundLayout = (ItemDialogSoundLayout) view.findViewById(R.id.msg_dialog_sound_layout);
                holder.itemFileLayout = (ItemDialogFileLayout) view.findViewById(R.id.msg_dialog_file_layout);
                holder.itemNewsLayout = (ItemDialogNewsLayout) view.findViewById(R.id.msg_dialog_news_layout);
                holder.itemMixLayout = (ItemDialogMixLayout) view.findViewById(R.id.msg_dialog_mix_layout);
                holder.itemPositionLayout = (ItemDialogPositionLayout) view.findViewById(R.id.msg_dialog_position_layout);
                holder.itemLinkLayout = (ItemDialogLinkLayout) view.findViewById(R.id.msg_dialog_link_layout);
                holder.footView = (ImageView) view.findViewById(R.id.msg_dialog_my);
                holder.layout = (LinearLayout) view.findViewById(R.id.msg_dialog_detail_layout);
                holder.stateLayout = (LinearLayout) view.findViewById(R.id.chat_state_layout);
                holder.blankView = (View) view.findViewById(R.id.chat_blank_view);
                holder.contentLayout = (LinearLayout) view.findViewById(R.id.dialog_content_view);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.chat_progress_bar);
                holder.sendFail = (ImageView) view.findViewById(R.id.chat_send_fail);
                holder.refusedTipTextView = (TextView) view.findViewById(R.id.msg_refused_tip);
                holder.nameView = (TextView) view.findViewById(R.id.msg_dialog_detail_other_name);
            }
            Date date = new Date();
            date.setTime(item.getTimeStamp());
            holder.timeView.setText(DateUtil.getDateStr2(date));// 格式化时间显示
            // The first row always shows its time. For user chats ("u:"), the header hides when
            // DateUtil.isInFifteenMinutes reports the previous message close enough. For example,
            // if it returns true for messages at 10:00 and 10:10, the 10:10 row has no header. For
            // box chats ("b:"), the header shows only when the day changes.
            if (arg0 == 0)// 动态显示信息的时间
            {
                holder.timeLayout.setVisibility(View.VISIBLE);
            } else {
                long currentTime = item.getTimeStamp();
                long lastTime = ((Chat) this.getItem(arg0 - 1)).getTimeStamp();
                if (item.getChatterId().startsWith("u:")) {
                    if (DateUtil.isInFifteenMinutes(lastTime, currentTime)) {
                        holder.timeLayout.setVisibility(View.GONE);
                    } else {
                        holder.timeLayout.setVisibility(View.VISIBLE);
                    }
                } else if (item.getChatterId().startsWith("b:")) {
                    if (!DateUtil.isInSameDay(lastTime, currentTime)) {
                        holder.timeLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.timeLayout.setVisibility(View.GONE);
                    }
                }
            }

            // Own messages sit on the right with the user's avatar in footView and the send-state
            // area visible. The spacer view is hidden.
            if (item.getInOut() == 1)// 内容是否由自己发出
            {
                holder.nameView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.GONE);// 不显示自己头像
                holder.footView.setVisibility(View.VISIBLE);
                holder.stateLayout.setVisibility(View.VISIBLE);
                holder.blankView.setVisibility(View.GONE);
                // 解析MIX内容显示气泡
                if (item.getContentType() == 20 && item.getChatMix().getDecoration() != null
                        && item.getChatMix().getDecoration().getBubbleColor() != null
                        && item.getChatMix().getDecoration().getBubbleColor().length() > 0) {
                    int sid = ctx.getResources().getIdentifier("my_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(sid);
                } else {
                    holder.contentLayout.setBackgroundResource(R.drawable.my_dialog_bg);
                }
                // Tapping your own avatar opens your user detail screen. The soft keyboard is
                // hidden first.
                holder.footView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        SoftInputUtil.hideSoftInput(arg0);
                        Intent intent = new Intent(ctx, UserDetailActivity.class);
                        ctx.startActivity(intent);
                    }
                });
                User user = SeuMobileUtil.getCurrentUser();
                // 显示自己头像
                ShowHeadUtil.getInstance(ctx).showContactListHead(user, holder.footView);
                holder.layout.setGravity(Gravity.RIGHT);
                // 正在发送
                if (item.getDeliverStatus() == 1) {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.sendFail.setVisibility(View.GONE);
                }
                // 发送失败
                else if (item.getDeliverStatus() == 3) {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.VISIBLE);
                    // The FailClick captures this Chat, so the resend dialog acts on the message
                    // this row now shows.
                    holder.sendFail.setOnClickListener(new FailClick(item));
                }
                // 消息不被接收
                else if (item.getDeliverStatus() == 6) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive));
                }
                // 接收方不存在
                else if (item.getDeliverStatus() == 7) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                    holder.refusedTipTextView.setVisibility(View.VISIBLE);
                    holder.refusedTipTextView.setText(ctx.getResources().getString(R.string.msg_unrecive_not_found));
                } else {
                    holder.refusedTipTextView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendFail.setVisibility(View.GONE);
                }
            }// 内容不是由自己发出的
            else {
                // The sender's name is set but stays hidden. Incoming rows show the sender avatar
                // on the left and the spacer view instead of the send-state area.
                holder.nameView.setVisibility(View.GONE);
                holder.nameView.setText(item.getChatterName());
                holder.refusedTipTextView.setVisibility(View.GONE);
                holder.headView.setVisibility(View.VISIBLE);// 对方头像显示
                holder.footView.setVisibility(View.GONE);
                holder.stateLayout.setVisibility(View.GONE);
                holder.blankView.setVisibility(View.VISIBLE);
                // 解析MIX内容显示气泡
                if (item.getContentType() == 20 && item.getChatMix().getDecoration() != null
                        && item.getChatMix().getDecoration().getBubbleColor() != null
                        && item.getChatMix().getDecoration().getBubbleColor().length() > 0) {
                    int sid = ctx.getResources().getIdentifier("other_dialog_bg_" + item.getChatMix().getDecoration().getBubbleColor(), "drawable", SeuUtil.SUDY_TAG);
                    holder.contentLayout.setBackgroundResource(sid);
                } else {
                    holder.contentLayout.setBackgroundResource(R.drawable.other_dialog_bg);
                }
                // Address splits chatterId into a protocol and a path. For example, "u:123" has
                // protocol "u" and path "123".
                Address address = new Address(item.getChatterId());
                // 用户
                if (address.getProtocol().equals("u")) {
                    // Tapping the avatar opens your own detail screen when the chatter is
                    // yourself. Otherwise it opens the contact detail screen with the numeric user
                    // id taken from the path. Long.parseLong throws if the path is not a number.
                    holder.headView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // 点击的是自己的头像则打开个人信息
                            if (item.getMyId().equals(item.getChatterId())) {
                                SoftInputUtil.hideSoftInput(arg0);
                                Intent intent = new Intent(ctx, UserDetailActivity.class);
                                ctx.startActivity(intent);
                            } else {
                                SoftInputUtil.hideSoftInput(arg0);
                                Intent intent = new Intent(ctx, ContactSomeOneDetailActivity.class);
                                intent.putExtra("fromType", "user");
                                intent.putExtra("fromActivity", "DialogNewActivity");
                                intent.putExtra("haveSearchIcon", false);
                                intent.putExtra("userName", item.getChatterName());
                                intent.putExtra("user", Long.parseLong(new Address(item.getChatterId()).getPath()));
                                ctx.startActivity(intent);
                            }
                        }
                    });
                    // The id is parsed again here to look up the cached head result. A null result
                    // from map.get is passed through to ShowHeadUtil along with the id.
                    long userId = Long.parseLong(new Address(item.getChatterId()).getPath());
                    ShowHeadUtil.getInstance(ctx).showListHead(map.get(userId), holder.headView, userId);
                } else {
                    // Box "b:0" takes its avatar from a bundled drawable URI. Other boxes fetch
                    // their icon from the message-box URL with the path as boxId, so "b:42" asks
                    // for boxId=42.
                    if (item.getChatterId().equals("b:0")) {
                        ImageUtil.showNetWorkRoundImage("drawable://2130837950", holder.headView, options);
                    } else {
                        String url = Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + address.getPath();
                        ImageUtil.showNetWorkRoundImage(url, holder.headView, options);
                    }
                }
                holder.layout.setGravity(Gravity.LEFT);
                // Incoming rows never show sending or failed state.
                holder.progressBar.setVisibility(View.GONE);
                holder.sendFail.setVisibility(View.GONE);
            }
            // The content views are filled before openChat. openChat clears any earlier click
            // listener on contentLayout before it sets the new one.
            this.showByContentType(item, holder, onlongLis);
            openChat(item, holder, false);
        }
        view.setTag(holder);
        return view;
    }

    // 根据消息类型分别显示
    private void showByContentType(Chat item, PersonViewHolder holder, OnLongClickListener onlongLis) {
        // 图片信息
        if (item.getContentType() == 10) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            holder.contentLayout.setOnLongClickListener(onlongLis);
            // The chat id is passed along with the image view and photoOptions so the photo helper
            // can tie the image load to this message.
            item.getChatPhoto().showImage(holder.dialogImageView, ctx, photoOptions, item.getId());
        }
        // 语音信息
        else if (item.getContentType() == 11) {
            holder.itemSoundLayout.setChatData(item);
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.VISIBLE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
        }// 文件信息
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
        }// 新闻信息
        else if (item.getContentType() == 16) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.VISIBLE);
            holder.itemNewsLayout.setChatData(item, true);
            holder.contentLayout.setOnLongClickListener(onlongLis);
            holder.itemMixLayout.setVisibility(View.GONE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
        }// MIX内容
        else if (item.getContentType() == 20) {
            holder.dialogTextView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
            holder.itemSoundLayout.setVisibility(View.GONE);
            holder.itemFileLayout.setVisibility(View.GONE);
            holder.itemNewsLayout.setVisibility(View.GONE);
            holder.itemMixLayout.setVisibility(View.VISIBLE);
            holder.itemMixLayout.setMixText(item.getChatMix());
            holder.contentLayout.setOnLongClickListener(onlongLis);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
        }// 位置信息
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
        }// 链接信息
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
            holder.dialogTextView.setVisibility(View.VISIBLE);
            holder.itemPositionLayout.setVisibility(View.GONE);
            holder.itemLinkLayout.setVisibility(View.GONE);
            // Text needs a non-null content, since length() is called on it. If the smiley-parsed
            // text has one character or fewer, four spaces are put in front of it to widen the
            // bubble. For example, "a" is shown as "    a".
            String content = item.getContent();
            if (content.length() > 1) {
                SpannableStringBuilder style = null;
                holder.dialogTextView.setText((this.parser.replace(content, false).length() > 1) ? this.parser.replace(content,
                        false) : "    " + this.parser.replace(content, false));
                holder.contentLayout.setOnLongClickListener(onlongLis);
                // If the shown text holds spans, each URLSpan is swapped for a MyURLSpan over the
                // same range. hasLink is false when imLinkUrl is null, empty or the literal string
                // "null". The movement method makes the spans clickable. Because the text view
                // then takes its own touches, the long-press handler is also set on it directly.
                if (holder.dialogTextView.getText() instanceof Spannable) {
                    boolean hasLink = true;
                    if (item.getImLinkUrl() == null || item.getImLinkUrl().equals("") || item.getImLinkUrl().equals("null")) {
                        hasLink = false;
                    }
                    Spannable sp = (Spannable) holder.dialogTextView.getText();
                    int end = holder.dialogTextView.getText().length();
                    URLSpan urls[] = sp.getSpans(0, end, URLSpan.class);
                    // The builder is a copy of the text. Spans are removed from the copy while
                    // their start and end are read from sp, which still holds them.
                    style = new SpannableStringBuilder(holder.dialogTextView.getText());
                    for (URLSpan url : urls) {
                        style.removeSpan(url);
                        MyURLSpan myURLSpan = new MyURLSpan(ctx, url.getURL(), hasLink);
                        style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    holder.dialogTextView.setText(style);
                    holder.dialogTextView.setMovementMethod(LinkMovementClickMethod.getInstance_2());
                    holder.dialogTextView.setOnLongClickListener(onlongLis);
                }
            } else {
                holder.dialogTextView.setText((this.parser.replace(content, false).length() > 1) ? this.parser.replace(content,
                        false) : "    " + this.parser.replace(content, false));
                holder.contentLayout.setOnLongClickListener(onlongLis);
            }
        }
        // Set for every content kind. This is the only long-press handler that voice messages get.
        holder.itemSoundLayout.setOnLongClickListener(onlongLis);
    }

    /**
     * Sets the tap action for the row's content area. needDeal says whether a tap also marks the
     * message read. For message type 3 with no usable link and no box other than "b:0", no
     * listener is set; the one a recycled row held is cleared first.
     */
    private void openChat(final Chat item, PersonViewHolder holder, final boolean needDeal) {
        // Clearing first stops a recycled row from keeping a tap action that belongs to its
        // previous message.
        holder.contentLayout.setOnClickListener(null);
        // appMsg
        if (item.getMessageType() == 3) {
            // App messages with a usable link open it in HtmlAppActivity with receiver parameters
            // appended. A link without "?" gets "?" and the parameters; a link like "page?a=1"
            // gets "&" and the parameters. A null current user gives empty uid and uxid values.
            // recvBoxId is always sent empty.
            if (item.getImLinkUrl() != null && !item.getImLinkUrl().equals("") && !item.getImLinkUrl().equals("null")) {
                holder.contentLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The message is marked read before the page opens, but only for rows
                        // bound with needDeal.
                        if (needDeal) {
                            dealChatFromNet(item);
                        }
                        User user = SeuMobileUtil.getCurrentUser();
                        String urlParam = "iportal.im.imid=" + item.getId() + "&iportal.im.recvUid="
                                + (user == null ? "" : user.getId()) + "&iportal.im.recvUxid=" + (user == null ? "" : user.getUxid())
                                + "&iportal.im.recvBoxId=" + "&ucp_sendMsgId=" + item.getImAttrbutes("ucp_sendMsgId");
                        String linkUrl = item.getImLinkUrl();
                        if (linkUrl.indexOf("?") != -1) {
                            linkUrl = linkUrl + "&" + urlParam;
                        } else {
                            linkUrl = linkUrl + "?" + urlParam;
                        }
                        Intent intent = new Intent(ctx, HtmlAppActivity.class);
                        intent.putExtra("appUrl", linkUrl);
                        ctx.startActivity(intent);
                    }
                });
            } else if (item.getChatterId().startsWith("b:") && !item.getChatterId().equals("b:0")) {
                holder.contentLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (needDeal) {
                            dealChatFromNet(item);
                        }
                        ChatOperationUtil.openAppMsg(ctx, item);
                    }
                });
            }
        } else {
            // In user chats, the tap action depends on content type. Codes 1 and 10 open the
            // picture viewer, 12 opens file details, 13 opens the map and 14 opens the link. Any
            // other type gets an empty listener that takes the click and does nothing.
            if (item.getChatterId().startsWith("u:")) {
                if (item.getContentType() == 1 || item.getContentType() == 10) {
                    holder.contentLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            SoftInputUtil.hideSoftInput(arg0);
                            Rect outRect = new Rect();
                            // The visible window height and screen width are stored in the static
                            // DeviceInfo fields before the picture activity starts. The soft
                            // keyboard is asked to hide first.
                            ctx.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                            DeviceInfo.displayHeight = outRect.height();
                            DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(ctx);
                            Intent intent = new Intent(ctx, DialogPictureActivity.class);
                            intent.putExtra("chatId", item.getId());
                            intent.putExtra("type", "1");
                            // Request code 3004 lets the activity's onActivityResult tell a
                            // picture-viewer return from the file-detail return, which uses 3031.
                            ctx.startActivityForResult(intent, 3004);
                        }
                    });
                } else if (item.getContentType() == 12) {
                    holder.contentLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(ctx, DialogFileDetailActivity.class);
                            intent.putExtra("chatId", item.getId());
                            intent.putExtra("doc", item.getChatDocument());
                            ctx.startActivityForResult(intent, 3031);// 从对话进入的启动返回码
                        }
                    });
                } else if (item.getContentType() == 13) {
                    holder.contentLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(ctx, DialogMapDetailActivity.class);
                            intent.putExtra("chatId", item.getId());
                            ctx.startActivity(intent);
                        }
                    });
                } else if (item.getContentType() == 14) {
                    holder.contentLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(ctx, HtmlAppActivity.class);
                            intent.putExtra("appUrl", item.getChatLink().getHref());
                            String title = item.getChatLink().getTitle();
                            // When the link has no title, the href is shown as the page name.
                            if (title == null || title.length() == 0) {
                                title = item.getChatLink().getHref();
                            }
                            intent.putExtra("appName", title);
                            ctx.startActivity(intent);
                        }
                    });
                } else {
                    holder.contentLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                }
            } else {
                // Non-user, non-app messages only get a mark-read action. Type 2 rows pass
                // needDeal false, so for them this tap does nothing.
                holder.contentLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (needDeal) {
                            dealChatFromNet(item);
                        }
                    }
                });
            }
        }
    }

    /**
     * Deletes the chat row by id, then removes the item from the shared list. If messages remain,
     * it posts an event with the new last timestamp. When the removed item was the last one (index
     * equals the new size), it also rewrites the conversation summary to the new last message. For
     * example, deleting item 4 of 5 leaves size 4 and updates the summary, while deleting item 2
     * does not. An empty list posts the current time and leaves the conversation row as it was.
     */
    private void deleteMsgFromLocal(Chat item) {
        String chatId = item.getId();
        try {
            Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
            Dao<Conversation, Long> conDao = DBHelper.getInstance(ctx).getConversationDao();
            String sql = "delete from t_m_chat where id=?";
            // If the raw delete throws, the catch skips the list removal and the refresh, so the
            // list still matches the database.
            chatDao.executeRaw(sql, chatId);
            int index = chatList.indexOf(item);
            chatList.remove(item);
            if (chatList.size() > 0) {
                Chat chat = (Chat) chatList.get(chatList.size() - 1);
                BusProvider.getInstance().post(
                        new MsgAdapterEvent(chat.getTimeStamp()));
                if (index == chatList.size()) {
                    String content = ChatOperationUtil.getContentFromChat(ctx, chat);
                    sql = "update t_m_conversation set msgContent=? , msgTimeStamp=? where targetId=?";
                    // The conversation is matched by the new last chat's chatterId. The timestamp
                    // is passed as a string parameter.
                    conDao.executeRaw(sql, content, chat.getTimeStamp() + "", chat.getChatterId());
                }
            } else {
                BusProvider.getInstance().post(new MsgAdapterEvent(System.currentTimeMillis()));
            }
            DialogPersonAdapter.this.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A chat id of "-1" marks a message that never got a server id, so it is only deleted locally.
     * Otherwise the server is asked to delete it. The local delete runs only when the response's
     * result is "1", so the row stays until the server confirms. Any other result logs the
     * server's reason. A null response or a failure leaves the message in place.
     */
    private void deleteMsgFromNet(final Chat item) {
        String chatId = item.getId();
        // 删除的是临时chatId
        if (chatId.equals("-1")) {
            this.deleteMsgFromLocal(item);
        } else {
            RequestParams params = new RequestParams();
            params.put("ownerId", item.getMyId());
            params.put("messageId", chatId);
            SeuHttpClient.getClient().post(Urls.DELETE_MSG_URL, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        try {
                            if (response.getString("result").equals("1")) {
                                deleteMsgFromLocal(item);
                            } else {
                                SeuLogUtil.error(this.toString(), response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            SeuLogUtil.error(this.toString(), "解析json数据失败", e);
                        }
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * A resend with a non-empty path first checks that the file still exists. If it does not, it
     * shows a toast and returns with the status unchanged. Otherwise the status becomes 1, so the
     * row redraws with a spinner. The item and path are then posted on the bus for the sending
     * side to pick up. An empty path, as for text, skips the file check.
     */
    private void sendMsg(Chat item, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (!file.exists()) {
                Toast.makeText(ctx, "获取文件失败", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        item.setDeliverStatus(1);
        this.notifyDataSetChanged();
        BusProvider.getInstance().post(new MsgAdapterEvent(item, filePath));
    }

    /**
     * The deprecation warning comes from android.text.ClipboardManager, which the copy action
     * uses.
     */
    @SuppressWarnings("deprecation")
    // 长按点击
    class MsgOnLongClickListener implements OnLongClickListener {
        private Chat item = null;

        public MsgOnLongClickListener(Chat item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View arg0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("操作");
            String ops[] = null;
            if (item.getDeliverStatus() == 2) {
                ops = new String[] { "复制消息内容", "删除消息", "转发" };
            } else {
                ops = new String[] { "复制消息内容", "删除消息" };
            }
            builder.setSingleChoiceItems(ops, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Only text messages are copied. Every other kind clears the clipboard and
                        // shows a toast.
                        if (item.getContentType() == 10 || item.getContentType() == 1) {
                            Toast.makeText(ctx, "图片不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 11 || item.getContentType() == 4) {
                            Toast.makeText(ctx, "语音不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 12) {
                            Toast.makeText(ctx, "文件不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 16) {
                            Toast.makeText(ctx, "新闻不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 20) {
                            Toast.makeText(ctx, "公告不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 13) {
                            Toast.makeText(ctx, "位置不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 14) {
                            Toast.makeText(ctx, "链接不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else {
                            String content = item.getContent();
                            // Each mention tag from "<at" to the first "/>" after uid, uxid and
                            // name, in that order, becomes one space. For example, "hi <at uid=1
                            // uxid=2 name=x/>!" copies as "hi  !".
                            content = content.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
                            clip.setText(content);
                        }
                    } else if (which == 1) {
                        // 发送失败的消息直接删除
                        if (item.getDeliverStatus() == 3) {
                            deleteMsgFromLocal(item);
                        }
                        // 发送中的消息直接删除
                        else if (item.getDeliverStatus() == 1) {
                            deleteMsgFromLocal(item);
                        }
                        // 已发送的的消息从服务器删除
                        else if (item.getDeliverStatus() == 2) {
                            deleteMsgFromNet(item);
                        }
                        // 拒收和用户未找到的消息直接删除
                        else if (item.getDeliverStatus() == 6
                                || item.getDeliverStatus() == 7) {
                            deleteMsgFromLocal(item);
                        } else {
                            deleteMsgFromNet(item);
                        }
                    }
                    // 转发
                    else if (which == 2) {
                        // The early return for mix messages leaves the dialog open, because
                        // dismiss is not reached.
                        if (item.getContentType() == 20) {
                            Toast.makeText(ctx, "公告不能转发", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getResId must not return null, since length() is called on it. Resource
                        // ids not already starting with "ref" become references to this chat. For
                        // example, chat "c1" with resId "r9" gives "ref:c1:r9". An id that already
                        // starts with "ref" is kept, so forwarding a forward still points to the
                        // first source.
                        final Chat refChat = ChatOperationUtil.refChat(ctx, item.getContent(), item.getContentType());
                        String resId = ChatOperationUtil.getResId(item);
                        String thumbId = ChatOperationUtil.getThumbResId(item);
                        if (resId.length() > 0 && !resId.startsWith("ref")) {
                            ChatOperationUtil.setResId(refChat, "ref:" + item.getId() + ":" + resId);
                        }
                        if (thumbId != null && thumbId.length() > 0 && !thumbId.startsWith("ref")) {
                            ChatOperationUtil.setThumbResId(refChat, "ref:" + item.getId() + ":" + thumbId);
                        }
                        // A copy of a delivered message starts as delivered. Any other copy starts
                        // as sending.
                        if (item.getDeliverStatus() == 2) {
                            refChat.setDeliverStatus(2);
                        } else {
                            refChat.setDeliverStatus(1);
                        }
                        Intent intent = new Intent(ctx, DialogRefSelectConvActivity.class);
                        intent.putExtra("refChat", refChat);
                        ctx.startActivity(intent);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            // Returning true takes the long-press, so no tap action follows it.
            return true;
        }
    }

    /*
     * 添加点击重发的监听
     */
    @SuppressWarnings("deprecation")
    class FailClick implements OnClickListener {
        private Chat item = null;

        public FailClick(Chat item) {
            this.item = item;
        }

        @Override
        public void onClick(View arg0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("操作");
            String ops[] = { "重新发送", "复制消息内容", "删除消息" };
            builder.setSingleChoiceItems(ops, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resend uses the local file path for image (its thumbnail), voice and file
                    // messages. Other kinds pass an empty path, so sendMsg skips the file check.
                    if (which == 0) {
                        if (item.getContentType() == 10) {
                            sendMsg(item, item.getChatPhoto().getThumb().getPath());
                        } else if (item.getContentType() == 11) {
                            sendMsg(item, item.getChatSound().getAudio().getPath());
                        } else if (item.getContentType() == 12) {
                            sendMsg(item, item.getChatDocument().getFile().getPath());
                        } else {
                            sendMsg(item, "");
                        }
                    }
                    // 复制
                    else if (which == 1) {
                        ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (item.getContentType() == 10 || item.getContentType() == 1) {
                            Toast.makeText(ctx, "图片不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 11 || item.getContentType() == 4) {
                            Toast.makeText(ctx, "语音不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 12) {
                            Toast.makeText(ctx, "文件不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 16) {
                            Toast.makeText(ctx, "新闻不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 20) {
                            Toast.makeText(ctx, "公告不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 13) {
                            Toast.makeText(ctx, "位置不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else if (item.getContentType() == 14) {
                            Toast.makeText(ctx, "链接不能复制到剪贴板", Toast.LENGTH_SHORT).show();
                            clip.setText("");
                        } else {
                            String content = item.getContent();
                            content = content.replaceAll("<at.*?uid.*?uxid.*?name.*?/>", " ");
                            clip.setText(content);
                        }
                    } else if (which == 2) {
                        deleteMsgFromLocal(item);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Runs only for unread messages, so taps after the first do nothing. It sends the
     * setMessageRead command with no callback and marks the chat read locally at once, without
     * waiting for the server.
     */
    private void dealChatFromNet(final Chat chat) {
        if (!chat.isDeal()) {
            Command command = new Command();
            command.setMethod("setMessageRead");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("messageId", chat.getId());
            command.setParams(params);
            XMPPManager.getInstance().sendCommand(command, null);// 通知服务器已读，并标记本地已读
            dealChatFromLocal(chat);
        }
    }

    /**
     * The in-memory flag is set before the database update. So if the update throws, the row still
     * draws as read, and the refresh and the conversation update still run.
     */
    private void dealChatFromLocal(Chat chat) {
        try {
            Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
            chat.setDeal(true);
            chatDao.update(chat);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DialogPersonAdapter.this.notifyDataSetChanged();
        // Recomputes the stored conversation for this owner and chatter so its summary reflects
        // the read message.
        MessageSaveUtil.updateCurrentConversation(chat.getMyId(), chat.getChatterId(), ctx);
    }

}
