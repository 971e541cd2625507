/*
 * Adapts a list of folders to one single-line text row each, with the row's position as its id.
 * The last folder is treated as current: it gets no separator and the checked colour, while every
 * earlier one ends with a '>' and the plain colour.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Folder;

import java.util.List;

/**
 * Folder path for a HorizontalListView: "name >" per folder, the last (current) one highlighted.
 */
public class HorizontalListViewFolderAdapter extends BaseAdapter {

	private Context context;
	private List<Folder> folders;

	public HorizontalListViewFolderAdapter(Context context, List<Folder> folders) {
		this.context = context;
		this.folders = folders;
	}

	@Override
	public int getCount() {
		// The list is held by reference and read live, so changes to it show after
		// notifyDataSetChanged.
		return folders.size();
	}

	@Override
	public Object getItem(int position) {
		return folders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled TextView is reused, so every property below is set on each call, not only on
		// creation.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		// 8 dp in pixels; e.g. density 2 gives 16. The right side gets no padding because the
		// separator text already spaces the rows.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, 0, pad);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setSingleLine(true);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		boolean current = position == folders.size() - 1;
		view.setText(folders.get(position).getName() + (current ? "" : "  >"));
		view.setTextColor(context.getResources().getColor(current ? R.color.view_tab_text_checked : R.color.view_tab_text));
		return view;
	}
}
