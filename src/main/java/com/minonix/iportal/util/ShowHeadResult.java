/*
 * Plain bean with getter and setter pairs and no logic; the property names come from these
 * accessors, so isHasPhoto and setHasPhoto map to hasPhoto.
 */
package com.minonix.iportal.util;

/**
 * 选头像所需的用户信息：用户 id、是否激活、是否有照片、性别（"2" 为女）
 */
public class ShowHeadResult {
	private long userId;
	private boolean activated;
	private boolean hasPhoto;
	private String sex;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
