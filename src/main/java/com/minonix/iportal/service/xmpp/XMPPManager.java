/*
 * Shared instance that owns the XMPP connection. connection, account, retry and retryDelay are
 * changed only on one executor thread, so connect, send and close run one at a time in queue
 * order. init must run first, to set the context and register the command parser. start and
 * connect queue connectTask, and disconnect clears started and queues close. send registers a
 * reply handler with IQResolver before sending. Incoming IQs go to replyListener, which completes
 * that handler. Incoming messages go to messageListener, which stores chats or hands special
 * messages to MessageExplainer.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * The IM connection: an XMPP client connection to Urls.URL_IM_XMPP_IP:URL_IM_XMPP_PORT, logged in
 * as the app's user (user id, the stored USER_PASSWORD, the device as resource). All network work
 * runs on one background thread; a failed or lost connection is tried again later.
 * <p>
 * A command is an IQ set &lt;command xmlns="urn:im:command" method="M"&gt;P&lt;/command&gt;, P
 * being its parameters as a ParameterMap text (sendMessage: method "sendMessage", parameter
 * "message" = the message's JSON); the result IQ's &lt;command&gt; holds the JSON
 * answer for the IQResponseHandler that IQResolver keeps under the request id. A received
 * &lt;message&gt; carries a message's JSON in its body (from: the conversation partner, to: the
 * user); one with &lt;push xmlns="urn:im:command" xmpptype="N"/&gt;, N not 0, is a special
 * message whose body MessageExplainer reads.
 */
public class XMPPManager {
	/**
	 * One namespace serves both the command IQ element and the push extension on messages.
	 */
	static final String NAMESPACE = "urn:im:command";
	private static final String TAG = "XMPPManager";
	/**
	 * The retry delay starts at 5 s and doubles after each failure up to 5 min: 5, 10, 20, 40, 80,
	 * 160, 300, 300 s.
	 */
	private static final long MIN_RETRY = 5000L;
	private static final long MAX_RETRY = 300000L;
	private static final XMPPManager INSTANCE = new XMPPManager();

	/**
	 * A single thread means a send queued after connect runs after it, and close never overlaps
	 * connectTask.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Application context set by init. start, connectTask and saveChat all need it, so init must
	 * come first.
	 */
	private Context context;
	private XMPPTCPConnection connection;
	/** user, password and server of the current connection */
	private String account;
	/**
	 * volatile because callers' threads write it and connectTask and scheduleRetry read it on the
	 * executor.
	 */
	private volatile boolean started;
	private long retryDelay = MIN_RETRY;
	private ScheduledFuture<?> retry;

	public static XMPPManager getInstance() {
		return INSTANCE;
	}

	public void init(Context ctx) {
		context = ctx.getApplicationContext();
		executor.execute(new Runnable() {
			public void run() {
				// Makes Smack parse <command> IQs in NAMESPACE into CommandIQ, so replies carry
				// their text. Running on the executor puts it ahead of any connect queued later.
				ProviderManager.addIQProvider("command", NAMESPACE, new CommandProvider());
			}
		});
	}

	/** Connects as the logged-in user (again if the user changed); returns at once. */
	public void start() {
		try {
			// startService can throw, e.g. when background starts are not allowed. The failure is
			// only logged and the connection still proceeds without the service.
			context.startService(new Intent(context, PersistentService.class));
		} catch (RuntimeException e) {
			Log.w(TAG, "PersistentService not started: " + e);
		}
		connect();
	}

	void connect() {
		// Set before queuing, so connectTask sees it when it runs.
		started = true;
		executor.execute(connectTask);
	}

	public void disconnect() {
		// Cleared at once, so a connectTask or retry already queued returns without connecting.
		// The close itself waits behind them in the queue.
		started = false;
		executor.execute(new Runnable() {
			public void run() {
				cancelRetry();
				close();
			}
		});
		// context is still null if init never ran.
		if (context != null) {
			context.stopService(new Intent(context, PersistentService.class));
		}
	}

	public void sendMessage(Message message, IQResponseHandler handler) {
		ParameterMap params = new ParameterMap();
		// The message's JSON text becomes the single "message" parameter.
		params.putParameter("message", message.toJson());
		send("sendMessage", params, handler);
	}

