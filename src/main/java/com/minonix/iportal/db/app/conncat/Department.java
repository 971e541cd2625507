/*
 * Maps one department of a tree to t_m_department through ORMLite; each row points at its parent
 * by id and carries a sort order and a path string.
 */
package com.minonix.iportal.db.app.conncat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_department")
public class Department implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	/**
	 * Holds the id of the parent Department; nothing here checks that such a row exists or that
	 * the links form no loop.
	 */
	@DatabaseField
	private long parentDeptId;
	@DatabaseField
	private int sort;
	@DatabaseField
	private String path;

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

	public long getParentDeptId() {
		return parentDeptId;
	}

	public void setParentDeptId(long parentDeptId) {
		this.parentDeptId = parentDeptId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
