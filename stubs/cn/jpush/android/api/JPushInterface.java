/*
 * Stand-in for the JPush push SDK's cn.jpush.android.api.JPushInterface (no registry serves the
 * SDK). It registers nothing with a push service and pushes nothing: init gives this install a
 * registration id of its own (kept in its own SharedPreferences), setAlias remembers the alias,
 * and the action and extra names are those that the app's push receiver reads.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";

	private static final String TAG = "JPushInterface";
	private static final String PREFS = "jpush_standin";
	private static final String KEY_ID = "registration_id";
	private static final String KEY_ALIAS = "alias";
	private static boolean debug;

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	/** Registers this install: the first call makes its registration id, later calls keep it. */
	public static synchronized void init(Context context) {
		SharedPreferences sp = prefs(context);
		if (sp.getString(KEY_ID, "").length() == 0) {
			String id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
			sp.edit().putString(KEY_ID, id).commit();
			if (debug) {
				Log.d(TAG, "registration id " + id);
			}
		}
	}

	/** The id made by init, or "" while init has never run on this install. */
	public static String getRegistrationID(Context context) {
		return prefs(context).getString(KEY_ID, "");
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		prefs(context).edit().putString(KEY_ALIAS, alias).commit();
		if (debug) {
			Log.d(TAG, "alias " + alias);
		}
		if (callback != null) {
			// The callback runs at once on the caller's thread with 0, whereas the JPush SDK
			// reports the result later, after its server answers.
			callback.gotResult(0, alias, null);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
