/*
 * Shared steps for the chat tests, built around one ImLogin that logs in user 10001; the app, the
 * IM server and the portal are all reached through im. A chat is opened either by starting
 * DialogPersonActivity directly or through the contacts screens, and both ways wait in chat()
 * until the content layout is visible. rows and last read the adapter that the list's header
 * adapter wraps, while row, content and tap work on the views that are shown. send and got talk to
 * the IM server as another user's device would. A test makes one instance in its setup and must
 * call stop when done.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ContactSteps;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.msg.Chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import javax.imageio.ImageIO;

/**
 * Test helper for the chat jobs: teacher01 (10001) logged in, a person's chat opened the way a
 * screen of the app opens it, its rows, and messages that other users send from their devices.
 */
class ChatSteps {
	final ImLogin im;

	ChatSteps() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
	}

	/** Opens the person's chat from the current screen (as the contacts do); returns it once its input bar shows. */
	DialogPersonActivity open(String targetId, String targetName) {
		Activity from = im.app.current();
		// The extras name the logged-in user, the partner's id and the partner's name shown by the
		// chat.
		from.startActivity(new Intent(from, DialogPersonActivity.class).putExtra("userId", "u:10001")
				.putExtra("targetId", targetId).putExtra("targetName", targetName));
		return chat();
	}

	/** Opens the chat with a teacher of 数学教研室 as a user does: the contacts, the department, the person's chat button. */
	DialogPersonActivity openFromContacts(String name) {
		ContactSteps.openContacts(im, "张校长");
		im.clickRow(R.id.listview_contact_teacher, "数学教研室");
		im.waitFor("the department", () -> ContactSteps.rows(im.app.current(), R.id.contact_listview).contains(name));
		ContactSteps.row(im.app.current(), R.id.contact_listview, name).findViewById(R.id.item_contact_msg).performClick();
		return chat();
	}

	private DialogPersonActivity chat() {
		// Being the current activity is not enough; the chat is treated as ready only once its
		// content layout is visible.
		im.waitFor("the chat", () -> im.app.current() instanceof DialogPersonActivity
				&& im.app.current().findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE);
		return (DialogPersonActivity) im.app.current();
	}

	static ListView list(Activity chat) {
		return (ListView) chat.findViewById(R.id.dialogListView);
	}

	static ListAdapter rows(Activity chat) {
		// The list has header views, so its adapter is a HeaderViewListAdapter; unwrapping it
		// gives positions without the headers, which match the message indexes.
		return ((HeaderViewListAdapter) list(chat).getAdapter()).getWrappedAdapter();
	}

	static Chat last(Activity chat) {
		ListAdapter rows = rows(chat);
		// Fails on an empty list; waitLast checks the count before calling it.
		return (Chat) rows.getItem(rows.getCount() - 1);
	}

	/** Waits for the last row to take the delivery state; returns its chat. */
	Chat waitLast(final Activity chat, final int state) {
		im.waitFor("the last row in state " + state, () -> rows(chat).getCount() > 0 && last(chat).getDeliverStatus() == state);
		// The extra run lets the row's views catch up with the new state before the caller reads
		// them.
		im.app.run(300);
		return last(chat);
	}

	/** The shown view of the row at the position (scrolled to it). */
	View row(Activity chat, int position) {
		ListView list = list(chat);
		// Positions are shifted by the header count, and the child index subtracts the first
		// visible position because only the shown rows are children: with one header, position 3
		// and first visible 2, the row is child 2.
		list.setSelection(position + list.getHeaderViewsCount());
		im.app.run(200);
		View v = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertNotNull("row " + position, v);
		return v;
	}

	/** The content area of the row: what a tap or a long press on the message reaches. */
	View content(Activity chat, int position) {
		return row(chat, position).findViewById(R.id.dialog_content_view);
	}

	/** Taps the shown text on the current screen, through the nearest view that takes taps. */
	void tap(String text) {
		View v = find(im.app.current().getWindow().getDecorView(), text);
		assertNotNull("no " + text + " on " + im.app.current(), v);
		// Climbs from the text view to the nearest ancestor with a click listener; if none has
		// one, the top view is clicked.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		im.app.run(300);
	}

	static View find(View v, String text) {
		// Depth-first search in which only shown text views with exactly this text match, so
		// hidden views with the same text are skipped.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A message that a user sends from another device; returns the server's answer. */
	JSONObject send(long from, String to, int contentType, String content, String... attachments) throws Exception {
		// messageType is always 1 here, and with no attachments given the array goes out empty.
		JSONObject m = new JSONObject().put("to", to).put("messageType", 1).put("contentType", contentType)
				.put("content", content).put("contentVersion", 1).put("attachments", new JSONArray(attachments));
		return new JSONObject(im.xmpp.command(from, "sendMessage", Collections.singletonMap("message", m.toString())));
	}

	/** The last message that waits for the (offline) user, as the user's device will get it. */
	JSONObject got(long userId) throws Exception {
		java.util.List<String> all = im.xmpp.waiting(userId);
		// Fails when nothing waits for the user.
		return new JSONObject(all.get(all.size() - 1));
	}

	/** A photo in the device's album. */
	static File photo(String name, int width, int height) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Red follows the column and green the row over a fixed blue, so the image is a
				// gradient; for example, at x = 320 of 640 the red is 320 * 255 / 640 = 127.
				img.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x60);
			}
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, name);
		ImageIO.write(img, "jpg", file);
		return file;
	}

	/** Picks the photo in the album through the input bar's picture button; waits for its row to take the state. */
	Chat sendPicture(DialogPersonActivity chat, File photo, int state) {
		int before = ChatSteps.rows(chat).getCount();
		// The picture button is in the more panel, which is opened only when the button cannot be
		// clicked yet.
		if (!im.app.canClick(R.id.view_dialog_more_pic)) {
			im.app.click(R.id.view_dialog_more);
		}
		im.app.click(R.id.view_dialog_more_pic);
		im.waitFor("the picture menu", () -> im.app.current() instanceof SelectArticlePicWindow);
		Activity picker = im.app.current();
		im.app.click(R.id.select_pic_album);
		// the album (outside the app) answers with the chosen photo
		Intent album = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		shadowOf(picker).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Waiting for the return to the chat and exactly one new row makes the following waitLast
		// read the new picture and not an older row.
		im.waitFor("the chat", () -> im.app.current() == chat && ChatSteps.rows(chat).getCount() == before + 1);
		return waitLast(chat, state);
	}

	/** What the address serves. */
	static byte[] fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The loop stops when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	void stop() {
		im.stop();
	}
}
