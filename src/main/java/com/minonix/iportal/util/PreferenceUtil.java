/*
 * Stores and reads string, long and boolean values in four private SharedPreferences files: system
 * or user scope, each as a cache file or a persist file. The public save, query and clear methods
 * pick the file, and the private static helpers open it and do the actual get or put. User-scoped
 * methods put the current user's id in front of the key, so several users share one file without
 * their keys clashing. The cache and persist files are handled in exactly the same way here; they
 * differ only in the file name. A missing key reads as "", 0 or false, depending on the type.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.minonix.iportal.db.user.User;

/**
 * SharedPreference存储工具类
 * 
 */
public class PreferenceUtil {
	// 系统级持久性保存
	public static String PREFERENCE_PERSIST_SYS = "sudy_persist_sys";
	// 用户级持久性保存
	public static String PREFERENCE_PERSIST_USER = "sudy_persist_user";
	// 系统级运行期保存
	public static String PREFERENCE_CACHE_SYS = "sudy_cache_sys";
	// 用户级运行期保存
	public static String PREFERENCE_CACHE_USER = "sudy_cache_user";

	public static String PREFERENCE_SUDY = "sudy";

	public static String PREFERENCE_SETTINGMANAGER = "com.minonix.iportal.util.SettingManager.mSharedPreferences";

	/**
	 * Used to open the preference file on every call, and held for as long as this wrapper lives.
	 */
	private Context context;

	private PreferenceUtil(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new wrapper and nothing is cached, so two instances read and write the
	 * same files.
	 */
	public static PreferenceUtil getInstance(Context context) {
		return new PreferenceUtil(context);
	}

	/**
	 * 系统级运行期临时存储
	 * 
	 * @param key
	 */
	public void saveCacheSys(String key, String value) {
		// System-level keys are stored exactly as given, so every user sees the same entry for a
		// key.
		putStringFromSharedPreferences(context, PREFERENCE_CACHE_SYS,
				key, value);
	}

	public void saveCacheSys(String key, long value) {
		putLongFromSharedPreferences(context, PREFERENCE_CACHE_SYS,
				key, value);
	}

	public void saveCacheSys(String key, boolean value) {
		putBooleanFromSharedPreferences(context, PREFERENCE_CACHE_SYS,
				key, value);
	}

	public String queryCacheSysString(String key) {
		return getStringFromSharedPreferences(context, PREFERENCE_CACHE_SYS,
				key);
	}

	public long queryCacheSysLong(String key) {
		return getLongFromSharedPreferences(context, PREFERENCE_CACHE_SYS,
				key);
	}

	public boolean queryCacheSysBoolean(String key) {
		return getBooleanFromSharedPreferences(context, PREFERENCE_CACHE_SYS,
				key);
	}

	/**
	 * 清除系统级运行期存储
	 */
	public void clearCacheSys() {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_CACHE_SYS, Activity.MODE_PRIVATE);
		// clear removes every key in the file, and commit writes the change to disk before
		// returning.
		sp.edit().clear().commit();
	}

	/**
	 * 用户级运行期临时存储
	 * 
	 * @param key
	 */
	public void saveCacheUser(String key, String value) {
		// For a current user with id 42, key "theme" is stored as "42_theme"; with no current user
		// it becomes "0_theme".
		key = getUserId() + "_" + key;
		putStringFromSharedPreferences(context, PREFERENCE_CACHE_USER,
				key, value);
	}

	public void saveCacheUser(String key, long value) {
		key = getUserId() + "_" + key;
		putLongFromSharedPreferences(context, PREFERENCE_CACHE_USER,
				key, value);
	}

	public void saveCacheUser(String key, boolean value) {
		key = getUserId() + "_" + key;
		putBooleanFromSharedPreferences(context, PREFERENCE_CACHE_USER,
				key, value);
	}

	/**
	 * Must build the same prefix as the matching save, or the read misses the entry; if the
	 * current user changes between a save and a query, a different key is looked up.
	 */
	public String queryCacheUserString(String key) {
		key = getUserId() + "_" + key;
		return getStringFromSharedPreferences(context, PREFERENCE_CACHE_USER,
				key);
	}

	public long queryCacheUserLong(String key) {
		key = getUserId() + "_" + key;
		return getLongFromSharedPreferences(context, PREFERENCE_CACHE_USER,
				key);
	}

	public boolean queryCacheUserBoolean(String key) {
		key = getUserId() + "_" + key;
		return getBooleanFromSharedPreferences(context, PREFERENCE_CACHE_USER,
				key);
	}

