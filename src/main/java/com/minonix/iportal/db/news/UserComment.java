/*
 * Maps one row of t_m_user_comment through ORMLite, where each annotated field is a column read
 * and written through its getter and setter. articleId links the comment to its article by id
 * only.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A comment the user wrote on a news article.
 */
@DatabaseTable(tableName = "t_m_user_comment")
public class UserComment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With id = true the key is supplied by the caller rather than generated, so setId must run
	 * before the row is first saved.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long articleId;
	@DatabaseField
	private String content;
	@DatabaseField
	private String publishTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getArticleId() {
		return articleId;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}
}
