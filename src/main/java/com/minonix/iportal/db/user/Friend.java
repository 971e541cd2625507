/*
 * Maps one row of t_m_friend through ORMLite: one person in the friend list of ownerId, with a
 * group and the person's profile fields. These fields repeat those of User, so a profile change
 * has to be written here as well as in t_m_user for the two to agree.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A friend (userId) of the user ownerId, in the friend group groupId.
 */
@DatabaseTable(tableName = "t_m_friend")
public class Friend implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A caller-supplied key (id = true) separate from userId, so the same userId can appear in
	 * several rows, for example under different owners.
	 */
	@DatabaseField(id = true)
	private long id;
	/**
	 * Because rows are keyed per owner, two owners who list the same person hold two separate
	 * rows, each with its own remark and group.
	 */
	@DatabaseField
	private long ownerId;
	@DatabaseField
	private long userId;
	/**
	 * Refers to Group.id as a plain number with no declared foreign key, so ORMLite neither loads
	 * nor checks the group. Negative values are the system groups described in Group.
	 */
	@DatabaseField
	private long groupId;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String loginName;
	@DatabaseField
	private String remark;
	@DatabaseField
	private String pinyin;
	@DatabaseField
	private String sex;
	@DatabaseField
	private boolean hasPhoto;
	/**
	 * ORMLite reads fields directly by default, so the column takes the field name isActivated,
	 * not the accessor name. Renaming the field renames the column.
	 */
	@DatabaseField
	private boolean isActivated;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String mobilePhone;
	@DatabaseField
	private String telephone;
	@DatabaseField
	private String email;
	@DatabaseField
	private String field4;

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

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}
}
