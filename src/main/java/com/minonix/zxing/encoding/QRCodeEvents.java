/*
 * loadQRcode first checks a one-entry static cache keyed by user and content. On a miss it sizes
 * the image at 240 dp using the system display density and calls createQRCode. createQRCode
 * encodes with zxing's QRCodeWriter and copies the bit matrix into an ARGB bitmap. Both the check
 * and the fill happen under the class lock, so callers on different threads see one consistent
 * entry.
 */
package com.minonix.zxing.encoding;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 生成二维码图片
 */
public class QRCodeEvents {

	private static final int SIZE_DP = 240;

	/**
	 * Holds one entry only: a new key replaces it, and a failed encode leaves the old entry in
	 * place.
	 */
	private static String cachedKey;
	private static Bitmap cachedBitmap;

	/**
	 * 用户 userId 的二维码（内容 content）。同一用户、同一内容再次请求时直接返回上次生成的图片。
	 *
	 * @return 二维码图片；内容为空或无法编码时为 null
	 */
	public static synchronized Bitmap loadQRcode(String content, String userId) {
		// Example: user "a" with content "b" gives the key "a\nb".
		String key = userId + "\n" + content;
		if (cachedBitmap != null && key.equals(cachedKey)) {
			return cachedBitmap;
		}
		// Example: density 2 gives (int)(480 + 0.5) = 480 px; the 0.5 rounds fractional results.
		int size = (int) (SIZE_DP * Resources.getSystem().getDisplayMetrics().density + 0.5f);
		Bitmap bitmap = createQRCode(content, size);
		// A null result is not cached, so empty or failing content is tried again on each call.
		if (bitmap != null) {
			cachedKey = key;
			cachedBitmap = bitmap;
		}
		return bitmap;
	}

	private static Bitmap createQRCode(String content, int size) {
		if (content == null || content.length() == 0) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// A quiet zone of one module around the code, narrower than the usual default.
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		} catch (WriterException e) {
			Log.e("QRCodeEvents", "encode error", e);
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major: set modules are black and all other pixels white.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
