/*
 * Adapts the fragment's list of FileSortItem groups to an ExpandableListView. Each group row shows
 * the group name and an arrow for its expanded state. Each group has exactly one child row, which
 * holds a nested grid or list bound to a new MsgFileNetAdapter over all of that group's files. The
 * isPicFile flag decides which of the two nested views is shown.
 */
package com.minonix.iportal.msg.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileSortItem;
import com.minonix.iportal.view.xlistview.SimpleScrollGridView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;

public class MsgFileNetSortAdapter extends BaseExpandableListAdapter{
    private Context mContext;
    private LayoutInflater inflater;
    private ArrayList<FileSortItem> fileSortList;
    private String sortName;
    private boolean isPicFile;
	
	/**
	 * Keeps the caller's list by reference, so changes made there show up after
	 * notifyDataSetChanged.
	 */
	public MsgFileNetSortAdapter(Context c,ArrayList<FileSortItem> fileSortList,boolean isPicFile){
		mContext=c;
		this.fileSortList=fileSortList;
		inflater= LayoutInflater.from(mContext);  
		this.isPicFile = isPicFile;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the group's whole file list, matching the single child row that displays all of
		// the group's files.
		return fileSortList.get(groupPosition).getFileList();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHode childViewHolde;
		// Inflates the row and caches both nested views in a tag holder. Recycled rows reuse the
		// holder instead of calling findViewById again.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_msgfile_view, null);
			childViewHolde=new ChildViewHode();
			childViewHolde.wordFileListView=(SimpleScrollListView) convertView.findViewById(R.id.wordfile_listview);
			childViewHolde.picFileGridview=(SimpleScrollGridView) convertView.findViewById(R.id.picfile_gridview);
			convertView.setTag(childViewHolde);
		}else{
			childViewHolde=(ChildViewHode) convertView.getTag();
		}
		// The grid and the list live in the same layout, so one is hidden while the other is
		// shown.
		if(isPicFile){		
			childViewHolde.picFileGridview.setVisibility(View.VISIBLE);
			childViewHolde.wordFileListView.setVisibility(View.GONE);			
			// A fresh nested adapter is set each time the child row is bound, so the nested view
			// always reflects the group's current file list.
			childViewHolde.picFileGridview.setAdapter(new MsgFileNetAdapter(mContext, fileSortList.get(groupPosition).getFileList(),isPicFile));
			
		}else{
			childViewHolde.picFileGridview.setVisibility(View.GONE);
			childViewHolde.wordFileListView.setVisibility(View.VISIBLE);
			
			childViewHolde.wordFileListView.setAdapter(new MsgFileNetAdapter(mContext, fileSortList.get(groupPosition).getFileList(),isPicFile));
			
			
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group, because all of the group's files are shown by the nested
		// view inside that single child.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return fileSortList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return fileSortList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolde groupViewHolde;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_msgfile_sort, null);
			groupViewHolde=new GroupViewHolde();
			groupViewHolde.sortNameView=(TextView) convertView.findViewById(R.id.sortname_view);
			groupViewHolde.groupArrowView=(ImageView) convertView.findViewById(R.id.group_arrow);
			convertView.setTag(groupViewHolde);
		}else{
			groupViewHolde=(GroupViewHolde) convertView.getTag();
		}
      // The arrow points right when the group is collapsed and down when it is expanded, and it is
      // updated on every bind.
      if(isExpanded==false){
    	  groupViewHolde.groupArrowView.setBackgroundResource(R.drawable.group_right);
      }else{
    	  groupViewHolde.groupArrowView.setBackgroundResource(R.drawable.group_down);
      }
    
      groupViewHolde.sortNameView.setText(fileSortList.get(groupPosition).getSortName());
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are just positions, and groups are removed and rebuilt on reload, so they are not
		// stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
	
	class GroupViewHolde{
		TextView sortNameView;
		ImageView groupArrowView;
	}
	
	class ChildViewHode{
		SimpleScrollListView wordFileListView;
		SimpleScrollGridView picFileGridview;
	}

}
