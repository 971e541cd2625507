/*
 * Stores an installed app in t_m_microapp with all the shared app columns.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

/**
 * An app installed on this device (state 1 once installed). chatParams, when a chat message opens
 * the app, holds the message parameters passed on to it.
 */
@DatabaseTable(tableName = "t_m_microapp")
public class MicroApp extends IportalApp {

	private static final long serialVersionUID = 1L;

	private Map<String, String> chatParams;

	public Map<String, String> getChatParams() {
		return chatParams;
	}

	public void setChatParams(Map<String, String> chatParams) {
		this.chatParams = chatParams;
	}
}
