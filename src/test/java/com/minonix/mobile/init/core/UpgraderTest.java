/*
 * Tests the database setup and upgrade path started by the welcome screen: a fresh install, stored
 * versions 19.3, 20.8 and 13, and an unknown old version. Each upgrade test first builds the full
 * schema with Initializer, then uses strip and ADDED to remove what later patches add, so the
 * database looks like an older one. It then sets the Base_Line preference and either creates
 * WelcomeActivity or runs an UpgraderChain directly. Results are read back from sqlite_master,
 * from Base_Line, from the seeded component and group rows, and from the log tags the patches
 * write, which ShadowLog collects.
 */
package com.minonix.mobile.init.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.patches.Initializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UpgraderTest {

	/** The tables Initializer builds (its drop list). */
	private static final String TABLES = "t_m_user t_m_appcategory t_m_appcomment t_m_cacheapp t_m_chat"
			+ " t_m_department t_m_msgcomponent t_m_microapp t_m_recommendapp t_m_updateapp t_m_hparticle"
			+ " t_m_component t_m_conversation t_m_article t_m_column t_m_comment t_m_folder t_m_folderarticle"
			+ " t_m_favorite t_m_rssoption t_m_site t_m_user_comment t_m_navigationrss t_m_dept_user t_m_friend"
			+ " t_m_group t_m_groupsendmessage t_m_errorlog t_m_recoapp t_m_rankapp t_m_appcategory_app t_m_file"
			+ " t_m_cluster t_m_cluster_member t_m_groupalbum t_m_albumpicture t_m_file_state";

	/** What each patch adds: "version tables [columns]"; no columns means whole tables. */
	private static final String[] ADDED = { "14 t_m_user selefIntroduce dormitoryTel isActivated",
			"14 t_m_friend isActivated", "14 t_m_department sort", "15 t_m_updateapp authType",
			"15 t_m_department path", "15 t_m_microapp,t_m_cacheapp urlExtra",
			"15 t_m_hparticle columnPath siteName linkType", "17 t_m_article rowId",
			"17 t_m_navigationrss,t_m_column topArticles", "17.5 t_m_microapp,t_m_cacheapp,t_m_updateapp packageName",
			"17.5 t_m_updateapp urlExtra", "17.5 t_m_msgcomponent appPackageName", "17.6 t_m_microapp,t_m_cacheapp sort",
			"17.9 t_m_msgcomponent orientation", "17.91 t_m_hparticle isDisplayTitle",
			"18 t_m_microapp,t_m_cacheapp indexSort", "18.1 t_m_microapp,t_m_cacheapp,t_m_updateapp permissions",
			"18.3 t_m_site parentId hasChild isCategorySite", "18.6 t_m_microapp,t_m_cacheapp isBuilding forenotice",
			"18.6 t_m_article,t_m_hparticle commentNeedConfirm commentState", "18.92 t_m_errorlog",
			"18.94 t_m_microapp,t_m_cacheapp top categoryTop", "19.23 t_m_hparticle articleId",
			"19.24 t_m_chat readType", "19.27 t_m_user dormitoryAddr", "19.31 t_m_chat preMessageId",
			"19.31 t_m_conversation lastMessageId", "20.1 t_m_appcategory_app",
			"20.3 t_m_microapp,t_m_cacheapp,t_m_updateapp,t_m_rankapp,t_m_recoapp certSHA1",
			"20.4 t_m_microapp,t_m_cacheapp,t_m_rankapp,t_m_recoapp transactionCountUrl", "20.7 t_m_dept_user sort",
			"20.9 t_m_article dateFormat",
			"21 t_m_cluster,t_m_cluster_member,t_m_groupalbum,t_m_albumpicture,t_m_file,t_m_file_state,t_m_groupsendmessage",
			"21 t_m_conversation isGroupBox isTroubleFree atMessageId", "21 t_m_updateapp transactionCountUrl" };

	/**
	 * Application context that every DBHelper and PreferenceUtil call here goes through.
	 */
	private Context app;

	@Before
	public void setUp() {
		// each test is a new process: no initializer of an earlier one
		Upgrader.initer = null;
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void freshInstallBuildsAllTablesAndSeedsThenAnUnknownOldVersionAsksToRebuild() throws Exception {
		// Creating the activity runs its startup, which the assertions below expect to have built
		// every table, seeded the rows and set Base_Line to 21.1.
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).create().get();

		assertEquals("21.1", baseLine());
		assertEquals(new TreeSet<String>(Arrays.asList(TABLES.split(" "))), schema().keySet());
		Dao<Component, Long> comDao = DBHelper.getInstance(app).getComponentDao();
		// The seeded component count depends on Urls.NeedWifiWidget: 3 rows when it is 1,
		// otherwise 2.
		assertEquals(Urls.NeedWifiWidget == 1 ? 3 : 2, comDao.countOf());
		assertEquals("首页大图", comDao.queryForId(1L).getName());
		assertEquals(0, comDao.queryForId(1L).getState());
		assertEquals("应用导航", comDao.queryForId(3L).getName());
		Dao<Group, Long> groupDao = DBHelper.getInstance(app).getGroupDao();
		assertEquals(2, groupDao.countOf());
		assertEquals("我的好友", groupDao.queryForId(-1L).getName());
		assertFalse(groupDao.queryForId(-1L).isBlackList());
		assertTrue(groupDao.queryForId(-10L).isBlackList());
		assertPatchesRan();

		// a version below every registered step cannot be upgraded: the user is asked to clear the data
		PreferenceUtil.getInstance(app).savePersistSys("Base_Line", "12");
		// Deleting group -1 lets the later query show that the rebuild seeded it again.
		groupDao.deleteById(-1L);
		Upgrader.init(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新需要清理数据，是否继续？", shadowOf(dialog).getMessage().toString());
		assertEquals("12", baseLine());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button click posts work to the main looper, and idle runs it so Base_Line reads 21.1
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("21.1", baseLine());
		assertEquals("我的好友", groupDao.queryForId(-1L).getName());
	}

	@Test
	public void version19_3RunsEveryLaterPatchInOrderAndReachesTheFullSchema() throws Exception {
		new Initializer(app).doInit();
		Map<String, Set<String>> full = schema();
		// With from 19.3 and to 99, only entries whose version is above 19.3 are removed, from
		// 19.31 up to 21, which leaves a database shaped like version 19.3.
		strip("19.3", "99");
		// Renaming component 1 and adding component 2 lets the test check that the upgrade
		// restores the name of component 1 and deletes component 2.
		db().execSQL("update t_m_component set name='新闻展示' where id=1");
		db().execSQL("insert into t_m_component (id, name, type, state, sort) values (2, '消息提醒', 1, 0, 2)");
		PreferenceUtil.getInstance(app).savePersistSys("Base_Line", "19.3");

		Robolectric.buildActivity(WelcomeActivity.class).create();

		assertEquals("21.1", baseLine());
		// The tags come back in log order, so this checks that each patch above 19.3 ran once, in
		// ascending order.
		assertEquals(Arrays.asList("Upgrade19_31", "Upgrade19_4", "Upgrade20", "Upgrade20_1", "Upgrade20_3",
				"Upgrade20_4", "Upgrade20_5", "Upgrade20_6", "Upgrade20_7", "Upgrade20_8", "Upgrade20_9",
				"Upgrade21", "Upgrade21_1"), assertPatchesRan());
		// assertHas allows extra columns: the table sets must match, and each expected column must
		// be present.
		assertHas(full, schema());
		Dao<Component, Long> comDao = DBHelper.getInstance(app).getComponentDao();
		assertEquals("首页大图", comDao.queryForId(1L).getName());
		assertNull(comDao.queryForId(2L));
	}

	@Test
	public void version20_8WithoutTheMessageCardGetsTheArticleDateFormat() throws Exception {
		new Initializer(app).doInit(); // a fresh install has no component 2
		strip("20.8", "99");
		PreferenceUtil.getInstance(app).savePersistSys("Base_Line", "20.8");

		Robolectric.buildActivity(WelcomeActivity.class).create();

		assertEquals("21.1", baseLine());
		// schema() lower-cases column names, so the dateFormat column is looked up as
		// "dateformat".
		assertTrue(schema().get("t_m_article").contains("dateformat"));
	}

	@Test
	public void theOldestVersionRunsEveryStatementOfThePatchesUpTo19_3() throws Exception {
		new Initializer(app).doInit();
		strip("19.3", "99");
		// This snapshot is taken before the second strip, so it holds the 19.3 schema that the
		// chain must rebuild.
		Map<String, Set<String>> v19_3 = schema();
		// Removes entries with versions from 14 through 19.27. Entries that list no columns, such
		// as 18.92 t_m_errorlog, drop the whole table.
		strip("13", "19.3");
		db().execSQL("update t_m_component set name='消息提醒', sort=1 where id=1");
		db().execSQL("insert into t_m_component (id, name, type, state, sort) values (2, '新闻展示', 1, 1, 2)");
		PreferenceUtil.getInstance(app).savePersistSys("Base_Line", "13");

		// the chain that Upgrader.init builds, stopped at 19.3 (the steps after it are tested above)
		int i = 0;
		// Linear search for the registered step whose new version is 19.3. If no step has that
		// version, the index runs past the end of regs.
		while (!Upgrader.regs[i].getNewVersion().equals("19.3")) {
			i++;
		}
		// Filled in directly, because Upgrader.init is not called in this test and setUp cleared
		// the field.
		Upgrader.initer = new Initializer(app);
		new UpgraderChain(i).doUpgrade();

		assertEquals("19.3", baseLine());
		assertPatchesRan();
		assertHas(v19_3, schema());
		Dao<Component, Long> comDao = DBHelper.getInstance(app).getComponentDao();
		assertEquals("新闻展示", comDao.queryForId(1L).getName());
		// The upgrade swaps the rows: component 1 becomes the news card with sort -1000, and
		// component 2 becomes the message card with state 0.
		assertEquals(-1000, comDao.queryForId(1L).getSort());
		assertEquals("消息提醒", comDao.queryForId(2L).getName());
		assertEquals(0, comDao.queryForId(2L).getState());
	}

	/**
	 * The patches catch their own failures and log them as tag + message; a success logs the tag
	 * alone (Upgrade14 to 17 log only failures). Returns the tags in the order logged.
	 */
	private static List<String> assertPatchesRan() {
		List<String> tags = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Only tags made of Upgrade or updateTo followed by digits, dots or underscores count.
			// Any updateTo tag fails the assertion below, because the tag must start with Upgrade.
			if (item.tag.matches("(Upgrade|updateTo)[\\d._]+")) {
				assertTrue(item.tag + ": " + item.msg, item.tag.startsWith("Upgrade")
						&& item.msg.matches(Pattern.quote(item.tag) + "(convDao|chatDao|清理用户登录信息)?"));
				tags.add(item.tag);
			}
		}
		return tags;
	}

	/** Takes out of the database what the patches of versions above from and up to to add. */
	private void strip(String from, String to) {
		for (String entry : ADDED) {
			String[] parts = entry.split(" ");
			// Versions are compared as doubles, so 17.5 < 17.6 < 17.9 < 17.91, and 19.24 < 19.3 <
			// 19.31.
			double ver = Double.parseDouble(parts[0]);
			if (ver <= Double.parseDouble(from) || ver > Double.parseDouble(to)) {
				continue;
			}
			for (String table : parts[1].split(",")) {
				// Two parts means the entry names tables only, so each table is dropped. With more
				// parts, each listed column is dropped from each table.
				if (parts.length == 2) {
					db().execSQL("drop table " + table);
				}
				for (int c = 2; c < parts.length; c++) {
					db().execSQL("alter table " + table + " drop column " + parts[c]);
				}
			}
		}
	}

	private static void assertHas(Map<String, Set<String>> expected, Map<String, Set<String>> actual) {
		// The table names must match exactly, with no missing or extra t_m_ tables.
		assertEquals(expected.keySet(), actual.keySet());
		for (String table : expected.keySet()) {
			assertTrue(table + " " + actual.get(table), actual.get(table).containsAll(expected.get(table)));
		}
	}

	/** Table name to its column names (lower case). */
	private Map<String, Set<String>> schema() {
		Map<String, Set<String>> tables = new TreeMap<String, Set<String>>();
		Cursor c = db().rawQuery("select name from sqlite_master where type='table' and name like 't_m_%'", null);
		while (c.moveToNext()) {
			Set<String> cols = new TreeSet<String>();
			// In table_info rows, column 1 holds the column name, which is lower-cased so
			// comparisons ignore case.
			Cursor p = db().rawQuery("pragma table_info(" + c.getString(0) + ")", null);
			while (p.moveToNext()) {
				cols.add(p.getString(1).toLowerCase());
			}
			p.close();
			tables.put(c.getString(0), cols);
		}
		c.close();
		return tables;
	}

	private SQLiteDatabase db() {
		// Each helper call asks DBHelper for the writable database again instead of keeping a
		// handle.
		return DBHelper.getInstance(app).getWritableDatabase();
	}

	private String baseLine() {
		// Base_Line is the stored schema version that the upgrade reads and rewrites.
		return PreferenceUtil.getInstance(app).queryPersistSysString("Base_Line");
	}
}
