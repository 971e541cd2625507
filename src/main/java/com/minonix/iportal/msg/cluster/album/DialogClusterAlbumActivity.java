/*
 * Shows the photos of one group album in a grid, backed by local AlbumPicture rows. On creation
 * the album's photos are fetched from the server and replace the local copies. Rows with state 0
 * are finished photos shown in the grid, and any other state counts as still uploading and feeds
 * the tip at the top. localQueryPhotos is the single place that rebuilds the grid and the tip. It
 * runs after the network reply, on resume, after any returning activity, and on upload-success or
 * upload-failure bus events.
 */
package com.minonix.iportal.msg.cluster.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个群相册的照片（本地 AlbumPicture，打开时从 GROUP_QUERY_ALBUM_PHOTO_URL 更新），点开大图；
 * 右上角上传照片，还在上传的照片数显示在顶部，点它看上传队列；群主和管理员可编辑或删除本相册。
 */
public class DialogClusterAlbumActivity extends BaseActivity {

	/**
	 * Taken from the intent and used in every local query and request; together with albumId it
	 * selects the album's rows.
	 */
	private String boxId;
	private String albumId;
	/**
	 * Holds only state-0 photos, newest first; it is refilled in place so the adapter keeps
	 * reading the same list.
	 */
	private List<AlbumPicture> data = new ArrayList<AlbumPicture>();
	private PhotoAdapter adapter;
	private GifMovieView emptyView;
	/**
	 * Hidden when nothing is uploading; tapping it opens the upload queue for this album.
	 */
	private TextView uploadTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album);
		boxId = getIntent().getStringExtra("boxId");
		albumId = getIntent().getStringExtra("albumId");
		initActionBar();
		uploadTip = (TextView) findViewById(R.id.album_upload_tip);
		uploadTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upload list is started through a static helper of its own, not through an
				// intent built here.
				DialogClusterAlbumUploadListActivity.startActivity(DialogClusterAlbumActivity.this, boxId, albumId);
			}
		});
		// Only group managers or the group master get the edit button, which opens the album
		// add/edit screen.
		if (ClusterUtil.checkClusterManagerOrMaster(this)) {
			View edit = findViewById(R.id.album_edit);
			edit.setVisibility(View.VISIBLE);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DialogClusterAlbumActivity.this, DialogClusterAlbumAddActivity.class);
					intent.putExtra("boxId", boxId);
					intent.putExtra("albumId", albumId);
					startActivityForResult(intent, SettingManager.DialogGroupAlbumAddActivity_FORRESULT);
				}
			});
		}
		GridView gridView = (GridView) findViewById(R.id.album_photo_grid);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		// The empty view starts as a loading animation and is switched to the no-data image by
		// localQueryPhotos when the list is empty.
		emptyView = SeuUtil.setListEmptyView(this, gridView, R.drawable.iportal_loading);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DialogClusterAlbumActivity.this, DialogClusterAlbumPictureActivity.class);
				intent.putExtra("albumId", albumId);
				// The viewer gets the tapped photo's id rather than its position, so it can find
				// that photo within the album.
				intent.putExtra("currentPhotoId", data.get(position).getPhotoId());
				intent.putExtra("boxId", boxId);
				startActivityForResult(intent, 5016);
			}
		});
		// onResume also runs localQueryPhotos right after onCreate, so cached photos appear before
		// this request returns.
		httpQueryPhotos();
	}

	private void initActionBar() {
		String title = "相册";
		try {
			// The title falls back to the default when the album has no local row or the read
			// fails; it is read again after each returning activity, because the album may have
			// been edited.
			GroupAlbum album = DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
			if (album != null) {
				title = album.getSubject();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions(title, 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterAlbumActivity.this, DialogClusterAlbumUploadActivity.class);
				intent.putExtra("boxId", boxId);
				intent.putExtra("albumId", albumId);
				startActivityForResult(intent, 5015);
			}
		});
		builder.rightTextViewOptions("上传", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	/** 服务器的照片替换本地已上传的（state 0），还在上传的留着 */
	private void httpQueryPhotos() {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("albumId", albumId);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Only result "1" updates the cache; any other reply is logged, and the cached
					// photos are kept.
					if (response != null && response.getString("result").equals("1")) {
						JSONArray array = response.getJSONArray("data");
						Dao<AlbumPicture, String> picDao = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao();
						// Deletes only finished photos, so uploads still in progress survive the
						// refresh, and photos removed on the server disappear locally.
						picDao.executeRaw("delete from t_m_albumpicture where albumId=? and boxId=? and state=0", albumId, boxId);
						for (int i = 0; i < array.length(); i++) {
							// A photo that cannot be built from its JSON is skipped, and the rest
							// are still saved.
							AlbumPicture pic = ReflectUtil.fromJsonString(array.getJSONObject(i).toString(), AlbumPicture.class);
							if (pic == null) {
								continue;
							}
							// The server rows are tied to this album and group and marked finished
							// (state 0), so the next local query shows them.
							pic.setAlbumId(albumId);
							pic.setBoxId(boxId);
							pic.setState(0);
							// The picture object is kept as a JSON string, or "{}" when there is
							// none.
							pic.setPicContent(pic.getPicture() == null ? "{}" : ReflectUtil.toJsonString(pic.getPicture()));
							picDao.createOrUpdate(pic);
						}
					} else if (response != null) {
						SeuLogUtil.error(TAG, response.optString("reason"));
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				} catch (SQLException e) {
					SeuLogUtil.error(TAG, "保存相册照片失败", e);
				}
				// Runs even when parsing or saving failed part way, so the grid shows whatever was
				// stored.
				localQueryPhotos();
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failed request still shows the cached photos.
				localQueryPhotos();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void localQueryPhotos() {
		// Cleared first, so a failed query leaves an empty grid and a zero upload count.
		data.clear();
		long uploading = 0;
		try {
			Dao<AlbumPicture, String> picDao = DBHelper.getInstance(this).getAlbumPictureDao();
			// Only finished photos are shown, sorted by createTime in descending order.
			data.addAll(picDao.queryBuilder().orderBy("createTime", false).where().eq("albumId", albumId).and()
					.eq("boxId", boxId).and().eq("state", 0).query());
			// Counts every row of this album whose state is not 0; for example, three rows still
			// uploading give the tip "3 张照片正在上传，点击查看".
			uploading = picDao.queryBuilder().where().eq("albumId", albumId).and().eq("boxId", boxId).and()
					.ne("state", 0).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		uploadTip.setVisibility(uploading > 0 ? View.VISIBLE : View.GONE);
		uploadTip.setText(uploading + " 张照片正在上传，点击查看");
		// Switched only when the list is empty; a non-empty grid hides the empty view anyway.
		if (data.isEmpty()) {
			emptyView.setMovieResource(R.drawable.no_data);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Called for every request code and result: the title may have changed after editing, and
		// the list after uploading or viewing.
		initActionBar();
		localQueryPhotos();
	}

	@Subscribe
	public void onUploadEvent(NetWorkEvent event) {
		// Other NetWorkEvent values are ignored; events arrive only between onResume and onPause.
		if ("upload_success".equals(event.obj) || "upload_failure".equals(event.obj)) {
			localQueryPhotos();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Image loading is paused while the screen is not in front and resumed here.
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		localQueryPhotos();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	private class PhotoAdapter extends BaseAdapter {
		/**
		 * Each cell is as tall as a third of the screen width and fills its column's width.
		 */
		private int size = SeuMobileUtil.getScreenWidth(DialogClusterAlbumActivity.this) / 3;
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg)
				.cacheInMemory(true).cacheOnDisk(true).build();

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
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled views can be cast directly, because this adapter only ever creates
			// ImageViews.
			ImageView imageView = (ImageView) view;
			if (imageView == null) {
				imageView = new ImageView(DialogClusterAlbumActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			}
			// The AlbumPicture object loads its own image into the cell.
			data.get(position).showImage(imageView, getApplicationContext(), options);
			return imageView;
		}
	}
}
