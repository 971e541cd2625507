/*
 * Pairs a received Chat with its Conversation so that one post gives subscribers both.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;

/**
 * 收到一条聊天消息，conv 为其所在的会话
 */
public class ReceiveChatMsgEvent {
	public Chat chat;
	public Conversation conv;

	public ReceiveChatMsgEvent(Chat chat, Conversation conv) {
		this.chat = chat;
		this.conv = conv;
	}
}
