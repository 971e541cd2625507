/*
 * Persists a subscribable column through ORMLite. Unlike the other news tables, its key is a
 * string, and it carries cid besides siteId and columnId. Since only id is unique, the same
 * columnId may appear in several rows. columnType is a plain int stored as given.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A column the user may subscribe to.
 */
@DatabaseTable(tableName = "t_m_rssoption")
public class RssOption implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long cid;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private String columnName;
	@DatabaseField
	private int columnType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getCid() {
		return cid;
	}

	public void setCid(long cid) {
		this.cid = cid;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public long getColumnId() {
		return columnId;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
	}
}
