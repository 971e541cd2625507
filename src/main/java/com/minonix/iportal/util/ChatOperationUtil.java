/*
 * Works on chats and conversations in the local database. Conversation rows are keyed by a user id
 * with a "u:" prefix plus a target id. The summary from getContentFromChat feeds both
 * updateThisConversation and getOtherMsgTip. httpQueryCons refreshes the rows from the server and
 * announces completion on the event bus. The resource-id getters and setters reach attachment
 * wrappers by content type, refChat builds an outgoing message for forwarding, and startDialog and
 * openAppMsg open the screen or app a message belongs to.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;

import java.sql.SQLException;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话和消息的操作：未读数、从服务器同步会话列表、会话摘要、附件资源号、转发、打开会话
 */
public class ChatOperationUtil {

	private static final String TAG = "ChatOperationUtil";
	/**
	 * Shared generator for the ids that refChat gives new messages.
	 */
	private static final Random random = new Random();

	/**
	 * 当前用户所有未免打扰会话的未读消息总数
	 */
	public static long localQueryConvCount(Context ctx) {
		long count = 0;
		try {
			// The SQL filter keeps this user's rows that have unread messages; muted rows are
			// dropped in the loop. The query finishes before the loop starts, so a database error
			// returns 0.
			for (Conversation conv : DBHelper.getInstance(ctx).getConversationDao().queryBuilder().where()
					.eq("userId", "u:" + SeuMobileUtil.getLoginUserId(ctx)).and().gt("unReadCount", 0).query()) {
				if (!checkTroubleFree(conv)) {
					count += conv.getUnReadCount();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 从服务器取回用户 userId（数字）的会话列表及每个会话的最后一条消息，存入本地后发出 HttpQueryConvsEvent
	 */
	public static void httpQueryCons(final Context ctx, String userId) {
		// Uses the same "u:" prefix as the userId column that the local queries filter on.
		final String ownerId = "u:" + userId;
		RequestParams params = new RequestParams();
		params.put("ownerId", ownerId);
		SeuHttpClient.getClient().post(Urls.QUERY_SESSION_LIST_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (response == null) {
					return;
				}
				try {
					// Any result other than "1" is logged with the server's reason, and no event
					// is posted.
					if (!"1".equals(response.getString("result"))) {
						SeuLogUtil.error(TAG, response.optString("reason"));
						return;
					}
					JSONArray sessions = response.getJSONArray("data");
					for (int i = 0; i < sessions.length(); i++) {
						// Each session is saved in its own try, so one failed save is logged while
						// the rest still save and the event is still posted. A JSONException, by
						// contrast, aborts the whole batch and skips the event.
						try {
							MessageSaveUtil.saveSession(ctx, ownerId, sessions.getJSONObject(i));
						} catch (SQLException e) {
							SeuLogUtil.error(TAG, "保存会话失败", e);
						}
					}
					BusProvider.getInstance().post(new HttpQueryConvsEvent());
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
			}
		});
	}

	/**
	 * 会话列表中显示的消息摘要：文字消息为其文字，其他类型为 [图片] 之类的说明；群消息前加发言人
	 */
	public static String getContentFromChat(Context ctx, Chat chat) {
		String text;
		// Gives a bracketed label to the IM_ attachment types and to plain photo and sound; any
		// other type shows its raw content, with null shown as "".
		switch (chat.getContentType()) {
		case Chat.CONTENT_TYPE_PHOTO:
		case Chat.CONTENT_TYPE_IM_PHOTO:
			text = "[图片]";
			break;
		case Chat.CONTENT_TYPE_SOUND:
		case Chat.CONTENT_TYPE_IM_SOUND:
			text = "[语音]";
			break;
		case Chat.CONTENT_TYPE_IM_FILE:
			text = "[文件]";
			break;
		case Chat.CONTENT_TYPE_IM_POSITION:
			text = "[位置]";
			break;
		case Chat.CONTENT_TYPE_IM_LINK:
			text = "[链接]";
			break;
		case Chat.CONTENT_TYPE_IM_VIDEO:
			text = "[视频]";
			break;
		case Chat.CONTENT_TYPE_IM_NEWS:
			text = "[新闻]";
			break;
		case Chat.CONTENT_TYPE_IM_MIX:
			// 公告是带标签的文本，只保留文字
			text = chat.getContent() == null ? "" : chat.getContent().replaceAll("<[^>]*>", "").trim();
			break;
		default:
			text = chat.getContent() == null ? "" : chat.getContent();
		}
		String speaker = chat.getImSpeakerName();
		// Prefixes the speaker only for incoming chats whose chatter id starts with "b:" and whose
		// speaker name is not empty, giving for example "A:[图片]".
		if (chat.getInOut() == Chat.IN && chat.getChatterId() != null && chat.getChatterId().startsWith("b:")
				&& speaker != null && speaker.length() > 0) {
			text = speaker + ":" + text;
		}
		return text;
	}

	/**
	 * 按消息更新所在会话的摘要和时间，会话不存在时新建
	 */
	public static void updateThisConversation(Context ctx, Chat chat) {
		try {
			Dao<Conversation, Long> dao = DBHelper.getInstance(ctx).getConversationDao();
			// Matches on the pair of the chat's own id and its chatter id. The target name is set
			// only on a new row, so an existing conversation keeps its name. Both time stamps and
			// the last message id always follow this chat, and createOrUpdate inserts or updates
			// as needed.
			Conversation conv = dao.queryBuilder().where().eq("userId", chat.getMyId()).and()
					.eq("targetId", chat.getChatterId()).queryForFirst();
			if (conv == null) {
				conv = new Conversation();
				conv.setUserId(chat.getMyId());
				conv.setTargetId(chat.getChatterId());
				conv.setTargetName(chat.getChatterName());
			}
			conv.setMsgContent(getContentFromChat(ctx, chat));
			conv.setMsgTimeStamp(chat.getTimeStamp());
			conv.setTimeStamp(chat.getTimeStamp());
			conv.setLastMessageId(chat.getId());
			dao.createOrUpdate(conv);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 会话是否设为免打扰 */
	public static boolean checkTroubleFree(Conversation conv) {
		// Only the value 1 counts as muted; any other value is treated as not muted.
		return conv.getIsTroubleFree() == 1;
	}

	/** 消息所在会话是否设为免打扰（消息属性 im_mute） */
	public static boolean checkTroubleFree(Chat chat) {
		return chat.getImMute() == 1;
	}

	/**
	 * 聊天界面上提示其他会话来了新消息的文字：“名称：摘要”，带表情
	 */
	public static CharSequence getOtherMsgTip(Context ctx, Chat chat) {
		String name = chat.getChatterName() == null ? "" : chat.getChatterName();
		// Joins the name and summary with a full-width colon before smiley parsing; a missing name
		// leaves the colon in front of the summary.
		return new SmileyParser(ctx).replace(name + "：" + getContentFromChat(ctx, chat), false);
	}

	/**
	 * 打开消息所在的会话：好友请求、群或一对一聊天
	 */
	public static void startDialog(Context ctx, Chat chat) {
		String targetId = chat.getChatterId();
		String targetName = chat.getChatterName();
		boolean group = false;
		try {
			Conversation conv = DBHelper.getInstance(ctx).getConversationDao().queryBuilder().where()
					.eq("userId", chat.getMyId()).and().eq("targetId", targetId).queryForFirst();
			if (conv != null) {
				group = conv.getIsGroupBox() == 1;
				targetName = conv.getTargetName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Target "b:1" always opens the request screen; otherwise the stored group flag picks the
		// group or one-to-one screen. With no stored conversation, or after a database error, the
		// one-to-one screen opens with the chat's own chatter name.
		Class<?> screen = "b:1".equals(targetId) ? DialogRequestActivity.class
				: group ? DialogClusterActivity.class : DialogPersonActivity.class;
		Intent intent = new Intent(ctx, screen);
		intent.putExtra("userId", chat.getMyId());
		intent.putExtra("targetId", targetId);
		intent.putExtra("targetName", targetName);
		ctx.startActivity(intent);
	}

	/**
	 * 附件的资源号：图片为原图，语音为音频，文件为文件本身；没有时为空串
	 */
	public static String getResId(Chat chat) {
		String resId = null;
		// Only the IM_ photo, sound and file types carry attachment ids. Plain photo and sound
		// return "", as do all other types. Every level of the wrapper chain is null-checked, so a
		// missing wrapper also gives "".
		switch (chat.getContentType()) {
		case Chat.CONTENT_TYPE_IM_PHOTO:
			ChatPhoto photo = chat.getChatPhoto();
			resId = photo == null || photo.getPic() == null ? null : photo.getPic().getResId();
			break;
		case Chat.CONTENT_TYPE_IM_SOUND:
			ChatSound sound = chat.getChatSound();
			resId = sound == null || sound.getAudio() == null ? null : sound.getAudio().getResId();
			break;
		case Chat.CONTENT_TYPE_IM_FILE:
			ChatDocument doc = chat.getChatDocument();
			resId = doc == null || doc.getFile() == null ? null : doc.getFile().getResId();
			break;
		default:
		}
		return resId == null ? "" : resId;
	}

	/** 图片缩略图的资源号，没有时为空串 */
	public static String getThumbResId(Chat chat) {
		if (chat.getContentType() != Chat.CONTENT_TYPE_IM_PHOTO) {
			return "";
		}
		ChatPhoto photo = chat.getChatPhoto();
		String resId = photo == null || photo.getThumb() == null ? null : photo.getThumb().getResId();
		return resId == null ? "" : resId;
	}

	/**
	 * 写入附件的资源号（写进消息内容），附件对象还没有时新建
	 */
	public static void setResId(Chat chat, String resId) {
		// Creates any missing wrappers and writes them back through the chat's setters, so
		// getResId then finds the id. Other content types leave the chat unchanged.
		switch (chat.getContentType()) {
		case Chat.CONTENT_TYPE_IM_PHOTO:
			ChatPhoto photo = chat.getChatPhoto();
			if (photo == null) {
				photo = new ChatPhoto();
			}
			ChatPic pic = photo.getPic() == null ? new ChatPic() : photo.getPic();
			pic.setResId(resId);
			photo.setPic(pic);
			chat.setChatPhoto(photo);
			break;
		case Chat.CONTENT_TYPE_IM_SOUND:
			ChatSound sound = chat.getChatSound();
			if (sound == null) {
				sound = new ChatSound();
			}
			ChatAudio audio = sound.getAudio() == null ? new ChatAudio() : sound.getAudio();
			audio.setResId(resId);
			sound.setAudio(audio);
			chat.setChatSound(sound);
			break;
		case Chat.CONTENT_TYPE_IM_FILE:
			ChatDocument doc = chat.getChatDocument();
			if (doc == null) {
				doc = new ChatDocument();
			}
			ChatFile file = doc.getFile() == null ? new ChatFile() : doc.getFile();
			file.setResId(resId);
			doc.setFile(file);
			chat.setChatDocument(doc);
			break;
		default:
		}
	}

	/** 写入图片缩略图的资源号，其他类型的消息不变 */
	public static void setThumbResId(Chat chat, String thumbId) {
		if (chat.getContentType() != Chat.CONTENT_TYPE_IM_PHOTO) {
			return;
		}
		ChatPhoto photo = chat.getChatPhoto();
		if (photo == null) {
			photo = new ChatPhoto();
		}
		ChatThumb thumb = photo.getThumb() == null ? new ChatThumb() : photo.getThumb();
		thumb.setResId(thumbId);
		photo.setThumb(thumb);
		chat.setChatPhoto(photo);
	}

	/**
	 * 转发用的新消息：当前用户发出，内容和类型同原消息，附件已在服务器上；接收方由选择会话的界面填写
	 */
	public static Chat refChat(Context ctx, String content, int contentType) {
		Chat chat = new Chat();
		// Masking with Long.MAX_VALUE clears the sign bit, so the id is always a non-negative
		// decimal string; for example, nextLong() returning -1 gives 9223372036854775807.
		chat.setId(String.valueOf(random.nextLong() & Long.MAX_VALUE));
		chat.setContent(content);
		chat.setContentType(contentType);
		chat.setInOut(Chat.OUT);
		chat.setMyId("u:" + SeuMobileUtil.getLoginUserId(ctx));
		chat.setMessageType(Chat.MESSAGETYPE_NORMAL);
		chat.setVersion("1");
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setImReadtype(Chat.IMREADTYPE_0);
		chat.setImLinkUrl("");
		chat.setUploadState(Chat.UPLOAD_SUCCESS);
		return chat;
	}

	/**
	 * 打开应用消息所属的应用：消息盒子对应的应用包名由聊天界面查询消息盒子时保存
	 * （APP_PACKAGE_NAME_盒子地址），已安装的应用按包名找到后打开
	 */
	public static void openAppMsg(SherlockFragmentActivity ctx, Chat chat) {
		String box = chat.getImSpeakerId();
		// Uses the speaker id as the box when it starts with "b:" and is not "b:0"; otherwise the
		// chat's chatter id is used. The package name is looked up under "APP_PACKAGE_NAME_" plus
		// that box.
		if (box == null || !box.startsWith("b:") || box.equals("b:0")) {
			box = chat.getChatterId();
		}
		String pkg = PreferenceUtil.getInstance(ctx).queryPersistSysString("APP_PACKAGE_NAME_" + box);
		if (pkg != null && pkg.length() > 0) {
			try {
				// Opens a locally recorded app with that package through AppOperationUtil. If
				// there is no such record, or the query fails, the package's launch intent is
				// tried instead. The toast appears only when both come up empty or no package was
				// stored.
				MicroApp app = DBHelper.getInstance(ctx).getMicroAppDao().queryBuilder().where()
						.eq("packageName", pkg).queryForFirst();
				if (app != null) {
					AppOperationUtil.getInstance(ctx, null).openAppMethod(app, ctx);
					return;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
			if (launch != null) {
				ctx.startActivity(launch);
				return;
			}
		}
		SeuUtil.showShortToast("未安装该消息对应的应用", ctx);
	}
}
