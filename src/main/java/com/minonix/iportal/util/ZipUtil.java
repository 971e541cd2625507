/*
 * Extracts zip archives with a path check on every entry, builds archives recursively from a file
 * or directory, and moves files with a copy-and-delete fallback. All byte transfers go through
 * copy with an 8 KB buffer.
 */
package com.minonix.iportal.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final String TAG = "ZipUtil";

	/**
	 * 把 zip 文件解压到 outPath 目录下，目录不存在时创建
	 */
	public static void UnZipFolder(File zipFile, String outPath) throws IOException {
		File outDir = new File(outPath);
		// The trailing separator makes the prefix test exact. With outPath /a/out, an entry
		// ../out2/x resolves to /a/out2/x, which does not start with /a/out/ and is rejected.
		String root = outDir.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(outDir, entry.getName());
				// 不允许条目写到目标目录之外
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("bad zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent directories are created for each file, so archives without directory
					// entries still extract.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// copy stops at -1, which ZipInputStream returns at the end of the current
						// entry, so the next getNextEntry moves on.
						copy(in, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 把文件或目录 srcPath 压缩成 zipPath
	 */
	public static void zip(String srcPath, String zipPath) throws IOException {
		File src = new File(srcPath);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			// The source's own name becomes the top-level entry, so zipping a directory photos
			// gives photos/ and photos/a.jpg.
			add(src, out, "", src.getName());
		} finally {
			out.close();
		}
	}

	/**
	 * 把文件（或目录及其内容）以 folder + name 的名字写入 out，失败时记日志
	 */
	public static void zipFiles(File file, ZipOutputStream out, String folder, String name) {
		try {
			add(file, out, folder, name);
		} catch (IOException e) {
			// Errors are only logged, so the archive may be left partly written.
			Log.e(TAG, "zipFiles " + file, e);
		}
	}

	private static void add(File file, ZipOutputStream out, String folder, String name) throws IOException {
		String entryName = folder + name;
		if (file.isDirectory()) {
			// A trailing slash is how the zip format marks a directory entry; these entries carry
			// no data.
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(child, out, entryName + "/", child.getName());
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(entryName));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * 把文件移到 newPath（建好上级目录），返回新位置的文件；移动失败时返回原文件
	 */
	public static File renameFile(String oldPath, String newPath) {
		File from = new File(oldPath);
		File to = new File(newPath);
		// The same path means there is nothing to move.
		if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
			return to;
		}
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		if (from.renameTo(to)) {
			return to;
		}
		// 跨分区时 renameTo 会失败，改为复制后删除
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			// The original is deleted only after the copy completes; if copying fails, the
			// original is returned and stays where it was.
			from.delete();
			return to;
		} catch (IOException e) {
			Log.e(TAG, "renameFile " + oldPath + " -> " + newPath, e);
			return from;
		}
	}

	/**
	 * 在同一目录内改名为 newName
	 */
	public static File renameFile(File file, String newName) {
		return renameFile(file.getAbsolutePath(), new File(file.getParentFile(), newName).getAbsolutePath());
	}
}
