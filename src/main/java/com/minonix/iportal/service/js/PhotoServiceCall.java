/*
 * Checks the photo permission, reads maxSide, and opens FileChooseActivity with a ValueCallback
 * passed by key. When a Uri comes back, it decodes and shrinks the image through AsyncUtil and
 * sends {uri, dataUrl} through the page's Callback. ScanServiceCall reuses chooseImage and decode,
 * so changes to them affect scanning too.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuWebView;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;

import org.json.JSONObject;

/**
 * PhotoService.getPicture：用户拍一张照片或选一张图片（FileChooseActivity），
 * 回调得到 {uri, dataUrl}，dataUrl 为缩小到 maxSide（默认 800）像素的 JPEG，可直接作 img 的 src。
 */
public class PhotoServiceCall implements JsCall {

	public Result call(final WebView webView, String action, final Map<String, String> params, final Callback callback) {
		if (!"getPicture".equals(action)) {
			return new Result(Result.ERROR, "PhotoService不支持" + action, null);
		}
		final Context context = webView.getContext();
		if (!JSCheckPermission.getInstance().hasPermission(context, JSCheckPermission.PermTake_Photo, ((SeuWebView) webView).getCurWindowId())) {
			String desc = context.getResources().getString(R.string.permJsCheck);
			return new Result(Result.ERROR, MessageFormat.format(desc, "拍照", JSCheckPermission.PermTake_Photo), null);
		}
		// Integer.parseInt(null) also throws NumberFormatException, so a missing maxSide is
		// handled like a non-number. Zero or negative values fall back to 800 on the next line.
		int maxSide = 0;
		try {
			maxSide = Integer.parseInt(params.get("maxSide"));
		} catch (NumberFormatException e) {
			// 没给或不是数字时用默认值
		}
		final int side = maxSide > 0 ? maxSide : 800;
		chooseImage(context, new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(final Uri uri) {
				// A null Uri is how the chooser reports cancel.
				if (uri == null) {
					callback.sendResult(new Result(Result.ERROR, "已取消", null));
					return;
				}
				// Decoding runs through AsyncUtil.execute, not inside the chooser's callback. Any
				// failure in decoding, JSON or Base64 ends in the single "读取图片失败" result.
				AsyncUtil.execute(new Runnable() {
					public void run() {
						try {
							Bitmap bitmap = decode(context, uri, side);
							JSONObject data = new JSONObject();
							data.put("uri", uri.toString());
							data.put("dataUrl", "data:image/jpeg;base64," + ImageUtil.imgToBase64(bitmap));
							callback.sendResult(new Result(Result.SUCCESS, null, data));
						} catch (Exception e) {
							callback.sendResult(new Result(Result.ERROR, "读取图片失败", null));
						}
					}
				});
			}
		});
		// Every error path returns a Result; returning null leaves the answer to the later
		// callback.
		return null;
	}

	/** 打开选择界面，结果（取消时为 null）交给 callback */
	static void chooseImage(Context context, ValueCallback<Uri> callback) {
		Intent intent = new Intent(context, FileChooseActivity.class);
		// A callback object cannot travel in an Intent, so it is parked in ParameterPipe and only
		// its key goes along as "UploadCallbackKey".
		intent.putExtra("UploadCallbackKey", ParameterPipe.putParam(callback));
		JSUtil.startActivity(context, intent);
	}

	/** 按采样读入图片并缩小到最长边不超过 maxSide；不是图片时抛 IOException */
	static Bitmap decode(Context context, Uri uri, int maxSide) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only pass: it fills outWidth and outHeight without allocating pixels.
		opts.inJustDecodeBounds = true;
		decode(context, uri, opts);
		opts.inSampleSize = 1;
		// Doubles the sample size while half the current size is still at least maxSide. For
		// 4000×3000 with maxSide 800: 4000/2=2000 gives 2, 4000/4=1000 gives 4, 4000/8=500 stops.
		// The image is decoded at 1000×750 and then resized to fit 800, so it is never sampled
		// below maxSide.
		while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= maxSide) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = ImageUtil.resizeImage(decode(context, uri, opts), maxSide);
		// When decoding plus resizing yields no bitmap, it is reported as IOException, which both
		// callers turn into an error result.
		if (bitmap == null) {
			throw new IOException("not an image: " + uri);
		}
		return bitmap;
	}

	/**
	 * Opens the Uri through the ContentResolver and decodes it with the given options. The stream
	 * is closed even if decoding throws.
	 */
	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}
}
