/*
 * Carries the chosen Column over the bus in the public column field.
 */
package com.minonix.iportal.events;

import com.minonix.iportal.db.news.Column;

/**
 * 在新闻列表中点击了栏目，跳转到该栏目
 */
public class ColumnToEvent {
	public Column column;

	public ColumnToEvent(Column column) {
		this.column = column;
	}
}
