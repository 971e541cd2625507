/*
 * Collects feedback text and up to 8 pictures, then sends them in one logged-in multipart POST.
 * Picked pictures live in dataList, which the grid adapter shows directly, so every change to it
 * is followed by notifyDataSetChanged. Local picture files are packed into a temporary zip, while
 * pictures that already have an http URL are sent as a JSON array of URLs. The clickable flag
 * blocks a second submit until the request fails, succeeds or is cancelled, or until local packing
 * gives up.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFeedBackActivity extends BaseActivity {
	private EditText feedbackContent;
	private TextView submitFeedBack;

	/**
	 * Guards createFeedBack against double submission; it is reset to true on every exit path of a
	 * request.
	 */
	private boolean clickable = true;

	/**
	 * Holds the picked photos. While room remains, the last entry is a "plus" tile whose thumb URL
	 * is the id of R.drawable.add_photo as a string rather than a file path.
	 */
	private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();
	private GridView feedbackAddPhoto;
	private UserFeedBackAddPidAdapter adapter;
	private DisplayImageOptions options;

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		feedbackContent = (EditText) this.findViewById(R.id.feedback_my);

		initActionBar();

		// Images show the app_icon_bg placeholder while loading and on failure, are cached in
		// memory and on disk, and are downsampled by whole-number factors.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg).showImageOnFail(R.drawable.app_icon_bg).displayer(new SimpleBitmapDisplayer()).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		feedbackAddPhoto = (GridView) this.findViewById(R.id.feedback_add_photo);
		initPlus();
		adapter = new UserFeedBackAddPidAdapter(this, dataList, options);
		feedbackAddPhoto.setAdapter(adapter);

		feedbackAddPhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The plus tile cannot be removed, so long-pressing it does nothing.
				if (!dataList.get(arg2).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))) {
					AlertDialog dialog = new AlertDialog.Builder(UserFeedBackActivity.this).create();
					dialog.setTitle("\u63d0\u793a");
					dialog.setMessage("\u60a8\u786e\u5b9a\u8981\u79fb\u9664\u8be5\u56fe\u7247\u5417\uff1f");
					// Both buttons share one listener that tells them apart by the button id
					// passed to onClick.
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u786e\u5b9a", new DialogInterfaceOnClickListener(arg2));
					dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "\u53d6\u6d88", new DialogInterfaceOnClickListener(arg2));
					dialog.show();
				}
				// Returning true consumes the long press, so a normal click is not also delivered.
				return true;
			}
		});
		feedbackAddPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Only a click on the trailing plus tile opens the picker; clicks on picture tiles
				// are ignored.
				if (arg2 == dataList.size() - 1 && dataList.get(dataList.size() - 1).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))) {
					if (dataList.size() <= 8) {
						ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();

						// The pictures already chosen, excluding the plus tile, are passed to the
						// picker so it can show them as selected.
						for (PublishArticleCreatePhoto pc : dataList) {
							if (!pc.getThumbUrl().equals(String.valueOf(R.drawable.add_photo))) {
								ImageFile file = new ImageFile(pc.getOriUrl());
								file.setThumbPath(pc.getThumbUrl());
								selectImages.add(file);
							}
						}

						Intent intent = new Intent(UserFeedBackActivity.this, SelectArticlePicWindow.class);
						// The picker's limit is 8; its result arrives in onActivityResult under
						// request code 1000.
						intent.putExtra("limitCount", 8);
						intent.putExtra("selectImages", selectImages);
						UserFeedBackActivity.this.startActivityForResult(intent, 1000);
					} else {
						Toast.makeText(getApplicationContext(), "\u6700\u591a\u53ea\u80fd\u6dfb\u52a0  8  \u5f20\u56fe\u7247\uff01", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		submitFeedBack = (TextView) this.findViewById(R.id.submit_feed_back);
		submitFeedBack.setOnClickListener(sendListener);
	}

	/**
	 * Appends the plus tile, whose thumb URL is the add_photo resource id written as a string.
	 */
	private void initPlus() {
		if (dataList != null) {
			PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
			// 加号图片的资源id
			btp.setThumbUrl(String.valueOf(R.drawable.add_photo));
			dataList.add(btp);
		}
	}

	boolean isOpen = true;
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (isOpen)
				isOpen = getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;

			if (isOpen) {
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				finish();
			}
		}
	};

	/**
	 * 发送的点击事件监听器
	 */
	private View.OnClickListener sendListener = new View.OnClickListener() {
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			String content = feedbackContent.getText().toString().trim();
			// Text is trimmed before the checks, so input made only of spaces counts as empty.
			if (content != null && content.length() != 0) {
				// The limit is 200 characters after trimming; 201 is rejected with a toast and the
				// request is never built.
				if (content.length() > 200) {
					Toast.makeText(getApplicationContext(), "\u8f93\u5165\u7684\u957f\u5ea6\u8d85\u8fc7\u6700\u5927\u957f\u5ea6", Toast.LENGTH_LONG).show();
				} else {
					if (clickable) {
						clickable = false;
						createFeedBack(content);
					}
				}

			} else {
				Toast.makeText(getApplicationContext(), "\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("\u610f\u89c1\u53cd\u9988 ", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBar = new SeuActionBarView(this, null);
		actionBar.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBar, this.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private void createFeedBack(String content) {
		RequestParams params = new RequestParams();
		params.put("content", content);

		// Collects the pictures that are already remote; local ones go into the zip instead.
		JSONArray imageUrls = new JSONArray();
		// Counts every entry that has a real URL, remote or local, so zip entry names follow list
		// order: a remote picture at position one and a local one at position two give the local
		// one the name feedback2.jpg.
		int index = 0;
		// 压缩为zip
		String path = "/sdcard/com.minonix.iportal/download/tempZipFile.zip";
		File zipFile = new File(path);
		// The parent folder is created if needed so the FileOutputStream below can open the file.
		File parentFile = zipFile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		ZipOutputStream zos = null;
		try {
			// If the file can't be opened, zos stays null: feedback without a local picture is
			// still sent, one with a local picture is abandoned and can be tried again.
			zos = new ZipOutputStream(new FileOutputStream(zipFile));

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		boolean containsFile = false;

		// The plus tile has no real URL, so TextUtils.isEmpty skips it.
		for (PublishArticleCreatePhoto item : dataList) {
			if (!TextUtils.isEmpty(item.getRealUrl())) {

				if (item.getRealUrl().startsWith("http://")) {
					imageUrls.put(item.getRealUrl());

				} else {
					if (zos == null) {
						clickable = true;
						Toast.makeText(getApplicationContext(), "\u63d0\u4ea4\u5931\u8d25", Toast.LENGTH_SHORT).show();
						return;
					}
					// 将文件名称统一变为feedback+(序号)
					containsFile = true;
					File file = new File(item.getRealUrl());
					ZipUtil.zipFiles(file, zos, "", "feedback" + (index + 1) + ".jpg");
				}

				index++;
			}
		}
		// The zip must be closed, which writes its central directory, before it is read back for
		// upload.
		try {
			if (zos != null) {
				zos.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The zip is attached only when at least one local file went into it; if reopening it
		// fails, the request is still sent with the URLs alone.
		if (containsFile) {
			try {
				FileInputStream inputStream = new FileInputStream(zipFile);
				// Sent as the multipart part "zipFile", with the file name "feedback.zip" and type
				// application/zip.
				params.put(zipFile.getAbsolutePath(), inputStream, "feedback.zip", "zipFile", "application/zip");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// Always sent, as "[]" when no remote pictures exist.
		params.put("imageUrls", imageUrls.toString());
		params.setNeedLogin(true);

		// The handle is kept so it can be handed to the progress dialog made right after the
		// request starts.
		RequestHandle requestHandle = SeuHttpClient.getClient().post(Urls.CreateFeedBack_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

				progressDialog.dismiss();

				super.onFailure(statusCode, headers, throwable, errorResponse);
				clickable = true;

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Reset before the result is checked, so a result other than "1" lets the user
				// submit again.
				clickable = true;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							Toast.makeText(getApplicationContext(), "\u53cd\u9988\u6210\u529f\uff0c\u8c22\u8c22\u53cd\u9988", Toast.LENGTH_SHORT).show();
							feedbackContent.setText("");
							// On success the screen closes; the text is cleared before that.
							finish();
						} else {
							/** 记录日志 */
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "\u89e3\u6790json\u6570\u636e\u5931\u8d25", e);
					}

				}

				progressDialog.dismiss();

				super.onSuccess(statusCode, headers, response);
			};

			@Override
			public void onCancel() {

				clickable = true;
				super.onCancel();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

		// Created after post() returns, so the request is already running while the dialog is
		// shown.
		progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, "\u6b63\u5728\u63d0\u4ea4\u3002\u3002\u3002", requestHandle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1000) {
			if (data != null) {

				// The multi-select path replaces the whole list with the picker's selection, which
				// already holds the pictures sent to it.
				ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>) data.getExtras().get("selectImages");
				if (selectImages != null && selectImages.size() > 0) {
					// Clearing and then calling initPlus leaves the plus tile as the only entry,
					// so each picture is inserted before it.
					dataList.clear();
					initPlus();
					for (ImageFile file : selectImages) {
						PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
						pacp.setThumbUrl(file.getThumbPath());
						// The real URL is set to the thumbnail path, so the thumbnail file is what
						// gets zipped and uploaded.
						pacp.setRealUrl(file.getThumbPath());
						pacp.setOriUrl(file.getPath());
						dataList.add(dataList.size() - 1, pacp);
						// Keeps the list at 8 entries at most: with 7 pictures and the plus tile
						// there are 8; adding one makes 9, and the trailing plus tile is dropped,
						// leaving 8 pictures.
						if (dataList.size() > 8) {
							dataList.remove(dataList.size() - 1);
						}
					}
				} else {
					// A result with no selectImages list is read as a single picture given as
					// separate string extras.
					String thumbUrl = data.getStringExtra("thumbUrl");
					data.getStringExtra("realUrl");
					String oriUrl = data.getStringExtra("oriUrl");
					PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
					pacp.setThumbUrl(thumbUrl);
					pacp.setRealUrl(thumbUrl);
					pacp.setOriUrl(oriUrl);
					dataList.add(dataList.size() - 1, pacp);
					if (dataList.size() > 8) {
						dataList.remove(dataList.size() - 1);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {

		int position;

		public DialogInterfaceOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// -1 is DialogInterface.BUTTON_POSITIVE, so only the confirm button removes the
			// picture.
			if (which == -1) {
				dataList.remove(position);
				// Removing a picture from a full list of 8 leaves no plus tile at the end, so one
				// is added back to allow adding again.
				if (!dataList.get(dataList.size() - 1).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))) {
					PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
					btp.setThumbUrl(String.valueOf(R.drawable.add_photo));
					dataList.add(btp);
				}
				adapter.notifyDataSetChanged();
			} else {
				dialog.dismiss();
			}
		}
	}

	@Override
	protected void onPause() {
		// Image loading pauses while the screen is hidden and resumes in onResume.
		ImageLoader.getInstance().pause();

		// The progress dialog exists only after a submit has started, hence the null check.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
	}

}
