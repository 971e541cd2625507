/*
 * A dialog-style activity that offers four actions on one picture: save the cached image file to
 * local storage, delete an album photo on the server and then locally, forward it into a
 * conversation, or close. onCreate wires the four radio buttons and then initIntent copies
 * optional id extras into fields that the delete and forward handlers read later. Saving reads the
 * "imgUrl" extra at click time and copies the matching file out of ImageLoader's disk cache.
 * Forwarding builds a reference chat, either from a stored Chat when chatId is set or from the
 * stored AlbumPicture, and hands it to DialogRefSelectConvActivity.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogSavePicActivity extends BaseActivity {
	private RadioButton conceOption;
	private RadioButton savePicture;
	private RadioButton deleteButton;
	private RadioButton sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_photos);
		SeuUtil.hideActionBar(this);
		savePicture = (RadioButton) findViewById(R.id.btn_save_pic);
		conceOption = (RadioButton) findViewById(R.id.btn_cancel_pic);
		savePicture.setOnClickListener(savePicListener);
		conceOption.setOnClickListener(conceOptionListener);
		deleteButton = (RadioButton) findViewById(R.id.btn_delete_pic);
		deleteButton.setOnClickListener(deletePicListener);
		sendButton = (RadioButton) findViewById(R.id.btn_send_pic);
		sendButton.setOnClickListener(sendPicListener);
		// Must run after the buttons are looked up, because it changes deleteButton's visibility.
		initIntent();
	}

	private void initIntent() {
		Intent intent = getIntent();
		// The delete button is made visible only when the caller passes hasDelete=true; otherwise
		// it keeps the visibility set by the layout.
		if (intent.getBooleanExtra("hasDelete", false)) {
			deleteButton.setVisibility(View.VISIBLE);
		}
		// Each id is copied only when its extra is present, so a missing extra leaves the field
		// null.
		if (intent.getStringExtra("currentPhotoId") != null) {
			currentPhotoId = intent.getStringExtra("currentPhotoId");
		}
		
		if (intent.getStringExtra("albumId") != null) {
			albumId = intent.getStringExtra("albumId");
		}
		
		if (intent.getStringExtra("boxId") != null) {
			boxId = intent.getStringExtra("boxId");
		}
		
		if (intent.getStringExtra("chatId") != null) {
			chatId = intent.getStringExtra("chatId");
		}
		
		
	}

	private OnClickListener savePicListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = getIntent();
			// The caller must supply an imgUrl extra; the trimmed value is both the disk-cache key
			// and, hashed, the saved file name.
			final String path = intent.getExtras().get("imgUrl").toString()
					.trim();
			File file = ImageLoader.getInstance().getDiskCache().get(path);
			String suffix = "jpg";
			// The name is the MD5 of the URL, so saving the same URL twice maps to the same file,
			// and the exists check below then reports it as already saved; the suffix is always
			// jpg.
			String fileName = "/sdcard/com.minonix.iportal/download/"
					+ MdUtil.MD5(path) + "." + suffix;
			File saveFile = new File(fileName);
			File parentFile = saveFile.getParentFile();
			if (!parentFile.exists()) {
				// mkdirs also creates the package folder when it is missing.
				parentFile.mkdirs();
			}
			if (!saveFile.exists()) {
				try {
					SeuUtil.copyFile(file, saveFile);
					// The success toast, media scan and finish run only after the copy completed.
					Toast.makeText(getApplicationContext(),
							"图片已成功保存至：" + fileName, Toast.LENGTH_LONG).show();
					scanPhoto(fileName);
					scanDirAsync(fileName);
					finish();
				} catch (IOException e) {
					e.printStackTrace();
					// A partial copy must not make the next tap report "already saved".
					saveFile.delete();
				}
			} else {
				// Nothing is copied here and the dialog stays open.
				Toast.makeText(getApplicationContext(), "图片已保存过了",
						Toast.LENGTH_LONG).show();
			}
		}
	};
	/**
	 * These four ids are assigned only in initIntent and stay null when their extras are missing.
	 */
	private String currentPhotoId;
	private String albumId;
	private String boxId;
	private String chatId;
	/**
	 * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri so the media scanner indexes the
	 * newly saved image.
	 */
	private void scanPhoto(String imgFileName) {
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File file = new File(imgFileName);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		getApplicationContext().sendBroadcast(mediaScanIntent);

	};

	public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

	/**
	 * Sends a broadcast with the action string above and the same file Uri as scanPhoto; nothing
	 * waits for a reply.
	 */
	public void scanDirAsync(String imgFileName) {
		Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
		scanIntent.setData(Uri.fromFile(new File(imgFileName)));
		getApplicationContext().sendBroadcast(scanIntent);
	}

	private OnClickListener deletePicListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The local album row is removed only after the server confirms, inside
			// deleteAlbumPicNet's success callback.
			deleteAlbumPicNet();
		}
	};
	private OnClickListener sendPicListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String content = "";// 消息内容
			
			String resId = "";// 发生图片地址
			String thumbResId = "";// 发生小图地址

			// 此处优化如果从聊天再聊转发 优化为此
			// 根据chatId 从数据中获取chat 
			// 给变量赋值
			
			// 再判断是否需要resId和thumbResId前缀

			if (chatId != null&& !chatId.equals("")) {
				try {
					Chat chat = DBHelper.getInstance(getApplicationContext()).getChatDao().queryForId(chatId);
					content = chat.getContent();// 内容
					resId=ChatOperationUtil.getResId(chat);
					thumbResId = ChatOperationUtil.getThumbResId(chat);
					// 图片资源id要不封装成需要的格式
					if (resId.length() > 0 && !resId.startsWith("ref")) {
						resId = "ref:"+chatId+":"+resId;
					}
					if (thumbResId.length() > 0 && !thumbResId.startsWith("ref")) {
						thumbResId = "ref:"+chatId+":"+thumbResId;
					}
					
					
				} catch (SQLException e2) {
					e2.printStackTrace();
				};
			} else {

				ChatPhoto content2 = new ChatPhoto();
				try {
					AlbumPicture albumPicture = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao().queryForId(currentPhotoId);
					// With no album row for the id, the click does nothing.
					if (albumPicture == null)  return;
					// picContent is parsed as JSON into a GroupPicture; its pic and thumb resIds
					// are packed into a ChatPhoto whose JSON becomes the message content, with an
					// empty thumb resId when there is no thumb.
					GroupPicture groupPicture =  ReflectUtil.fromJsonString(albumPicture.getPicContent(), GroupPicture.class);
					
					ChatPic pic = new ChatPic();
					pic.setResId(groupPicture.getPic().getResId());
					pic.setFormat("jpg");
					content2.setPic(pic);
					ChatThumb thumb = new ChatThumb();

					if (groupPicture.getThumb() != null) {
						thumb.setResId(groupPicture.getThumb().getResId());
					} else {
						thumb.setResId("");
					}
					thumb.setFormat("jpg");
					content2.setThumb(thumb);
					
					content = ReflectUtil.toJsonString(content2);
					
					resId=groupPicture.getPic().getResId();
					if (groupPicture.getThumb() != null) {
						thumbResId = groupPicture.getThumb().getResId();
					}else {
						thumbResId ="";
					}
					// 图片资源id要不封装成需要的格式
					if (resId.length() > 0 && !resId.startsWith("ref")) {
						// This path prefixes with currentPhotoId, where the chat path uses chatId.
						resId = "ref:"+currentPhotoId+":"+resId;
					}
					if (thumbResId.length() > 0 && !thumbResId.startsWith("ref")) {
						thumbResId = "ref:"+currentPhotoId+":"+thumbResId;;
					}

				} catch ( SQLException e) {
					e.printStackTrace();
				}
			}
			/**
			 * 再聊-转发
			 */
			final Chat refChat = ChatOperationUtil.refChat(getApplicationContext(), content, 10);

			// Empty ids are skipped, so a failed lookup above sets neither id on refChat.
			if (resId.length() > 0) {
				ChatOperationUtil.setResId(refChat, resId);
			}
			if (thumbResId.length()>0) {
				ChatOperationUtil.setThumbResId(refChat, thumbResId);	
			}
			refChat.setDeliverStatus(2);
			Intent intent = new Intent(getApplicationContext(),
					DialogRefSelectConvActivity.class);
			// putExtra only accepts this object because Chat is Serializable or Parcelable; this
			// activity is not finished, so it stays beneath the picker.
			intent.putExtra("refChat", refChat);
			startActivity(intent);
		}
	};

	private OnClickListener conceOptionListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void deleteAlbumPicNet() {
		RequestParams params = new RequestParams();
		// Only the single current photo id is sent as photoIds, with the album and box ids from
		// the intent.
		params.put("photoIds", currentPhotoId);
		params.put("albumId", albumId);
		params.put("boxId", boxId);

		SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_PHOTO_URL,
				params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// On a network failure only a toast is shown and the dialog stays open.
						Toast.makeText(getApplicationContext(),
								getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						String info = "";
						if (response != null) {
							try {
								String result = response.getString("result");
								// Only result "1" counts as success; any other value logs the
								// server's reason and leaves the dialog open, and a missing key
								// lands in the JSONException branch.
								if (result.equals("1")) {
									info = "刪除成功";
									try {
										Dao<AlbumPicture, String> dao=DBHelper.getInstance(DialogSavePicActivity.this.getApplicationContext()).getAlbumPictureDao(); 
										dao.executeRaw("delete from t_m_albumpicture where photoId=?",currentPhotoId);
										
										Toast.makeText(
												getApplicationContext(), info,
												Toast.LENGTH_SHORT).show();
									} catch (SQLException e) {
										e.printStackTrace();
									}
									// These run even when the local delete threw SQLException,
									// because they sit outside that inner try; RESULT_OK lets the
									// caller react to the deletion.
									setResult(RESULT_OK);	
									finish();
								} else {
									info = response.getString("reason");
									SeuLogUtil.error(getApplicationContext().getClass()
											.getName(), info);
								}

							} catch (JSONException e1) {
								info = "解析json数据失败";
								SeuLogUtil.error(getApplicationContext().getClass()
										.getName(), info);
							}
						}
						// The superclass handler is called after every outcome, including a null
						// response.
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
}
