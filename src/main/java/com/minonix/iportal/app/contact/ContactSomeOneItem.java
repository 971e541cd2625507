/*
 * Plain mutable holder for one profile row, filled through setters, for example by addItem in the
 * detail screen. It is Serializable, so rows can travel in a Bundle or Intent extra; serialization
 * works only if every AttributesItem held in permission is serializable too.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.my.AttributesItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人详情的一行：属性 id（内置属性为属性名，如 mobilePhone、Email）、名称、内容，
 * 分类 type（"联系方式"、"邮箱" 或其他），公开范围 permission，以及能否修改。
 * extra 为用户自己添加的属性。
 */
public class ContactSomeOneItem implements Serializable {

	/**
	 * The version id is fixed rather than computed, so adding or removing a method does not break
	 * reading rows serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String content;
	/**
	 * Starts as an empty string rather than null, so getType returns non-null unless setType(null)
	 * is called.
	 */
	private String type = "";
	private boolean extra;
	private boolean canEdit;
	private boolean canUpdateContent;
	private boolean canUpdateShare;
	private String cannotUpdateContentTip;
	/**
	 * Starts as an empty list; setPermission replaces the reference itself, so the caller's list
	 * is shared rather than copied.
	 */
	private List<AttributesItem> permission = new ArrayList<AttributesItem>();
	/** 新建或改过、还没保存到服务器的数据 */
	private boolean dataChangeFlag;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isExtra() {
		return extra;
	}

	public void setExtra(boolean extra) {
		this.extra = extra;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanUpdateContent() {
		return canUpdateContent;
	}

	public void setCanUpdateContent(boolean canUpdateContent) {
		this.canUpdateContent = canUpdateContent;
	}

	public boolean isCanUpdateShare() {
		return canUpdateShare;
	}

	public void setCanUpdateShare(boolean canUpdateShare) {
		this.canUpdateShare = canUpdateShare;
	}

	public String getCannotUpdateContentTip() {
		return cannotUpdateContentTip;
	}

	public void setCannotUpdateContentTip(String cannotUpdateContentTip) {
		this.cannotUpdateContentTip = cannotUpdateContentTip;
	}

	public List<AttributesItem> getPermission() {
		return permission;
	}

	public void setPermission(List<AttributesItem> permission) {
		this.permission = permission;
	}

	public void setDataChangeFlag(boolean dataChangeFlag) {
		this.dataChangeFlag = dataChangeFlag;
	}
}
