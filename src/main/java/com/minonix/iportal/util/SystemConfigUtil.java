/*
 * Resolves the signed-in user's role from two JSON strings stored through PreferenceUtil,
 * login_user and systemConfig. Both are re-read on every call, so changes made after login apply
 * at once. The group overrides the role for app-open reporting, and hasAppInstallPerm accepts
 * either one.
 */
package com.minonix.iportal.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前用户的身份。身份取自登录用户信息（login_user）的 type，只认 systemConfig 中配置过的身份，
 * 其余都算 "other"；应用打开时上报的分组取 group，没有时同身份。
 */
public class SystemConfigUtil {

	private static SystemConfigUtil instance;
	private final Context ctx;

	private SystemConfigUtil(Context ctx) {
		// Keeping the application context lets the singleton outlive any Activity passed in.
		this.ctx = ctx.getApplicationContext();
	}

	public static synchronized SystemConfigUtil getInstance(Context ctx) {
		if (instance == null) {
			instance = new SystemConfigUtil(ctx);
		}
		return instance;
	}

	private JSONObject loginUser() {
		try {
			return new JSONObject(PreferenceUtil.getInstance(ctx).queryPersistSysString("login_user"));
		} catch (JSONException e) {
			// Unparsable user data becomes an empty object, so the optString defaults apply.
			return new JSONObject();
		}
	}

	/** teacher、student、graduate、parents 或 other */
	public String getType() {
		String type = loginUser().optString("type", "");
		try {
			JSONObject config = new JSONObject(PreferenceUtil.getInstance(ctx).queryPersistSysString("systemConfig"));
			// A type of teacher is kept only if systemConfig has a teacher key; a type missing
			// from it, or a config that fails to parse, gives other.
			if (type.length() > 0 && config.has(type)) {
				return type;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "other";
	}

	public String getAppOpenType() {
		String group = loginUser().optString("group", "");
		return group.length() > 0 ? group : getType();
	}

	/**
	 * permNames 为允许安装的身份或分组，逗号分隔；当前用户的身份或分组在其中时可以安装
	 */
	public boolean hasAppInstallPerm(String permNames) {
		if (permNames == null) {
			return false;
		}
		String type = getType();
		String group = getAppOpenType();
		// Splits on ASCII or full-width commas and compares without case, so "Teacher，parents"
		// grants a user whose type is teacher.
		for (String name : permNames.split("[,，]")) {
			name = name.trim();
			if (name.equalsIgnoreCase(type) || name.equalsIgnoreCase(group)) {
				return true;
			}
		}
		return false;
	}
}
