/*
 * Holds the three paths of one picture in the article photo grid, plus an id drawn from a
 * process-wide counter so grid rows get distinct ids.
 */
package com.minonix.iportal.app.publisharticle;

/**
 * 选图界面里的一张图片：thumbUrl 供显示，realUrl 为上传的文件或已在服务器上的地址，oriUrl 为原图。
 * 加号格的 thumbUrl 是 drawable 的资源号。
 */
public class PublishArticleCreatePhoto {

	/**
	 * Shared by every instance and starts again at 1 whenever the process restarts, so ids are
	 * unique only within one run.
	 */
	private static long nextId = 1;

	/** 列表中的行号，创建时依次分配 */
	private final long id;
	private String thumbUrl;
	private String realUrl;
	private String oriUrl;

	public PublishArticleCreatePhoto() {
		// Locking on the class keeps two threads creating photos at once from reading the same
		// counter value.
		synchronized (PublishArticleCreatePhoto.class) {
			id = nextId++;
		}
	}

	public long getId() {
		return id;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public String getOriUrl() {
		return oriUrl;
	}

	public void setOriUrl(String oriUrl) {
		this.oriUrl = oriUrl;
	}
}
