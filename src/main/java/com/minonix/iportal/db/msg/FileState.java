/*
 * Stores, per message id, the name of a downloaded file in an ORMLite table, and offers helpers
 * for building file paths. loadFileName and downLoadState both look up the row by msgId through
 * the DAO from DBHelper, and saveFileState inserts the row or replaces it. safeName strips any
 * directory part from a name. reNameFile finds a free path by adding a counter before the
 * extension, and it creates the parent directory as a side effect.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.DBHelper;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "t_m_file_state")
public class FileState implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * msgId is the primary key, so createOrUpdate in saveFileState replaces the row for an id that
	 * is already stored instead of adding a second one.
	 */
	@DatabaseField(id = true)
	private String msgId;
	@DatabaseField
	private String fileName;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public static String loadFileName(Context ctxContext, String msgId) {
		// Stays "" when no row matches or the query throws; a stored row can still return a null
		// fileName.
		String result = "";
		try {
			Dao<FileState, String> dao = DBHelper
					.getInstance(ctxContext).getFileStateDao();
			FileState item = dao.queryBuilder()
					.where()
					.eq("msgId", msgId)
					.queryForFirst();
			if (item != null) {
				result = item.getFileName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean downLoadState(Context ctxContext, String msgId){
		// True only when a row exists for msgId; a SQLException is logged and the result stays
		// false.
		boolean result = false;
		try {
			Dao<FileState, String> dao = DBHelper
					.getInstance(ctxContext).getFileStateDao();
			FileState item = dao.queryBuilder()
					.where()
					.eq("msgId", msgId)
					.queryForFirst();
			if (item != null) {
				result = true;
			}else {
				result = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void saveFileState(Context ctxContext, FileState item) {
		try {
			Dao<FileState, String> dao = DBHelper
					.getInstance(ctxContext).getFileStateDao();
			dao.createOrUpdate(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/** 只取文件名本身，不带目录；没有可用的名字时用 id */
	public static String safeName(String name, String id) {
		// Backslashes become slashes first, so "a\\b.txt" and "a/b.txt" both give "b.txt";
		// String.valueOf turns a null name into the text "null".
		String base = new File(String.valueOf(name).replace('\\', '/')).getName();
		// An empty result, "." or ".." gives no usable file name, so the id is used in its place.
		return base.length() == 0 || base.equals(".") || base.equals("..") ? id : base;
	}

	/**
	 * 生成不重名的文件路径
	 */
	public static String reNameFile(String name){
		int count = 1; 
		return reNameFile(name,count);
	}

	/**
	 * 重命名：在扩展名前追加序号，直到文件不存在
	 */
	private static String reNameFile(String name,int count){
		String result = name;
		File file = new File(name);
		File dir = file.getParentFile();
		// The parent directory is created even when the name is already free, so the returned path
		// can be written to at once.
		if(!dir.exists())
			dir.mkdirs();
		if(file.exists()){
			StringBuilder sb = new StringBuilder();
			int dot = name.lastIndexOf(".");
			// If there is no dot, or the last dot sits inside a directory name (as in
			// "/a.b/file"), the counter goes at the very end.
			if(dot <= name.lastIndexOf(File.separatorChar))
				dot = name.length();
			String ppName = name.substring(0, dot);
			// Removes the previous attempt's suffix so counters don't stack: if "/d/x.txt" exists
			// the next try is "/d/x(1).txt", and if that exists too, count 2 strips "(1)" and
			// tries "/d/x(2).txt".
			if(count != 1 && ppName.endsWith("("+(count-1)+")")){
				ppName = ppName.substring(0, ppName.lastIndexOf("("));
			}
			sb.append(ppName);
			sb.append("("+count+")");
			String hou = name.substring(dot, name.length());
			sb.append(hou);
			result = sb.toString();
			// Recurses with the next count until it finds a path that does not exist.
			result = reNameFile(result,count+1);
		}
		return result;
	}

}
