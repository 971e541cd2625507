/*
 * A serializable bean that can name a picture by any of four sources, with plain accessors.
 * Nothing here picks between the sources; AlbumPicture.showImage prefers an existing local path,
 * then resId.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

/**
 * A picture: its server resource (resId) or address (src), its Base64 bytes (embed) or a local
 * file (path).
 */
public class ChatPic implements Serializable {

	private static final long serialVersionUID = 1L;

	private String format;
	private String src;
	private String resId;
	/**
	 * Holds Base64 text rather than decoded bytes, so it is about a third larger than the image.
	 */
	private String embed;
	private String path;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getEmbed() {
		return embed;
	}

	public void setEmbed(String embed) {
		this.embed = embed;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
