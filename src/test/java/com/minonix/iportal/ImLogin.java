/*
 * Sets up one test's servers: an XMPP server on a free port and a PortalServer, after resetting
 * the app's process state through MainTabsTest.newProcess. It then logs a user in by driving
 * AppDriver through the main screen's messages tab and the login form, until the XMPP server
 * reports that user online. The helpers wait on conditions, tap list rows by their text and send
 * messages as other users. stop() waits for the app's IM session to close before shutting both
 * servers down.
 */
package com.minonix.iportal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.ClusterUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import standin.portal.PortalServer;
import standin.xmpp.XmppServer;

/**
 * Test helper: the portal and XMPP stand-ins (the XMPP one on a free port, which the portal's init
 * config names as im_host), and the app driven from its start to a user's login the way a user
 * does it: the guide, the messages tab, LoginActivity; then the IM connection is up.
 */
public class ImLogin {
	public XmppServer xmpp;
	public final PortalServer portal;
	public final AppDriver app = new AppDriver(null);
	/**
	 * Set by login, so stop waits for exactly that user to go offline.
	 */
	private long userId;

	public ImLogin() throws Exception {
		MainTabsTest.newProcess();
		xmpp = XmppServer.start(0);
		// Set before the portal starts, so the portal's init config can name this port. stop
		// clears it again.
		System.setProperty("standin.xmpp.port", String.valueOf(xmpp.getPort()));
		try {
			portal = PortalServer.start();
		} catch (IOException e) {
			xmpp.stop();
			throw e;
		}
	}

	public void login(String loginName, String password, final long userId) {
		this.userId = userId;
		MainTabsTest.toMainScreen(app);
		app.click(R.id.msg_footer);
		app.runUntil("the login screen", () -> app.current() instanceof LoginActivity, 20000);
		app.type(R.id.username_login, loginName);
		app.type(R.id.password_login, password);
		app.click(R.id.btn_login);
		// Requires both the main screen and the server seeing the user online, so tests start only
		// once the IM session exists and not merely when MainActivity returns.
		app.runUntil("the IM connection", () -> app.current() instanceof MainActivity && xmpp.isOnline(userId), 30000);
	}

	/** Runs the app until the condition holds (at most 20 s). */
	public void waitFor(String what, final Callable<Boolean> condition) {
		app.runUntil(what, () -> {
			try {
				return condition.call();
			} catch (Exception e) {
				// Wrapping the exception lets the lambda fit runUntil and keeps the cause in the
				// failure.
				throw new AssertionError(e);
			}
		}, 20000);
	}

	/** A text message that a user sends from another device, as its sendMessage command. */
	public String send(long fromUserId, String to, String text) {
		return xmpp.command(fromUserId, "sendMessage", Collections.singletonMap("message",
				"{\"to\":\"" + to + "\",\"messageType\":1,\"contentType\":0,\"content\":\"" + text + "\"}"));
	}

	/** Opens the group 数学教研室 from its conversation once a member wrote in it; waits until its members are stored. */
	public DialogClusterActivity openGroupChat() {
		// The group's conversation appears in the list only after a message arrives in it, so user
		// 10002 writes first.
		send(10002, "b:2001", "今天下午教研");
		waitFor("the group's conversation", () -> app.texts().contains("数学教研室"));
		clickRow(R.id.msgListView, "数学教研室");
		waitFor("the group chat and its members", () -> app.current() instanceof DialogClusterActivity
				&& ClusterUtil.getClusterMembers(app.current(), "2001") == 2);
		return (DialogClusterActivity) app.current();
	}

	/** Taps the row of the current screen's list that shows the text. */
	public void clickRow(int listId, String text) {
		ListView list = (ListView) app.current().findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collect(list.getChildAt(i), texts);
			if (texts.contains(text)) {
				// getChildAt counts visible children only, while performItemClick needs the
				// adapter position. The first visible position is therefore added: child 2 with
				// first visible position 5 is position 7.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				// Runs 300 ms so the tap's screen change starts before the caller's next wait.
				app.run(300);
				return;
			}
		}
		throw new AssertionError("no row " + text + " on " + app.current());
	}

	/** The texts of the visible text views in the view. */
	public static void collect(View v, List<String> texts) {
		// Only shown text views count. The walk is depth-first, so texts come in layout order,
		// which is what lets ContactSteps.rows take a row's first text.
		if (v instanceof TextView && v.isShown()) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), texts);
		}
	}

	public void stop() {
		// Disconnects the app's client first, then runs the app for up to 5 s until the server no
		// longer sees the user. The servers are stopped even if it still does.
		XMPPManager.getInstance().disconnect();
		long end = System.currentTimeMillis() + 5000;
		while (xmpp.isOnline(userId) && System.currentTimeMillis() < end) {
			app.run(100);
		}
		portal.stop();
		xmpp.stop();
		// Clearing the property keeps a later portal from naming this closed port.
		System.clearProperty("standin.xmpp.port");
	}
}
