/*
 * Maps one comment on an app to a t_m_appcomment row through ORMLite, keeping the author's id,
 * name and head image URL on the row itself.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_appcomment")
public class AppComment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key set by the code; ORMLite does not generate it.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String content;
	/**
	 * publishTime is kept as text here, while IportalApp keeps its publishTime as a long, so the
	 * two are not directly comparable.
	 */
	@DatabaseField
	private String publishTime;
	@DatabaseField
	private long userId;
	/**
	 * ORMLite takes column names from field names, so renaming userName, userHeadUrl or any other
	 * field changes the column it maps to.
	 */
	@DatabaseField
	private String userName;
	@DatabaseField
	private String userHeadUrl;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserHeadUrl() {
		return userHeadUrl;
	}

	public void setUserHeadUrl(String userHeadUrl) {
		this.userHeadUrl = userHeadUrl;
	}
}
