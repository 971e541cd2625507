package com.minonix.iportal.util;

import java.util.Map;

/**
 * 应用入口地址拆出的类名和参数，如 "a.b.Main?x=1" 得到 name "a.b.Main"、params {x=1}
 */
public class IntentPath {
	private String name;
	private Map<String, String> params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}
}
