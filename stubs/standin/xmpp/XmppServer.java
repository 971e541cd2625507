/*
 * Stand-in for the IM's XMPP server: a small XMPP server on loopback with in-memory state, speaking
 * just enough of the protocol for the app's XMPPManager (Smack): stream, SASL PLAIN with the user
 * id and the password that the portal's login gave (PortalData.token), resource binding, an empty
 * roster, and the app's commands, IQ set <command xmlns="urn:im:command" method="M">, whose
 * parameters are a ParameterMap text ("a=v#b=w", values URL-encoded) and whose result holds the
 * JSON answer. A chat message goes to its target user's connection (a group's message to those of
 * its other members) as a <message> with the message's JSON as body, or waits until the user
 * connects. A second login of a user from another device sends the older connection the
 * forced-offline push (<push xmlns="urn:im:command" xmpptype="1"/>). The users and groups are
 * those of standin.portal.PortalData.
 */
package standin.xmpp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import standin.portal.ContactData;
import standin.portal.PortalData;
import standin.portal.PortalServer;
import standin.xmpp.XmlStream.Node;

public class XmppServer {

	public static final int DEFAULT_PORT = 5222;
	private static final String NS = "urn:im:command";
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	private static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	/** The conversation of friend requests and their answers. */
	private static final String REQUESTS = "b:1";

	private final PortalData data = new PortalData();
	private final ServerSocket socket;
	private Thread acceptor;
	private final String domain;
	private final Set<Session> sessions = new HashSet<Session>();
	/** user id -> the session that gets the user's messages */
	private final Map<Long, Session> online = new HashMap<Long, Session>();
	/** user id -> the messages kept until the user connects */
	private final Map<Long, List<JSONObject>> waiting = new HashMap<Long, List<JSONObject>>();
	/** method -> the parameters of each command received */
	private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();
	/** friend request message id -> {from user id, to user id} */
	private final Map<String, long[]> requests = new HashMap<String, long[]>();
	/** "user id:message id" of each message handed to a user, and of those the user has read */
	private final Set<String> delivered = new HashSet<String>();
	private final Set<String> read = new HashSet<String>();
	private long lastId = 900000;
	/** user id -> the user's copies of the messages sent or handed to the user, oldest first */
	private final Map<Long, List<JSONObject>> history = new HashMap<Long, List<JSONObject>>();
	/** the running servers by port, so that the portal's IM side finds the one it names */
	private static final Map<Integer, XmppServer> running = new HashMap<Integer, XmppServer>();

	public static XmppServer start() throws IOException {
		return start(DEFAULT_PORT);
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port). */
	public static XmppServer start(int port) throws IOException {
		final XmppServer s = new XmppServer(port);
		s.acceptor = new Thread(new Runnable() {
			public void run() {
				s.acceptLoop();
			}
		}, "standin-xmpp-accept");
		s.acceptor.setDaemon(true);
		s.acceptor.start();
		synchronized (running) {
			running.put(s.getPort(), s);
		}
		return s;
	}

	/** The server running on the port, or null. */
	public static XmppServer at(int port) {
		synchronized (running) {
			return running.get(port);
		}
	}

