package com.minonix.iportal.events;

/**
 * 收到推送消息，需要从服务器取新消息
 */
public class ReceivePushMsgEvent {
}
