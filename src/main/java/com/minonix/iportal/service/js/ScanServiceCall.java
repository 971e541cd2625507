/*
 * Scans a code from a photo. The image comes from PhotoServiceCall.chooseImage and is decoded on
 * AsyncUtil to at most 1280 px on its longest side. Its ARGB pixels go through zxing's
 * MultiFormatReader. Cancel, read failures, no code found, and success each come back as one
 * Result through the page's Callback.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.minonix.iportal.service.async.AsyncUtil;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ScanService.scan：扫二维码，回调得到 {text, format}。
 * 没有带取景预览的扫码库可用，这里用最朴素的办法：用户拍一张（或选一张）含二维码的照片，
 * 再由 zxing core 从图片中识别。
 */
public class ScanServiceCall implements JsCall {

	public Result call(WebView webView, String action, Map<String, String> params, final Callback callback) {
		if (!"scan".equals(action)) {
			return new Result(Result.ERROR, "ScanService不支持" + action, null);
		}
		final Context context = webView.getContext();
		PhotoServiceCall.chooseImage(context, new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(final Uri uri) {
				if (uri == null) {
					callback.sendResult(new Result(Result.ERROR, "已取消", null));
					return;
				}
				AsyncUtil.execute(new Runnable() {
					public void run() {
						callback.sendResult(decode(context, uri));
					}
				});
			}
		});
		// As in PhotoServiceCall, null means the answer arrives later through callback.
		return null;
	}

	private Result decode(Context context, Uri uri) {
		try {
			// Limiting the longest side to 1280 keeps the pixel array at most 1280×1280 ints.
			Bitmap bitmap = PhotoServiceCall.decode(context, uri, 1280);
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			// Fills packed ARGB ints row by row with stride w, the layout RGBLuminanceSource
			// reads.
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// TRY_HARDER makes zxing search more thoroughly at the cost of time.
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			// HybridBinarizer thresholds luminance locally. MultiFormatReader tries every format
			// it knows, so "format" may be a barcode type other than QR_CODE.
			com.google.zxing.Result r = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
			JSONObject data = new JSONObject();
			data.put("text", r.getText());
			data.put("format", r.getBarcodeFormat().toString());
			return new Result(Result.SUCCESS, null, data);
		} catch (NotFoundException e) {
			// NotFoundException means the image was read but held no code, which is kept apart
			// from read failures.
			return new Result(Result.ERROR, "图片中没有识别到二维码", null);
		} catch (Exception e) {
			return new Result(Result.ERROR, "读取图片失败", null);
		}
	}
}
