/*
 * Maps one message component of an app to a t_m_msgcomponent row through ORMLite, naming the app
 * both by id and by package name, plus an orientation string.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A message component of an installed app (the "message" entries of its component JSON).
 */
@DatabaseTable(tableName = "t_m_msgcomponent")
public class MessageComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key set by the code, not generated by the database.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String appPackageName;
	/**
	 * Stored as plain text; nothing here limits it to particular values.
	 */
	@DatabaseField
	private String orientation;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
}
