/*
 * Holds the address and title of a shared link as a Serializable value; both are plain strings
 * with no checks.
 */
package com.minonix.iportal.db.msg.content;

import java.io.Serializable;

/**
 * Content of a link message (content type 14).
 */
public class ChatLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private String href;
	private String title;

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
