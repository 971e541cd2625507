/*
 * Persists an article of a publishing folder through ORMLite, with id as the key and folderId
 * pointing at a Folder id. Creation time is kept twice, as createTimestamp and as the string
 * createTime. State is also kept twice, as the int state and the string status. Nothing here keeps
 * either pair in step, so a writer has to set both.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An article of a publishing folder; isClientArticle when it was written on a phone.
 */
@DatabaseTable(tableName = "t_m_folderarticle")
public class FolderArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long folderId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private long createTimestamp;
	@DatabaseField
	private String createTime;
	@DatabaseField
	private int state;
	@DatabaseField
	private String status;
	/**
	 * The column takes the field name isClientArticle, while the accessors are isClientArticle and
	 * setClientArticle, so bean tools see a property named clientArticle.
	 */
	@DatabaseField
	private boolean isClientArticle;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArticleUrl() {
		return articleUrl;
	}

	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}

	public long getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(long createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isClientArticle() {
		return isClientArticle;
	}

	public void setClientArticle(boolean isClientArticle) {
		this.isClientArticle = isClientArticle;
	}
}
