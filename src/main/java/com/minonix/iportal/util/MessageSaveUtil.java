package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.service.xmpp.MNotification.NewMessageNotice;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话的未读状态：记录正在查看的会话，把会话标为已读，统计未读消息；
 * 并把服务器返回的会话（含最后一条消息）存成本地的会话和消息。
 */
public class MessageSaveUtil {

	private static String currentUserId = "";
	private static String currentTargetId = "";

	/**
	 * 记下正在查看的会话（"u:我的id"、对方地址），离开聊天界面时传空串
	 */
	public static void setCurrentConversation(String userId, String targetId) {
		currentUserId = userId == null ? "" : userId;
		currentTargetId = targetId == null ? "" : targetId;
	}

	static boolean isCurrentConversation(String userId, String targetId) {
		return currentTargetId.length() > 0 && currentUserId.equals(userId) && currentTargetId.equals(targetId);
	}

	private static Dao<Conversation, Long> convDao(Context ctx) throws SQLException {
		return DBHelper.getInstance(ctx).getConversationDao();
	}

	private static String myAddress(Context ctx) {
		return "u:" + SeuMobileUtil.getLoginUserId(ctx);
	}

	/**
	 * 把会话的未读数和 @ 提醒清零；有变化时通知主界面刷新红点
	 */
	public static void updateCurrentConversation(String userId, String targetId, Context ctx) {
		try {
			Dao<Conversation, Long> dao = convDao(ctx);
			boolean changed = false;
			for (Conversation conv : dao.queryBuilder().where().eq("userId", userId).and()
					.eq("targetId", targetId).query()) {
				if (conv.getUnReadCount() > 0 || (conv.getAtMessageId() != null && conv.getAtMessageId().length() > 0)) {
					conv.setUnReadCount(0);
					conv.setAtMessageId("");
					dao.update(conv);
					changed = true;
				}
			}
			if (changed) {
				BusProvider.getInstance().post(new RefreshMainActivityEvent());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 当前用户与 targetId 的会话的未读数
	 */
	public static int getNoticeFromConversation(Context ctx, String targetId) {
		try {
			Conversation conv = convDao(ctx).queryBuilder().where().eq("userId", myAddress(ctx)).and()
					.eq("targetId", targetId).queryForFirst();
			return conv == null ? 0 : conv.getUnReadCount();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 通知栏用的统计：当前用户未免打扰、且不是正在查看的会话中的未读消息数、会话数，
	 * 以及其中最近一个会话的名称和最后一条内容
	 */
	public static NewMessageNotice getFromConversation(Context ctx) {
		NewMessageNotice notice = new NewMessageNotice();
		String me = myAddress(ctx);
		try {
			List<Conversation> convs = convDao(ctx).queryBuilder().orderBy("msgTimeStamp", false)
					.where().eq("userId", me).and().gt("unReadCount", 0).query();
			for (Conversation conv : convs) {
				if (ChatOperationUtil.checkTroubleFree(conv) || isCurrentConversation(me, conv.getTargetId())) {
					continue;
				}
				if (notice.getConversationCount() == 0) {
					notice.setFromName(conv.getTargetName());
					notice.setLastMessageContent(conv.getMsgContent());
				}
				notice.setConversationCount(notice.getConversationCount() + 1);
				notice.setMsgCount(notice.getMsgCount() + conv.getUnReadCount());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return notice;
	}

	/**
	 * 把服务器的一条消息（queryMyMessages 的格式）转成 ownerId 视角的消息
	 */
	static Chat chatFromJson(JSONObject json) throws JSONException {
		Chat chat = new Chat();
		chat.setId(json.getString("messageId"));
		chat.setContent(json.getString("content"));
		chat.setContentType(Integer.parseInt(json.getString("contentType")));
		chat.setMessageType(json.optInt("messageType", 0));
		String businessType = json.optString("businessType", "");
		chat.setBusinessType(businessType.length() > 0 && !businessType.equals("null") ? Integer.parseInt(businessType) : 0);
		chat.setBusinessTypeName(json.optString("businessTypeName", null));
		chat.setDeal("0".equals(json.optString("isRecent")));
		int inout = Integer.parseInt(json.getString("inout"));
		chat.setInOut(inout);
		if (inout == Chat.IN) {
			chat.setMyId(json.getString("toUserId"));
			chat.setChatterId(json.getString("fromUserId"));
			chat.setChatterName(json.optString("fromName", null));
			chat.setDeliverStatus(Chat.SENT);
		} else {
			chat.setMyId(json.getString("fromUserId"));
			chat.setChatterId(json.getString("toUserId"));
			chat.setChatterName(json.optString("toUserName", null));
			chat.setDeliverStatus(Chat.SENT);
		}
		if (json.has("attributes")) {
			chat.setAttributes(json.getString("attributes"));
		}
		if (json.has("contentVersion")) {
			chat.setVersion(json.get("contentVersion").toString());
		}
		chat.setUploadState(Chat.UPLOAD_SUCCESS);
		chat.setTimeStamp(Long.parseLong(json.getString("timeStamp")));
		return chat;
	}

	/**
	 * 保存服务器返回的一个会话：targetId、targetName、unReadCount、isGroupBox、isTroubleFree、
	 * atMessageId，以及可选的最后一条消息 lastMessage。正在查看的会话未读数记为 0。
	 */
	static Conversation saveSession(Context ctx, String ownerId, JSONObject session)
			throws JSONException, SQLException {
		String targetId = session.getString("targetId");
		Dao<Conversation, Long> dao = convDao(ctx);
		Conversation conv = dao.queryBuilder().where().eq("userId", ownerId).and()
				.eq("targetId", targetId).queryForFirst();
		if (conv == null) {
			conv = new Conversation();
			conv.setUserId(ownerId);
			conv.setTargetId(targetId);
		}
		conv.setTargetName(session.optString("targetName", conv.getTargetName()));
		conv.setUnReadCount(isCurrentConversation(ownerId, targetId) ? 0 : session.optInt("unReadCount", 0));
		conv.setIsGroupBox(session.optInt("isGroupBox", 0));
		conv.setIsTroubleFree(session.optInt("isTroubleFree", 0));
		conv.setAtMessageId(session.optString("atMessageId", ""));
		JSONObject last = session.optJSONObject("lastMessage");
		if (last != null) {
			Chat chat = chatFromJson(last);
			DBHelper.getInstance(ctx).getChatDao().createIfNotExists(chat);
			conv.setLastMessageId(chat.getId());
			conv.setMsgContent(ChatOperationUtil.getContentFromChat(ctx, chat));
			conv.setMsgTimeStamp(chat.getTimeStamp());
			conv.setTimeStamp(chat.getTimeStamp());
		} else if (conv.getTimeStamp() == 0) {
			conv.setTimeStamp(System.currentTimeMillis());
			conv.setMsgTimeStamp(conv.getTimeStamp());
		}
		dao.createOrUpdate(conv);
		return conv;
	}
}
