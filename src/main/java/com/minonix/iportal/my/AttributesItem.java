/*
 * Holds one selectable option, made of an id, a display name and a selected flag, with equality
 * decided by id.
 */
package com.minonix.iportal.my;

import java.io.Serializable;

/**
 * 个人信息的一个可选值：属性类别（名称），或公开范围（id 为范围的 key，"a" 全部公开，"p" 不公开）。
 * select 为界面上是否选中。两项 id 相同即为同一项（id 为空时比较名称）。
 */
public class AttributesItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private boolean select;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttributesItem)) {
			return false;
		}
		AttributesItem other = (AttributesItem) o;
		// When this id is set, only the ids are compared and names are ignored; when it is null,
		// both ids must be null and the names must match. hashCode follows the same rule, so equal
		// items hash alike.
		if (id != null) {
			return id.equals(other.id);
		}
		return other.id == null && (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : (name == null ? 0 : name.hashCode());
	}
}
