/*
 * Maps one row of t_m_group through ORMLite. Only the annotated fields are stored, while selected
 * lives in memory alone.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A friend group of ownerId. The system groups (my friends -1, blacklist -10) have negative ids;
 * selected only marks a choice on screen.
 */
@DatabaseTable(tableName = "t_m_group")
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is supplied by the caller (id = true), and nothing generates it. That is why the
	 * negative ids of the system groups can be stored as they are.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long ownerId;
	@DatabaseField
	private String name;
	@DatabaseField
	private int sort;
	/**
	 * isSystem and isBlackList are stored flags of their own and do not depend on the sign of id.
	 */
	@DatabaseField
	private boolean isSystem;
	@DatabaseField
	private boolean isBlackList;
	private boolean selected;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public boolean isBlackList() {
		return isBlackList;
	}

	public void setBlackList(boolean isBlackList) {
		this.isBlackList = isBlackList;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
