/*
 * Carries one string over the Otto bus; subscribers read msg directly.
 */
package com.minonix.iportal.events;

/**
 * 好友列表加载结束，msg 为 "1" 表示成功
 */
public class FriendInitCompleteEvent {
	public String msg;

	public FriendInitCompleteEvent(String msg) {
		this.msg = msg;
	}
}
