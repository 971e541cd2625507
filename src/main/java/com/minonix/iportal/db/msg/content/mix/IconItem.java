/*
 * BitmapItem that also carries an icon's source URL, embedded content, resource id and format as
 * plain strings. None of these fields affects drawing, which uses only the bitmap and the size
 * stored in BitmapItem.
 */
package com.minonix.iportal.db.msg.content.mix;

public class IconItem extends BitmapItem implements Item {

	private String src;
	private String embed;// 内嵌
	private String resId;// 资源ID
	private String format;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getEmbed() {
		return embed;
	}

	public void setEmbed(String embed) {
		this.embed = embed;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}
