/*
 * Test helpers shared by the my-page tests. open walks from the main screen to the my page, toast
 * waits for a given toast text, tapDialog presses a button of the shown alert dialog, and
 * scrollToEnd moves a list to its last row. draw turns a digit pattern into down, move and up
 * touch events on a 3×3 gesture grid. Each helper that acts ends by running the app's loop for a
 * short time, so the effects are visible to the caller.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.minonix.iportal.AppDriver;
import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helper: the my page as a user reaches it (home tab, the avatar), toasts, dialogs, patterns. */
public class MyPage {

	/** From the main screen: the home tab, then the avatar on its title bar. */
	public static void open(ImLogin im) {
		// The home tab has to be selected first, because the avatar is on that tab's title bar.
		im.app.click(R.id.index_footer);
		im.app.click(R.id.left_actionbar_index);
		im.waitFor("the my page", () -> im.app.current() instanceof MyMainActivity);
	}

	/** Waits for the toast with the text. */
	public static void toast(AppDriver app, String text) {
		// Polls for up to 20000 ms and compares only the latest toast, so an identical toast that
		// is already showing passes at once.
		app.runUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	/** Taps a button (AlertDialog.BUTTON_POSITIVE, ...) of the shown alert dialog. */
	public static void tapDialog(AppDriver app, int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test rather than clicking, when there is no dialog or the latest one is
		// dismissed.
		if (dialog == null || !dialog.isShowing()) {
			throw new AssertionError("no dialog on " + app.current());
		}
		dialog.getButton(which).performClick();
		// The extra 300 ms lets the button's handler run before the caller checks anything.
		app.run(300);
	}

	/** Scrolls the list to its last row, as a finger would. */
	public static void scrollToEnd(AppDriver app, int listId) {
		ListView list = (ListView) app.view(listId);
		// Selecting the last position brings the final rows into view; an empty list selects -1.
		list.setSelection(list.getCount() - 1);
		app.run(200);
	}

	/** Draws the pattern (points 1 to 9, left to right, top to bottom) on the gesture lock view. */
	public static void draw(AppDriver app, int viewId, String pattern) {
		View v = app.view(viewId);
		// Cells are a third of the shorter side and the grid is centred. For a 300×450 view, cell
		// is 100 and the vertical offset is (450−300)/2 = 75, so point 5 (i = 4) is touched at x =
		// 150, y = 225.
		float cell = Math.min(v.getWidth(), v.getHeight()) / 3f;
		if (cell == 0) {
			throw new AssertionError("the gesture view has no size");
		}
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < pattern.length(); k++) {
			// Digits '1' to '9' map to indices 0 to 8; i % 3 gives the column and i / 3 the row.
			int i = pattern.charAt(k) - '1';
			float x = (v.getWidth() - cell * 3) / 2 + cell * (i % 3 + 0.5f);
			float y = (v.getHeight() - cell * 3) / 2 + cell * (i / 3 + 0.5f);
			// The first point is ACTION_DOWN and later points are ACTION_MOVE. The last point also
			// sends ACTION_UP, so a one-digit pattern sends down and then up. All events share the
			// down time t.
			touch(v, t, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
			if (k == pattern.length() - 1) {
				touch(v, t, MotionEvent.ACTION_UP, x, y);
			}
		}
		app.run(200);
	}

	private static void touch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Each event is recycled after dispatch because obtain takes it from a pool.
		e.recycle();
	}
}
