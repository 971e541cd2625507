/*
 * Tests the more-operations screen of a friend of user 10001: editing the remark, moving to
 * another group, deleting, and how a blacklisted friend behaves until moved out. Each test reaches
 * the screen through ContactSteps.friendMore by way of more(). It then checks the result three
 * ways: the screen's text, the portal's friend record, and the local Friend table read by
 * friend(). The group chooser is read as the first child of the activity's content view, and
 * groups() and pick() depend on that layout.
 */
package com.minonix.iportal.app.contact;

import static com.minonix.iportal.ContactSteps.friendMore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.portal.ContactData;

/** A friend's more operations: remark (C9), move to another group and delete (C8), a blacklisted friend. */
@RunWith(RobolectricTestRunner.class)
public class MoreOperationAboutFriendActivityTest {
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
	public void aNewRemarkIsSavedOnTheServerAndShown() throws Exception {
		more("语文教研室", "刘老师", "我的好友");
		assertTrue(im.app.texts().contains("刘组长"));
		im.app.click(R.id.remark_layout);
		im.waitFor("the remark", () -> im.app.current() instanceof ContactMarkEditActivity);
		assertEquals("修改别名", ((TextView) im.app.current().findViewById(R.id.title_actionbar_base)).getText().toString());
		assertEquals("刘组长", ((TextView) im.app.current().findViewById(R.id.remark_cd_edit)).getText().toString());
		// The longer remark is refused with a toast, and the zero call count shows that no
		// updateFriend request was made.
		im.app.type(R.id.remark_cd_edit, "刘老师教研组副组长");
		im.app.click(R.id.right_actionbar_base);
		assertEquals("字数过长", ShadowToast.getTextOfLatestToast());
		assertEquals(0, im.portal.calls("/_ids_mobile/updateFriend"));
		im.app.type(R.id.remark_cd_edit, "刘主任");
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the saved remark", () -> im.app.current() instanceof MoreOperationAboutFriendActivity
				&& im.app.texts().contains("刘主任"));
		assertEquals("刘主任", im.portal.contacts.friendOf(10001, 10006).remark);
		assertEquals("刘主任", friend(10006).getRemark());
		// the local list keeps the server's version, so the next load does not fetch it again
		assertEquals("2", PreferenceUtil.getInstance(im.app.current()).queryPersistUserString("friend_list_version"));
	}

	@Test
	public void aFriendMovesToAnotherGroupAndIsDeleted() throws Exception {
		Activity screen = more("数学教研室", "李老师", "同事");
		im.app.click(R.id.group_layout);
		im.waitFor("the groups", () -> im.app.current() instanceof MsgGroupManageActivity);
		assertEquals(Arrays.asList("我的好友", "同事", "家长", "黑名单"), groups());
		pick("家长");
		im.waitFor("the move", () -> "移动分组成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
				&& im.app.texts().contains("家长"));
		// Picking 家长 stores 302 as the group id, on the portal and in the local record alike.
		assertEquals(302, im.portal.contacts.friendOf(10001, 10002).groupId);
		assertEquals(302, friend(10002).getGroupId());

		im.app.run(1000);
		im.app.click(R.id.delete_friend);
		// button1 is the dialog's positive button; confirming it deletes the friend and finishes
		// the screen.
		im.app.click(android.R.id.button1);
		im.waitFor("the deletion", () -> screen.isFinishing());
		assertEquals("已删除好友", ShadowToast.getTextOfLatestToast());
		assertNull(im.portal.contacts.friendOf(10001, 10002));
		// The friendship is gone both on the portal and in the local table.
		assertNull(friend(10002));
	}

	@Test
	public void aBlacklistedFriendTakesNoRemarkUntilMovedOutUnderItsNewId() throws Exception {
		more("语文教研室", "赵老师", "黑名单");
		// For a blacklisted friend the remark arrow is hidden, and a tap only shows a toast while
		// this screen stays current.
		assertFalse(im.app.current().findViewById(R.id.mark_arrow_imageview).isShown());
		im.app.click(R.id.remark_layout);
		assertEquals("黑名单人员无法修改别名！", ShadowToast.getTextOfLatestToast());
		assertTrue(im.app.current() instanceof MoreOperationAboutFriendActivity);

		im.app.click(R.id.group_layout);
		im.waitFor("the groups", () -> im.app.current() instanceof MsgGroupManageActivity);
		pick("我的好友");
		im.waitFor("the move", () -> im.app.texts().contains("我的好友"));
		ContactData.Friend moved = im.portal.contacts.friendOf(10001, 10004);
		// Moving out of the blacklist gives the friendship a new id on the portal, which the local
		// record takes over. The group stored for 我的好友 is -1.
		assertEquals(-1, moved.groupId);
		assertEquals(moved.id, friend(10004).getId());
		assertEquals(-1, friend(10004).getGroupId());
		assertTrue(im.app.current().findViewById(R.id.mark_arrow_imageview).isShown());

		// the remark now goes to the friendship's new id
		im.app.click(R.id.remark_layout);
		im.waitFor("the remark", () -> im.app.current() instanceof ContactMarkEditActivity);
		im.app.type(R.id.remark_cd_edit, "老赵");
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the saved remark", () -> im.app.current() instanceof MoreOperationAboutFriendActivity
				&& im.app.texts().contains("老赵"));
		assertEquals("老赵", im.portal.contacts.friendOf(10001, 10004).remark);
	}

	/** The friend's details, tapped in the directory, then its more operations. */
	private Activity more(String dept, String name, final String group) {
		friendMore(im, dept, name, group);
		return im.app.current();
	}

	/**
	 * Reads the local friendship of owner 10001 with this user, or null when there is none.
	 */
	private Friend friend(long userId) throws Exception {
		return DBHelper.getInstance(im.app.current()).getFriendDao().queryBuilder().where().eq("ownerId", 10001L).and()
				.eq("userId", userId).queryForFirst();
	}

	private ListView groupList() {
		return (ListView) ((ViewGroup) im.app.current().findViewById(android.R.id.content)).getChildAt(0);
	}

	private java.util.List<String> groups() {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < groupList().getChildCount(); i++) {
			names.add(((TextView) groupList().getChildAt(i)).getText().toString());
		}
		return names;
	}

	/**
	 * Taps the named group at its index in groups(), passing the id the adapter gives that
	 * position, as a user's tap would; groups() reads only the laid-out children.
	 */
	private void pick(String name) {
		ListView list = groupList();
		int position = groups().indexOf(name);
		View row = list.getChildAt(position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		im.app.run(300);
	}
}
