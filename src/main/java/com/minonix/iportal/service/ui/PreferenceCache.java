/*
 * Stores a value under key and its absolute expiry time under key + "_expireAt", both in
 * PreferenceUtil's user cache. A read compares the current time with that expiry. getInstance
 * builds a new wrapper each time; all state lives in PreferenceUtil.
 */
package com.minonix.iportal.service.ui;

import android.content.Context;

import com.minonix.iportal.util.PreferenceUtil;

/**
 * 有有效期的用户级缓存（存于用户级运行期存储），过期后读不到。
 */
public class PreferenceCache {

	private static final String EXPIRE_SUFFIX = "_expireAt";

	private Context context;

	private PreferenceCache(Context context) {
		this.context = context;
	}

	public static PreferenceCache getInstance(Context context) {
		return new PreferenceCache(context);
	}

	/**
	 * @param validTime 有效时长（毫秒）
	 */
	public void saveUserCache(String key, String value, long validTime) {
		PreferenceUtil pref = PreferenceUtil.getInstance(context);
		pref.saveCacheUser(key, value);
		// Expiry is stored as an absolute time: saved at 1000 with validTime 500, the value
		// expires at 1500. A validTime of 0 is already expired when read.
		pref.saveCacheUser(key + EXPIRE_SUFFIX, System.currentTimeMillis() + validTime);
	}

	/**
	 * @return 缓存值；没有或已过期时为 null
	 */
	public String getUserCache(String key) {
		PreferenceUtil pref = PreferenceUtil.getInstance(context);
		long expireAt = pref.queryCacheUserLong(key + EXPIRE_SUFFIX);
		// At exactly expireAt the value already counts as expired. The stored value is not
		// deleted, only hidden.
		if (System.currentTimeMillis() >= expireAt) {
			return null;
		}
		return pref.queryCacheUserString(key);
	}
}
