/*
 * Carries one string over the Otto bus; subscribers read msg directly.
 */
package com.minonix.iportal.events;

/**
 * 通讯录加载结束，msg 为 "ok" 或 "error"
 */
public class ContactInitCompleteEvent {
	public String msg;

	public ContactInitCompleteEvent(String msg) {
		this.msg = msg;
	}
}
