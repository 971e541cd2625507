/*
 * Shows a file message's type badge, name and size, and runs one button through three states: open
 * a local copy, cancel a running download, or start one. onResume registers the shared download
 * listener and recomputes localFile through findLocalFile, and onPause unregisters it, so progress
 * only reaches this screen while it is visible. FileDownMngr keys the download by chatId. The task
 * handler records the saved path in FileState, and the listener's onSuccess reads that record back
 * so the button turns to open. updateView is the one place that maps localFile and the manager's
 * downloading flag to the button label, progress bar and path text.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.util.Locale;

/**
 * 文件消息的详情：名称、大小；未下载的文件下载到文件目录（记在 FileState 中，键为消息 id），
 * 已下载或自己发出的文件用系统中的应用打开。
 */
public class DialogFileDetailActivity extends BaseActivity {

	/**
	 * Message id. It keys the download task, the progress callbacks and the FileState record
	 * alike.
	 */
	private String chatId;
	private String name;
	private ChatFile file;
	/**
	 * Local copy to open, or null. Only findLocalFile sets it, and it decides the first branch of
	 * both the button and updateView.
	 */
	private File localFile;
	private TextView actionView, pathView;
	private ProgressBar progressBar;

	/**
	 * The manager calls this listener for every download, so each callback first filters on
	 * chatId.
	 */
	private final FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
		public void onProgressChange(String id, int process) {
			if (id.equals(chatId)) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(process);
			}
		}

		public void onSuccess(String id) {
			if (id.equals(chatId)) {
				// 下载记录在监听之后才保存，稍后再查
				actionView.post(new Runnable() {
					public void run() {
						localFile = findLocalFile();
						// RESULT_OK tells the calling screen that the file is now on disk.
						setResult(RESULT_OK);
						updateView();
					}
				});
			}
		}

		public void onFailure(String id) {
			if (id.equals(chatId)) {
				Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
				// Goes through post like onSuccess, so updateView runs from the view's message
				// queue rather than inside the manager's callback.
				actionView.post(new Runnable() {
					public void run() {
						updateView();
					}
				});
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_file_detail);
		initActionBar();
		chatId = getIntent().getStringExtra("chatId");
		ChatDocument doc = (ChatDocument) getIntent().getSerializableExtra("doc");
		// All three are needed later: chatId for the task key, and the file for size, path and
		// resId. Missing any of them closes the screen.
		if (chatId == null || doc == null || doc.getFile() == null) {
			Toast.makeText(getApplicationContext(), "文件信息不完整", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		file = doc.getFile();
		// The display name prefers the document name and falls back to the file object's name. It
		// is also the base of the name the download is saved under.
		name = doc.getName() != null && doc.getName().length() > 0 ? doc.getName() : file.getName();
		int dot = name.lastIndexOf('.');
		// The extension prefers the declared format, else the text after the last dot. For
		// example, "report.final.PDF" with no format gives "PDF", and a format of ".docx" is
		// trimmed to "docx" below. A name without a dot and no format gives an empty extension,
		// which shows the generic label.
		String ext = file.getFormat() != null && file.getFormat().length() > 0 ? file.getFormat()
				: (dot >= 0 ? name.substring(dot + 1) : "");
		if (ext.startsWith(".")) {
			ext = ext.substring(1);
		}
		TextView typeView = (TextView) findViewById(R.id.file_detail_type);
		typeView.setText(ext.length() > 0 ? ext.toUpperCase(Locale.US) : "文件");
		typeView.setBackgroundColor(getResources().getColor(typeColor(FileUtil.fileTypeByPostFix(ext))));
		((TextView) findViewById(R.id.file_detail_name)).setText(name);
		((TextView) findViewById(R.id.file_detail_size)).setText(FileUtil.changeBtoKb(file.getSize()));
		pathView = (TextView) findViewById(R.id.file_detail_path);
		progressBar = (ProgressBar) findViewById(R.id.file_detail_progress);
		actionView = (TextView) findViewById(R.id.file_detail_action);
		// The tap handler tests the same conditions in the same order as updateView, so the label
		// always matches what a tap does.
		actionView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (localFile != null) {
					openFile();
				} else if (FileDownMngr.getInstance().isDownLoading(chatId)) {
					FileDownMngr.getInstance().stopTask(chatId);
					// Refreshes at once so the label goes back to download after cancelling.
					updateView();
				} else {
					download();
				}
			}
		});
	}

	/**
	 * Maps FileUtil's type category to a badge colour. Unknown or null categories get the "other"
	 * colour.
	 */
	private int typeColor(String type) {
		if (FileUtil.OFFICE_FILE_TYPE.equals(type)) {
			return R.color.view_file_office;
		} else if (FileUtil.VEDIO_FILE_TYPE.equals(type)) {
			return R.color.view_file_video;
		} else if (FileUtil.PICTURE_FILE_TYPE.equals(type)) {
			return R.color.view_file_picture;
		} else if (FileUtil.AUDIO_FILE_TYPE.equals(type)) {
			return R.color.view_file_audio;
		}
		return R.color.view_file_other;
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("文件详情", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	protected void onResume() {
		super.onResume();
		FileDownMngr.getInstance().addListenner(progressChange);
		localFile = findLocalFile();
		updateView();
	}

	@Override
	protected void onPause() {
		FileDownMngr.getInstance().removeListenner(progressChange);
		super.onPause();
	}

	/** 已下载的文件，或自己发出的本机文件；都没有时为 null */
	private File findLocalFile() {
		// A recorded download wins over the sender's own path. A record whose file has been
		// deleted is skipped, so the user can download again.
		String saved = FileState.loadFileName(this, chatId);
		if (saved.length() > 0 && new File(saved).exists()) {
			return new File(saved);
		}
		if (file.getPath() != null && file.getPath().length() > 0 && new File(file.getPath()).exists()) {
			return new File(file.getPath());
		}
		return null;
	}

	private void updateView() {
		// Nothing to update while the views have not been looked up.
		if (actionView == null) {
			return;
		}
		if (localFile != null) {
			actionView.setText("打开");
			progressBar.setVisibility(View.GONE);
			pathView.setText("已保存在：" + localFile.getAbsolutePath());
		} else if (FileDownMngr.getInstance().isDownLoading(chatId)) {
			actionView.setText("取消下载");
			progressBar.setVisibility(View.VISIBLE);
			pathView.setText("正在下载...");
		} else {
			actionView.setText("下载");
			progressBar.setVisibility(View.GONE);
			pathView.setText("");
		}
	}

	private void download() {
		String resId = file.getResId();
		// Without a server resource id there is nothing to fetch. The toast tells the user the
		// upload is not finished yet.
		if (resId == null || resId.length() == 0) {
			Toast.makeText(getApplicationContext(), "文件还没有上传完成", Toast.LENGTH_SHORT).show();
			return;
		}
		// The saved name comes from FileState.safeName over the display name and chatId, passed
		// through FileState.reNameFile, inside the dialog file directory.
		File target = new File(FileState.reNameFile(SettingManager.DIALOG_FILE_PATH + "/" + FileState.safeName(name, chatId)));
		FileDownMngr.getInstance().downLoadTask(chatId, SeuUtil.analyzeFileUrl(resId, chatId), target,
				new FileDownMngr.TaskHanlder() {
					public void onTaskOK(String id, String url, File f) {
						// Persists message id to absolute path, so findLocalFile finds the copy on
						// later visits even after this screen has closed.
						FileState state = new FileState();
						state.setMsgId(id);
						state.setFileName(f.getAbsolutePath());
						FileState.saveFileState(getApplicationContext(), state);
					}
				});
		// Resets the bar so a restarted download does not show the old percentage before the first
		// progress callback.
		progressBar.setProgress(0);
		updateView();
	}

	private void openFile() {
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(localFile).toString());
		String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(localFile), mime == null ? "*/*" : mime);
		try {
			startActivity(intent);
		} catch (Exception e) {
			// startActivity throws when no app handles the intent, and that case is reported with
			// a toast instead.
			Toast.makeText(getApplicationContext(), "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
