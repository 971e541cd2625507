/*
 * Stores a file message in ORMLite table t_m_file, adding a file kind, a size and a net flag to
 * what Chat holds.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file message of the user's file list: the message, with the kind and size of its file.
 */
@DatabaseTable(tableName = "t_m_file")
public class FileItem extends Chat {

	private static final long serialVersionUID = 1L;

	@DatabaseField
	private String fileType;
	/**
	 * The size is kept as text, so it is stored and shown as given and is not summed or compared
	 * as a number.
	 */
	@DatabaseField
	private String fileSize;
	@DatabaseField
	private boolean isNet;

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isNet() {
		return isNet;
	}

	public void setNet(boolean isNet) {
		this.isNet = isNet;
	}
}
