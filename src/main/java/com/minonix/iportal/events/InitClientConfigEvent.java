/*
 * Carries one string over the Otto bus; subscribers read msg directly.
 */
package com.minonix.iportal.events;

/**
 * 客户端初始化配置请求结束（结果存于 Init_Net_Config_Tag）
 */
public class InitClientConfigEvent {
	public String msg;

	public InitClientConfigEvent(String msg) {
		this.msg = msg;
	}
}
