/*
 * Fills an inflated file-message row from a Chat. The name comes from the document or its file,
 * the format from the file or the name's extension, and the FileUtil type of that format picks the
 * square's colour. The progress bar is tagged with the chat id and shown only while
 * SettingManager.FILE_PROCESS holds a value for that id.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SettingManager;

/**
 * Chat bubble for a file message: the extension on a square coloured by the kind of file, the
 * name and size, and a progress bar tagged with the chat id that the chat screen finds to show
 * an upload or download.
 */
public class ItemDialogFileLayout extends LinearLayout {

	private TextView typeView;
	private TextView nameView;
	private TextView sizeView;
	private ProgressBar progressBar;

	public ItemDialogFileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_item_dialog_file, this, true);
		typeView = (TextView) findViewById(R.id.view_item_file_type);
		nameView = (TextView) findViewById(R.id.view_item_file_name);
		sizeView = (TextView) findViewById(R.id.view_item_file_size);
		progressBar = (ProgressBar) findViewById(R.id.view_item_file_progress);
	}

	public void setChatData(Chat chat) {
		ChatDocument document = chat.getChatDocument();
		ChatFile file = document == null ? null : document.getFile();
		// The document's name wins over the file's. With neither, the name is empty, which also
		// makes the format fallback empty.
		String name = document != null && document.getName() != null ? document.getName()
				: file != null && file.getName() != null ? file.getName() : "";
		// Without a stated format, the text after the last dot is used; e.g. 'report.v2.pdf' gives
		// 'pdf', and a name with no dot gives an empty format.
		String format = file != null && file.getFormat() != null ? file.getFormat()
				: name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
		nameView.setText(name);
		// With no file, the size text is empty.
		sizeView.setText(file == null ? "" : FileUtil.changeBtoKb(file.getSize()));
		typeView.setText(format.toUpperCase());
		// A new rounded drawable is made on each bind to hold the colour; its corners are 4 dp,
		// e.g. 8 px at density 2.
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(getResources().getColor(typeColor(FileUtil.fileTypeByPostFix(format))));
		bg.setCornerRadius(4 * getResources().getDisplayMetrics().density);
		typeView.setBackgroundDrawable(bg);
		// A file still on its way shows how far it is.
		progressBar.setTag(chat.getId());
		Integer progress = SettingManager.FILE_PROCESS.get(chat.getId());
		progressBar.setVisibility(progress != null ? View.VISIBLE : View.GONE);
		// A hidden bar is reset to 0, so a reused row shows no stale progress.
		progressBar.setProgress(progress != null ? progress : 0);
	}

	/**
	 * Maps a FileUtil type constant to a colour resource; an unknown or null type gets the
	 * other-files colour.
	 */
	private static int typeColor(String type) {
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
}
