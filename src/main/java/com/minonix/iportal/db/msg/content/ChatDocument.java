/*
 * Holds the name of a sent file together with its file object, as a Serializable value passed with
 * the message.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatFile;

import java.io.Serializable;

/**
 * Content of a file message (content type 12).
 */
public class ChatDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private ChatFile file;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ChatFile getFile() {
		return file;
	}

	public void setFile(ChatFile file) {
		this.file = file;
	}
}
