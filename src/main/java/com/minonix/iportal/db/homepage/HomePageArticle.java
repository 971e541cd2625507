/*
 * Maps one carousel entry to t_m_hparticle through ORMLite. The row keeps its own key apart from
 * the article's id, along with the site and column it came from, its comment settings and its
 * display flags.
 */
package com.minonix.iportal.db.homepage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An article of the home page carousel.
 */
@DatabaseTable(tableName = "t_m_hparticle")
public class HomePageArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id is the row key, set by the code; articleId is a separate column, so nothing in the schema
	 * stops two rows pointing at the same article.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long articleId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String articleUrl;
	@DatabaseField
	private String iconUrl;
	/**
	 * siteId and siteName are both stored, so a site renamed later keeps its old name here until
	 * the row is rewritten.
	 */
	@DatabaseField
	private long siteId;
	@DatabaseField
	private String siteName;
	@DatabaseField
	private String columnPath;
	/**
	 * linkType, commentNeedConfirm and commentState are stored as plain ints; nothing here limits
	 * their values.
	 */
	@DatabaseField
	private int linkType;
	@DatabaseField
	private int commentCount;
	@DatabaseField
	private int commentNeedConfirm;
	@DatabaseField
	private int commentState;
	/**
	 * A long timestamp, unlike the text publishTime of AppComment.
	 */
	@DatabaseField
	private long publishTimestamp;
	/**
	 * top is a boolean column of its own; nothing in this class sorts by it.
	 */
	@DatabaseField
	private boolean top;
	/**
	 * The is-prefixed booleans keep the prefix in their column names, while their setters drop it,
	 * as in setSpecialTopic and setDisplayTitle.
	 */
	@DatabaseField
	private boolean isSpecialTopic;
	@DatabaseField
	private boolean isDisplayTitle;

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

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getColumnPath() {
		return columnPath;
	}

	public void setColumnPath(String columnPath) {
		this.columnPath = columnPath;
	}

	public int getLinkType() {
		return linkType;
	}

	public void setLinkType(int linkType) {
		this.linkType = linkType;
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

	public long getPublishTimestamp() {
		return publishTimestamp;
	}

	public void setPublishTimestamp(long publishTimestamp) {
		this.publishTimestamp = publishTimestamp;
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

	public boolean isDisplayTitle() {
		return isDisplayTitle;
	}

	public void setDisplayTitle(boolean isDisplayTitle) {
		this.isDisplayTitle = isDisplayTitle;
	}
}
