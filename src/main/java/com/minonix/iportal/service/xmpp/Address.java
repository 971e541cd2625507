/*
 * Splits an address text at its first ':' into protocol and path and joins them back the same way,
 * so parsing and printing round-trip.
 */
package com.minonix.iportal.service.xmpp;

/**
 * An IM address "protocol:path", e.g. "u:12" (user 12) or "b:3" (message box 3). A text without
 * ":" has an empty protocol and is all path.
 */
public class Address {
	private String protocol;
	private String path;

	public Address(String protocol, String path) {
		this.protocol = protocol;
		this.path = path;
	}

	public Address(String address) {
		// Only the first ':' splits, so "u:a:b" gives protocol "u" and path "a:b".
		int index = address.indexOf(':');
		protocol = index < 0 ? "" : address.substring(0, index);
		// With no ':' the index is -1, so substring(0) keeps the whole text as path.
		path = address.substring(index + 1);
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// An empty protocol prints only the path, so new Address("12").toString() is "12" again.
		return protocol.length() == 0 ? path : protocol + ":" + path;
	}
}
