/*
 * Parses and prints window addresses of the form protocol:path, splitting at the first colon so
 * the path may itself contain colons. For example, "a:b:c" gives protocol "a" and path "b:c", and
 * toString joins them back.
 */
package com.minonix.iportal.service.js;

/**
 * 网页窗口的地址“协议:路径”，如 a:12（应用 12）、w:3（首页卡片 3）。
 */
public class JSAddress {

	private String protocol;
	private String path;

	public JSAddress(String protocol, String path) {
		this.protocol = protocol;
		this.path = path;
	}

	/**
	 * 解析“协议:路径”；没有冒号时整个字符串为协议、路径为 null。
	 */
	public JSAddress(String address) {
		if (address == null) {
			// A null address gives an empty protocol and a null path, which toString prints as an
			// empty string.
			protocol = "";
			return;
		}
		int index = address.indexOf(':');
		if (index == -1) {
			protocol = address;
		} else {
			protocol = address.substring(0, index);
			path = address.substring(index + 1);
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// An address parsed without a colon prints without one, so parsing and printing give back
		// the same string.
		return path == null ? protocol : protocol + ":" + path;
	}
}
