/*
 * Blank-string check in which trim removes spaces and control characters, so "  " counts as empty.
 */
package com.minonix.iportal.util;

public class StringUtil {

	/**
	 * null、空串和只含空白的串都算空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
