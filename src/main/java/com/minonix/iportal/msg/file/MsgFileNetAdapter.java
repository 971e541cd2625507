/*
 * Shows each FileItem of one list either as a thumbnail cell or as a document row, chosen once by
 * isPicFile, and sends taps to selection or to the detail screen depending on the static
 * MsgFileSelectActivity.fromType. For each row, localFile decides whether a copy exists on the
 * device. That choice sets both the image source and the action label, which moves between open,
 * cancel and download through FileDownMngr. A finished download is recorded with FileState under
 * the message id, so the next getView finds it through localFile.
 */
package com.minonix.iportal.msg.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.msg.dialog.DialogFileDetailActivity;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 一个分组里的网盘文件：文档是一行（名称、大小、对方、时间、下载/打开），图片是一格缩略图。
 * 选文件发送时（MsgFileSelectActivity.fromType 为 2）点击勾选，否则点击看文件详情。
 * 下载进度条的 tag 为消息 id，按钮的 tag 为 id + "_fileOpen"，MsgFileNetFragment 以此更新。
 */
public class MsgFileNetAdapter extends BaseAdapter {

	/**
	 * Used for inflating, starting activities, showing toasts and FileState lookups.
	 */
	private Context ctx;
	private List<FileItem> list;
	/**
	 * Fixed for the adapter's life, so a recycled view always comes from the same layout as the
	 * one being bound.
	 */
	private boolean isPicFile;
	private LayoutInflater inflater;
	/**
	 * Shared by all thumbnails: the album background shows while loading and on failure, and
	 * images are cached in memory and on disk.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg)
			.cacheInMemory(true).cacheOnDisk(true).build();

	public MsgFileNetAdapter(Context ctx, List<FileItem> list, boolean isPicFile) {
		this.ctx = ctx;
		// The caller's list is held by reference, so changes the caller makes to it show up after
		// notifyDataSetChanged.
		this.list = list;
		this.isPicFile = isPicFile;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final FileItem item = list.get(position);
		final ChatFile file = item.getChatDocument().getFile();
		final String id = item.getId();
		// Inflates only when there is no view to reuse; everything below is reset on every call so
		// a recycled row keeps nothing of its previous item.
		if (view == null) {
			view = inflater.inflate(isPicFile ? R.layout.item_msg_file_pic : R.layout.item_msg_file, parent, false);
		}
		CheckBox check = (CheckBox) view.findViewById(R.id.msg_file_check);
		// Visibility and checked state are read from the static selection on every bind, so a
		// refresh after toggle is what updates the box.
		check.setVisibility(MsgFileSelectActivity.fromType == 2 ? View.VISIBLE : View.GONE);
		check.setChecked(MsgFileSelectActivity.isSelected(item));
		// A new listener is set on each bind and captures this row's item, so a recycled view
		// never acts on the item it showed before.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MsgFileSelectActivity.fromType == 2) {
					MsgFileSelectActivity.toggle(item);
				} else {
					Intent intent = new Intent(ctx, DialogFileDetailActivity.class);
					intent.putExtra("chatId", id);
					intent.putExtra("doc", item.getChatDocument());
					ctx.startActivity(intent);
				}
			}
		});
		final File local = localFile(item);
		if (isPicFile) {
			String uri = local != null ? "file://" + local.getAbsolutePath() : SeuUtil.analyzeFileUrl(file.getResId(), id);
			ImageLoader.getInstance().displayImage(uri, (ImageView) view.findViewById(R.id.msg_file_pic), options);
			// Thumbnail cells stop here; the name, info, progress and action views exist only in
			// the document layout.
			return view;
		}
		((TextView) view.findViewById(R.id.msg_file_name)).setText(item.getChatDocument().getName());
		((TextView) view.findViewById(R.id.msg_file_info)).setText(item.getFileSize() + "  "
				+ (item.getChatterName() == null ? "" : item.getChatterName()) + "  " + DateUtil.getDateStr(item.getTimeStamp()));
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.msg_file_progress);
		// Lets other code find this bar by message id.
		progress.setTag(id);
		// Sampled once per bind; the click handler asks FileDownMngr again because the state may
		// change before the tap.
		boolean loading = FileDownMngr.getInstance().isDownLoading(id);
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		TextView action = (TextView) view.findViewById(R.id.msg_file_action);
		action.setTag(id + "_fileOpen");
		// A local copy takes priority over a running task, so the label reads open whenever
		// localFile found a file.
		action.setText(local != null ? "打开" : loading ? "取消" : "下载");
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (local != null) {
					open(local);
				} else if (FileDownMngr.getInstance().isDownLoading(id)) {
					FileDownMngr.getInstance().stopTask(id);
				} else {
					download(id, file, item.getChatDocument().getName());
				}
				// Rebinds every row so the label and progress bar reflect the new download state
				// at once.
				notifyDataSetChanged();
			}
		});
		return view;
	}

	/** 已下载的文件或自己发出的本机文件 */
	private File localFile(FileItem item) {
		// A path recorded by a finished download is tried before the ChatFile's own path, and each
		// is used only if the file still exists on disk.
		String saved = FileState.loadFileName(ctx, item.getId());
		if (saved.length() > 0 && new File(saved).exists()) {
			return new File(saved);
		}
		String path = item.getChatDocument().getFile().getPath();
		// Null here makes the row offer download or cancel instead of open.
		return path != null && path.length() > 0 && new File(path).exists() ? new File(path) : null;
	}

	private void download(String id, ChatFile file, String name) {
		// Without a resId there is nothing to fetch, so the user gets a toast and no task is
		// started.
		if (file.getResId() == null || file.getResId().length() == 0) {
			Toast.makeText(ctx, "文件还没有上传完成", Toast.LENGTH_SHORT).show();
			return;
		}
		// The target path is built from the display name and message id under DIALOG_FILE_PATH and
		// passed through reNameFile before use.
		File target = new File(FileState.reNameFile(SettingManager.DIALOG_FILE_PATH + "/" + FileState.safeName(name, id)));
		FileDownMngr.getInstance().downLoadTask(id, SeuUtil.analyzeFileUrl(file.getResId(), id), target,
				new FileDownMngr.TaskHanlder() {
					// Only success is handled: the saved path is stored under taskId, which is the
					// message id, so localFile finds it on the next bind.
					public void onTaskOK(String taskId, String url, File f) {
						FileState state = new FileState();
						state.setMsgId(taskId);
						state.setFileName(f.getAbsolutePath());
						FileState.saveFileState(ctx, state);
					}
				});
	}

	private void open(File local) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(local).toString());
		String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(local), mime == null ? "*/*" : mime);
		// When no installed app handles the type, startActivity throws; the catch turns that into
		// a toast.
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(ctx, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
