/*
 * A base for android-async-http download callbacks. Subclasses supply onSuccess and inherit a
 * failure path that logs the status code and request URI, then removes the target file.
 */
package com.minonix.iportal.http;

import android.content.Context;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;

import org.apache.http.Header;

/**
 * 下载到文件（给定文件，或给定 Context 时的缓存临时文件），进度经 onProgress 报告。
 * 下载失败时，默认的 onFailure 记录错误并删除写了一半的文件。
 */
public abstract class SudyFileHttpResponseHandler extends FileAsyncHttpResponseHandler {

	public SudyFileHttpResponseHandler(File file) {
		super(file);
	}

	public SudyFileHttpResponseHandler(Context context) {
		super(context);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
		SeuLogUtil.error("download", "下载失败(" + statusCode + "): " + getRequestURI(), throwable);
		// This leaves no partial file after a failed download. A subclass that overrides onFailure
		// must call super or delete the file itself.
		deleteTargetFile();
	}
}
