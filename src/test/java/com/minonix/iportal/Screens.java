/*
 * Test helpers for screens that one screen opens from another, and for reading list views. open
 * starts a screen from the current one and waitFor runs the driver until that screen is on top,
 * then returns it cast to its class. rows, count and firstTexts treat only positions between the
 * header and footer views as data. tapFooter clicks the last position, which is the footer row.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper for screens that the app opens from others: a screen started from the current one with its
 * caller's extras, and the rows that a list shows.
 */
public class Screens {

	/** Starts the intent's screen from the current one, as its caller does, and runs until it is on top. */
	public static <T extends Activity> T open(AppDriver app, Intent intent, Class<T> screen) {
		// setClassName points the intent at the given class in the app's package and keeps the
		// caller's extras; starting from the current activity makes it the caller.
		app.current().startActivity(intent.setClassName(app.current(), screen.getName()));
		return waitFor(app, screen);
	}

	public static <T extends Activity> T waitFor(AppDriver app, Class<T> screen) {
		// Uses the screen's simple name as the label if the 20 s wait runs out.
		app.runUntil(screen.getSimpleName(), () -> screen.isInstance(app.current()), 20000);
		return screen.cast(app.current());
	}

	/** The texts of each data row that the list shows, empty ones left out (header and footer rows too). */
	public static List<List<String>> rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		List<List<String>> rows = new ArrayList<List<String>>();
		// Only laid-out children are read; a child's position is the first visible position plus
		// its index.
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getFirstVisiblePosition() + i;
			// With 1 header, 1 footer and a count of 12, positions 1 to 10 are data rows and
			// positions 0 and 11 are skipped.
			if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount()) {
				List<String> texts = new ArrayList<String>();
				ImLogin.collect(list.getChildAt(i), texts);
				// removeAll drops every empty text, not just the first.
				texts.removeAll(Arrays.asList(""));
				rows.add(texts);
			}
		}
		return rows;
	}

	/** How many data rows the list has (shown or not). */
	public static int count(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		// With 1 header, 1 footer and a count of 12, this gives 10 data rows, whether they are
		// shown or not.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the list's footer row (a list view's "load more"). */
	public static void tapFooter(AppDriver app, Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		// The footer view is built through the adapter, so it need not be on screen; the 100 ms
		// run lets the load it starts begin.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		app.run(100);
	}

	/** The first text of each data row that the list shows. */
	public static List<String> firstTexts(Activity a, int listId) {
		List<String> firsts = new ArrayList<String>();
		for (List<String> row : rows(a, listId)) {
			// A row without texts adds an empty string, so each entry keeps the position of its
			// row.
			firsts.add(row.isEmpty() ? "" : row.get(0));
		}
		return firsts;
	}
}
