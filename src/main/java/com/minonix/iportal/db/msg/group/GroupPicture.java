/*
 * Pairs a full picture with its thumbnail as a serializable bean. AlbumPicture.showImage reads pic
 * first and uses thumb only when pic has no usable path or resId.
 */
package com.minonix.iportal.db.msg.group;

import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import java.io.Serializable;

/**
 * The picture of a group album photo, kept as JSON in AlbumPicture.picContent.
 */
public class GroupPicture implements Serializable {

	private static final long serialVersionUID = 1L;

	private ChatThumb thumb;
	private ChatPic pic;

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	public ChatPic getPic() {
		return pic;
	}

	public void setPic(ChatPic pic) {
		this.pic = pic;
	}
}
