/*
 * Wraps fastjson conversions so that a parse failure becomes a logged null and callers need only a
 * null check.
 */
package com.minonix.iportal.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;

/**
 * 对象与 JSON 串互转，按属性（getter/setter）映射
 */
public class ReflectUtil {

	/**
	 * JSON 串转成 clazz 的对象；串为空或不是该对象的 JSON 时返回 null
	 */
	public static <T> T fromJsonString(String json, Class<T> clazz) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return JSON.parseObject(json, clazz);
		} catch (RuntimeException e) {
			Log.e("ReflectUtil", "fromJsonString " + clazz.getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}

	public static String toJsonString(Object obj) {
		return JSON.toJSONString(obj);
	}
}
