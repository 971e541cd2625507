/*
 * Binds the FORCE_OFFLINE push type to its handler. init must run before such a message reaches
 * MessageExplainer, or the message is only logged as unknown. The handler reads the JSON content,
 * formats the sign-in time, stops the IM connection, and opens the forced-offline screen.
 */
package com.minonix.iportal.service.pushcmd;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.service.xmpp.MessageExplainer;
import com.minonix.iportal.service.xmpp.XMPPManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the commands of the special push messages with MessageExplainer.
 */
public class RegisterPushCmd {
	/** Signed in on another device; content {"timeStamp": ms, "deviceName": name} */
	public static final int FORCE_OFFLINE = 1;

	/**
	 * MessageExplainer keeps one command per type, so calling init again replaces the earlier
	 * handler.
	 */
	public static void init() {
		MessageExplainer.getInstance().register(FORCE_OFFLINE, new ForceOffline());
	}

	/** Stops the IM connection and shows the forced-offline screen. */
	static class ForceOffline implements MessageExplainer.PushCommand {
		@Override
		public void execute(Message message, Context context) {
			try {
				JSONObject json = new JSONObject(message.getContent());
				// timeStamp is in milliseconds since the epoch. When it is missing, the current
				// time is shown.
				long time = json.optLong("timeStamp", System.currentTimeMillis());
				// Locale.CHINA fixes the digits; the time is shown in the device's default time
				// zone.
				String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
				// disconnect clears XMPPManager's started flag and stops PersistentService, so no
				// retry reconnects behind the offline screen.
				XMPPManager.getInstance().disconnect();
				ForceOfflineActivity.startSelfActivity(context, date, json.optString("deviceName", ""));
			} catch (JSONException e) {
				// Malformed content is only logged: the connection stays up and no screen is
				// shown.
				Log.e("RegisterPushCmd", "bad offline message: " + message.getContent());
			}
		}
	}
}
