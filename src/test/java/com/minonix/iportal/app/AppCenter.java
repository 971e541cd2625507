/*
 * Shared helpers for the app center tests. device fakes the device through Robolectric shadows.
 * item and the two tap methods find a list child by the texts ImLogin.collect gathers from it, and
 * installed reads the local app table. The tap helpers throw AssertionError when no shown child
 * carries the text, and run the driver for 300 ms after tapping so the tap's effects begin before
 * the caller checks them.
 */
package com.minonix.iportal.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Test helper of the app center: the device (SD card, network), rows of lists and the installed apps. */
public class AppCenter {

	/** A device with a mounted SD card, on Wi-Fi (wifi) or on mobile data. */
	public static void device(boolean wifi) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected NetworkInfo of the Wi-Fi or the mobile type, marked available.
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// mTypeName is set by reflection so that getTypeName reports WIFI or MOBILE in line with
		// the type.
		ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The shown item of the list or grid that shows the text, or null. */
	static View item(AbsListView list, String text) {
		// Only children currently laid out are searched, so an item scrolled off screen is not
		// found; the tests' h2000dp screens leave room for whole lists.
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			ImLogin.collect(list.getChildAt(i), texts);
			// A text must match a whole gathered text exactly; a substring does not count.
			if (texts.contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Taps the item (a row, a grid cell) that shows the text. */
	public static void tapItem(ImLogin im, int listId, String text) {
		AbsListView list = (AbsListView) im.app.current().findViewById(listId);
		View item = item(list, text);
		if (item == null) {
			throw new AssertionError("no item " + text + " on " + im.app.current());
		}
		// performItemClick is given the adapter position and id derived from the child view, so
		// the list's item listener receives what a real tap would give.
		int position = list.getPositionForView(item);
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
		im.app.run(300);
	}

	/** Taps the view of the row that shows the text (e.g. its install button). */
	public static void tapInItem(ImLogin im, int listId, String text, int viewId) {
		View item = item((AbsListView) im.app.current().findViewById(listId), text);
		if (item == null) {
			throw new AssertionError("no item " + text + " on " + im.app.current());
		}
		// Clicks a view inside the row directly, so the list's item listener is not called.
		item.findViewById(viewId).performClick();
		im.app.run(300);
	}

	/** The app's installed row, or null. */
	public static MicroApp installed(long id) throws Exception {
		// null when no row has that id, which tests use to show that an install did not happen.
		return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getMicroAppDao().queryForId(id);
	}
}
