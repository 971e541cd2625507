/*
 * Grid adapter that shows the upload screen's photo list as square thumbnails, sized so four fit
 * across the screen width minus 64dp. It shares the activity's list, so edits there appear after
 * notifyDataSetChanged. The add marker is drawn from a drawable resource, while photos load by web
 * URL or local file path through Universal Image Loader with the options passed in.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

@SuppressLint("InflateParams") public class DialogClusterAlbumUploadAdapter extends BaseAdapter {

	private DisplayImageOptions options;
	private LayoutInflater inflater;
	private int cellWidth;
	private List<PublishArticleCreatePhoto> dataList;
	
	public DialogClusterAlbumUploadAdapter(Context mCtx,List<PublishArticleCreatePhoto>urls,DisplayImageOptions options) {
		this.options = options;
		this.inflater = LayoutInflater.from(mCtx);
		this.dataList = urls;
		DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
		int x = UICommonUtil.dp2px(mCtx, 64);
		// Example: on a 1080 px wide screen with x at 192 px, each cell is (1080 - 192) / 4 = 222
		// px.
		this.cellWidth = (int) ((dm.widthPixels - x) / 4);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return dataList.get(position).getId();
	}
	@Override
	public View getView(int position, View covertView, ViewGroup arg2) {
		PublishArticleCreatePhoto item = (PublishArticleCreatePhoto) getItem(position);
		View view = covertView;
		AppItemHolder holder;
		// The holder is created with the new view and stored as its tag at the end of getView, so
		// recycled views reuse the same ImageView.
		if (view == null) {
			holder = new AppItemHolder();
			view = inflater.inflate(R.layout.item_dialog_group_album_upload, null);
			holder.imageView = (ImageView) view.findViewById(R.id.item_dialog_group_album_upload_img);
		} else {
			holder = (AppItemHolder) view.getTag();
		}
		
		// The last entry with the add_photo id is loaded as a drawable resource. All other
		// entries load by URL or as a local file.
		if(position == getCount()-1&&dataList.get(position).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))){
			ImageLoader.getInstance().displayImage("drawable://"+item.getThumbUrl(), holder.imageView,options);
		}else{
			// Any thumb URL that is not http or https is taken as a local file path.
			if(item.getThumbUrl().startsWith("http://")||item.getThumbUrl().startsWith("https://")){
				ImageLoader.getInstance().displayImage(item.getThumbUrl(), holder.imageView,options);
			}else{
				ImageLoader.getInstance().displayImage("file://"+item.getThumbUrl(), holder.imageView,options);

			}
		}

		// Both sides are set to cellWidth on every bind, which keeps each cell square.
		ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
		params.height = cellWidth;
		params.width = cellWidth;
		holder.imageView.setLayoutParams(params);
		view.setTag(holder);
		return view;
	}
	
	class AppItemHolder {
		public ImageView imageView;
	}
	/**
	 * Replaces the list reference. The grid shows the new list only after notifyDataSetChanged.
	 */
	public void setDataList(List<PublishArticleCreatePhoto> dataList) {
		this.dataList = dataList;
	}

	
	
}
