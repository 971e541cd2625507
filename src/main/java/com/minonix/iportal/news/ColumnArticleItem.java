/*
 * A value holder for one row of a column's article list. Which constructor is used decides the
 * type and which fields are filled. The rest keep their defaults: 0 for numbers and null for
 * objects.
 */
package com.minonix.iportal.news;

import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;

/**
 * 栏目文章列表的一项：type 0 为下级栏目，1 为文章，2 为置顶图片文章（topArticles 为其 JSON 数组）
 */
public class ColumnArticleItem {

	private int type;
	private long id;
	private String name;
	private long rowId;
	private Article article;
	private String topArticles;

	/**
	 * A column row has no article, so its rowId stays 0 and the article getters below return null
	 * or 0.
	 */
	public ColumnArticleItem(Column column) {
		this.type = 0;
		this.id = column.getId();
		this.name = column.getColumnName();
	}

	public ColumnArticleItem(Article article) {
		this.type = 1;
		this.id = article.getId();
		this.name = article.getTitle();
		this.rowId = article.getRowId();
		this.article = article;
	}

	/**
	 * A top-articles row only carries the JSON text, so id is 0 and name is null.
	 */
	public ColumnArticleItem(String topArticles) {
		this.type = 2;
		this.topArticles = topArticles;
	}

	public int getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getRowId() {
		return rowId;
	}

	public Article getArticle() {
		return article;
	}

	public String getTopArticles() {
		return topArticles;
	}

	/**
	 * These three read from the wrapped article and return null or 0 for the other two row types
	 * instead of failing.
	 */
	public String getArticleUrl() {
		return article == null ? null : article.getArticleUrl();
	}

	public int getCommentNeedConfirm() {
		return article == null ? 0 : article.getCommentNeedConfirm();
	}

	public int getCommentState() {
		return article == null ? 0 : article.getCommentState();
	}
}
