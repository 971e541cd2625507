/*
 * Edit screen for creating a new article or changing an existing one, with a title, a body and a
 * grid of up to eight images. An Article extra switches it to edit mode, which then loads the
 * saved title, body and image URLs from the server. "完成" checks the text and opens a save menu,
 * and the state chosen there drives uploadArticleToServer. That upload sends remote http image
 * URLs as a JSON array and local images zipped into one temp file, to the create or the update
 * URL. isClicking blocks a second upload while one is running, and tvHasChange decides whether
 * leaving asks for confirmation.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章编辑页面
 */
public class PublishArticleCreateActivity extends BaseActivity {
	public static String COLUMNID = "columnId";

	/**
	 * Grid and adapter both work on dataList, so every change to the list must be followed by
	 * adapter.notifyDataSetChanged().
	 */
	private GridView articleCreatePhoto;
	private PublishArticleCreatePhotoAdapter adapter;

	/**
	 * Shows app_icon_bg while loading and on failure, and caches in memory and on disk; built once
	 * in onCreate and given to the adapter.
	 */
	private DisplayImageOptions options;
	private EditText articleTitle, articleContent;

	private ProgressDialog progressDialog;
	/**
	 * Stays 0 when the activity starts without extras; sent as "siteId" on both requests.
	 */
	private long siteId = 0;
	/**
	 * Images in grid order plus the add-button entry, which is appended by initPlus and marked by
	 * a thumbUrl equal to the string form of R.drawable.add_photo and no real URL.
	 */
	private List<PublishArticleCreatePhoto> dataList = new ArrayList<PublishArticleCreatePhoto>();
	/**
	 * Passed to the save menu and sent as "folderId".
	 */
	private Folder currentFolder;

	/**
	 * Replaced by the save menu's result; sent as "type" and chooses the success message for new
	 * articles.
	 */
	private int state = SettingManager.STATE_SAVE;// 文章状态
	/**
	 * Set only when the Article extra is present, so it is non-null exactly when isEdit is true.
	 */
	private FolderArticle article;
	private boolean isEdit = false;

	/**
	 * Body as loaded from the server after line-ending conversion; the text watcher compares edits
	 * against it.
	 */
	private String content;

