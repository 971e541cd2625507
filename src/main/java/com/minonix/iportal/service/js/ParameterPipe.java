/*
 * Keeps one static map shared by all screens, guarded by the class lock, so a value put on one
 * screen can be taken on another.
 */
package com.minonix.iportal.service.js;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 在界面之间传递不能放进 Intent 的对象（如网页的文件选择回调）：
 * putParam 存入并返回键，接收方用 getParam 取出（取出后即移除）。
 */
public class ParameterPipe {

	private static final Map<String, Object> params = new HashMap<String, Object>();

	public static synchronized String putParam(Object param) {
		// A random UUID key means two puts do not collide.
		String key = UUID.randomUUID().toString();
		params.put(key, param);
		return key;
	}

	public static synchronized Object getParam(String key) {
		// remove makes each value readable once. A second get, or an unknown key, returns null.
		return params.remove(key);
	}
}
