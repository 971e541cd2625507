package com.minonix.iportal.events;

/**
 * 重新加载会话列表
 */
public class ReloadConvFragmentEvent {
}