	private boolean tvHasChange = false; // 标识文章页面是否变化

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_publish_article_create);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).displayer(new SimpleBitmapDisplayer()).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras the screen stays in new-article mode with siteId 0 and no folder.
		if (bundle != null) {
			siteId = bundle.getLong(PublishArticleActivity.SITEID);
			currentFolder = (Folder) bundle.getSerializable(PublishArticleActivity.FOLDER);
			if (bundle.getSerializable(PublishArticleActivity.Article) == null) {
				isEdit = false;
			} else {
				isEdit = true;
				article = (FolderArticle) bundle.getSerializable(PublishArticleActivity.Article);
			}

		}

		// Must run after isEdit is known, because the bar's title text depends on it.
		initActionBar();

		articleTitle = (EditText) findViewById(R.id.article_title);
		// Only the title comes from the passed article; the body arrives later from
		// getArticleContentByArticleId.
		if (isEdit)
			articleTitle.setText(article.getTitle());
		articleContent = (EditText) findViewById(R.id.article_content);

		// Both fields share one watcher, so tvHasChange reflects whichever field changed last.
		articleTitle.addTextChangedListener(textWatcher);
		articleContent.addTextChangedListener(textWatcher);

		articleCreatePhoto = (GridView) findViewById(R.id.article_create_photo);
		// Adds the add button before the adapter is created, so the grid starts with that single
		// cell.
		initPlus();
		adapter = new PublishArticleCreatePhotoAdapter(this, dataList, options);
		articleCreatePhoto.setAdapter(adapter);

		// Long press on any cell but the last asks to remove that image; returning true consumes
		// the event.
		articleCreatePhoto.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				if (position != dataList.size() - 1) {
					AlertDialog dialog = new AlertDialog.Builder(PublishArticleCreateActivity.this).create();
					dialog.setTitle("提示");
					dialog.setMessage("您确定要移除该图片吗？");
					// Both buttons share one listener, which decides by the button value passed to
					// onClick.
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(position));
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterfaceOnClickListener(position));
					dialog.show();
				}

				return true;
			}
		});

		articleCreatePhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only the last cell opens the picker; the loop rebuilds the current selection
				// without the add button so the picker can show it preselected.
				if (position == dataList.size() - 1) {
					ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
					for (PublishArticleCreatePhoto pc : dataList) {
						// 跳过添加按钮
						if (!pc.getThumbUrl().equals(String.valueOf(R.drawable.add_photo))) {
							ImageFile file = new ImageFile(pc.getOriUrl());
							file.setThumbPath(pc.getThumbUrl());
							selectImages.add(file);
						}
					}

					// 启动相册
					Intent intent = new Intent(PublishArticleCreateActivity.this, SelectArticlePicWindow.class);
					int limitCount = 8; // 文章最多包含8张图片
					intent.putExtra("limitCount", limitCount);
					intent.putExtra("selectImages", selectImages);
					// Request code 1000 is matched in onActivityResult to rebuild the grid.
					startActivityForResult(intent, 1000);
				}
			}
		});

		// The content request runs after the grid and watchers exist, since its callback fills
		// both.
		if (isEdit) {
			getArticleContentByArticleId();
		}
	}

	private void initActionBar() {
		// 设置actionBar
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(isEdit ? "修改文章" : "新建文章", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("完成", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		SeuActionBarView barView = new SeuActionBarView(this, null);

		barView.init(builder);

		CommonActionBar.getInstance().setActionBar(this, barView,
				this.getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/**
	 * Hides the keyboard and, if checkIsNull passes, opens the save menu under request code 5001;
	 * the state it returns starts the upload.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			if (checkIsNull()) {
				Intent intent = new Intent(PublishArticleCreateActivity.this, SaveArticleMenuWindow.class);
				intent.putExtra(PublishArticleActivity.FOLDER, currentFolder);
				startActivityForResult(intent, 5001);
			}
		}
	};

	/**
	 * While true, the first back press only hides the keyboard if the window's softInputMode is 0;
	 * once false it stays false, so every later press goes to startMainActivity.
	 */
	private boolean isOpen = true;
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isOpen) {
				isOpen = getWindow().getAttributes().softInputMode == 0;
			}
			if (isOpen) {
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				startMainActivity();
			}
		}
	};

	/**
	 * Closes this screen, asking first when tvHasChange is set; "取消" just dismisses the dialog.
	 */
	private void startMainActivity() {
		if (tvHasChange) {
			AlertDialog dialog = new AlertDialog.Builder(PublishArticleCreateActivity.this).create();
			dialog.setTitle("提示");
			dialog.setMessage("文章尚未保存，是否退出？");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			finish();
		}
	}

	/**
	 * 判断标题和内容是否有效
	 * 
	 * @return 有效返回true
	 */
	private boolean checkIsNull() {
		// The empty checks use the raw text and the length check uses trimmed text, so a title of
		// only spaces passes all three checks.
		if (TextUtils.isEmpty(articleTitle.getText())) {
			Toast.makeText(getApplicationContext(), "请输入标题", Toast.LENGTH_SHORT).show();
			articleTitle.requestFocus();
		} else if (TextUtils.isEmpty(articleContent.getText())) {
			Toast.makeText(getApplicationContext(), "请输入内容", Toast.LENGTH_SHORT).show();
			articleContent.requestFocus();
		} else if (articleTitle.getText().toString().trim().length() > 50) {
			Toast.makeText(getApplicationContext(), "输入标题内容过长", Toast.LENGTH_SHORT).show();
			articleTitle.requestFocus();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 处理选中的图片和保存方式的返回结果
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Cancelled results are ignored, so the grid and state stay as they were.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				if (intent != null) {
					@SuppressWarnings("unchecked")
					ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>) intent.getExtras().get("selectImages");
					// A non-empty list replaces the grid: clear, re-add the button, then insert
					// each image just before the last entry.
					if (selectImages != null && selectImages.size() > 0) {
						dataList.clear();
						initPlus();
						for (ImageFile file : selectImages) {
							PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
							pacp.setThumbUrl(file.getThumbPath());
							pacp.setRealUrl(file.getThumbPath());
							pacp.setOriUrl(file.getPath());
							dataList.add(dataList.size() - 1, pacp);
							// Trace: after eight inserts the list holds 8 images plus the button,
							// size 9 > 8, so the last entry, the button, is removed.
							if (dataList.size() > 8) {
								dataList.remove(dataList.size() - 1);// 只保留数量范围内的
							}
						}
					} else {
						// Without a list, one image is taken from the extras; its thumbnail path
						// is also used as the real URL that the upload reads.
						String thumbUrl = intent.getStringExtra("thumbUrl");
						intent.getStringExtra("realUrl");
						String oriUrl = intent.getStringExtra("oriUrl");
						PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
						pacp.setThumbUrl(thumbUrl);
						pacp.setRealUrl(thumbUrl);
						pacp.setOriUrl(oriUrl);
						dataList.add(dataList.size() - 1, pacp);
						if (dataList.size() > 8) {
							dataList.remove(dataList.size() - 1);// 只保留数量范围内的
						}
					}
					adapter.notifyDataSetChanged();
				}
			} else if (requestCode == 5001) {
				// isClicking is set before the upload and cleared in its callbacks or when the zip
				// cannot be created.
				if (isClicking) {
					return;//防止并发
				}
				isClicking = true;
				// Defaults to STATE_SAVE when the menu returns no state.
				state = intent.getIntExtra("state", SettingManager.STATE_SAVE);
				uploadArticleToServer();
			}
		}
	}

	/**
	 * Appends a button entry with no real URL, so the upload loop skips it as empty.
	 */
	private void initPlus() {
		if (dataList != null) {
			PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
			btp.setThumbUrl(String.valueOf(R.drawable.add_photo));
			dataList.add(btp);
		}
	}

	/**
	 * Captures the grid position of the long-pressed image for the removal dialog.
	 */
	private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
		int position;

		public DialogInterfaceOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// -1 is DialogInterface.BUTTON_POSITIVE; only "确定" removes the image.
			if (which == -1) {
				dataList.remove(position);
				adapter.notifyDataSetChanged();
			} else {
				dialog.dismiss();
			}
		}

	}

	/**
	 * In edit mode a change counts only if the text differs from both the original title and the
	 * loaded body; for a new article any non-empty text counts. Example: type a body, then clear
	 * the title, and the flag becomes false.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			if (isEdit) {
				if (!s.toString().equals(article.getTitle()) && !s.toString().equals(content)) {
					tvHasChange = true;
				} else {
					tvHasChange = false;
				}
			} else {
				if (!s.toString().equals("")) {
					tvHasChange = true;
				} else {
					tvHasChange = false;
				}
			}
		}
	};

	/**
	 * Shared between onActivityResult and the upload callbacks; cleared on cancel, failure,
	 * success and an early return.
	 */
	private boolean isClicking = false;//防止重复点击

	/**
	 * 上传文章到服务器
	 */
	private void uploadArticleToServer() {
		RequestParams params = new RequestParams();
		params.setAutoCloseInputStreams(true);
		JSONArray imageUrls = new JSONArray();
		int i = 0;
		boolean hasFile = false; // 标识是否存在文件
		// Fixed path, so each upload overwrites the previous zip.
		String path = "/sdcard/com.minonix.iportal/download/tempZipFile.zip";
		File zipFile = new File(path);
		File dir = zipFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// If the stream cannot be opened, out stays null, which only stops the upload when a local
		// image is present.
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		// i counts every image with a real URL, remote or local, so the entries are named by grid
		// order. Example: one remote image then one local image gives article2.jpg inside the zip.
		for (PublishArticleCreatePhoto item : dataList) {
			if (TextUtils.isEmpty(item.getRealUrl()))
				continue;
			if (item.getRealUrl().startsWith("http://")) {
				imageUrls.put(item.getRealUrl());
			} else {
				// Without the zip a local image cannot be sent, so the upload stops here.
				if (out == null) {
					isClicking = false;
					Toast.makeText(getApplicationContext(), "创建压缩文件失败", Toast.LENGTH_SHORT).show();
					return;
				}
				hasFile = true;
				File file = new File(item.getRealUrl());
				ZipUtil.zipFiles(file, out, "", "article" + (i + 1) + ".jpg");
			}

			i++;
		}
		// The zip must be closed before it is reopened for reading below.
		try {
			if (out != null)
				out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// The zip is attached only when a local image went into it; if it cannot be opened, the
		// trace is printed and the request goes on without it.
		if (hasFile) {
			try {
				FileInputStream inputStream = new FileInputStream(zipFile);
				params.put(zipFile.getAbsolutePath(), inputStream, "article" + (i + 1) + ".jpg", "zipFile",
						"application/zip");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		params.put("imageUrls", imageUrls.toString());
		params.put("siteId", siteId + "");
		params.put("folderId", currentFolder.getId() + "");
		params.put("title", articleTitle.getText().toString());
		params.put("content", articleContent.getText().toString());
		params.put("type", state + "");
		String url = Urls.CreateArticle_URL;
		// Edit mode posts to the update URL and adds articleId; all other fields are the same as
		// for a create.
		if (isEdit) {
			url = Urls.UpdateArticle_URL;
			params.put("articleId", article.getId() + "");
		}
		RequestHandle handler = SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onCancel() {
				// Clearing the flag lets "完成" start a new upload after a cancel.
				isClicking = false;
				super.onCancel();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// On failure the screen stays open with the text intact so the user can retry.
				isClicking = false;
				progressDialog.dismiss();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				isClicking = false;
				String info = "";
				if (response != null) {
					try {
						// Only result "1" counts as success. In edit mode the server's data is
						// copied into the local article and saved with the DAO.
						if (response.getString("result").equals("1")) {
							if (isEdit) {
								info = "修改文章成功";
								JSONObject data = response.getJSONObject("data");
								article.setId(Long.parseLong(data.getString("id")));
								article.setArticleUrl(data.getString("articleUrl"));
								article.setTitle(data.getString("title").trim());
								article.setCreateTimestamp(Long.parseLong(data.getString("createTimestamp")));
								// Uses folder id 0 when no folder was passed.
								article.setFolderId(currentFolder == null ? 0 : currentFolder.getId());
								article.setState(data.getInt("state"));
								article.setStatus(data.getString("status"));
								article.setCreateTime(DateUtil.convertLongToDateString(article.getCreateTimestamp()));
								article.setClientArticle(data.getString("isClientCreate").equals("1") ? true : false);
								DBHelper.getInstance(PublishArticleCreateActivity.this).getFolderArticleDao().update(article);
								
							} else {
								// info stays empty when state is neither save nor publish, so the
								// toast shows empty text.
								if (state == SettingManager.STATE_SAVE)
									info = "保存文章成功";
								else if (state == SettingManager.STATE_PUBLISH)
									info = "发布文章成功";
							}
							Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
						} else {
							// A server refusal shows its reason and returns early, keeping the
							// page open.
							info = response.getString("reason");
							SeuLogUtil.error(PublishArticleCreateActivity.this.TAG, info);
							Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
							if (!isFinishing())
								progressDialog.dismiss();
							super.onSuccess(statusCode, headers, response);
							return;
						}
					} catch (JSONException e) {
						// On JSON or SQL errors the message is only logged, not shown, and the
						// code below still closes the page.
						info = "解析json数据失败";
						SeuLogUtil.error(PublishArticleCreateActivity.this.TAG, info, e);
					} catch (SQLException e) {
						info = "更新数据失败";
						SeuLogUtil.error(PublishArticleCreateActivity.this.TAG, info, e);
					}
				}
				// The dialog is dismissed only while the activity is still alive; the page then
				// closes with RESULT_OK unless the server reported a non-success result.
				if (!isFinishing())
					progressDialog.dismiss();
				super.onSuccess(statusCode, headers, response);
				exitActivity();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});

		progressDialog = CommonProgressDialog.createCommonProgressDialog(PublishArticleCreateActivity.this, null, "",
				handler);
	}

	/**
	 * Sets RESULT_OK before finish() so the result reaches the caller.
	 */
	private void exitActivity() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Shows a plain progress dialog and posts siteId and articleId to fetch the saved body and
	 * image URLs.
	 */
	private void getArticleContentByArticleId() {
		RequestParams params = new RequestParams();
		progressDialog = ProgressDialog.show(this, "", "");
		params.put("siteId", siteId + "");
		params.put("articleId", article.getId());

		SeuHttpClient.getClient().post(Urls.GetArticleById_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				String info = "";
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {

							JSONObject resultData = response.getJSONObject("data");
							articleTitle.setText(resultData.getString("title"));

							// content is set before articleContent.setText, so the watcher sees
							// the loaded body as unchanged and leaves tvHasChange false.
							content = resultData.getString("content");
							content = content.replaceAll("\n", "\r\n");
							articleContent.setText(content);

							JSONArray images = resultData.getJSONArray("images");
							for (int i = 0; i < images.length(); i++) {
								PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
								// Server images become both thumb and real URL; as http URLs they
								// are sent back in imageUrls rather than zipped.
								pacp.setThumbUrl((String) (images.get(i)));
								pacp.setRealUrl((String) (images.get(i)));
								dataList.add(dataList.size() - 1, pacp);
								adapter.notifyDataSetChanged();
							}

							if (info != null && !info.equals("")) {
								Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
							}
						} else {
							info = response.getString("reason");
							SeuLogUtil.error(NewsSiteSelectActivity.class.getName(), info);
						}
					} catch (JSONException e) {
						info = "解析json数据失败";
						SeuLogUtil.error(NewsSiteSelectActivity.class.getName(), info);
					}

					// The dialog is dismissed only when a response object arrived.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	@Override
	protected void onPause() {
		// Pauses ImageLoader's work while the screen is hidden; onResume restarts it.
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();
	}

}
