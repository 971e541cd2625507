/*
 * Builds and posts the app's single new-message status bar notification. startNotification waits
 * 500 ms on a shared Timer, reads a summary of unread conversations and formats a title and
 * preview before calling notice, which reads the sound preference and posts under a fixed id. The
 * isRunning flag merges calls made while a task is pending, and clearNotification removes that
 * same notification.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MNotification {
	private boolean isRunning;
	private Timer timer = new Timer();
	private long userId = 0L;

	private static final MNotification INSTANCE = new MNotification();
	private static final int NOTIFCAITON_ID = 52;

	public static MNotification getInstance() {
		return INSTANCE;
	}

	/**
	 * A call made while a task is pending does nothing; the finally block resets the flag even
	 * when the count is zero or an exception occurs, so later calls schedule again.
	 */
	public void startNotification(final Context context) {
		if (!isRunning) {
			isRunning = true;
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						NewMessageNotice statistc = MessageSaveUtil
								.getFromConversation(context);
						int count = statistc.getMsgCount();
						if (count == 0) {
							return;
						}
						String format = context.getResources().getString(
								R.string.new_msg_notice_format1);
						String title = MessageFormat.format(format,
								statistc.getFromName(), count);
						// With several conversations the title switches to the second format,
						// filled with the conversation count and message count instead of the
						// sender name.
						if (statistc.getConversationCount() > 1) {
							format = context.getResources().getString(
									R.string.new_msg_notice_format2);
							title = MessageFormat.format(format,
									statistc.getConversationCount(), count);
						}
						String content = statistc.getLastMessageContent();
						// Previews longer than 20 characters keep the first 20 plus an ellipsis; a
						// null content is formatted by MessageFormat as the text null.
						if (content != null && content.length() > 20) {
							content = content.substring(0, 20) + "...";
						}
						content = MessageFormat.format("{0}:{1}",
								statistc.getFromName(), content);

						String statusTitle = context.getResources().getString(
								R.string.new_msg_notice_title_format);
						statusTitle = MessageFormat.format(statusTitle,
								statistc.getFromName());
						notice(context, content, title, content,
								statistc.isVoiceTip());
					} catch (RuntimeException e) {
						// The notice is skipped; the timer thread stays alive for later calls.
					} finally {
						isRunning = false;
					}
				}
			}, 500);
		}
	}

	public void notice(Context context, String statusBar, String title,
			String msg, boolean voiceTip) {
		// Posts nothing when voiceTip is true; MessageReceiver passes true for messages whose
		// im_mute attribute is 1.
		if (!voiceTip) {
			userId = SeuMobileUtil.getLoginUserId(context);

			Notification mN = new Notification();
			mN.icon = R.drawable.ic_launcher;
			String statusTitle = context.getResources().getString(
					R.string.new_msg_notice_title_format);
			statusTitle = MessageFormat.format(statusTitle, statusBar);
			mN.tickerText = statusTitle;

			String msgVoiceConfig_ = PreferenceUtil.getInstance(context)
					.queryPersistUserString("msgVoiceConfig");
			// A missing or empty preference counts as 0; only the value 1 turns on the default
			// sound, and a non-numeric value makes parseInt throw NumberFormatException.
			if (msgVoiceConfig_ == null || msgVoiceConfig_.equals("")) {
				msgVoiceConfig_ = "0";
			}
			if (Integer.parseInt(msgVoiceConfig_) == 1) {
				mN.defaults = Notification.DEFAULT_SOUND;
				if (!voiceTip) {
					mN.defaults = Notification.DEFAULT_SOUND;
				} else {
					mN.defaults = 0;
				}
			} else {
				mN.defaults = 0;
			}

			// Auto-cancel removes the notification when tapped; the intent opens MainActivity with
			// showType 1, set both as an extra and in the static field.
			mN.flags = Notification.FLAG_AUTO_CANCEL;
			Intent mI = new Intent(context, MainActivity.class);
			mI.putExtra("showType", "1");
			MainActivity.showType = 1;
			PendingIntent mP = PendingIntent.getActivity(context, 0, mI,
					Intent.FLAG_ACTIVITY_NEW_TASK);

			mN.setLatestEventInfo(context, title, msg, mP);
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The fixed id 52 means each new notice replaces the previous one instead of stacking.
			notificationManager.notify(NOTIFCAITON_ID, mN);

		}
	}

	public static void clearNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFCAITON_ID);
	}

	public static class NewMessageNotice {
		/** 消息条数 */
		private int msgCount;
		/** 最后一条消息内容 */
		private String lastMessageContent;
		/** 会话数量 */
		private int conversationCount;
		private String fromName;
		/** 是否需要声音 */
		private boolean voiceTip;

		public int getMsgCount() {
			return msgCount;
		}

		public void setMsgCount(int msgCount) {
			this.msgCount = msgCount;
		}

		public String getLastMessageContent() {
			return lastMessageContent;
		}

		public void setLastMessageContent(String lastMessageContent) {
			this.lastMessageContent = lastMessageContent;
		}

		public int getConversationCount() {
			return conversationCount;
		}

		public void setConversationCount(int conversationCount) {
			this.conversationCount = conversationCount;
		}

		public String getFromName() {
			return fromName;
		}

		public void setFromName(String fromName) {
			this.fromName = fromName;
		}

		public boolean isVoiceTip() {
			return voiceTip;
		}

		public void setVoiceTip(boolean voiceTip) {
			this.voiceTip = voiceTip;
		}
	}
}