	public void sendCommand(Command command, IQResponseHandler handler) {
		ParameterMap params = new ParameterMap();
		for (Map.Entry<String, Object> e : command.getParams().entrySet()) {
			// Each non-null value is sent as its String.valueOf text, e.g. Integer 3 becomes "3";
			// nulls stay null.
			params.putParameter(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		send(command.getMethod(), params, handler);
	}

	private void send(String method, ParameterMap params, final IQResponseHandler handler) {
		// The IQ and its id are made on the caller's thread, so the id can key the handler.
		final CommandIQ iq = new CommandIQ(method, params.toString());
		iq.setType(IQ.Type.set);
		final String id = iq.setStanzaId();
		executor.execute(new Runnable() {
			public void run() {
				// Read on the executor, where connect and close also change it, so it cannot
				// change during this task.
				XMPPTCPConnection conn = connection;
				try {
					// Without a logged-in connection the send fails at once instead of waiting for
					// one, and the handler gets ERROR_100_CONNECT.
					if (conn == null || !conn.isAuthenticated()) {
						throw new IllegalStateException("未连接到消息服务器");
					}
					if (handler != null) {
						// Registered before sending, so even an immediate reply finds its handler.
						IQResolver.getInstance().register(id, handler);
					}
					conn.sendStanza(iq);
				} catch (Exception e) {
					Log.w(TAG, "command not sent: " + e);
					if (handler != null) {
						// Undoes the registration when sendStanza itself threw, so the handler
						// hears only this failure.
						IQResolver.getInstance().unregister(id);
						handler.doFailure(IQResponseHandler.ERROR_100_CONNECT, e.getMessage());
					}
				}
			}
		});
	}

	private final Runnable connectTask = new Runnable() {
		public void run() {
			// Whether this task runs directly or as the retry, any pending retry is dropped so two
			// attempts are not queued.
			cancelRetry();
			if (!started) {
				return;
			}
			User user = SeuMobileUtil.getCurrentUser(context);
			String password = PreferenceUtil.getInstance(context).queryPersistSysString(
					SeuMobileUtil.USER_PASSWORD);
			// Without a user or a stored password, any old connection is closed and no retry is
			// scheduled; only a later start tries again.
			if (user == null || password == null || password.length() == 0) {
				Log.d(TAG, "no logged-in user, not connecting");
				close();
				return;
			}
			String name = String.valueOf(user.getId());
			String host = Urls.URL_IM_XMPP_IP;
			// The key joins user, password and server. If it is unchanged and still logged in,
			// nothing is done, so repeated starts for the same user keep one connection. Any
			// change replaces the connection.
			String key = name + "\n" + password + "\n" + host + ":" + Urls.URL_IM_XMPP_PORT;
			if (connection != null && connection.isAuthenticated() && key.equals(account)) {
				return;
			}
			close();
			try {
				String device = user.getDevice();
				// The server host also serves as the XMPP domain. Security mode is disabled,
				// connecting gives up after 15 s, and the resource is the device name or
				// "android".
				XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
						.setHostAddress(InetAddress.getByName(host)).setPort(Urls.URL_IM_XMPP_PORT)
						.setXmppDomain(host).setUsernameAndPassword(name, password)
						.setResource(device == null || device.length() == 0 ? "android" : device)
						.setSecurityMode(SecurityMode.disabled).setConnectTimeout(15000).build();
				XMPPTCPConnection conn = new XMPPTCPConnection(config);
				// Listeners are added before connecting, so stanzas arriving right after login are
				// not missed.
				conn.addSyncStanzaListener(replyListener, StanzaTypeFilter.IQ);
				conn.addSyncStanzaListener(messageListener, StanzaTypeFilter.MESSAGE);
				conn.addConnectionListener(connectionListener);
				// Stored before connecting, so close in the catch can tear down a half-open
				// connection.
				connection = conn;
				conn.connect().login();
				// account is set only after login succeeds, so a failed attempt never matches the
				// key on the next connect.
				account = key;
				// A successful login resets the back-off to 5 s.
				retryDelay = MIN_RETRY;
				Log.d(TAG, "connected as " + conn.getUser());
			} catch (Exception e) {
				Log.w(TAG, "connection to " + host + " failed: " + e);
				close();
				scheduleRetry();
			}
		}
	};

	/** On the executor thread only. */
	private void scheduleRetry() {
		// Keeping at most one pending retry stops failures from piling up attempts. After
		// disconnect, started is false and nothing is scheduled.
		if (started && retry == null) {
			retry = executor.schedule(connectTask, retryDelay, TimeUnit.MILLISECONDS);
			// The delay is doubled for the next failure and capped at MAX_RETRY.
			retryDelay = Math.min(retryDelay * 2, MAX_RETRY);
		}
	}

	private void cancelRetry() {
		if (retry != null) {
			// connectTask calls this first, possibly from inside the very retry being cancelled.
			// cancel(false) leaves that running task alone and only clears the field.
			retry.cancel(false);
			retry = null;
		}
	}

	private void close() {
		XMPPTCPConnection conn = connection;
		connection = null;
		account = null;
		if (conn != null) {
			// The listener is removed first, so this connection can no longer trigger an error
			// callback that schedules a retry.
			conn.removeConnectionListener(connectionListener);
			conn.disconnect();
		}
	}

	private final ConnectionListener connectionListener = new ConnectionListener() {
		@Override
		public void connectionClosedOnError(Exception e) {
			// Called on a Smack thread. close and scheduleRetry are queued to the executor so
			// connection state stays on one thread.
			Log.w(TAG, "connection lost: " + e);
			executor.execute(new Runnable() {
				public void run() {
					close();
					scheduleRetry();
				}
			});
		}
	};

	private final StanzaListener replyListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			IQ iq = (IQ) stanza;
			String id = iq.getStanzaId();
			// IQs with no id or no registered handler are ignored.
			IQResponseHandler handler = id == null ? null : IQResolver.getInstance()
					.getIQResponseHandler(id);
			if (handler == null) {
				return;
			}
			// Only result and error complete a request. Other IQ types leave the handler
			// registered.
			if (iq.getType() == IQ.Type.result) {
				IQResolver.getInstance().unregister(id);
				// A result not parsed as CommandIQ, such as an empty result, gives the handler "".
				handler.doSuccess(iq instanceof CommandIQ ? ((CommandIQ) iq).text : "");
			} else if (iq.getType() == IQ.Type.error) {
				IQResolver.getInstance().unregister(id);
				// The error element's text becomes the message, or "null" when absent.
				handler.doFailure(IQResponseHandler.ERROR_102_SERVERERROR,
						String.valueOf(iq.getError()));
			}
		}
	};

