package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.minonix.iportal.util.FriendUtil;

import java.util.ArrayList;
import java.util.List;

/** Test helper for the contact and friend screens: steps a user takes, and what a list shows. */
public class ContactSteps {

	/** Opens the contacts page of the messages menu; its sync fills the directory. */
	public static void openContacts(final ImLogin im, final String shown) {
		im.app.click(R.id.msg_main_contact_tab);
		im.waitFor("the contacts", () -> rows(im.app.current(), R.id.listview_contact_teacher).contains(shown));
	}

	/** Loads the user's friends and friend groups as the friend screens do. */
	public static void loadFriends(ImLogin im) {
		FriendUtil.initFriendFomeNet(im.app.current());
		im.waitFor("the friends", () -> FriendUtil.initDone);
	}

	/** Starts the screen from the current one, as its caller does, and waits until it shows. */
	public static <T extends Activity> T start(final ImLogin im, Intent intent, final Class<T> type) {
		im.app.current().startActivity(intent);
		im.waitFor(type.getSimpleName(), () -> type.isInstance(im.app.current()));
		return type.cast(im.app.current());
	}

	public static void back(ImLogin im) {
		im.app.current().onBackPressed();
		im.app.run(300);
	}

	/** The first text of each visible row of the list. */
	public static List<String> rows(Activity screen, int listId) {
		List<String> rows = new ArrayList<String>();
		for (View row : children(screen, listId)) {
			List<String> texts = new ArrayList<String>();
			ImLogin.collect(row, texts);
			if (!texts.isEmpty()) {
				rows.add(texts.get(0));
			}
		}
		return rows;
	}

	/** The visible row of the list that shows the text. */
	public static View row(Activity screen, int listId, String text) {
		for (View row : children(screen, listId)) {
			List<String> texts = new ArrayList<String>();
			ImLogin.collect(row, texts);
			if (texts.contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text + " on " + screen);
	}

	private static List<View> children(Activity screen, int listId) {
		List<View> rows = new ArrayList<View>();
		ListView list = (ListView) screen.findViewById(listId);
		for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}
}
