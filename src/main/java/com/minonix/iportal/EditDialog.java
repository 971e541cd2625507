/*
 * Click handler for a dialog: every button closes it, and only the positive button also opens
 * AppAddActivity.
 */
package com.minonix.iportal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.minonix.iportal.app.AppAddActivity;

/**
 * 新应用发布提示框的按钮：“查看详情”打开应用中心（AppAddActivity），“取消”关闭提示框。
 */
public class EditDialog implements DialogInterface.OnClickListener {

	private Context context;

	public EditDialog(Context context) {
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(context, AppAddActivity.class);
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
			// the flag is added only then; an Activity context starts it in the current task.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
	}
}
