/*
 * The Chat constructor copies chat.getId() into id, so it throws on a null chat. The id
 * constructor leaves chat null.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;

/**
 * 上传进度：state 0 进度变化，1 上传完成，2 隐藏进度条
 */
public class ProgressEvent {
	public String id;
	public int state;
	public Chat chat;

	public ProgressEvent(String id, int state) {
		this.id = id;
		this.state = state;
	}

	public ProgressEvent(Chat chat, int state) {
		this(chat.getId(), state);
		this.chat = chat;
	}
}
