/*
 * The constructor chosen sets type. The timestamp constructor gives 0 and leaves chat and filePath
 * null, and the chat constructor gives 1 and leaves timeStamp at 0.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;

/**
 * 聊天列表发出的事件：type 0 更新最新消息时间，type 1 发送（上传）消息
 */
public class MsgAdapterEvent {
	public int type;
	public long timeStamp;
	public Chat chat;
	public String filePath;

	public MsgAdapterEvent(long timeStamp) {
		this.type = 0;
		this.timeStamp = timeStamp;
	}

	public MsgAdapterEvent(Chat chat, String filePath) {
		this.type = 1;
		this.chat = chat;
		this.filePath = filePath;
	}
}