	private XmppServer(int port) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(lo, port));
		domain = lo.getHostAddress();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		synchronized (running) {
			running.remove(getPort());
		}
		try {
			socket.close();
			// the port is free once the thread in accept has let go of it
			acceptor.join(5000);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		List<Session> all;
		synchronized (this) {
			all = new ArrayList<Session>(sessions);
		}
		for (Session s : all) {
			s.close();
		}
	}

	public static void main(String[] args) throws Exception {
		XmppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.err.println("standin.xmpp: listening on " + s.domain + ":" + s.getPort());
		Thread.currentThread().join();
	}

	/** The parameters of each command of this method that a client sent. */
	public synchronized List<Map<String, String>> received(String method) {
		List<Map<String, String>> list = received.get(method);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	/** The JSON of the messages that wait for the user to connect. */
	public synchronized List<String> waiting(long userId) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; waiting.containsKey(userId) && i < waiting.get(userId).size(); i++) {
			list.add(waiting.get(userId).get(i).toJSONString());
		}
		return list;
	}

	/** Whether the user has a logged-in connection. */
	public synchronized boolean isOnline(long userId) {
		return online.containsKey(userId);
	}

	/** Runs a command as the client of the user (another device than the app) sends it; returns the answer. */
	public String command(long userId, String method, Map<String, String> params) {
		return command(data.user(userId), method, params);
	}

	/** A message to the user from a message box ("b:<boxId>", e.g. an app's notice) or a group send; returns its id. */
	public String sendFromBox(long userId, Map<String, Object> message) {
		JSONObject m = new JSONObject();
		m.putAll(message);
		m.put("to", "u:" + userId);
		route(userId, m);
		return (String) m.get("id");
	}

	/** Tells the user's connection that the account signed in on another device. */
	public void forceOffline(long userId, String deviceName) {
		Session s;
		synchronized (this) {
			s = online.get(userId);
		}
		if (s != null) {
			s.forceOffline(deviceName);
		}
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Session s = new Session(socket.accept());
				synchronized (this) {
					sessions.add(s);
				}
				Thread t = new Thread(s, "standin-xmpp");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	// ---------------------------------------------------------------- a client's connection

	class Session implements Runnable {
		private final Socket client;
		private final Writer out;
		PortalData.User user;
		String resource;

		Session(Socket client) throws IOException {
			this.client = client;
			out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
		}

		String jid() {
			return user.id + "@" + domain + "/" + resource;
		}

		public void run() {
			try {
				XmlStream in = new XmlStream(client.getInputStream());
				Node n;
				while ((n = in.next()) != null) {
					if (n.streamOpen) {
						write("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
								+ " xmlns:stream='http://etherx.jabber.org/streams' from='" + domain + "' id='"
								+ Long.toHexString(System.nanoTime()) + "' version='1.0' xml:lang='en'><stream:features>"
								+ (user == null ? "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>"
										: "<bind xmlns='" + BIND + "'/>") + "</stream:features>");
					} else if (n.name.equals("auth") && user == null) {
						auth(n);
					} else if (n.name.equals("iq") && user != null) {
						iq(n);
					}
				}
				write("</stream:stream>");
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		private void auth(Node n) {
			PortalData.User u = null;
			if ("PLAIN".equals(n.attr("mechanism"))) {
				// authzid NUL authcid NUL password
				String[] parts = new String(Base64.getDecoder().decode(n.text.toString().trim()), StandardCharsets.UTF_8)
						.split("\u0000", -1);
				u = parts.length == 3 && parts[1].matches("\\d{1,18}") ? data.user(Long.parseLong(parts[1])) : null;
				if (u != null && (u.state != 0 || !PortalData.isToken(u, parts[2]))) {
					u = null;
				}
			}
			if (u == null) {
				write("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
			} else {
				user = u;
				write("<success xmlns='" + SASL + "'/>");
			}
		}

		private void iq(Node n) {
			String id = escape(n.attr("id"));
			String type = n.attr("type");
			Node child = n.children.isEmpty() ? null : n.children.get(0);
			String ns = child == null ? "" : child.attr("xmlns");
			String head = "<iq type='result' id='" + id + "'";
			if (!"get".equals(type) && !"set".equals(type)) {
				return;
			}
			if (BIND.equals(ns) && resource == null) {
				Node r = child.child("resource");
				resource = r == null || r.text.length() == 0 ? Long.toHexString(System.nanoTime()) : r.text.toString();
				write(head + "><bind xmlns='" + BIND + "'><jid>" + escape(jid()) + "</jid></bind></iq>");
				bound(this);
			} else if (resource == null) {
				write("<iq type='error' id='" + id + "'><error type='auth'><not-authorized"
						+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			} else if ("jabber:iq:roster".equals(ns) && "get".equals(type)) {
				write(head + " to='" + escape(jid()) + "'><query xmlns='jabber:iq:roster'/></iq>");
			} else if ("urn:xmpp:ping".equals(ns) || "urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
				write(head + " to='" + escape(jid()) + "'/>");
			} else if (NS.equals(ns) && "set".equals(type)) {
				String answer = command(user, child.attr("method"), parameters(child.text.toString()));
				write(head + " to='" + escape(jid()) + "'><command xmlns='" + NS + "'>" + escape(answer) + "</command></iq>");
			} else {
				write("<iq type='error' id='" + id + "' to='" + escape(jid()) + "'><error type='cancel'><service-unavailable"
						+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			}
		}

		/** A message from its sending user, or from this server for a box's message. */
		void deliver(JSONObject m) {
			PortalData.User from = user(m.get("from"));
			write("<message to='" + escape(jid()) + "' from='" + (from == null ? domain : from.id + "@" + domain)
					+ "' type='chat'><body>" + escape(m.toJSONString()) + "</body></message>");
		}

		void forceOffline(String deviceName) {
			JSONObject body = new JSONObject();
			body.put("timeStamp", System.currentTimeMillis());
			body.put("deviceName", deviceName);
			write("<message to='" + escape(jid()) + "' from='" + domain + "'><body>" + escape(body.toJSONString())
					+ "</body><push xmlns='" + NS + "' xmpptype='1'/></message>");
		}

		void write(String xml) {
			synchronized (out) {
				try {
					out.write(xml);
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			synchronized (XmppServer.this) {
				sessions.remove(this);
				if (user != null && online.get(user.id) == this) {
					online.remove(user.id);
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** A bound session gets its user's messages; an older one of another device is told to go offline. */
	private void bound(Session s) {
		Session old;
		List<JSONObject> kept;
		synchronized (this) {
			old = online.put(s.user.id, s);
			kept = waiting.remove(s.user.id);
		}
		if (old != null && !old.resource.equals(s.resource)) {
			old.forceOffline(s.resource);
		} else if (old != null) {
			old.close();
		}
		for (int i = 0; kept != null && i < kept.size(); i++) {
			s.deliver(kept.get(i));
		}
	}

	// ---------------------------------------------------------------- commands

	private String command(PortalData.User user, String method, Map<String, String> p) {
		synchronized (this) {
			List<Map<String, String>> list = received.get(method);
			if (list == null) {
				list = new ArrayList<Map<String, String>>();
				received.put(method, list);
			}
			list.add(p);
		}
		if ("sendMessage".equals(method)) {
			return sendMessage(user, p.get("message"));
		} else if ("setMessageRead".equals(method)) {
			synchronized (this) {
				String key = user.id + ":" + p.get("messageId");
				if (!delivered.contains(key)) {
					return answer("0", "消息不存在");
				}
				read.add(key);
			}
			return answer("1", null);
		} else if ("addFriend".equals(method)) {
			return addFriend(user, p);
		} else if ("acceptAddFriend".equals(method) || "rejectAddFriend".equals(method)) {
			return answerRequest(user, p, "acceptAddFriend".equals(method));
		}
		return answer("0", "不支持的命令");
	}

	/**
	 * Routes a chat message to its "u:" target, or as the group's message to the other members of
	 * a "b:" group; reason 20001 no such user or group, 20005 refused.
	 */
	private String sendMessage(PortalData.User from, String json) {
		Object parsed = json == null ? null : JSONValue.parse(json);
		if (!(parsed instanceof JSONObject)) {
			return answer("0", "消息格式错误");
		}
		JSONObject m = (JSONObject) parsed;
		PortalData.User to = user(m.get("to"));
		PortalData.Group group = null;
		for (PortalData.Group g : data.groups) {
			group = ("b:" + g.id).equals(m.get("to")) ? g : group;
		}
		if (group == null && (to == null || to.state != 0)) {
			return answer("0", "20001");
		}
		if (group != null ? !group.members.contains(from.id) : "1".equals(to.onlyFriendMsg) && !areFriends(from.id, to.id)) {
			return answer("0", "20005");
		}
		m.put("from", "u:" + from.id);
		m.put("fromName", from.name);
		synchronized (this) {
			m.put("id", String.valueOf(++lastId));
		}
		m.put("timeStamp", System.currentTimeMillis());
		m.put("toName", group == null ? to.name : group.name);
		keep(from.id, m, 1);
		if (group == null) {
			route(to.id, m);
		} else {
			for (Long member : group.members) {
				if (member != from.id) {
					route(member, groupCopy(m, group, member));
				}
			}
		}
		JSONObject a = new JSONObject();
		a.put("result", "1");
		a.put("messageid", m.get("id"));
		a.put("timeStamp", String.valueOf(m.get("timeStamp")));
		return a.toJSONString();
	}

	/** The copy of a group's message for a member: from the group, the speaker in its attributes. */
	private static JSONObject groupCopy(JSONObject m, PortalData.Group group, long member) {
		JSONObject attrs = new JSONObject();
		if (m.get("attributes") instanceof Map) {
			attrs.putAll((Map<?, ?>) m.get("attributes"));
		}
		attrs.put("sys_groupMsg_speakerId", m.get("from"));
		attrs.put("sys_groupMsg_speakerName", m.get("fromName"));
		attrs.put("im_mute", group.muted.contains(member) ? "1" : "0");
		JSONObject copy = new JSONObject();
		copy.putAll(m);
		copy.put("attributes", attrs);
		copy.put("from", "b:" + group.id);
		copy.put("fromName", group.name);
		copy.put("to", "u:" + member);
		return copy;
	}

	private String addFriend(PortalData.User from, Map<String, String> p) {
		PortalData.User to = user(p.get("targetUserId"));
		if (to == null || to.id == from.id) {
			return answer("0", "用户不存在");
		}
		JSONObject m = verifyMessage(from, to, "apply", "请求添加你为好友", p.get("myReason"));
		JSONObject attrs = (JSONObject) m.get("attributes");
		attrs.put("im_friendVerify_noteName", p.get("noteName"));
		attrs.put("im_friendVerify_categoryId", p.get("categoryId"));
		route(to.id, m);
		synchronized (this) {
			requests.put((String) m.get("id"), new long[] { from.id, to.id });
		}
		return answer("1", null);
	}

	/** The answer of the request's receiver goes back to its sender; accepting makes them friends in the portal's address book. */
	private String answerRequest(PortalData.User me, Map<String, String> p, boolean accept) {
		PortalData.User requester = user(p.get("targetUserId"));
		synchronized (this) {
			long[] r = requests.get(p.get("messageId"));
			if (requester == null || r == null || r[0] != requester.id || r[1] != me.id) {
				return answer("0", "好友请求不存在");
			}
			requests.remove(p.get("messageId"));
		}
		ContactData contacts = PortalServer.contactsOf(getPort());
		if (accept && contacts != null) {
			contacts.befriend(me.id, requester.id, p.get("categoryId"), p.get("noteName"));
			contacts.befriend(requester.id, me.id, p.get("targetCategoryId"), p.get("targetNoteName"));
		}
		route(requester.id, verifyMessage(me, requester, accept ? "agree" : "disagree",
				accept ? "同意了你的好友申请" : "拒绝了你的好友申请", p.get("myReason")));
		return answer("1", null);
	}

	private JSONObject verifyMessage(PortalData.User from, PortalData.User to, String command, String text,
			String reason) {
		JSONObject attrs = new JSONObject();
		attrs.put("im_sys_subType", "im_friendVerify");
		attrs.put("im_friendVerify_command", command);
		attrs.put("im_friendVerify_fromUserId", "u:" + from.id);
		attrs.put("im_friendVerify_fromUserName", from.name);
		attrs.put("im_friendVerify_myReason", reason == null ? "" : reason);
		JSONObject m = new JSONObject();
		m.put("from", REQUESTS);
		m.put("fromName", "验证消息");
		m.put("to", "u:" + to.id);
		m.put("toName", to.name);
		m.put("messageType", 0);
		m.put("contentType", 0);
		m.put("content", from.name + text);
		m.put("contentVersion", 1);
		m.put("attributes", attrs);
		return m;
	}

	/** Hands the message to the user, or keeps it until the user connects. */
	private void route(long userId, JSONObject m) {
		Session s;
		synchronized (this) {
			if (!m.containsKey("id")) {
				m.put("id", String.valueOf(++lastId));
				m.put("timeStamp", System.currentTimeMillis());
			}
			if (!m.containsKey("attachments")) {
				m.put("attachments", new JSONArray());
			}
			delivered.add(userId + ":" + m.get("id"));
			keep(userId, m, 0);
			s = online.get(userId);
			if (s == null) {
				List<JSONObject> list = waiting.get(userId);
				if (list == null) {
					list = new ArrayList<JSONObject>();
					waiting.put(userId, list);
				}
				list.add(m);
			}
		}
		if (s != null) {
			s.deliver(m);
		}
	}

	/** Keeps the user's copy of a message; inout 1 = the user sent it. */
	private synchronized void keep(long userId, JSONObject m, int inout) {
		JSONObject copy = new JSONObject();
		copy.putAll(m);
		copy.put("inout", inout);
		List<JSONObject> list = history.get(userId);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			history.put(userId, list);
		}
		list.add(copy);
	}

	/**
	 * The user's copies of the messages of the conversation with target (any when null), oldest
	 * first, each with "inout" and "isRecent" ("1" a received message not yet read).
	 */
	public synchronized List<JSONObject> history(long userId, String target) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; history.containsKey(userId) && i < history.get(userId).size(); i++) {
			JSONObject m = history.get(userId).get(i);
			boolean in = Integer.valueOf(0).equals(m.get("inout"));
			if (target == null || target.equals(in ? m.get("from") : m.get("to"))) {
				JSONObject copy = new JSONObject();
				copy.putAll(m);
				copy.put("isRecent", in && !read.contains(userId + ":" + m.get("id")) ? "1" : "0");
				list.add(copy);
			}
		}
		return list;
	}

	/** Drops the user's copy of the message; false when the user has none. */
	public synchronized boolean delete(long userId, String messageId) {
		for (int i = 0; history.containsKey(userId) && i < history.get(userId).size(); i++) {
			if (history.get(userId).get(i).get("id").equals(messageId)) {
				history.get(userId).remove(i);
				return true;
			}
		}
		return false;
	}

	/** The friends are those of the portal's address book, which names this server as its IM. */
	private boolean areFriends(long a, long b) {
		ContactData contacts = PortalServer.contactsOf(getPort());
		return contacts != null && contacts.friendOf(a, b) != null;
	}

	/** The user of a "u:<id>" address. */
	private PortalData.User user(Object address) {
		String a = address == null ? "" : address.toString();
		return a.matches("u:\\d{1,18}") ? data.user(Long.parseLong(a.substring(2))) : null;
	}

	private static String answer(String result, String reason) {
		JSONObject a = new JSONObject();
		a.put("result", result);
		if (reason != null) {
			a.put("reason", reason);
		}
		return a.toJSONString();
	}

	/** A ParameterMap text: "name=value" pairs split by '#', values URL-encoded. */
	static Map<String, String> parameters(String text) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : text.split("#")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					p.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return p;
	}

	private static String escape(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
