/*
 * Drives the local search screen opened from the messages tab. The directory is synced with
 * openContacts and friends are loaded with loadFriends. Queries typed into the search box are then
 * checked against the friends, groups and directory-people lists and their "more" links. After
 * each change of text the test runs 300 ms of scheduled work before reading rows. The group test
 * first opens a group chat, so the group and its members are known locally, then finds it by a
 * member's name or pinyin and opens its chat.
 */
package com.minonix.iportal.msg;

import static com.minonix.iportal.ContactSteps.back;
import static com.minonix.iportal.ContactSteps.loadFriends;
import static com.minonix.iportal.ContactSteps.openContacts;
import static com.minonix.iportal.ContactSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The local search of friends, groups (by a member) and the directory (M21). */
@RunWith(RobolectricTestRunner.class)
public class MsgContactsSearchActivityTest {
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
	public void friendsAndPeopleAreFoundByNamePinyinAndRemark() {
		openContacts(im, "张校长");
		loadFriends(im);
		im.app.click(R.id.msg_main_search);
		im.waitFor("the search", () -> im.app.current() instanceof MsgContactsSearchActivity);

		im.app.type(R.id.search_editText, "老师");
		// 300 ms lets the search run on the new text before the lists are read.
		im.app.run(300);
		// the friends by their remark or name; at most three people, and more
		assertEquals(Arrays.asList("李老师", "刘组长", "赵老师"), rows(im.app.current(), R.id.friend_search_listview));
		// The friend list has no more link here, while the people list stops at three rows and
		// offers more.
		assertFalse(im.app.canClick(R.id.friend_more_layout));
		assertEquals(Arrays.asList("王老师", "李老师", "刘老师"), rows(im.app.current(), R.id.friend_search_listview_2));
		assertTrue(im.app.canClick(R.id.friend_more_layout_2));
		// The groups section is hidden when no group matches.
		assertFalse(im.app.current().findViewById(R.id.friend_body_layout_1).isShown());

		// A pinyin query finds the same person in both the friends list and the people list.
		im.app.type(R.id.search_editText, "zhao");
		im.app.run(300);
		assertEquals(Collections.singletonList("赵老师"), rows(im.app.current(), R.id.friend_search_listview));
		assertEquals(Collections.singletonList("赵老师"), rows(im.app.current(), R.id.friend_search_listview_2));
		im.app.type(R.id.search_editText, "组长");
		im.app.run(300);
		assertEquals(Collections.singletonList("刘组长"), rows(im.app.current(), R.id.friend_search_listview));
		assertFalse(im.app.current().findViewById(R.id.friend_body_layout_2).isShown());
		im.app.type(R.id.search_editText, "周老师");
		im.app.run(300);
		// A query that matches nothing shows the no-result text.
		assertTrue(im.app.texts().contains("无结果"));

		im.app.type(R.id.search_editText, "老师");
		// The more link on the people list opens the server search, which must list all four
		// people.
		im.app.click(R.id.friend_more_layout_2);
		im.waitFor("the search on the server", () -> im.app.current() instanceof SearchContactActivity
				&& rows(im.app.current(), R.id.app_search_listview).containsAll(Arrays.asList("王老师", "李老师", "刘老师", "赵老师")));
		im.app.current().onBackPressed();
		im.waitFor("the local search", () -> im.app.current() instanceof MsgContactsSearchActivity);
		im.clickRow(R.id.friend_search_listview, "刘组长");
		im.waitFor("the friend", () -> im.app.current() instanceof ContactSomeOneDetailActivity);
		assertEquals(10006L, im.app.current().getIntent().getLongExtra("user", 0));
		// A friend opened from this screen carries "friend" as its fromType, with the id as the
		// "user" extra.
		assertEquals("friend", im.app.current().getIntent().getStringExtra("fromType"));
	}

	@Test
	public void aGroupIsFoundByAMembersNameOnceItsChatHasOpened() {
		im.openGroupChat();
		back(im);
		openContacts(im, "张校长");
		im.app.click(R.id.msg_main_search);
		im.waitFor("the search", () -> im.app.current() instanceof MsgContactsSearchActivity);
		im.app.type(R.id.search_editText, "李老师");
		im.app.run(300);
		// A group row shows its name and member count, and a second line names the member that
		// matched.
		assertEquals(Collections.singletonList("数学教研室(2)"), rows(im.app.current(), R.id.friend_search_listview_1));
		assertTrue(im.app.texts().contains("包含：李老师"));
		// by the pinyin too; 李老师 is in 数学教研室, not in the user's other group 2021级1班
		im.app.type(R.id.search_editText, "lilaoshi");
		im.app.run(300);
		assertEquals(Collections.singletonList("数学教研室(2)"), rows(im.app.current(), R.id.friend_search_listview_1));
		im.clickRow(R.id.friend_search_listview_1, "数学教研室(2)");
		im.waitFor("the group chat", () -> im.app.current() instanceof DialogClusterActivity);
		// The group chat is opened with the "b:" group id, as opposed to the "u:" ids of users.
		assertEquals("b:2001", im.app.current().getIntent().getStringExtra("targetId"));
	}
}
