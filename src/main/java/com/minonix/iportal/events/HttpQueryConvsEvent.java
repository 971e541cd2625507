package com.minonix.iportal.events;

/**
 * 会话已从服务器取回并存入本地数据库
 */
public class HttpQueryConvsEvent {
}
