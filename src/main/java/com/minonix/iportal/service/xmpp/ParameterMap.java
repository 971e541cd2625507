/*
 * Parses and rebuilds query-style strings of name=value pairs joined by a separator, # by default,
 * decoding and encoding values with the given charset. Names keep first-insertion order and each
 * maps to a list of values, so repeated names accumulate through parseParameters and
 * appendParameter while putParameter replaces the list.
 */
package com.minonix.iportal.service.xmpp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 普通的查询参数解析类
 * 
 */
public class ParameterMap {
	private static final String DEFAULT_CHARSET = "UTF-8";
	private static final String SPLIT_CHAR = "#";

	private Map<String, List<String>> parameterValues = new LinkedHashMap<String, List<String>>();
	private String charset;
	private String split;

	public ParameterMap(String charset, String split) {
		super();
		this.charset = charset;
		this.split = split;
	}

	public ParameterMap() {
		this(ParameterMap.DEFAULT_CHARSET, ParameterMap.SPLIT_CHAR);
	}

	public ParameterMap(String split) {
		this(ParameterMap.DEFAULT_CHARSET, split);
	}

	/** 解析一个查询参数，appendParameter 不会覆盖，putParameter会覆盖。 */
	public void parseParameters(String params) {
		if (params != null) {
			// The separator is used as a regular expression here, and trailing empty pieces are
			// dropped. Example: a=1#a=2#b gives a the values 1 and 2, and b an empty string.
			String[] splits = params.split(this.split);
			for (String namePair : splits) {
				int index = namePair.indexOf("=");
				if (index == -1) {
					appendParameter(namePair, null);
				} else {
					// Names are trimmed but values are not; a pair whose charset is unsupported is
					// skipped, and a malformed percent escape makes URLDecoder throw
					// IllegalArgumentException.
					String name = namePair.substring(0, index).trim();
					String value = namePair.substring(index + 1,
							namePair.length());
					try {
						value = URLDecoder.decode(value, charset);
						appendParameter(name, value);
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
	}

	/** 返回第一个数值(即使有多个查询值也只取第一个) */
	public String getParameterValue(String name) {
		List<String> values = parameterValues.get(name);
		return values != null && values.size() > 0 ? values.get(0) : null;
	}

	/** 设置一个查询值(数值会覆盖) */
	public void putParameter(String name, String value) {
		if (name == null || name.trim().length() == 0)
			return;
		if (value == null) {
			value = "";
		}
		List<String> values = new ArrayList<String>();
		values.add(value);
		parameterValues.put(name, values);
	}

	/** 获取指定名称的所有查询值 */
	public String[] getParameterValues(String name) {
		List<String> values = parameterValues.get(name);
		return values != null ? values.toArray(new String[values.size()]) : null;
	}

	/** 添加一个查询值(name相同时不会覆盖)。 */
	public void appendParameter(String name, String value) {
		// Blank or null names are ignored and a null value is stored as an empty string, so the
		// lists never hold null.
		if (name == null || name.trim().length() == 0)
			return;

		if (value == null) {
			value = "";
		}
		List<String> values = parameterValues.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			parameterValues.put(name, values);
		}
		values.add(value);
	}

	public Set<String> getAllNames() {
		return parameterValues.keySet();
	}

	/**
	 * Returns the live map, so changes made through it alter this object.
	 */
	public Map<String, List<String>> getParameterMap() {
		return parameterValues;
	}

	@Override
	public String toString() {
		if (parameterValues.size() == 0) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		Iterator<Map.Entry<String, List<String>>> iter = parameterValues.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<String>> entry = iter.next();
			String name = entry.getKey();
			for (String value : entry.getValue()) {
				builder.append(name);
				builder.append("=");

				try {
					value = URLEncoder.encode(value, charset);
					builder.append(value);
				} catch (UnsupportedEncodingException e) {
				}

				builder.append(split);
			}
		}
		String params = builder.toString();

		// Each value is followed by the separator and the last character is then cut off; the
		// example above prints a=1#a=2#b=.
		return params.substring(0, params.length() - 1);
	}
}
