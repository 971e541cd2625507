/*
 * Either constructor stores obj. Only the two-argument one sets id, which otherwise stays null.
 */
package com.minonix.iportal.events;

/**
 * 网络请求的结果：obj 为结果对象或状态（如 "upload_success"），id 为相关对象的 id
 */
public class NetWorkEvent {
	public String id;
	public Object obj;

	public NetWorkEvent(Object obj) {
		this.obj = obj;
	}

	public NetWorkEvent(String id, Object obj) {
		this.id = id;
		this.obj = obj;
	}
}
