/*
 * Persists a group album through ORMLite, with albumId as the key. Its cover is an AlbumPicture
 * stored as JSON in picContent. showImage uses coverPicture when it is set, otherwise parses
 * picContent, and hands the cover to AlbumPicture.showImage, which then chooses among the cover's
 * own file, resource and thumbnail. coverPicture is not a column, so only picContent survives a
 * save and reload, and the two must describe the same cover for a stored album to show what was
 * set.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.ReflectUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;

/**
 * An album of a chat group. picContent is its cover (an AlbumPicture) as JSON; coverPicture is
 * the same object while the album is being made.
 */
@DatabaseTable(tableName = "t_m_groupalbum")
public class GroupAlbum implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String albumId;
	@DatabaseField
	private String boxId;
	@DatabaseField
	private String subject;
	@DatabaseField
	private String remark;
	@DatabaseField
	private String createrId;
	@DatabaseField
	private String createrName;
	@DatabaseField
	private String createTime;
	/**
	 * The photo count as stored. Nothing in this class updates it when AlbumPicture rows are added
	 * or removed.
	 */
	@DatabaseField
	private int count;
	@DatabaseField
	private String picContent;
	/**
	 * Not persisted, so it is null after a query.
	 */
	private AlbumPicture coverPicture;

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getPicContent() {
		return picContent;
	}

	public void setPicContent(String picContent) {
		this.picContent = picContent;
	}

	public AlbumPicture getCoverPicture() {
		return coverPicture;
	}

	public void setCoverPicture(AlbumPicture coverPicture) {
		this.coverPicture = coverPicture;
	}

	/** Shows the cover of the album. */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options) {
		AlbumPicture cover = coverPicture != null ? coverPicture
				: ReflectUtil.fromJsonString(picContent, AlbumPicture.class);
		// When neither field gives a cover, nothing is drawn and the view keeps whatever image it
		// had.
		if (cover != null) {
			cover.showImage(imageView, context, options);
		}
	}
}
