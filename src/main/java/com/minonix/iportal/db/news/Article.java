/*
 * Persists a news article through ORMLite, with id as the key; the stored fields have plain
 * accessors. iconUrls and iconUrlList hold the same pictures in two forms, and nothing here
 * converts between them, so they agree only if both are set. iconUrlList is not a column: after a
 * query it is the empty list from its initializer, not the stored URLs.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An article of a news column. iconUrls is the JSON array of its pictures, iconUrlList the same
 * URLs once read.
 */
@DatabaseTable(tableName = "t_m_article")
public class Article implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The primary key. rowId is a separate stored value and is not the key.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long rowId;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private String from;
	@DatabaseField
	private String iconUrls;
	/**
	 * Stored alongside dateFormat. Nothing in this class formats one from the other.
	 */
	@DatabaseField
	private long publishTimestamp;
	@DatabaseField
	private String dateFormat;
	@DatabaseField
	private int commentCount;
	@DatabaseField
	private int commentNeedConfirm;
	@DatabaseField
	private int commentState;
	@DatabaseField
	private boolean top;
	/**
	 * The column takes the field name isSpecialTopic, while the accessors drop the "is", so bean
	 * tools see a property named specialTopic.
	 */
	@DatabaseField
	private boolean isSpecialTopic;
	/**
	 * Not a column. It starts as an empty ArrayList, and setIconUrlList can replace it with any
	 * list or with null.
	 */
	private List<String> iconUrlList = new ArrayList<String>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public long getColumnId() {
		return columnId;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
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

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getIconUrls() {
		return iconUrls;
	}

	public void setIconUrls(String iconUrls) {
		this.iconUrls = iconUrls;
	}

	public long getPublishTimestamp() {
		return publishTimestamp;
	}

	public void setPublishTimestamp(long publishTimestamp) {
		this.publishTimestamp = publishTimestamp;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getCommentNeedConfirm() {
		return commentNeedConfirm;
	}

	public void setCommentNeedConfirm(int commentNeedConfirm) {
		this.commentNeedConfirm = commentNeedConfirm;
	}

	public int getCommentState() {
		return commentState;
	}

	public void setCommentState(int commentState) {
		this.commentState = commentState;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public boolean isSpecialTopic() {
		return isSpecialTopic;
	}

	public void setSpecialTopic(boolean isSpecialTopic) {
		this.isSpecialTopic = isSpecialTopic;
	}

	public List<String> getIconUrlList() {
		// Returns the live list, so a caller's changes alter this article's list.
		return iconUrlList;
	}

	public void setIconUrlList(List<String> iconUrlList) {
		this.iconUrlList = iconUrlList;
	}
}
