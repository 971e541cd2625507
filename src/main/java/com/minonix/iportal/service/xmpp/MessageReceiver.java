/*
 * Receives JPush broadcasts and turns pushed custom messages into app notifications or
 * special-message handling. onReceive dispatches on the intent action: registration, notification
 * and open events are only logged, while custom messages are queued to a single background thread
 * as PushInvoke tasks. PushInvoke parses the payload into a Message, then either shows a
 * notification through MNotification and posts ReceivePushMsgEvent, or passes it to
 * MessageExplainer.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceivePushMsgEvent;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {
	private static final String TAG = "MessageReceiver";
	public static final String RECEIVE_NEW_MSG = MessageReceiver.class
			.getName() + "_receive_new_msg";
	private NotificationManager nm;
	/**
	 * Static single-thread executor shared by every receiver instance: custom messages are
	 * processed one at a time, in the order received, off the broadcast's main thread.
	 */
	private static ExecutorService executor = Executors
			.newSingleThreadExecutor();

	static {
		Log.d(TAG, MessageReceiver.class.getName() + ".class loaded");
	}

	public MessageReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (nm == null) {
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.d(TAG, "JPush用户注册成功");

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "接收到推送下来的自定义消息");
			executor.execute(new PushInvoke(context, intent));

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");
			receivingNotification(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "用户点击打开了通知");
			openNotification(context, bundle);

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * 用户点击打开了通知
	 */
	private void openNotification(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		System.out.println(extras);
	}

	/**
	 * 接收通知
	 */
	private void receivingNotification(Context context, Bundle bundle) {
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		Log.d(TAG, " title : " + title);
		String message = bundle.getString(JPushInterface.EXTRA_ALERT);
		Log.d(TAG, "message : " + message);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.d(TAG, "extras : " + extras);
	}

	class PushInvoke implements Runnable {
		private Context context;
		private Intent intent;

		public PushInvoke(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}

		@Override
		public void run() {
			// Messages arriving while there is no current user are dropped without logging.
			User user = SeuMobileUtil.getCurrentUser();
			if (user != null) {
				Bundle bundle = intent.getExtras();
				SeuLogUtil.debug("pushMsg", bundle.toString());
				String messageContent = bundle
						.getString(JPushInterface.EXTRA_MESSAGE);
				String messageJson = bundle
						.getString(JPushInterface.EXTRA_EXTRA);

				Message message = new Message();
				message.setContent(messageContent);
				try {
					// The extras JSON must carry an integer xmpptype; for type 0 the message body
					// itself is JSON and replaces the plain Message, otherwise the raw text stays
					// as content. Example: extras {"xmpptype":3} keeps the text and routes the
					// message to MessageExplainer.
					JSONObject json = new JSONObject(messageJson);
					int xmmpType = json.getInt("xmpptype");
					if (xmmpType == 0) {
						message = Message.fromJson(messageContent);
					}
					message.setXmppType(json.getInt("xmpptype"));
				} catch (Exception e) {
					SeuLogUtil.error("message parse error", bundle.toString());
					return;
				}
				message.setPushed(true);
				if (message.getXmppType() == 0) {
					String text = "新消息";
					// Only content type 0 shows its text; other types show the fixed placeholder,
					// and either is prefixed with the sender name as name:text.
					if (message.getContentType() == 0) {
						text = message.getContent();
					}
					text = MessageFormat.format("{0}:{1}",
							message.getFromName(), text);
					if (SeuLogUtil.isLogDebug(context)) {
						text += "-来自push";
					}

					// tag becomes true only when im_mute is present and equals 1, and it is passed
					// as voiceTip, which makes notice post nothing; a JSONException leaves it
					// false.
					boolean tag = false;
					try {
						if (message.getAttributes().has("im_mute")
								&& message.getAttributes().getInt("im_mute") == 1) {
							tag = true;
						} else {
							tag = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					MNotification.getInstance().notice(context, text, "消息提醒",
							text, tag);
					ReceivePushMsgEvent event = new ReceivePushMsgEvent();
					BusProvider.getInstance().post(event);
				} else {
					// 处理特殊信息
					MessageExplainer.getInstance().explainMessage(message,
							context);
				}
			}
		}
	}
}
