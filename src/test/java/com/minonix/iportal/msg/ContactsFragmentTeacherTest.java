/*
 * Exercises the org directory on the contacts tab for a logged-in teacher. openContacts opens the
 * tab and waits for a given name, and the tests then read the DBHelper DAOs and the per-user
 * SettingManager preferences. Between syncs the portal's contacts model is edited to check
 * incremental updates, filled with 2500 extra people to check paging, or stopped and replaced by a
 * second PortalServer to check failures. reopen switches tabs so that a fresh contacts page runs
 * its sync check again. link finds a department-user row by its id.
 */
package com.minonix.iportal.msg;

import static com.minonix.iportal.ContactSteps.openContacts;
import static com.minonix.iportal.ContactSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.portal.PortalServer;

/** The org directory: its sync when the contacts tab opens (C1) and browsing it (C2). */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTeacherTest {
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
	public void openingTheContactsTabLoadsTheDirectoryIntoTheDatabase() throws Exception {
		openContacts(im, "张校长");
		DBHelper db = DBHelper.getInstance(im.app.current());
		// A full sync stores five departments; department 11 is a child of department 1.
		assertEquals(5, db.getDeptDao().countOf());
		assertEquals("数学教研室", db.getDeptDao().queryForId(11L).getName());
		assertEquals(1, db.getDeptDao().queryForId(11L).getParentDeptId());
		assertEquals("lilaoshi", db.getUserDao().queryForId(10002L).getPinyin());
		assertEquals(2, db.getDepartmentUserDao().queryForEq("deptId", 11L).size());
		// Link ids join the department id and the user id with an underscore, so "21_20001" is
		// user 20001 in department 21.
		assertNotNull(link(db, "21_20001"));
		PreferenceUtil prefs = PreferenceUtil.getInstance(im.app.current());
		// After the first full sync the version is "1", no new version is pending, and the top
		// orgs are kept as the JSON text "[1,2]".
		assertEquals("1", prefs.queryPersistUserString(SettingManager.Contact_Version));
		assertEquals("", prefs.queryPersistUserString(SettingManager.Contact_NewVersion));
		assertEquals("[1,2]", prefs.queryPersistUserString(SettingManager.Contact_TopOrgs));
		assertEquals("通讯录更新成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void departmentsOpenTheirPeopleAndAPersonOpensTheDetails() {
		openContacts(im, "张校长");
		// the teachers' root: its departments by their order, then its own people
		assertEquals(Arrays.asList("语文教研室", "数学教研室", "张校长"), rows(im.app.current(), R.id.listview_contact_teacher));
		// parents_textview switches the list to the other top org, and teacher_textview switches
		// it back.
		im.app.click(R.id.parents_textview);
		im.waitFor("the parents", () -> rows(im.app.current(), R.id.listview_contact_teacher).equals(Arrays.asList("2021级1班家长")));
		im.app.click(R.id.teacher_textview);
		im.waitFor("the teachers", () -> rows(im.app.current(), R.id.listview_contact_teacher).contains("张校长"));

		im.clickRow(R.id.listview_contact_teacher, "数学教研室");
		im.waitFor("the department", () -> im.app.current() instanceof ContactActivity);
		assertTrue(im.app.texts().contains("数学教研室"));
		assertEquals(Arrays.asList("王老师", "李老师"), rows(im.app.current(), R.id.contact_listview));
		im.clickRow(R.id.contact_listview, "李老师");
		im.waitFor("the details", () -> im.app.current() instanceof ContactSomeOneDetailActivity
				&& im.app.texts().contains("138 0000 0002"));
		// The detail screen receives the chosen person's id as the long extra "user".
		assertEquals(10002L, im.app.current().getIntent().getLongExtra("user", 0));
		assertTrue(im.app.texts().contains("李老师"));
	}

	@Test
	public void aLaterSyncAppliesNewChangedAndDeletedRecordsOnlyAfterTwoHours() throws Exception {
		openContacts(im, "张校长");
		im.portal.contacts.renameDept(12, "语文组");
		im.portal.contacts.addPerson(10007, "孙老师", "sunlaoshi", 12, 3);
		im.portal.contacts.movePerson(10002, 12, 4);
		im.portal.contacts.removePerson(10006);
		im.portal.contacts.movePerson(20001, 2, 1);
		im.portal.contacts.removeDept(21);
		// Records the sync call count so that the next check can prove a reopen made no request.
		int calls = im.portal.calls("/_ids_mobile/findOrgUser19");

		// within two hours the tab shows what it has
		reopen();
		im.app.run(1000);
		// Inside the two-hour window a reopen sends no request and still lists the old department
		// name.
		assertEquals(calls, im.portal.calls("/_ids_mobile/findOrgUser19"));
		assertTrue(rows(im.app.current(), R.id.listview_contact_teacher).contains("语文教研室"));

		// two hours later it asks for the changes since its version
		PreferenceUtil.getInstance(im.app.current()).savePersistUser(SettingManager.Contact_UpdateTime,
				System.currentTimeMillis() - 3 * 3600 * 1000L);
		reopen();
		im.waitFor("the renamed department", () -> rows(im.app.current(), R.id.listview_contact_teacher).contains("语文组"));
		DBHelper db = DBHelper.getInstance(im.app.current());
		assertEquals("孙老师", db.getUserDao().queryForId(10007L).getUserName());
		assertNotNull(link(db, "12_10007"));
		// A move removes the old link and adds a new one; the person is not left in both
		// departments.
		assertNull(link(db, "11_10002"));
		assertNotNull(link(db, "12_10002"));
		assertNull(db.getUserDao().queryForId(10006L));
		// Removing a person also removes every link of that person.
		assertTrue(db.getDepartmentUserDao().queryForEq("userId", 10006L).isEmpty());
		assertNull(db.getDeptDao().queryForId(21L));
		assertNotNull(link(db, "2_20001"));
		// Five departments less the removed department 21 leaves four.
		assertEquals(4, db.getDeptDao().countOf());
		// This fits one version step per change: version 1 plus the six edits above gives 7.
		assertEquals("7", PreferenceUtil.getInstance(im.app.current()).queryPersistUserString(SettingManager.Contact_Version));

		im.clickRow(R.id.listview_contact_teacher, "语文组");
		im.waitFor("the department", () -> im.app.current() instanceof ContactActivity);
		// The added person, given order 3, comes before the moved one, given order 4.
		assertEquals(Arrays.asList("赵老师", "孙老师", "李老师"), rows(im.app.current(), R.id.contact_listview));
	}

	@Test
	public void aDirectoryLargerThanAPageIsLoadedPageByPage() throws Exception {
		for (int i = 1; i <= 2500; i++) {
			// Adds 2500 people to department 21 with orders 2 to 2501.
			im.portal.contacts.addPerson(30000 + i, "家长" + i, "jiazhang" + i, 21, i + 1);
		}
		openContacts(im, "张校长");
		DBHelper db = DBHelper.getInstance(im.app.current());
		// 7 people from the first sync plus the 2500 added gives 2507, and their 2506 links are 6
		// plus 2500.
		assertEquals(2507, db.getUserDao().countOf());
		assertEquals(2506, db.getDepartmentUserDao().countOf());
		// 5 departments, 2507 people and 2506 places: three pages of 2000
		assertEquals(3, im.portal.calls("/_ids_mobile/findOrgUser19"));
		PreferenceUtil prefs = PreferenceUtil.getInstance(im.app.current());
		assertEquals("2501", prefs.queryPersistUserString(SettingManager.Contact_Version));
		// Once every page has been read, the page and operation counters go back to 0.
		assertEquals(0, prefs.queryPersistUserLong(SettingManager.Contact_HadReadPage));
		assertEquals(0, prefs.queryPersistUserLong(SettingManager.Contact_OpCount));
	}

	@Test
	public void aFailedSyncOffersARetryAndARefusalShowsItsReason() throws Exception {
		// With the portal stopped the sync fails for a network reason, which brings up the retry
		// question; button2 declines it.
		im.portal.stop();
		im.app.click(R.id.msg_main_contact_tab);
		im.waitFor("the retry question", () -> im.app.texts().contains("网络原因更新通讯录失败，是否重试？"));
		im.app.click(android.R.id.button2);
		// Declining leaves isErrorResult false and the list empty.
		assertFalse(ContactUtilNew.isErrorResult);
		assertTrue(rows(im.app.current(), R.id.listview_contact_teacher).isEmpty());

		// a portal that does not know the session refuses the next sync, which keeps the tables
		PortalServer other = PortalServer.start();
		try {
			reopen();
			im.waitFor("the refusal", () -> "未登录或登录已失效".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			im.app.run(500);
			// Exactly one request reaches the new server, the tables stay empty, and no retry
			// question appears for a refusal.
			assertEquals(1, other.calls("/_ids_mobile/findOrgUser19"));
			assertEquals(0, DBHelper.getInstance(im.app.current()).getDeptDao().countOf());
			assertFalse(im.app.texts().contains("网络原因更新通讯录失败，是否重试？"));
		} finally {
			other.stop();
		}
	}

	private static Object link(DBHelper db, String id) throws Exception {
		// Queries by the string primary key "id"; returns null when no link has that id.
		return db.getDepartmentUserDao().queryBuilder().where().eq("id", id).queryForFirst();
	}

	/** Back to the conversations and again to the contacts: a new contacts page. */
	private void reopen() {
		im.app.click(R.id.msg_main_conv_tab);
		im.app.click(R.id.msg_main_contact_tab);
	}
}
