/*
 * Holds one shared map from xmpp type to PushCommand. register fills it, and explainMessage looks
 * up the message's type and runs the command on the caller's thread. A later register for the same
 * type replaces the earlier one.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.db.msg.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the special (not chat) messages that arrive by push or XMPP: each xmpp type has the
 * command that RegisterPushCmd registered for it.
 */
public class MessageExplainer {
	private static final MessageExplainer INSTANCE = new MessageExplainer();
	private final Map<Integer, PushCommand> commands = new HashMap<Integer, PushCommand>();

	public static MessageExplainer getInstance() {
		return INSTANCE;
	}

	public synchronized void register(int xmppType, PushCommand command) {
		commands.put(xmppType, command);
	}

	public void explainMessage(Message message, Context context) {
		PushCommand command;
		// Only the lookup holds the lock. The command runs outside it, so a slow command does not
		// block register or other lookups.
		synchronized (this) {
			command = commands.get(message.getXmppType());
		}
		// A message of an unregistered type is logged and dropped.
		if (command == null) {
			Log.w("MessageExplainer", "no command for xmpp type " + message.getXmppType());
		} else {
			command.execute(message, context);
		}
	}

	public interface PushCommand {
		void execute(Message message, Context context);
	}
}
