/*
 * Persists an album photo through ORMLite, with photoId as the primary key. showImage takes the
 * GroupPicture from picture or parses it from picContent. It then picks a local file, the picture
 * resource or the thumbnail resource, and hands the URI to Universal Image Loader. picture is not
 * a column, so only picContent survives a save and reload, and the two must agree for a stored row
 * to show the same image. equals and hashCode both use photoId alone.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;

/**
 * A photo of a group album. picContent is its GroupPicture as JSON; picture is the same object
 * while it is being made. state tells the upload (2 waiting, 1 uploading, 3 failed, 0 done).
 */
@DatabaseTable(tableName = "t_m_albumpicture")
public class AlbumPicture implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String photoId;
	@DatabaseField
	private String albumId;
	@DatabaseField
	private String boxId;
	@DatabaseField
	private String createrId;
	@DatabaseField
	private String createrName;
	@DatabaseField
	private String createTime;
	@DatabaseField
	private String subCreateTime;
	@DatabaseField
	private int isCover;
	@DatabaseField
	private String remark;
	@DatabaseField
	private int state;
	@DatabaseField
	private String picContent;
	private GroupPicture picture;

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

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

	public String getSubCreateTime() {
		return subCreateTime;
	}

	public void setSubCreateTime(String subCreateTime) {
		this.subCreateTime = subCreateTime;
	}

	public int getIsCover() {
		return isCover;
	}

	public void setIsCover(int isCover) {
		this.isCover = isCover;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPicContent() {
		return picContent;
	}

	public void setPicContent(String picContent) {
		this.picContent = picContent;
	}

	public GroupPicture getPicture() {
		return picture;
	}

	public void setPicture(GroupPicture picture) {
		this.picture = picture;
	}

	/**
	 * Shows the photo: a local file not yet uploaded, else the picture resource, else its thumbnail.
	 * The resources of album photos are addressed with the photo id.
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options) {
		// An in-memory picture wins, so an unsaved photo shows without its JSON being read. If
		// neither source gives a picture, the method returns and the view is left as it was.
		GroupPicture p = picture != null ? picture
				: ReflectUtil.fromJsonString(picContent, GroupPicture.class);
		if (p == null) {
			return;
		}
		ChatPic pic = p.getPic();
		ChatThumb thumb = p.getThumb();
		String uri = null;
		if (pic != null && notEmpty(pic.getPath()) && new File(pic.getPath()).exists()) {
			uri = "file://" + pic.getPath();
		} else if (pic != null && notEmpty(pic.getResId())) {
			// The photo id goes along with the resource id. A picture with a resId never falls
			// back to the thumbnail.
			uri = SeuUtil.analyzeFileUrl(pic.getResId(), photoId);
		} else if (thumb != null && notEmpty(thumb.getResId())) {
			uri = SeuUtil.analyzeThumbUrl(thumb.getResId(), photoId);
		}
		// When no source matches, the ImageView is left untouched, so a reused view keeps its
		// earlier image.
		if (uri != null) {
			ImageLoader.getInstance().displayImage(uri, imageView, options);
		}
	}

	private static boolean notEmpty(String s) {
		// Treats null and empty strings alike.
		return s != null && s.length() > 0;
	}

	/** Two photos are the same when their photo ids match. */
	@Override
	public boolean equals(Object o) {
		// Used by lists and sets to find photos by id. hashCode below agrees by hashing the same
		// id, and returns 0 when the id is null.
		return o instanceof AlbumPicture && photoId != null
				&& photoId.equals(((AlbumPicture) o).photoId);
	}

	@Override
	public int hashCode() {
		return photoId == null ? 0 : photoId.hashCode();
	}
}
