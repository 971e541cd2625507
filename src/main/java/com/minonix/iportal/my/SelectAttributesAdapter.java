/*
 * Renders AttributesItem rows for the selection lists, reading the caller's list directly so
 * changes to it appear after notifyDataSetChanged. dataSort picks the row style: 1 and 3 hide the
 * permission icon, while 2 shows an icon chosen by item id, with one image each for "a", "p" and
 * any other id. The check mark shows only for items whose select flag is set.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.R;

import java.util.List;

public class SelectAttributesAdapter extends BaseAdapter {

	private Context ctx;
	private LayoutInflater inflater;
	private List<AttributesItem> list;
	private Toast toast;
	private int dataSort;

	public SelectAttributesAdapter(Context context, List<AttributesItem> list, int dataSort) {
		super();
		this.ctx = context;
		this.list = list;
		inflater = LayoutInflater.from(ctx);
		this.dataSort = dataSort;
	}

	private void showToast(CharSequence charSequence) {
		if (toast == null) {
			toast = Toast.makeText(ctx, charSequence, Toast.LENGTH_SHORT);
		} else {
			toast.setText(charSequence);
		}
		toast.show();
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
		// Row ids are just positions and do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = null;
		ViewHolder holder = null;
		AttributesItem item = (AttributesItem) getItem(position);
		// Recycled rows reuse the ViewHolder kept in the view tag. The tag is set again at the end
		// of every call, so new views carry it from their first bind.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_my_attributes, null);
			holder = new ViewHolder();
			
			holder.nameView = (TextView) view.findViewById(R.id.attribute_name_view);
			holder.selectView = (ImageView) view.findViewById(R.id.attribute_select_view);
			holder.powerView = (ImageView) view.findViewById(R.id.attribute_power_view);

		} else {

			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		// Icon visibility is set on every bind because a recycled view keeps whatever the previous
		// row set.
		if(dataSort == 1){ //属性的类别
			
			holder.powerView.setVisibility(View.GONE);			
		}else if(dataSort == 2){ //属性的权限设置
			
			holder.powerView.setVisibility(View.VISIBLE);
			if("a".equals(item.getId())){
				
				holder.powerView.setImageResource(R.drawable.limit_totally_open);
			}else if("p".equals(item.getId())){

				holder.powerView.setImageResource(R.drawable.limit_totally_close);
			}
			else{
				
				holder.powerView.setImageResource(R.drawable.limit_some_open);
			}
	    }else if(dataSort == 3){ //其他
	    	
	    	holder.powerView.setVisibility(View.GONE);
	    } 
		if(item.isSelect())
			holder.selectView.setVisibility(View.VISIBLE);
		else
			holder.selectView.setVisibility(View.GONE);
		holder.nameView.setText(item.getName());
		view.setTag(holder);
		
		return view;
	}

	private class ViewHolder {

		TextView nameView;
		ImageView selectView;
		ImageView powerView;
	}
}
