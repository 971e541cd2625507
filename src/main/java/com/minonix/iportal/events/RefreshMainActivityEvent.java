package com.minonix.iportal.events;

/**
 * 未读数有变化，刷新主界面的红点
 */
public class RefreshMainActivityEvent {
}
