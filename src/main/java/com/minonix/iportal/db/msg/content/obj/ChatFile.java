/*
 * A serializable bean describing a file attachment, with plain accessors and no validation. A new
 * instance has localNet 0, which the class comment says marks a local file still to upload. An
 * instance therefore counts as not uploaded until localNet is set.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

/**
 * A file: name, extension (format), size in bytes, server resource and local path. localNet 0
 * marks a file of this device still to upload; chatId is the message the resource came with.
 */
public class ChatFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String format;
	/**
	 * A long, so sizes beyond the int range (about 2 GB) are kept.
	 */
	private long size;
	private String resId;
	private String path;
	private String chatId;
	/**
	 * Reads 0 until set.
	 */
	private int localNet;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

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

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public int getLocalNet() {
		return localNet;
	}

	public void setLocalNet(int localNet) {
		this.localNet = localNet;
	}
}
