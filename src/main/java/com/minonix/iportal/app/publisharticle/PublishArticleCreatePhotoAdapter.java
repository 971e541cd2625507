/*
 * Binds PublishArticleCreatePhoto items to square image cells four to a row. Each thumbnail goes
 * to the universal image loader with a scheme picked from its thumbUrl. The plus cell is
 * recognised only as the last item whose thumbUrl is the add_photo resource id.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.util.List;

/**
 * 文章图片网格：网络图片、本地图片，最后一格为加号（thumbUrl 为其资源 id）。
 */
public class PublishArticleCreatePhotoAdapter extends BaseAdapter {

	private List<PublishArticleCreatePhoto> dataList;
	private DisplayImageOptions options;
	private LayoutInflater inflater;
	/**
	 * Worked out once in the constructor. For example, on a screen 1080 pixels wide, if dp2px
	 * returns 96 for the 32 dp margin, each cell is (1080 - 96) / 4 = 246 pixels.
	 */
	private int cellWidth;

	public PublishArticleCreatePhotoAdapter(Context ctx, List<PublishArticleCreatePhoto> dataList,
			DisplayImageOptions options) {
		this.dataList = dataList;
		this.options = options;
		this.inflater = LayoutInflater.from(ctx);
		// 每行 4 格，减去页面两侧留白
		cellWidth = (ctx.getResources().getDisplayMetrics().widthPixels - UICommonUtil.dp2px(ctx, 32)) / 4;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// The square size is set only when a cell is first inflated; recycled cells keep it.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_publish_article_photo, null);
			imageView = (ImageView) convertView.findViewById(R.id.publish_article_photo);
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.width = cellWidth;
			lp.height = cellWidth;
			imageView.setLayoutParams(lp);
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		String thumb = dataList.get(position).getThumbUrl();
		// Both tests must hold. A plus item that is not last, or a last item with any other
		// thumbUrl, falls through to the branches below.
		if (position == getCount() - 1 && String.valueOf(R.drawable.add_photo).equals(thumb)) {
			ImageLoader.getInstance().displayImage("drawable://" + thumb, imageView, options);
		} else if (thumb != null && thumb.startsWith("http")) {
			ImageLoader.getInstance().displayImage(thumb, imageView, options);
		} else {
			ImageLoader.getInstance().displayImage("file://" + thumb, imageView, options);
		}
		return convertView;
	}
}
