/*
 * Persists a kept article through ORMLite. Its own id is the key and articleId points at an
 * Article id. Title and URL are copied in and are not refreshed from the article. Only id is
 * unique, so two rows may share an articleId.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A news article the user kept.
 */
@DatabaseTable(tableName = "t_m_favorite")
public class MyFavorite implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long articleId;
	@DatabaseField
	private String title;
	@DatabaseField
	private String articleUrl;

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
}
