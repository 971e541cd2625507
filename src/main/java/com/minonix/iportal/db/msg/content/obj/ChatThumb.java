/*
 * Carries the same four sources as ChatPic, plus a pixel size, as a serializable bean with plain
 * accessors. AlbumPicture.showImage reads only its resId, and only when the full picture has
 * neither an existing local file nor a resId.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

/**
 * The thumbnail of a picture: its server resource (resId) or address (src), its Base64 bytes
 * (embed) or a local file (path), and its size in pixels.
 */
public class ChatThumb implements Serializable {

	private static final long serialVersionUID = 1L;

	private String format;
	private String src;
	private String resId;
	private String embed;
	private String path;
	/**
	 * Width and height read 0 until they are set.
	 */
	private int width;
	private int height;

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

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
