package com.minonix.iportal.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileUtil {

	public static final String OFFICE_FILE_TYPE = "office";
	public static final String VEDIO_FILE_TYPE = "video";
	public static final String PICTURE_FILE_TYPE = "picture";
	public static final String AUDIO_FILE_TYPE = "audio";
	private static final String OTHER_FILE_TYPE = "other";

	/**
	 * 按扩展名（不带点，如 "docx"）归类
	 */
	public static String fileTypeByPostFix(String postFix) {
		String ext = postFix == null ? "" : postFix.toLowerCase(Locale.US);
		if (ext.matches("docx?|xlsx?|pptx?|pdf|txt|wps")) {
			return OFFICE_FILE_TYPE;
		}
		if (ext.matches("mp4|3gp|avi|rmvb|rm|mkv|mov|wmv|flv")) {
			return VEDIO_FILE_TYPE;
		}
		if (ext.matches("jpe?g|png|gif|bmp|webp")) {
			return PICTURE_FILE_TYPE;
		}
		if (ext.matches("mp3|amr|wav|aac|ogg|m4a|wma|flac")) {
			return AUDIO_FILE_TYPE;
		}
		return OTHER_FILE_TYPE;
	}

	/**
	 * 字节数转成显示用的大小，如 1536 得到 "1.5KB"，1 MB 以上以 MB 计
	 */
	public static String changeBtoKb(long size) {
		if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", size / 1024.0);
		}
		return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
	}

	/**
	 * 以 UTF-8 读出整个文件，读取失败时返回空串
	 */
	public static String read(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
