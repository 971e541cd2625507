/*
 * Groups file items under one heading for display; it has no table annotations, so it is built in
 * memory and never stored.
 */
package com.minonix.iportal.db.msg;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one kind or one period, for the file list.
 */
public class FileSortItem {

	private String sortName;
	private List<FileItem> fileList = new ArrayList<FileItem>();

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public List<FileItem> getFileList() {
		return fileList;
	}

	public void setFileList(List<FileItem> fileList) {
		this.fileList = fileList;
	}
}
