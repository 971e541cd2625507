package com.minonix.iportal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/** 圆角半径，像素 */
	private static final int CORNER = 12;
	/** compress 后图片的最长边 */
	private static final int MAX_SIDE = 1280;

	/**
	 * 以圆角方式异步加载网络（或 drawable://、file://）图片，其余显示选项取自 options
	 */
	public static void showNetWorkRoundImage(String url, ImageView view, DisplayImageOptions options) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		if (options != null) {
			builder.cloneFrom(options);
		}
		ImageLoader.getInstance().displayImage(url, view,
				builder.displayer(new RoundedBitmapDisplayer(CORNER)).build());
	}

	/**
	 * 等比缩小到最长边不超过 maxSide，本来就小的图片原样返回；bitmap 为 null 时返回 null
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int maxSide) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int longSide = Math.max(w, h);
		if (longSide <= maxSide) {
			return bitmap;
		}
		float scale = (float) maxSide / longSide;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
	}

	/** JPEG 编码后的 Base64（不换行） */
	public static String imgToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Base64 还原成图片；dir 和 fileName 都不为空时同时把图片数据存为 dir/fileName
	 */
	public static Bitmap base64ToBitmap(String data, String dir, String fileName) {
		byte[] bytes;
		try {
			bytes = Base64.decode(data, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (dir != null && dir.length() > 0 && fileName != null && fileName.length() > 0) {
			File file = new File(dir, fileName);
			file.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * 按采样率读入本地图片，最长边约不超过 MAX_SIDE；路径为空或无法解码时返回 null
	 */
	public static Bitmap compress(String filePath) {
		if (filePath == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(filePath, opts);
	}
}
