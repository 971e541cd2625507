/*
 * Persists a publishing folder through ORMLite, with id as the key. siteId and parentFolderId
 * place it in a site's folder tree. The four can flags are stored booleans with plain accessors;
 * they read false until set, so an unfilled folder reports every action as not allowed.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A folder of the publishing site, with what the user may do with its articles.
 */
@DatabaseTable(tableName = "t_m_folder")
public class Folder implements Serializable {

	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private long parentFolderId;
	@DatabaseField
	private String name;
	/**
	 * Stored as given. Nothing here checks it against rows whose parentFolderId points at this
	 * folder.
	 */
	@DatabaseField
	private boolean hasChild;
	@DatabaseField
	private boolean canDelete;
	@DatabaseField
	private boolean canDraft;
	@DatabaseField
	private boolean canEdit;
	@DatabaseField
	private boolean canPublish;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public long getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(long parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isCanDraft() {
		return canDraft;
	}

	public void setCanDraft(boolean canDraft) {
		this.canDraft = canDraft;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanPublish() {
		return canPublish;
	}

	public void setCanPublish(boolean canPublish) {
		this.canPublish = canPublish;
	}
}