	private final StanzaListener messageListener = new StanzaListener() {
		public void processStanza(Stanza stanza) {
			String body = ((org.jivesoftware.smack.packet.Message) stanza).getBody();
			// Messages without a body are ignored.
			if (body == null) {
				return;
			}
			try {
				int type = 0;
				ExtensionElement push = stanza.getExtensionElement("push", NAMESPACE);
				if (push instanceof StandardExtensionElement) {
					String value = ((StandardExtensionElement) push).getAttributeValue("xmpptype");
					// A non-numeric xmpptype throws. The catch below logs it, and the message is
					// neither stored nor run.
					type = value == null ? 0 : Integer.parseInt(value.trim());
				}
				// Type 0, including no push extension, means an ordinary chat whose body is the
				// message JSON.
				if (type == 0) {
					saveChat(Message.fromJson(body));
				} else {
					// A special message carries only its raw body and type; its command reads the
					// body itself.
					Message message = new Message();
					message.setContent(body);
					message.setXmppType(type);
					MessageExplainer.getInstance().explainMessage(message, context);
				}
			} catch (Exception e) {
				Log.e(TAG, "message not handled: " + body, e);
			}
		}
	};

	/** Stores a received message and its conversation, then tells the screens and notifies. */
	private void saveChat(Message message) throws Exception {
		// The user's own address, e.g. user 12 gives "u:12".
		String myId = new Address("u", String.valueOf(SeuMobileUtil.getLoginUserId(context)))
				.toString();
		// A message from the user's own address is stored as outgoing, with the recipient as the
		// chat partner.
		boolean out = myId.equals(message.getFrom());
		Chat chat = new Chat();
		chat.setId(message.getId());
		chat.setMyId(myId);
		chat.setChatterId(out ? message.getTo() : message.getFrom());
		chat.setChatterName(out ? message.getToName() : message.getFromName());
		chat.setInOut(out ? Chat.OUT : Chat.IN);
		// 收到的消息也已在服务器上：可以转发（引用服务器上的文件）
		chat.setDeliverStatus(Chat.SENT);
		// Outgoing messages count as already dealt with.
		chat.setDeal(out);
		chat.setMessageType(message.getMessageType());
		chat.setBusinessType(message.getBusinessType());
		chat.setBusinessTypeName(message.getBusinessTypeName());
		chat.setContentType(message.getContentType());
		chat.setContent(message.getContent());
		chat.setVersion(String.valueOf(message.getContentVersion()));
		// Missing attributes are stored as "{}", so readers always get JSON text.
		chat.setAttributes(message.getAttributes() == null ? "{}" : message.getAttributes().toString());
		// A timestamp of 0 or less is replaced by the current time.
		chat.setTimeStamp(message.getTimeStamp() > 0 ? message.getTimeStamp() : System.currentTimeMillis());
		chat.setUploadState(Chat.UPLOAD_SUCCESS);

		DBHelper helper = DBHelper.getInstance(context);
		Dao<Chat, String> chatDao = helper.getChatDao();
		Dao<Conversation, Long> convDao = helper.getConversationDao();
		// createOrUpdate keys on the id, so a redelivered message overwrites its row instead of
		// adding one.
		chatDao.createOrUpdate(chat);
		// There is one conversation per pair of user and chat partner.
		Conversation conv = convDao.queryBuilder().where().eq("userId", myId).and()
				.eq("targetId", chat.getChatterId()).queryForFirst();
		if (conv == null) {
			conv = new Conversation();
			conv.setUserId(myId);
			conv.setTargetId(chat.getChatterId());
		}
		// An empty partner name keeps the name already stored.
		if (chat.getChatterName() != null && chat.getChatterName().length() > 0) {
			conv.setTargetName(chat.getChatterName());
		}
		conv.setMsgContent(ChatOperationUtil.getContentFromChat(context, chat));
		conv.setMsgTimeStamp(chat.getTimeStamp());
		conv.setTimeStamp(chat.getTimeStamp());
		conv.setLastMessageId(chat.getId());
		conv.setIsTroubleFree(chat.getImMute());
		// A non-empty speaker id marks the conversation as a group box. Nothing here sets it back
		// to 0.
		if (chat.getImSpeakerId().length() > 0) {
			conv.setIsGroupBox(1);
		}
		if (!out) {
			// Only incoming messages raise the unread count.
			conv.setUnReadCount(conv.getUnReadCount() + 1);
		}
		convDao.createOrUpdate(conv);

		// Posted after both rows are saved, so listeners read the stored data.
		BusProvider.getInstance().post(new ReceiveChatMsgEvent(chat, conv));
		if (!out) {
			// Only incoming messages raise a notification.
			MNotification.getInstance().startNotification(context);
		}
	}

