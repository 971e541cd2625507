/*
 * Stand-in for this app's customised copy of loopj android-async-http's RequestParams (no
 * registry serves the customised one). It replaces the class of loopj 1.4.6 (same package, first
 * on the class path) with the members that loopj's own classes and the app call, plus the
 * customisation: setNeedLogin/isNeedLogin (the app's HTTP client logs in first when set) and
 * put(path, stream, fileName, key, contentType), which sends the stream as a file part named
 * key, so several files can go under one form key.
 */
package com.loopj.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, List<String>> urlParams = new LinkedHashMap<String, List<String>>();
	private final Map<String, StreamWrapper> streamParams = new LinkedHashMap<String, StreamWrapper>();
	private final Map<String, FileWrapper> fileParams = new LinkedHashMap<String, FileWrapper>();
	private boolean autoCloseInputStreams;
	private boolean needLogin;
	/**
	 * Fixed at UTF-8 here, while loopj's RequestParams lets setContentEncoding change it.
	 */
	private final String contentEncoding = "UTF-8";

	public RequestParams() {
	}

	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	/** Sets key to value, dropping earlier values of key. */
	public void put(String key, String value) {
		if (key != null && value != null) {
			List<String> values = new ArrayList<String>();
			values.add(value);
			urlParams.put(key, values);
		}
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, long value) {
		put(key, String.valueOf(value));
	}

	/** Adds one more value of key. */
	public void add(String key, String value) {
		// Added values of a key are kept in a list, in order and with duplicates, whereas loopj
		// 1.4.6 collects them in a HashSet.
		if (key != null && value != null) {
			List<String> values = urlParams.get(key);
			if (values == null) {
				values = new ArrayList<String>();
				urlParams.put(key, values);
			}
			values.add(value);
		}
	}

	/** Sets key to the text of value, e.g. a JSON object's text. */
	public void put(String key, Object value) {
		// Any object is sent as its toString text, whereas loopj 1.4.6 expands Map, List and Set
		// values into nested key[...] parameters.
		if (value != null) {
			put(key, value.toString());
		}
	}

	public void put(String key, File file, String contentType) throws FileNotFoundException {
		if (key == null || file == null || !file.exists()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		fileParams.put(key, new FileWrapper(file, contentType, null));
	}

	/**
	 * The stream goes as a file part named key with the file name fileName; path keeps parts of
	 * the same key apart.
	 */
	public void put(String path, InputStream stream, String fileName, String key, String contentType) {
		if (path != null && key != null && stream != null) {
			streamParams.put(path, new StreamWrapper(key, stream, fileName, contentType,
					autoCloseInputStreams));
		}
	}

	public void setAutoCloseInputStreams(boolean flag) {
		autoCloseInputStreams = flag;
	}

	/** A url-encoded form, or a multipart body when files or streams were put. */
	public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException {
		if (streamParams.isEmpty() && fileParams.isEmpty()) {
			return new UrlEncodedFormEntity(getParamsList(), contentEncoding);
		}
		SimpleMultipartEntity entity = new SimpleMultipartEntity(progressHandler);
		for (Map.Entry<String, List<String>> e : urlParams.entrySet()) {
			for (String value : e.getValue()) {
				entity.addPartWithCharset(e.getKey(), value, contentEncoding);
			}
		}
		for (StreamWrapper s : streamParams.values()) {
			try {
				entity.addPart(s.key, s.name, s.inputStream, s.contentType);
			} finally {
				if (s.autoClose) {
					s.inputStream.close();
				}
			}
		}
		for (Map.Entry<String, FileWrapper> e : fileParams.entrySet()) {
			FileWrapper f = e.getValue();
			entity.addPart(e.getKey(), f.file, f.contentType, f.customFileName);
		}
		return entity;
	}

	protected List<BasicNameValuePair> getParamsList() {
		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, List<String>> e : urlParams.entrySet()) {
			for (String value : e.getValue()) {
				list.add(new BasicNameValuePair(e.getKey(), value));
			}
		}
		return list;
	}

	protected String getParamString() {
		return URLEncodedUtils.format(getParamsList(), contentEncoding);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getParamString());
		for (String key : fileParams.keySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(key).append("=FILE");
		}
		for (StreamWrapper s : streamParams.values()) {
			sb.append(sb.length() > 0 ? "&" : "").append(s.key).append("=STREAM");
		}
		return sb.toString();
	}

	public static class FileWrapper {
		public final File file;
		public final String contentType;
		public final String customFileName;

		public FileWrapper(File file, String contentType, String customFileName) {
			this.file = file;
			this.contentType = contentType;
			this.customFileName = customFileName;
		}
	}

	public static class StreamWrapper {
		public final String key;
		public final InputStream inputStream;
		public final String name;
		public final String contentType;
		public final boolean autoClose;

		public StreamWrapper(String key, InputStream inputStream, String name, String contentType,
				boolean autoClose) {
			this.key = key;
			this.inputStream = inputStream;
			this.name = name;
			this.contentType = contentType;
			this.autoClose = autoClose;
		}
	}
}
