package com.minonix.iportal.events;

/**
 * 网盘文件已删除
 */
public class MsgFilesDeleteEvent {
}
