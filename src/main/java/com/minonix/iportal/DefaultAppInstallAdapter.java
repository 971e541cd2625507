/*
 * Lists the apps installed by default after login, one row each with a round network icon, a name,
 * a state animation and a failure text. getView picks the state drawable from each CacheApp's
 * installState and state. It tags the rows' views so that they can later be found and updated
 * without rebuilding the list.
 */
package com.minonix.iportal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.view.GifMovieView;

import java.util.List;

/**
 * 登录后默认安装的应用及各自的安装进度。DefaultAppInstallActivity 按标签找到行内控件更新状态：
 * 状态图标以应用对象为标签，失败提示以“名称+id”为标签。
 */
public class DefaultAppInstallAdapter extends BaseAdapter {

	private List<CacheApp> data;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public DefaultAppInstallAdapter(Context ctx, List<CacheApp> data) {
		this.data = data;
		this.inflater = LayoutInflater.from(ctx);
		// Loading and failure both show the same placeholder background, and icons are cached in
		// memory and on disk, so redrawing rows does not refetch them.
		this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg).cacheInMemory(true).cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled without a holder, so every child is looked up again and every field,
		// tag and visibility is reset on each bind; a reused row never keeps the previous app's
		// state.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_default_app_install, parent, false);
		}
		CacheApp app = data.get(position);
		ImageUtil.showNetWorkRoundImage(app.getIconUrl(),
				(ImageView) convertView.findViewById(R.id.default_app_icon), options);
		((TextView) convertView.findViewById(R.id.default_app_name)).setText(app.getName());
		GifMovieView stateView = (GifMovieView) convertView.findViewById(R.id.default_app_state);
		stateView.setTag(app);
		// installState：1 安装中，2 完成，3 失败；无需下载的应用只置 state 为 1
		if (app.getInstallState() == 3) {
			stateView.setMovieResource(R.drawable.native_app_state_failed);
		} else if (app.getInstallState() == 2 || app.getState() == 1) {
			stateView.setMovieResource(R.drawable.native_app_state_installed);
		} else if (app.getInstallState() == 1) {
			stateView.setMovieResource(R.drawable.native_app_state_loading);
		} else {
			stateView.setMovieResource(R.drawable.icon_blank);
		}
		TextView errorView = (TextView) convertView.findViewById(R.id.default_app_error);
		// The tag is the name followed directly by the id with no separator, e.g. name "Mail" with
		// id 12 gives "Mail12"; a lookup must build exactly the same string.
		errorView.setTag(app.getName() + app.getId());
		errorView.setVisibility(app.getInstallState() == 3 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
