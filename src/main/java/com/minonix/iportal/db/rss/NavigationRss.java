/*
 * Maps one row of t_m_navigationrss through ORMLite, where each annotated field is a column and
 * the getters and setters are the only access. siteId and columnId are plain numbers with no
 * declared foreign key, so nothing here loads or checks the rows they refer to.
 */
package com.minonix.iportal.db.rss;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A column the user subscribed to, shown as a tab of the news page. topArticles is the JSON
 * of its top (picture) articles.
 */
@DatabaseTable(tableName = "t_m_navigationrss")
public class NavigationRss implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is supplied by the caller (id = true, not generated), so it must be set before the
	 * row is first saved.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int queryType;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private int sort;
	/**
	 * Stored as a single text column. Nothing here parses or checks it, so a malformed value fails
	 * only where it is read.
	 */
	@DatabaseField
	private String topArticles;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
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

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getTopArticles() {
		return topArticles;
	}

	public void setTopArticles(String topArticles) {
		this.topArticles = topArticles;
	}
}
