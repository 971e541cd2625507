/*
 * Holds a picture's path, fixed at construction, and a thumbnail path that stays null until
 * setThumbPath is called.
 */
package com.minonix.iportal.image;

import java.io.Serializable;

/**
 * 选中的一张图片：原图路径与缩略图路径（随 Intent 传递）
 */
public class ImageFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String path;
	private String thumbPath;

	public ImageFile(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}
}
