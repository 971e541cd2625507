/*
 * Wraps either a Folder or a FolderArticle so both can share one list. Every getter branches on
 * the column flag: folders return 0 or null for article-only values, and the state and status
 * setters do nothing for them.
 */
package com.minonix.iportal.app.publisharticle;

import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;

/**
 * 信息发布列表的一项：目录（isColumn）或目录下的文章；selected 为编辑模式下是否选中。
 */
public class PublishArticleItem {

	/**
	 * Fixed by the constructor used; only the matching one of folder or article is non-null.
	 */
	private boolean column;
	private Folder folder;
	private FolderArticle article;
	/**
	 * Kept in the wrapper rather than in the Folder or FolderArticle, so it is lost when items are
	 * rebuilt.
	 */
	private boolean selected;

	public PublishArticleItem(Folder folder) {
		this.column = true;
		this.folder = folder;
	}

	public PublishArticleItem(FolderArticle article) {
		this.column = false;
		this.article = article;
	}

	public boolean isColumn() {
		return column;
	}

	public long getId() {
		// Folder ids and article ids come from different objects.
		return column ? folder.getId() : article.getId();
	}

	/** 目录名或文章标题 */
	public String getName() {
		return column ? folder.getName() : article.getTitle();
	}

	public int getState() {
		return column ? 0 : article.getState();
	}

	public void setState(int state) {
		if (!column) {
			article.setState(state);
		}
	}

	public String getStatus() {
		return column ? null : article.getStatus();
	}

	public void setStatus(String status) {
		if (!column) {
			article.setStatus(status);
		}
	}

	public String getCreateTime() {
		return column ? null : article.getCreateTime();
	}

	/** 文章的创建时间，列表按它分页 */
	public long getLastTimestamp() {
		// Always 0 for a folder row.
		return column ? 0 : article.getCreateTimestamp();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns null for an article row; convert2FolderArticle likewise returns null for a folder
	 * row.
	 */
	public Folder convert2Folder() {
		return folder;
	}

	public FolderArticle convert2FolderArticle() {
		return article;
	}
}
