package com.minonix.iportal.events;

/**
 * 网盘文件的选择状态有变化
 */
public class MsgFilesEditEvent {
}