	/** The command element of a request (method and parameters) or of a reply (JSON text). */
	static class CommandIQ extends IQ {
		/**
		 * Null in replies parsed by CommandProvider when the reply has no method attribute.
		 */
		final String method;
		final String text;

		CommandIQ(String method, String text) {
			super("command", NAMESPACE);
			this.method = method;
			this.text = text;
		}

		@Override
		protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
			// optAttribute writes nothing when method is null. The text is escaped, so JSON with
			// quotes or '<' stays valid XML.
			xml.optAttribute("method", method);
			xml.rightAngleBracket();
			xml.escape(text);
			return xml;
		}
	}

	static class CommandProvider extends IQProvider<CommandIQ> {
		@Override
		public CommandIQ parse(XmlPullParser parser, int initialDepth, XmlEnvironment env)
				throws java.io.IOException, org.jivesoftware.smack.xml.XmlPullParserException {
			// The parser starts on the <command> start tag. A missing method attribute gives null.
			String method = parser.getAttributeValue("", "method");
			StringBuilder text = new StringBuilder();
			while (true) {
				XmlPullParser.Event event = parser.next();
				// Text arriving in several events, e.g. around entities, is joined into one
				// string.
				if (event == XmlPullParser.Event.TEXT_CHARACTERS) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.Event.END_ELEMENT && parser.getDepth() == initialDepth) {
					// Stops at the closing tag at the starting depth and returns the collected
					// text as the reply's JSON.
					return new CommandIQ(method, text.toString());
				}
			}
		}
	}
}
