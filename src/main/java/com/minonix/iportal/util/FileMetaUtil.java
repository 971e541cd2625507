package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件指纹：整个文件、头部和尾部各 HEAD_SIZE 字节的 MD5（小写十六进制），用于上传前查重。
 * 文件不足 HEAD_SIZE 字节时头尾都是整个文件；读取失败时三项为空串。
 */
public class FileMetaUtil {

	private static final int HEAD_SIZE = 8192;

	public static FileMeta getFileMeta(File file) {
		FileMeta meta = new FileMeta();
		RandomAccessFile raf = null;
		try {
			meta.md5 = md5(new FileInputStream(file));
			raf = new RandomAccessFile(file, "r");
			long len = raf.length();
			int part = (int) Math.min(len, HEAD_SIZE);
			byte[] buf = new byte[part];
			raf.readFully(buf);
			meta.header = MdUtil.hex(digest().digest(buf));
			raf.seek(len - part);
			raf.readFully(buf);
			meta.tail = MdUtil.hex(digest().digest(buf));
		} catch (IOException e) {
			meta = new FileMeta();
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}
		return meta;
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(FileInputStream in) throws IOException {
		MessageDigest md = digest();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return MdUtil.hex(md.digest());
	}

	public static class FileMeta {
		private String md5 = "";
		private String header = "";
		private String tail = "";

		public String getMd5() {
			return md5;
		}

		public String getHeader() {
			return header;
		}

		public String getTail() {
			return tail;
		}
	}
}
