/*
 * Maps one row of t_m_dept_user through ORMLite, linking deptId and userId by plain ids with no
 * declared foreign keys.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Puts a user in a department; id is deptId_userId, sort orders the users of the department.
 */
@DatabaseTable(tableName = "t_m_dept_user")
public class DepartmentUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A string key built by the caller. When it joins both ids as described, one user in one
	 * department maps to one row, and one user can still sit in several departments.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long deptId;
	@DatabaseField
	private long userId;
	@DatabaseField
	private int sort;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDeptId() {
		return deptId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
