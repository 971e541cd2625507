/*
 * A serializable bean for a voice message with plain accessors and no checks. An unset timeLength
 * reads 0, and unset strings read null.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

/**
 * A voice recording: its server resource, its local file and its length in milliseconds.
 */
public class ChatAudio implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resId;
	private String path;
	private int timeLength;

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(int timeLength) {
		this.timeLength = timeLength;
	}
}
