/*
 * Persists a site through ORMLite, with id as the key. parentId links a site to its parent, and
 * hasChild is stored as given rather than counted from other rows.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A site (or site category) that the user may publish to.
 */
@DatabaseTable(tableName = "t_m_site")
public class Site implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long parentId;
	@DatabaseField
	private String siteName;
	@DatabaseField
	private boolean hasChild;
	/**
	 * The column takes the field name isCategorySite, while the accessors drop the "is", so bean
	 * tools see a property named categorySite.
	 */
	@DatabaseField
	private boolean isCategorySite;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public boolean isCategorySite() {
		return isCategorySite;
	}

	public void setCategorySite(boolean isCategorySite) {
		this.isCategorySite = isCategorySite;
	}
}
