/*
 * Sends three messages from a message box to user 10001 through the test XMPP endpoint and checks
 * how the box's chat draws and opens them: a news card, a mixed text with a link, and an app
 * message with an unread mark. box() builds each message as a map and returns the id the endpoint
 * gave it. The test then expects that id in the app URL and in the read mark. ChatSteps supplies
 * the login and the row helpers.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.minonix.iportal.R;
import com.minonix.iportal.app.HtmlAppActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.portal.PortalServer;

/** M10: news, mixed and app messages of a message box, as the box's chat shows them and opens them. */
@RunWith(RobolectricTestRunner.class)
public class ChatAppMessageTest {
	/**
	 * The portal server's base URL on the loopback address; the article, picture and app URLs all
	 * point at it.
	 */
	private static final String BASE = "http://127.0.0.1:" + PortalServer.DEFAULT_PORT;
	private ChatSteps steps;

	@Before
	public void setUp() throws Exception {
		steps = new ChatSteps();
	}

	@After
	public void tearDown() {
		steps.stop();
	}

	@Test
	public void newsMixedAndAppMessagesOfABoxShowAndOpenTheirPages() throws Exception {
		String article = BASE + "/_web/article/1";
		// The news message is type 1 with content type 16, and its card fields are sent as JSON.
		box(1, 16, new JSONObject().put("title", "我校举行2024级新生开学典礼").put("description", "开学典礼在体育馆举行")
				.put("picUrl", BASE + "/_img/article/1.png").put("url", article).put("bubble", 0).toString(), null);
		// The mixed message uses content type 20, with markup inside mix tags and a URL-encoded
		// colon that the bubble must show decoded.
		box(1, 20, "<mix>明天8%3A00开会<br/><a href=\"" + article + "\">会议议程</a></mix>", null);
		String app = BASE + "/_web/app/104";
		// The app message is type 3, with attributes marking an app-style unread, its link and a
		// send id.
		String appMsg = box(3, 20, "<mix>你的成绩已发布</mix>",
				new JSONObject().put("im_unReadStyle", "app").put("im_linkUrl", app).put("ucp_sendMsgId", "88"));
		steps.im.waitFor("the box's conversation", () -> steps.im.app.texts().contains("教务处"));
		steps.im.clickRow(R.id.msgListView, "教务处");
		// The chat shows three rows, one per message, in sending order.
		steps.im.waitFor("the box's chat", () -> steps.im.app.current() instanceof DialogPersonActivity
				&& ChatSteps.rows(steps.im.app.current()).getCount() == 3);
		Activity chat = steps.im.app.current();

		// the news card opens its article
		List<String> texts = steps.im.app.texts();
		assertTrue(texts.contains("我校举行2024级新生开学典礼") && texts.contains("开学典礼在体育馆举行"));
		steps.row(chat, 0).findViewById(R.id.msg_complex_news_layout).performClick();
		// getNextStartedActivity takes the intent this tap started, so the later call sees only
		// the app's intent.
		Intent opened = shadowOf(chat).getNextStartedActivity();
		assertEquals(HtmlAppActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(article, opened.getStringExtra(HtmlAppActivity.AppUrl));
		assertEquals("我校举行2024级新生开学典礼", opened.getStringExtra(HtmlAppActivity.AppName));

		// the mixed message draws its decoded text and its link in a bubble
		View mix = steps.row(chat, 1).findViewById(R.id.msg_dialog_mix_layout);
		assertTrue(mix.isShown());
		// The mix bubble is checked by what it draws: the decoded text first, then the link text.
		assertEquals(List.of("明天8:00开会", "会议议程"), drawnTexts(mix));

		// the app message shows unread, and a tap marks it read and opens the app with the message's ids
		View unread = steps.row(chat, 2).findViewById(R.id.msg_compon_unread);
		assertTrue(unread.isShown());
		steps.row(chat, 2).findViewById(R.id.msg_compon_layout).performClick();
		opened = shadowOf(chat).getNextStartedActivity();
		// The link is the app URL plus the message id, the receiver's uid and uxid, an empty box
		// id, and the ucp_sendMsgId from the attributes.
		assertEquals(app + "?iportal.im.imid=" + appMsg + "&iportal.im.recvUid=10001&iportal.im.recvUxid=T2015001"
				+ "&iportal.im.recvBoxId=&ucp_sendMsgId=88", opened.getStringExtra("appUrl"));
		// The read mark goes out once, as a setMessageRead carrying the message's id.
		steps.im.waitFor("the read mark", () -> steps.im.xmpp.received("setMessageRead").size() == 1);
		assertEquals(appMsg, steps.im.xmpp.received("setMessageRead").get(0).get("messageId"));
		assertTrue(!steps.row(chat, 2).findViewById(R.id.msg_compon_unread).isShown());
	}

	/** A message of the 教务处 box (b:3001) to teacher01; returns its id. */
	private String box(int messageType, int contentType, String content, JSONObject attributes) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("from", "b:3001");
		m.put("fromName", "教务处");
		m.put("messageType", messageType);
		m.put("contentType", contentType);
		m.put("content", content);
		m.put("contentVersion", 1);
		if (attributes != null) {
			// The attributes are reparsed into a json-simple value, so the map holds a JSON object
			// and not a string.
			m.put("attributes", org.json.simple.JSONValue.parse(attributes.toString()));
		}
		String id = steps.im.xmpp.sendFromBox(10001, m);
		// A short run after each send keeps the three arrivals apart, in sending order.
		steps.im.app.run(300);
		return id;
	}

	private static List<String> drawnTexts(View view) {
		// Draws into a bitmap of at least 1×1, because createBitmap rejects a zero size; the
		// shadow canvas records each drawn text.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i).text);
		}
		return texts;
	}
}