	/**
	 * 清除用户级运行期存储
	 */
	public void clearCacheUser() {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_CACHE_USER, Activity.MODE_PRIVATE);
		// The user id is only a key prefix, so this clears the entries of every user in the file,
		// not just the current one.
		sp.edit().clear().commit();
	}

	/**
	 * 系统级持久性存储
	 * 
	 * @param key
	 */
	public void savePersistSys(String key, String value) {
		putStringFromSharedPreferences(context, PREFERENCE_PERSIST_SYS,
				key, value);
	}

	public void savePersistSys(String key, long value) {
		putLongFromSharedPreferences(context, PREFERENCE_PERSIST_SYS, key, value);
	}

	public void savePersistSys(String key, boolean value) {
		putBooleanFromSharedPreferences(context, PREFERENCE_PERSIST_SYS,
				key, value);
	}

	public String queryPersistSysString(String key) {
		return getStringFromSharedPreferences(context, PREFERENCE_PERSIST_SYS,
				key);
	}

	public long queryPersistSysLong(String key) {
		return getLongFromSharedPreferences(context, PREFERENCE_PERSIST_SYS,
				key);
	}

	public boolean queryPersistSysBoolean(String key) {
		return getBooleanFromSharedPreferences(context, PREFERENCE_PERSIST_SYS,
				key);
	}

	/**
	 * 清除系统级持久性存储
	 */
	public void clearPersistSys() {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_PERSIST_SYS, Activity.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

	/**
	 * 用户级持久性存储
	 * 
	 * @param key
	 */
	public void savePersistUser(String key, String value) {
		key = getUserId() + "_" + key;
		putStringFromSharedPreferences(context, PREFERENCE_PERSIST_USER,
				key, value);
	}

	public void savePersistUser(String key, long value) {
		key = getUserId() + "_" + key;
		putLongFromSharedPreferences(context, PREFERENCE_PERSIST_USER,
				key, value);
	}

	public void savePersistUser(String key, boolean value) {
		key = getUserId() + "_" + key;
		putBooleanFromSharedPreferences(context, PREFERENCE_PERSIST_USER,
				key, value);
	}

	public String queryPersistUserString(String key) {
		key = getUserId() + "_" + key;
		return getStringFromSharedPreferences(context, PREFERENCE_PERSIST_USER,
				key);
	}

	public long queryPersistUserLong(String key) {
		key = getUserId() + "_" + key;
		return getLongFromSharedPreferences(context, PREFERENCE_PERSIST_USER,
				key);
	}

	public boolean queryPersistUserBoolean(String key) {
		key = getUserId() + "_" + key;
		return getBooleanFromSharedPreferences(context, PREFERENCE_PERSIST_USER,
				key);
	}

	/**
	 * 清除用户级持久性存储
	 */
	public void clearPersistUser() {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_PERSIST_USER, Activity.MODE_PRIVATE);
		// Clears the persisted entries of all users, because they all live in this one file.
		sp.edit().clear().commit();
	}

	private long getUserId() {
		User user = SeuMobileUtil.getCurrentUser();
		// With no logged-in user the id is 0, so anonymous entries share the "0_" prefix.
		return user == null ? 0 : user.getId();
	}

	public static SharedPreferences getSharedPreferences(Context ct, String preference) {
		// MODE_PRIVATE keeps the file to this app, and the same name always opens the same file.
		SharedPreferences sp = ct.getSharedPreferences(preference, Activity.MODE_PRIVATE);
		return sp;
	}

	private static String getStringFromSharedPreferences(Context ct, String preference, String key) {
		// A missing key returns "", so callers get an empty string rather than null when nothing
		// was saved.
		return getSharedPreferences(ct, preference).getString(key, "").toString();
	}

	private static void putStringFromSharedPreferences(Context ct, String preference, String key, String value) {
		SharedPreferences sp = getSharedPreferences(ct, preference);
		Editor ed = sp.edit();
		ed.putString(key, value);
		ed.commit();
	}

	private static Long getLongFromSharedPreferences(Context ct, String preference, String key) {
		// A missing key returns 0.
		return getSharedPreferences(ct, preference).getLong(key, 0);
	}

	/**
	 * Callers pass a primitive long, which is boxed into this Long parameter.
	 */
	private static void putLongFromSharedPreferences(Context ct, String preference, String key, Long value) {
		SharedPreferences sp = getSharedPreferences(ct, preference);
		Editor ed = sp.edit();
		ed.putLong(key, value);
		ed.commit();
	}

	private static void putBooleanFromSharedPreferences(Context ct, String preference, String key, boolean value) {
		SharedPreferences sp = getSharedPreferences(ct, preference);
		Editor ed = sp.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}

	private static Boolean getBooleanFromSharedPreferences(Context ct, String preference, String key) {
		// A missing key returns false, so an unset flag and an explicit false look the same.
		return getSharedPreferences(ct, preference).getBoolean(key, false);
	}
}
