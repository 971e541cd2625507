/*
 * Maps one row of t_m_user through ORMLite, where each annotated field is a column, and
 * CurrentUser inherits all of them under its own table. Being Serializable, a whole User can be
 * put into an Intent extra or Bundle.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A person of the address book (and the logged-in user, parsed from the login JSON). remark is the
 * name the owner gave the person, field4 the short number.
 */
@DatabaseTable(tableName = "t_m_user")
public class User implements Serializable {

	/**
	 * With a fixed serialVersionUID, older serialized forms still load after changes that Java
	 * counts as compatible, such as adding a field.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * A caller-supplied key (id = true). GeneralContactActivity looks people up by it with
	 * queryForId and, when none is found, builds a User holding only id and userName.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String loginName;
	@DatabaseField
	private String uxid;
	@DatabaseField
	private String pinyin;
	@DatabaseField
	private String sex;
	@DatabaseField
	private boolean hasPhoto;
	/**
	 * ORMLite reads fields directly by default, so this column is named isActivated after the
	 * field and not after setActivated.
	 */
	@DatabaseField
	private boolean isActivated;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String mobilePhone;
	/**
	 * A plain number with no declared foreign key, so the organisation row is neither loaded nor
	 * checked.
	 */
	@DatabaseField
	private long orgId;
	@DatabaseField
	private String remark;
	@DatabaseField
	private String field4;
	/**
	 * The column takes the field's exact spelling. Renaming the field renames the column, and
	 * existing rows lose the value unless the table is migrated.
	 */
	@DatabaseField
	private String selefIntroduce;
	@DatabaseField
	private String dormitoryTel;
	@DatabaseField
	private String dormitoryAddr;
	@DatabaseField
	private String device;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getUxid() {
		return uxid;
	}

	public void setUxid(String uxid) {
		this.uxid = uxid;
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

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getField4() {
		return field4;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}

	public String getSelefIntroduce() {
		return selefIntroduce;
	}

	public void setSelefIntroduce(String selefIntroduce) {
		this.selefIntroduce = selefIntroduce;
	}

	public String getDormitoryTel() {
		return dormitoryTel;
	}

	public void setDormitoryTel(String dormitoryTel) {
		this.dormitoryTel = dormitoryTel;
	}

	public String getDormitoryAddr() {
		return dormitoryAddr;
	}

	public void setDormitoryAddr(String dormitoryAddr) {
		this.dormitoryAddr = dormitoryAddr;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}
}
