package com.minonix.iportal.service.xmpp;

import static org.junit.Assert.assertEquals;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.xmpp.XmppServer;

@RunWith(RobolectricTestRunner.class)
public class XMPPManagerTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void lostConnectionComesBackAndGetsTheMessagesKeptMeanwhile() throws Exception {
		// The port is read before the server stops, so the new server listens where the old one
		// did.
		int port = im.xmpp.getPort();
		im.xmpp.stop();
		im.xmpp = XmppServer.start(port);
		// im.send returns JSON text whose messageid is the key the chat DAO later stores the
		// message under.
		final String id = new JSONObject(im.send(10002, "u:10001", "服务器重启后还能收到吗")).getString("messageid");
		final DBHelper db = DBHelper.getInstance(im.app.current());
		im.waitFor("the kept message", () -> db.getChatDao().queryForId(id) != null);
		Chat chat = db.getChatDao().queryForId(id);
		assertEquals("服务器重启后还能收到吗", chat.getContent());
		// The chatter id is the sender's, with the same u: prefix used to address the receiver.
		assertEquals("u:10002", chat.getChatterId());
	}
}
