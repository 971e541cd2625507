/*
 * Lets the user take a photo or pick album images. Each image is turned into a resized JPEG and a
 * small thumbnail in the app's image folder, and the paths go back to the caller. The camera path
 * runs takePhoto, then onActivityResult, then SaveTask off the main thread, then save for each
 * image, then the result and finish. The album path is the same except that it starts with
 * pickFromAlbum. cameraUri carries the camera target across that round trip and across recreation.
 * Every path checks remaining(), so a multi-select never passes limitCount.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 选图菜单：拍照或从相册选。图片缩小后另存到应用的图片目录，原图不动。
 * 带 selectImages 启动时为多选：返回 selectImages（原有的加新选的，最多 limitCount 张，
 * ImageFile 的 path 为原图、thumbPath 为缩小后的文件）；否则返回一张：
 * realUrl 缩小后的文件，thumbUrl 缩略图文件，oriUrl 原图。取消则不返回结果。
 */
public class SelectArticlePicWindow extends BaseActivity {

	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;
	/**
	 * Used twice: as the threshold for choosing the decode sample size, and as the side passed to
	 * ImageUtil.resizeImage.
	 */
	private static final int REAL_SIDE = 1280;
	/**
	 * The side passed to ImageUtil.resizeImage for the small thumbnail.
	 */
	private static final int THUMB_SIDE = 200;

