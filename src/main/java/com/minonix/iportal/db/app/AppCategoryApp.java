/*
 * Maps a link row between a category and an app through ORMLite; the type field picks which list
 * the link belongs to and sort orders the entries within it.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Puts an app in a category list: type 0 recommended (t_m_recoapp), 1 ranking (t_m_rankapp),
 * 2 banner (t_m_recommendapp).
 */
@DatabaseTable(tableName = "t_m_appcategory_app")
public class AppCategoryApp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is a String, unlike the long ids of the category and app rows it links, and it is
	 * set by the code, not generated by the database.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private int type;
	@DatabaseField
	private int sort;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
