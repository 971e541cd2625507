/*
 * Keeps both ids as strings, so a subscriber that needs numbers must parse them itself.
 */
package com.minonix.iportal.events;

/**
 * 小部件要打开某个新闻栏目
 */
public class WidgetGetNewsEvent {
	public String siteId;
	public String columnId;
	public String columnName;

	public WidgetGetNewsEvent(String siteId, String columnId, String columnName) {
		this.siteId = siteId;
		this.columnId = columnId;
		this.columnName = columnName;
	}
}
