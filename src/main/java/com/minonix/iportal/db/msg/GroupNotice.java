/*
 * Carries one group notice between components as a Serializable value. It has no ORMLite
 * annotations, so nothing here stores it in the database. Every field is a plain value set one at
 * a time, and the time and the pictures stay as text for the reader to parse.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;

/**
 * A notice of a chat group; pictures is a JSON array, unReadersCount the members who have not
 * read it.
 */
public class GroupNotice implements Serializable {

	private static final long serialVersionUID = 1L;

	private String noticeId;
	private String subject;
	private String content;
	private String createrId;
	private String createrName;
	/**
	 * A string, not a number, so ordering notices by it depends on its text format.
	 */
	private String createTime;
	/**
	 * An int flag; nothing here limits it to 0 or 1.
	 */
	private int isTop;
	private String pictures;
	private int unReadersCount;

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public String getPictures() {
		return pictures;
	}

	public void setPictures(String pictures) {
		this.pictures = pictures;
	}

	public int getUnReadersCount() {
		return unReadersCount;
	}

	public void setUnReadersCount(int unReadersCount) {
		this.unReadersCount = unReadersCount;
	}
}
