/*
 * Persists a news column through ORMLite, with id as the key and siteId tying it to its site.
 * parentColumnId links a column to its parent, and hasChild is stored as given, so the tree is
 * walked by stored values rather than worked out here. topArticles is kept as one string that this
 * class never parses.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_column")
public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long parentColumnId;
	@DatabaseField
	private String columnName;
	@DatabaseField
	private boolean hasChild;
	@DatabaseField
	private String topArticles;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public long getParentColumnId() {
		return parentColumnId;
	}

	public void setParentColumnId(long parentColumnId) {
		this.parentColumnId = parentColumnId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public String getTopArticles() {
		return topArticles;
	}

	public void setTopArticles(String topArticles) {
		this.topArticles = topArticles;
	}
}
