/*
 * Checks the contact screens of user 10001 against the portal's contact data. It covers the
 * favourites list and the directory's add marks, a person's details with the call and message
 * menu, and the server search inside a department. The static ContactSteps helpers open the
 * contacts page and read list rows by their text. waitFor holds each step until its screen has
 * loaded. details, buttons and button serve the detail screen and the CallMsgPopupWindow menu; the
 * menu's cancel entry is left out of the button texts.
 */
package com.minonix.iportal.app.contact;

import static com.minonix.iportal.ContactSteps.back;
import static com.minonix.iportal.ContactSteps.openContacts;
import static com.minonix.iportal.ContactSteps.row;
import static com.minonix.iportal.ContactSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.my.MyPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Favourite contacts (C3), a person's details and phone (C4), remote search (C5), short number (C11). */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {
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
	public void aPersonAddedInTheDirectoryJoinsTheFavouritesAndALongPressRemovesOne() {
		openContacts(im, "张校长");
		im.app.click(R.id.general_contact_entry);
		// The favourites start with 张校长 alone, who the directory later shows as already added.
		im.waitFor("the favourites", () -> rows(im.app.current(), R.id.general_contact_listview).equals(Arrays.asList("张校长")));

		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the directory", () -> im.app.current() instanceof ContactActivity
				&& rows(im.app.current(), R.id.contact_listview).equals(Arrays.asList("教师", "家长")));
		im.clickRow(R.id.contact_listview, "教师");
		im.waitFor("the teachers", () -> rows(im.app.current(), R.id.contact_listview).contains("张校长"));
		assertTrue(row(im.app.current(), R.id.contact_listview, "张校长").findViewById(R.id.txt_user_conncat_added).isShown());
		im.clickRow(R.id.contact_listview, "数学教研室");
		im.waitFor("the department", () -> rows(im.app.current(), R.id.contact_listview).contains("李老师"));
		// 王老师's row shows no add button, unlike 李老师's, whose add button is tapped next.
		View me = row(im.app.current(), R.id.contact_listview, "王老师");
		assertFalse(me.findViewById(R.id.txt_user_conncat_add).isShown());
		row(im.app.current(), R.id.contact_listview, "李老师").findViewById(R.id.txt_user_conncat_add).performClick();
		im.waitFor("the added mark", () -> row(im.app.current(), R.id.contact_listview, "李老师")
				.findViewById(R.id.txt_user_conncat_added).isShown());
		// The portal now lists 10005 then 10002 for user 10001, so the newly added favourite is
		// appended after the existing one.
		assertEquals(Arrays.asList(10005L, 10002L), im.portal.contacts.favourites.get(10001L));

		// Three backs return from the department to the favourites screen, which then shows the
		// new entry.
		back(im);
		back(im);
		back(im);
		im.waitFor("the new favourite", () -> im.app.current() instanceof GeneralContactActivity
				&& rows(im.app.current(), R.id.general_contact_listview).equals(Arrays.asList("张校长", "李老师")));

		ListView list = (ListView) im.app.view(R.id.general_contact_listview);
		// Calls the long-click listener directly for 张校长's row, at position 0 with id 0, as a real
		// long press would.
		list.getOnItemLongClickListener().onItemLongClick(list, row(im.app.current(), R.id.general_contact_listview, "张校长"), 0, 0);
		MyPage.tapDialog(im.app, AlertDialog.BUTTON_POSITIVE);
		im.waitFor("the removal", () -> rows(im.app.current(), R.id.general_contact_listview).equals(Arrays.asList("李老师")));
		// The removal also reaches the portal, which keeps only 10002.
		assertEquals(Arrays.asList(10002L), im.portal.contacts.favourites.get(10001L));
	}

	@Test
	public void detailsShowTheServersContactsAndAPhoneRowOffersCallAndMessage() {
		// no friend: he can be asked to be one, and has no more operations
		details(null, "张校长");
		// One field holding two mobile numbers shows both, grouped 3-4-4 and joined by a
		// full-width comma.
		im.waitFor("the contacts", () -> im.app.texts().contains("138 0000 0005，139 1234 5678"));
		assertTrue(im.app.canClick(R.id.someone_add_friend));
		assertFalse(im.app.canClick(R.id.right_actionbar_base));
		// a field of two mobile numbers offers both
		row(im.app.current(), R.id.someone_listview, "138 0000 0005，139 1234 5678").findViewById(R.id.contactdetail_layout).performClick();
		im.waitFor("the phone menu", () -> im.app.current() instanceof CallMsgPopupWindow);
		// Each mobile number gets a call entry and a message entry, in the field's order.
		assertEquals(Arrays.asList("呼叫 13800000005", "发短信 13800000005", "呼叫 13912345678", "发短信 13912345678"), buttons());
		back(im);
		back(im);

		details("数学教研室", "李老师");
		im.waitFor("the friend", () -> im.app.texts().contains("账号：teacher02")
				&& im.app.texts().contains("025-84390002"));
		assertFalse(im.app.canClick(R.id.someone_add_friend));
		row(im.app.current(), R.id.someone_listview, "138 0000 0002").findViewById(R.id.contactdetail_layout).performClick();
		im.waitFor("the phone menu", () -> im.app.current() instanceof CallMsgPopupWindow);
		assertEquals(Arrays.asList("呼叫 13800000002", "发短信 13800000002"), buttons());
		Activity menu = im.app.current();
		button("发短信 13800000002").performClick();
		// The menu starts the SENDTO intent and then finishes, so the intent is read from the
		// saved menu activity, not from the current one.
		Intent sms = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());
		assertTrue(menu.isFinishing());
		// Lets the finishing menu go, so the detail screen is current again before its next row is
		// tapped.
		im.app.run(300);

		// an office number can only be called
		row(im.app.current(), R.id.someone_listview, "025-84390002").findViewById(R.id.contactdetail_layout).performClick();
		im.waitFor("the phone menu", () -> im.app.current() instanceof CallMsgPopupWindow);
		// An office number yields only a call entry, and that call opens the dialer (ACTION_DIAL)
		// rather than placing the call.
		assertEquals(Collections.singletonList("呼叫 025-84390002"), buttons());
		menu = im.app.current();
		button("呼叫 025-84390002").performClick();
		Intent call = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:025-84390002", call.getDataString());
	}

	@Test
	public void theSearchOfADepartmentFindsPeopleOnTheServer() {
		openContacts(im, "张校长");
		im.clickRow(R.id.listview_contact_teacher, "数学教研室");
		im.waitFor("the department", () -> im.app.current() instanceof ContactActivity);
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the search", () -> im.app.current() instanceof SearchContactActivity);
		im.app.click(R.id.search_img);
		// Searching with an empty field only shows a toast; "li" then matches 李老师 and 刘老师 but not
		// 张校长.
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		im.app.type(R.id.search_edit, "li");
		im.app.click(R.id.search_img);
		im.waitFor("the people", () -> rows(im.app.current(), R.id.app_search_listview).containsAll(Arrays.asList("李老师", "刘老师")));
		assertFalse(rows(im.app.current(), R.id.app_search_listview).contains("张校长"));
		im.clickRow(R.id.app_search_listview, "刘老师");
		im.waitFor("the details", () -> im.app.current() instanceof ContactSomeOneDetailActivity
				&& im.app.texts().contains("138 0000 0006"));
		// The detail screen is told, by simple class name, which screen it was opened from.
		assertEquals("SearchContactActivity", im.app.current().getIntent().getStringExtra("fromActivity"));
	}

	/** The person's details, tapped on the contacts page (in the department when one is given). */
	private void details(String dept, final String name) {
		openContacts(im, "张校长");
		int list = R.id.listview_contact_teacher;
		if (dept != null) {
			im.clickRow(list, dept);
			im.waitFor("the department", () -> im.app.current() instanceof ContactActivity
					&& rows(im.app.current(), R.id.contact_listview).contains(name));
			list = R.id.contact_listview;
		}
		im.clickRow(list, name);
		im.waitFor("the details", () -> im.app.current() instanceof ContactSomeOneDetailActivity);
	}

	/**
	 * Collects the texts of the menu's children in order, skipping the cancel view; every other
	 * child is cast to TextView.
	 */
	private List<String> buttons() {
		ViewGroup menu = (ViewGroup) im.app.current().findViewById(R.id.call_msg_menu);
		List<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (menu.getChildAt(i) != im.app.current().findViewById(R.id.call_msg_cancel)) {
				texts.add(((TextView) menu.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Returns the first TextView child with exactly this text, and fails the test when none
	 * matches.
	 */
	private View button(String text) {
		ViewGroup menu = (ViewGroup) im.app.current().findViewById(R.id.call_msg_menu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (menu.getChildAt(i) instanceof TextView && text.equals(((TextView) menu.getChildAt(i)).getText().toString())) {
				return menu.getChildAt(i);
			}
		}
		throw new AssertionError("no button " + text);
	}
}
