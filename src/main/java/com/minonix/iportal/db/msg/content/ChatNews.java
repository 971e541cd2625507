/*
 * Holds the fields of a news card as a Serializable value: plain strings for the title, summary,
 * picture and article address, and an int that chooses whether the bubble is shown.
 */
package com.minonix.iportal.db.msg.content;

import java.io.Serializable;

/**
 * Content of a news message (content type 16): a title, a summary, a picture and the address of
 * the article. bubble 0 shows it without the chat bubble.
 */
public class ChatNews implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String picUrl;
	private String url;
	/**
	 * Only 0 has a stated meaning; other values are not checked here.
	 */
	private int bubble;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getBubble() {
		return bubble;
	}

	public void setBubble(int bubble) {
		this.bubble = bubble;
	}
}
