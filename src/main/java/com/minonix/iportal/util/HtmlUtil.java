package com.minonix.iportal.util;

import android.text.Html;
import android.util.Log;

import com.minonix.iportal.db.msg.content.ChatLink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 抓取网页标题，生成链接消息的内容
 */
public class HtmlUtil {

	private static final int TIMEOUT = 5000;
	private static final int MAX_BYTES = 64 * 1024;
	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);

	private final String url;
	private volatile String title;

	public HtmlUtil(String url) {
		this.url = url;
	}

	/**
	 * 链接地址及网页标题；取不到标题时标题为地址本身。网络读取在单独线程中进行，最多等待 5 秒。
	 */
	public ChatLink grabLink() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				title = fetchTitle();
			}
		});
		worker.start();
		try {
			worker.join(TIMEOUT + 1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ChatLink link = new ChatLink();
		link.setHref(url);
		link.setTitle(title == null || title.length() == 0 ? url : title);
		return link;
	}

	private String fetchTitle() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("User-Agent", SeuHttpClient.USER_AGENT);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while (out.size() < MAX_BYTES && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			String charset = "UTF-8";
			String head = out.toString("ISO-8859-1");
			Matcher m = CHARSET.matcher(conn.getContentType() == null ? "" : conn.getContentType());
			if (m.find() || (m = CHARSET.matcher(head)).find()) {
				charset = m.group(1);
			}
			Matcher t = TITLE.matcher(out.toString(charset));
			return t.find() ? Html.fromHtml(t.group(1).trim()).toString().trim() : null;
		} catch (Exception e) {
			Log.w("HtmlUtil", "grabLink " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
