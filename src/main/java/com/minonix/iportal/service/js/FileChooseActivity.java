/*
 * Shows no content of its own. It fetches a ValueCallback from ParameterPipe by the key in the
 * intent, opens a system chooser for any openable file, adds a camera option when a MediaStore row
 * can be reserved, and hands the resulting Uri back. deliver and onDestroy together make the
 * callback run at most once, with null on cancel or failure. The reserved photo row is removed
 * unless it became the result.
 */
package com.minonix.iportal.service.js;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.util.SeuUtil;

/**
 * 网页 &lt;input type=file&gt; 的选择界面（无内容的透明窗口）：用系统选择器选一个文件，或拍一张照片，
 * 把结果 Uri 交给 ParameterPipe 中 UploadCallbackKey 对应的 ValueCallback；取消时交 null。
 */
public class FileChooseActivity extends BaseActivity {

	private static final int REQUEST_CHOOSE = 1;

	private ValueCallback<Uri> uploadCallback;
	/** 选了拍照时照片写入的媒体库地址 */
	private Uri cameraUri;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SeuUtil.hideActionBar(this);
		uploadCallback = (ValueCallback<Uri>) ParameterPipe.getParam(getIntent().getStringExtra("UploadCallbackKey"));
		// With no callback nothing can receive a result, so the screen closes at once.
		if (uploadCallback == null) {
			finish();
			return;
		}
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("*/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		Intent chooser = Intent.createChooser(pick, "选择文件");
		try {
			// Inserting an empty image row reserves a content Uri for the camera to write into. If
			// the insert fails, only the camera option is lost.
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		} catch (Exception e) {
			cameraUri = null;
		}
		// 没有媒体库时只能选文件
		if (cameraUri != null) {
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			// The camera appears as an extra entry beside the file pickers.
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		}
		try {
			startActivityForResult(chooser, REQUEST_CHOOSE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可用的文件选择程序", Toast.LENGTH_SHORT).show();
			// deliver also removes the reserved row and closes the screen.
			deliver(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the chooser's result is handled.
		if (requestCode != REQUEST_CHOOSE) {
			return;
		}
		Uri result = null;
		if (resultCode == RESULT_OK) {
			// 选文件时 data 带 Uri；拍照时没有，照片在 cameraUri
			result = data != null && data.getData() != null ? data.getData() : cameraUri;
		}
		deliver(result);
	}

	/** 回调只交一次，然后关闭 */
	private void deliver(Uri result) {
		// The reserved row is kept only when it is the result, which means a photo was taken.
		// Example: picking a file yields a different Uri, and cancelling yields null, so in both
		// cases the empty row is deleted.
		if (cameraUri != null && !cameraUri.equals(result)) {
			getContentResolver().delete(cameraUri, null, null);
		}
		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(result);
			// The callback is cleared after use, so onDestroy, which runs after finish, does not
			// call it a second time.
			uploadCallback = null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// 没有结果就被关闭时，网页也要得到 null，否则它的文件框不再响应
		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(null);
			uploadCallback = null;
		}
		super.onDestroy();
	}
}
