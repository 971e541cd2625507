/*
 * Lists the pictures of one album that are queued or failed to upload, reading every row of the
 * local picture table whose state is not 0 for that album. The activity and its adapter share one
 * list instance, so each change to it followed by notifyDataSetChanged redraws the rows. A long
 * click deletes a row from the database and the list and stops its task. A tap on a failed row
 * (state 3) uploads it again. While the activity is resumed, bus events update progress cells
 * found by view tag, drop rows that finished and mark rows that failed.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册图片正在上传，查看队列
 * 
 */
public class DialogClusterAlbumUploadListActivity extends BaseActivity {

	private ListView listView;
	private GroupAlbumUploadListAdapter adapter;
	/**
	 * Assigned only in initData, so the dialog and upload callbacks depend on initData having run
	 * in onCreate first.
	 */
	private Dao<AlbumPicture, String> picDao;
	private String boxId;
	private String albumId;
	private long ownerId;
	/**
	 * Loaded in initData; getView reads its subject for every row title.
	 */
	private GroupAlbum album;
	/**
	 * This same list object is handed to the adapter, so the code only mutates it in place and
	 * never reassigns it.
	 */
	private List<AlbumPicture> data = new ArrayList<AlbumPicture>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album_list);
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		albumId = intent.getStringExtra("albumId");
		ownerId = SeuMobileUtil.getLoginUserId(this);
		listView = (ListView) findViewById(R.id.group_album_listview);
		adapter = new GroupAlbumUploadListAdapter(getApplicationContext(), data);
		listView.setAdapter(adapter);
		//删除本条记录
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final int deleteIndex = position;
				// Read from the list at long-click time; the confirm handler removes this object
				// later, not the position.
				final AlbumPicture pic = data.get(deleteIndex);
				AlertDialog dialog = new AlertDialog.Builder(
						DialogClusterAlbumUploadListActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("确定取消本次上传");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									picDao.delete(pic);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// Removal is by the picture captured at long-click time, so data
								// changing before confirming, such as a success event or initData,
								// cannot shift it onto another row.
								data.remove(pic);
								adapter.notifyDataSetChanged();
								// Stops the task keyed by photo id, the same id used as the row's
								// progress bar tag.
								FileDownMngr.getInstance().stopTask(
										pic.getPhotoId());//停止下载线程
							}
						});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();//关闭对话框
							}
						});
				dialog.show();
				// Returning true consumes the long click, so the list does not also deliver a
				// normal item click after it.
				return true;
			}
		});
		//上传失败的图片重新上传
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final AlbumPicture pic = data.get(position);
				// State 3 is what acceptNetWorkEvent sets on "upload_failure" and what getView
				// shows as "重试"; taps on queued rows are ignored.
				if(pic.getState()==3){
					uploadPics(pic);
				}				
			}
		});

		initActionBar();
		initData();
	}

	/**
	 * Runs two steps. First, checkFileExist reports the stored file ids. An empty resId reloads
	 * the list from the database. Otherwise the new ids are written into the picture's JSON, the
	 * row is saved, and uploadAlbumPicture is started with an empty listener. Progress and the
	 * result then arrive only through the bus events handled below.
	 */
	private void uploadPics(final AlbumPicture pic){
		SeuMobileUtil.checkFileExist(pic, new SeuMobileUtil.UploadFileListener() {			
			@Override
			public void uploadDone(String resId, String thumbResId) {
				//resId值判断文件是否已上传成功，为空为上传失败
				if(resId.equals("")){
					initData();
					return;
				}
				//更新图片picContent
				pic.getPicture().getPic().setResId(resId);
				pic.getPicture().getThumb().setResId(thumbResId);
				// Re-serializes the picture object so the saved row carries the new resId and
				// thumbResId.
				pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
				try {
					picDao.createOrUpdate(pic);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				SeuMobileUtil.uploadAlbumPicture(pic, new SeuMobileUtil.UploadFileListener() {		
					@Override
					public void uploadDone(String resId, String thumbResId) {
						
					}
				});
			}
		});
	}

	/**
	 * The extra keys must match the ones onCreate reads.
	 */
	public static void startActivity(Context ctx, String boxId, String albumId) {
		Intent intent = new Intent(ctx, DialogClusterAlbumUploadListActivity.class);
		intent.putExtra("boxId", boxId);
		intent.putExtra("albumId", albumId);
		ctx.startActivity(intent);
	}
	
	/**
	 * Rebuilds the list from the database each time it is called. Rows with state 0 are excluded,
	 * so any other state, including 3 for failures, is shown. Must run after the adapter exists
	 * because it notifies it.
	 */
	private void initData() {
		data.clear();
		try {
			picDao = DBHelper.getInstance(this).getAlbumPictureDao();
			album = DBHelper.getInstance(this).getGroupAlbumDao()
					.queryForId(albumId);
			List<AlbumPicture> rs = DBHelper.getInstance(this).getAlbumPictureDao()
					.queryBuilder().where().ne("state", 0).and().eq("albumId", albumId).query();
			data.addAll(rs);
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders the activity's shared list. The item id is just the position, so ids shift when rows
	 * are removed.
	 */
	class GroupAlbumUploadListAdapter extends BaseAdapter {

		private Context context;
		private DisplayImageOptions options;
		private List<AlbumPicture> data = new ArrayList<AlbumPicture>();
		private LayoutInflater mInflater;

		public GroupAlbumUploadListAdapter(Context context,
				List<AlbumPicture> data) {
			this.data = data;
			this.context = context;
			mInflater = LayoutInflater.from(context);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.icon_album_bg)
					.showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true)
					.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
					.build();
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
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the holder stored in the view tag. Every bind retags the tip and
			// progress bar with the current photo id, so bus lookups find the row now showing that
			// picture.
			final AlbumPicture pic = data.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.item_dialog_group_album_upload_list, null);

				holder.iconView = (ImageView) convertView
						.findViewById(R.id.item_group_album_upload_icon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.item_group_album_upload_name);
				holder.tipView = (TextView) convertView
						.findViewById(R.id.item_group_album_upload_tip);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.item_group_album_upload_progress);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			pic.showImage(holder.iconView, context, options);
			holder.nameView.setText("上传照片到《" + album.getSubject() + "》");
			// State 3 shows a red "重试" (retry). Every other state shows "排队中" (queued) and
			// replaces any percentage text left on a recycled view.
			if(pic.getState()==3){
				holder.tipView.setText("重试");
				holder.tipView.setTextColor(context.getResources().getColor(R.color.red_tip));
			}else{
				holder.tipView.setText("排队中");
				holder.tipView.setTextColor(context.getResources().getColor(R.color.dialog_text_bg));
			}
			// The "TIP_" prefix keeps the tip's tag distinct from the progress bar's bare photo
			// id; findViewWithTag would otherwise match both.
			holder.tipView.setTag("TIP_" + pic.getPhotoId());
			holder.progressBar.setTag(pic.getPhotoId());
			convertView.setTag(holder);
			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView nameView, tipView;
			ProgressBar progressBar;
		}

	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("正在上传", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Bus events are delivered only between onResume and onPause. Progress that arrives while
	 * paused is not drawn.
	 */
	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/**
	 * Handles only state 0. The percent comes from SettingManager.FILE_PROCESS and defaults to 100
	 * when the id has no entry. For example, an entry of 40 sets the bar to 40 and the tip to
	 * "40%". If the row is scrolled off screen, neither view is found and nothing changes.
	 */
	@Subscribe
	public void acceptProgressEvent(ProgressEvent event) {
		if (event.state == 0) {
			String id = event.id;
			int process = 100;
			if (SettingManager.FILE_PROCESS.containsKey(id)) {
				process = SettingManager.FILE_PROCESS.get(id);
			}
			ProgressBar progressBar = (ProgressBar) listView.findViewWithTag(id);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(process);
			}
			TextView tipView = (TextView) listView.findViewWithTag("TIP_" + id);
			if (tipView != null) {
				tipView.setText(process + "%");
			}
		}
	}

	/**
	 * On success, builds a bare picture holding only the photo id and removes it. Whether a row
	 * matches depends on how AlbumPicture defines equals. On failure, every row with that id gets
	 * state 3 in memory, and the redraw shows it as retryable.
	 */
	@Subscribe
	public void acceptNetWorkEvent(NetWorkEvent event) {
		if (event.obj.toString().equals("upload_success")) {
			Log.e("acceptNetWorkEvent", "上传成功了一个");
			AlbumPicture pic = new AlbumPicture();
			pic.setPhotoId(event.id);
			data.remove(pic);
			adapter.notifyDataSetChanged();
		} else if(event.obj.toString().equals("upload_failure")){
			Log.e("acceptNetWorkEvent", "上传失败了一个");
			for(AlbumPicture pic:data){
				if(pic.getPhotoId().equals(event.id)){
					pic.setState(3);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

}