	private int limitCount;
	private ArrayList<ImageFile> selectImages;
	/** 相机照片写入的媒体库地址 */
	private Uri cameraUri;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_article_pic);
		SeuUtil.hideActionBar(this);
		// Defaults to 1 when the caller gives no limit.
		limitCount = getIntent().getIntExtra("limitCount", 1);
		// A null value means single-picture mode, in which limitCount is not used by remaining().
		selectImages = (ArrayList<ImageFile>) getIntent().getSerializableExtra("selectImages");
		if (savedInstanceState != null) {
			// The activity can be recreated while the camera is in front. Without restoring this,
			// the camera result would add a null Uri.
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}
		findViewById(R.id.select_pic_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		findViewById(R.id.select_pic_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFromAlbum();
			}
		});
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.select_pic_cancel).setOnClickListener(cancel);
		findViewById(R.id.select_pic_bg).setOnClickListener(cancel);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
	}

	/** 还能再选几张 */
	private int remaining() {
		// Single mode always allows one more. In multi mode, for example, limitCount 9 with 7
		// already chosen leaves 2.
		return selectImages == null ? 1 : limitCount - selectImages.size();
	}

	private void takePhoto() {
		if (remaining() <= 0) {
			Toast.makeText(this, "最多只能选择" + limitCount + "张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// An empty row inserted in the media store gives the camera a Uri to write the photo
			// into.
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			if (cameraUri == null) {
				// Sends the null case to the catch below so the user sees the same message.
				throw new IllegalStateException("no media store");
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception e) {
			// Removes the placeholder row so a failed start leaves no empty media entry.
			if (cameraUri != null) {
				getContentResolver().delete(cameraUri, null, null);
			}
			Toast.makeText(this, "无法启动相机", Toast.LENGTH_SHORT).show();
		}
	}

	private void pickFromAlbum() {
		if (remaining() <= 0) {
			Toast.makeText(this, "最多只能选择" + limitCount + "张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Multiple choice is offered only while more than one slot is left.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, remaining() > 1);
		try {
			startActivityForResult(intent, REQUEST_ALBUM);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可用的相册", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		List<Uri> uris = new ArrayList<Uri>();
		if (requestCode == REQUEST_CAMERA) {
			if (resultCode == RESULT_OK) {
				// The photo was written to the placeholder Uri, so that Uri is the image.
				uris.add(cameraUri);
			} else if (cameraUri != null) {
				// On cancel the placeholder row is removed so it does not remain as an empty
				// image.
				getContentResolver().delete(cameraUri, null, null);
			}
		} else if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK && data != null) {
			// Multiple picks arrive as ClipData. A single pick may come only through getData,
			// which is used when the clip gave nothing.
			ClipData clip = data.getClipData();
			for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
			if (uris.isEmpty() && data.getData() != null) {
				uris.add(data.getData());
			}
		}
		// Extra picks are cut, not refused. For example, with 2 slots left and 5 picked, a message
		// is shown and the first 2 are kept.
		if (uris.size() > remaining()) {
			Toast.makeText(this, "最多只能选择" + limitCount + "张图片", Toast.LENGTH_SHORT).show();
			uris = uris.subList(0, remaining());
		}
		// On cancel or an empty result nothing is saved and the menu stays open.
		if (!uris.isEmpty()) {
			new SaveTask().execute(uris.toArray(new Uri[uris.size()]));
		}
	}

	/** 把选中的图片缩小另存，完成后返回结果 */
	private class SaveTask extends AsyncTask<Uri, Void, List<String[]>> {
		/**
		 * Images are handled in order. One that throws IOException is skipped, so the result can
		 * be shorter than the input.
		 */
		@Override
		protected List<String[]> doInBackground(Uri... uris) {
			List<String[]> saved = new ArrayList<String[]>();
			for (Uri uri : uris) {
				try {
					saved.add(save(uri));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return saved;
		}

		@Override
		protected void onPostExecute(List<String[]> saved) {
			// If every image failed, the menu stays open with no result.
			if (saved.isEmpty()) {
				Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			if (selectImages != null) {
				// A new list built from the caller's images plus the new ones, so the passed list
				// itself is not changed.
				ArrayList<ImageFile> images = new ArrayList<ImageFile>(selectImages);
				for (String[] paths : saved) {
					// In multi mode only the first two paths are used; the thumbnail file from
					// index 2 is not returned.
					ImageFile file = new ImageFile(paths[0]);
					file.setThumbPath(paths[1]);
					images.add(file);
				}
				result.putExtra("selectImages", images);
			} else {
				// Single mode returns only the first saved image.
				result.putExtra("oriUrl", saved.get(0)[0]);
				result.putExtra("realUrl", saved.get(0)[1]);
				result.putExtra("thumbUrl", saved.get(0)[2]);
			}
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/** 返回 {原图, 缩小后的文件, 缩略图文件} */
	private String[] save(Uri uri) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the size, so a large photo is never fully loaded to measure
		// it.
		opts.inJustDecodeBounds = true;
		decode(uri, opts);
		opts.inSampleSize = 1;
		// Doubles the sample size while the halved long side still reaches REAL_SIDE. For
		// 4000x3000: 4000/2 = 2000 ≥ 1280 gives 2, then 4000/4 = 1000 stops, so the image decodes
		// at about 2000x1500. A 2000-pixel image stays at 1, because 2000/2 = 1000. If the size
		// could not be read, outWidth stays non-positive and the loop does not run.
		while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= REAL_SIDE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		// A null from decoding or resizing is treated as "not an image" and skips this file
		// through the IOException below.
		Bitmap bitmap = ImageUtil.resizeImage(decode(uri, opts), REAL_SIDE);
		if (bitmap == null) {
			throw new IOException("not an image: " + uri);
		}
		// mkdirs' result is not checked. If the folder cannot be made, the file write throws
		// IOException and the image is skipped.
		File dir = new File(Environment.getExternalStorageDirectory(), "com.minonix.iportal/image");
		dir.mkdirs();
		// The time plus the Uri's hash keeps names apart when several images are saved in the same
		// millisecond.
		String name = "pic_" + System.currentTimeMillis() + "_" + Math.abs(uri.hashCode());
		File real = write(bitmap, new File(dir, name + ".jpg"));
		// The thumbnail is cut from the resized bitmap, not from the original.
		File thumb = write(ImageUtil.resizeImage(bitmap, THUMB_SIDE), new File(dir, name + "_s.jpg"));
		// This order, {original, resized, thumbnail}, is what onPostExecute indexes into.
		return new String[] { originalPath(uri), real.getAbsolutePath(), thumb.getAbsolutePath() };
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			// With inJustDecodeBounds set this returns null and only fills outWidth and outHeight;
			// otherwise null means the data could not be decoded.
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			// Closed in finally so a failed decode does not leave the stream open.
			in.close();
		}
	}

	private static File write(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Written as JPEG at quality 85; the stream is closed even if compressing throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} finally {
			out.close();
		}
		return file;
	}

	/** 媒体库里的文件路径，查不到时为 uri 本身 */
	private String originalPath(Uri uri) {
		// File Uris already carry the path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// For content Uris the path is read from the media store's DATA column.
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// 非媒体库的内容没有 DATA 列
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The fallback means the original path is never null, though it may be a Uri string rather
		// than a file path.
		return uri.toString();
	}
}
