/*
 * Maps one row of t_m_errorlog through ORMLite. Each record holds a message with the module it
 * came from, the user id, app and baseline version strings, and a timestamp kept as text.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_errorlog")
public class ErrorLog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * generatedId = true lets the database assign the key on insert. A new log is therefore
	 * created with id left at 0, and ORMLite writes the assigned value back into this field.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String baselineVersion;
	@DatabaseField
	private String module;
	@DatabaseField
	private String msg;
	/**
	 * Kept as a String, so any ordering by this column in the database compares text, not numbers
	 * or dates.
	 */
	@DatabaseField
	private String timestamp;
	@DatabaseField
	private String appId;
	@DatabaseField
	private String appVersionId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getBaselineVersion() {
		return baselineVersion;
	}

	public void setBaselineVersion(String baselineVersion) {
		this.baselineVersion = baselineVersion;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppVersionId() {
		return appVersionId;
	}

	public void setAppVersionId(String appVersionId) {
		this.appVersionId = appVersionId;
	}
}
