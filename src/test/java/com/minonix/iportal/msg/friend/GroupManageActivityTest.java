/*
 * Tests friend-group management after logging in as 10001: groups are added, renamed, deleted with
 * or without friends, and reordered, each change saved on the portal, and the group picker it was
 * opened from shows the result. serverGroups and pickerRows read the portal's groups and the
 * picker's rows for comparison.
 */
package com.minonix.iportal.msg.friend;

import static com.minonix.iportal.ContactSteps.back;
import static com.minonix.iportal.ContactSteps.friendMore;
import static com.minonix.iportal.ContactSteps.row;
import static com.minonix.iportal.ContactSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.portal.ContactData;

/** Friend groups (C10), opened from a friend's group picker: add, rename, delete and reorder, each saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class GroupManageActivityTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		// sortHasChange is static, so it is reset before each test to keep a reorder from another
		// test from counting here.
		GroupManageActivity.sortHasChange = false;
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void groupsAreAddedRenamedDeletedAndReorderedAndThePickerShowsThem() throws Exception {
		friendMore(im, "数学教研室", "李老师", "同事");
		im.app.click(R.id.group_layout);
		im.waitFor("the group picker", () -> im.app.current() instanceof MsgGroupManageActivity);
		final Activity picker = im.app.current();
		// The picker's action bar button opens group management, which at first lists 同事 and 家长.
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the groups", () -> im.app.current() instanceof GroupManageActivity);
		final GroupManageActivity screen = (GroupManageActivity) im.app.current();
		assertEquals(Arrays.asList("同事", "家长"), rows(screen, R.id.group_listview));

		im.app.click(R.id.right_actionbar_base);
		im.app.type(R.id.edittext_edit, "教研组");
		im.app.click(R.id.plsBtnConfirm);
		// A new group is placed first in the list.
		im.waitFor("the new group", () -> rows(screen, R.id.group_listview).equals(Arrays.asList("教研组", "同事", "家长")));

		// Clicking a group's row asks for a new name.
		im.clickRow(R.id.group_listview, "家长");
		im.app.type(R.id.edittext_edit, "家长群");
		im.app.click(R.id.plsBtnConfirm);
		im.waitFor("the new name", () -> rows(screen, R.id.group_listview).contains("家长群"));

		// a group with friends asks first; its friends go to the default group
		row(screen, R.id.group_listview, "同事").findViewById(R.id.img_delete_group).performClick();
		// Deleting a group that holds friends asks for confirmation, and button1 confirms it.
		im.app.click(android.R.id.button1);
		im.waitFor("the deletion", () -> rows(screen, R.id.group_listview).equals(Arrays.asList("教研组", "家长群")));
		// Friend 10002, in 同事 before, ends up in the default group -1 both locally and on the
		// portal.
		assertEquals(-1, DBHelper.getInstance(screen).getFriendDao().queryBuilder().where().eq("userId", 10002L)
				.queryForFirst().getGroupId());
		assertEquals(-1, im.portal.contacts.friendOf(10001, 10002).groupId);

		// an empty group goes at once
		row(screen, R.id.group_listview, "教研组").findViewById(R.id.img_delete_group).performClick();
		im.waitFor("the deletion", () -> rows(screen, R.id.group_listview).equals(Arrays.asList("家长群")));
		im.app.click(R.id.right_actionbar_base);
		im.app.type(R.id.edittext_edit, "教研组");
		im.app.click(R.id.plsBtnConfirm);
		// 教研组 is added again, once more at the top of the list.
		im.waitFor("the new group", () -> rows(screen, R.id.group_listview).equals(Arrays.asList("教研组", "家长群")));

		((DragSortListView) screen.findViewById(R.id.group_listview)).moveItem(1, 0);
		im.app.run(300);
		assertEquals(Arrays.asList("家长群", "教研组"), rows(screen, R.id.group_listview));
		back(im);
		im.waitFor("the picker with the groups as changed", () -> im.app.current() == picker
				&& pickerRows(picker).equals(Arrays.asList("我的好友", "家长群", "教研组", "黑名单")));
		assertEquals(Arrays.asList("家长群:1", "教研组:0"), serverGroups());
		// Locally, group 302 holds sort 1 and group 301 is no longer stored.
		assertEquals(1, DBHelper.getInstance(screen).getGroupDao().queryForId(302L).getSort());
		assertNull(DBHelper.getInstance(screen).getGroupDao().queryForId(301L));
		// each change was one step of the friend list's version, as on the server
		Map<?, ?> list = (Map<?, ?>) im.portal.contacts.answer("/_ids_mobile/findFriendList15",
				new HashMap<String, String>(), 10001, null);
		// The stored friend list version must equal the version the portal now gives, so the local
		// list is in step with the server after all changes.
		assertEquals(list.get("version"), PreferenceUtil.getInstance(screen).queryPersistUserString("friend_list_version"));
	}

	private static List<String> pickerRows(Activity picker) {
		// The picker's list is the first child of its content view; only rows currently laid out
		// as children are read.
		ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return names;
	}

	/**
	 * Formats each group of owner 10001 as name:sort and orders them by the text from the colon
	 * on, descending; for example 家长群:1 comes before 教研组:0, but as a text comparison :10 would
	 * sort after :2.
	 */
	private List<String> serverGroups() {
		List<String> groups = new ArrayList<String>();
		for (ContactData.FriendGroup g : im.portal.contacts.groups) {
			if (g.owner == 10001) {
				groups.add(g.name + ":" + g.sort);
			}
		}
		java.util.Collections.sort(groups, (a, b) -> b.substring(b.indexOf(':')).compareTo(a.substring(a.indexOf(':'))));
		return groups;
	}
}
