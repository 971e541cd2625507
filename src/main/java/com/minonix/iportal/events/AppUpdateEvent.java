/*
 * Carries one string over the Otto bus; subscribers read msg directly.
 */
package com.minonix.iportal.events;

/**
 * 应用更新完成，msg 为 "y" 时刷新更新角标
 */
public class AppUpdateEvent {
	public String msg;

	public AppUpdateEvent(String msg) {
		this.msg = msg;
	}
}
