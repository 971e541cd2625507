/*
 * Wraps a Department or a User in one row type for list adapters; the constructor used decides
 * isDept, and only the user constructor keeps the User object.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;

/**
 * 通讯录列表的一行：部门或用户。用户行的 parentDeptId 为其所在部门（User.orgId），
 * isAdd 表示已选入（常用联系人、群发接收人）。同类同 id 的两行相等。
 */
public class ContactItem {

	private long id;
	private String name;
	private boolean isDept;
	private boolean isAdd;
	private long parentDeptId;
	private User user;

	public ContactItem(Department dept) {
		id = dept.getId();
		name = dept.getName();
		parentDeptId = dept.getParentDeptId();
		isDept = true;
	}

	public ContactItem(User user) {
		this.user = user;
		id = user.getId();
		name = user.getUserName();
		parentDeptId = user.getOrgId();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isDept() {
		return isDept;
	}

	public boolean isAdd() {
		return isAdd;
	}

	public void setAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}

	public long getParentDeptId() {
		return parentDeptId;
	}

	/** 用户行的用户（头像用）；部门行为 null */
	public User convert2User() {
		return user;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactItem)) {
			return false;
		}
		ContactItem other = (ContactItem) o;
		return other.id == id && other.isDept == isDept;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int, doubles it and adds 1 for departments, so a department
		// and a user with the same id hash differently; for example, id 5 gives 11 as a department
		// and 10 as a user.
		return (int) (id ^ (id >>> 32)) * 2 + (isDept ? 1 : 0);
	}
}
