/*
 * Lists the albums of one group box in a pull-to-refresh list. Depending on the "type" extra,
 * tapping a row either opens that album or returns its id to the caller. initData picks the
 * source: it reads the local database when DateUtil.isInTwentyMinutes accepts the cached timestamp
 * for this box, and otherwise asks the server. A server reply is written to the database by
 * InsertDBTask and then read back, so the list always shows database rows. onResume, a returning
 * add screen and each fetch path all end in localQueryAlbums, which refills the list the adapter
 * shares.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterAlbumListActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Starts as a loading animation; localQueryAlbums swaps it for the no-data image when the box
	 * has no rows.
	 */
	private GifMovieView emptyView;

	private GroupAlbumAdapter adapter;
	/**
	 * The same list instance is handed to the adapter, so it is cleared and refilled in place and
	 * never reassigned.
	 */
	private List<GroupAlbum> data = new ArrayList<GroupAlbum>();

	private XListView listView;

	private Dao<GroupAlbum, String> albumDao;

	private String boxId;

	/**
	 * The intent extra replaces this default in onCreate, and item clicks branch on it.
	 */
	private String type = "0";// "0"查看相册列表 "1"选择相册

	private long ownerId;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_dialog_group_album_list);
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");
		type = intent.getStringExtra("type");
		ownerId = SeuMobileUtil.getLoginUserId(this);
		
		initActionBar();
		
		listView = (XListView) findViewById(R.id.group_album_listview);
		adapter = new GroupAlbumAdapter(getApplicationContext(), data);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (type.equals("0")) {
					Intent intent = new Intent(DialogClusterAlbumListActivity.this, DialogClusterAlbumActivity.class);
					intent.putExtra("boxId", boxId);
					// The subtraction skips the header row that XListView places before the
					// adapter's items.
					intent.putExtra("albumId", data.get(position - 1).getAlbumId());
					startActivity(intent);
				} else if (type.equals("1")) {
					Intent intent=new Intent();
					intent.putExtra("albumId", data.get(position - 1).getAlbumId());
					// In select mode the chosen album id goes back to the caller with RESULT_OK,
					// and this screen closes.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);

		initData();
	}

	/**
	 * The timestamp key is "DIALOG_GROUP_ALBUM_LIST" plus boxId. onSuccess writes the current time
	 * to it, and onRefresh writes 0 to it before calling this method.
	 */
	private void initData() {
		PreferenceUtil preferenceUtil=PreferenceUtil.getInstance(this);
		long time = preferenceUtil.queryCacheUserLong("DIALOG_GROUP_ALBUM_LIST" + boxId);
		boolean refresh = DateUtil.isInTwentyMinutes(time);
		if (!refresh) {// 网络
			httpQueryAlbums();
		} else {// 本地
			localQueryAlbums();
		}
	}

	/**
	 * 初始化标题栏
	 */
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		//整个背景色
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		// 居中是TextView
		builder.centerTextViewOptions("相册", 0);
		// Only users that ClusterUtil reports as cluster manager or master get the add button on
		// the right.
		if(ClusterUtil.checkClusterManagerOrMaster(this)){
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.add);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		
		SeuActionBarView actionbar = new SeuActionBarView(this, null);
		actionbar.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionbar,this.getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			exitActivity();
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(DialogClusterAlbumListActivity.this, DialogClusterAlbumAddActivity.class);
			intent.putExtra("boxId", boxId);
			intent.putExtra("albumId", "0");
			// Request code 5014 is matched in onActivityResult, which reloads the list from the
			// database.
			startActivityForResult(intent, 5014);
		}
	};
	public void onBackPressed() {
		exitActivity();
	}

	/**
	 * 退出
	 */
	private void exitActivity() {
		DialogClusterAlbumListActivity.this.finish();
	}

	/**
	 * Posts boxId to the album endpoint. A failure, a "result" other than "1", or unparsable JSON
	 * falls back to the rows already cached. A good reply is parsed into GroupAlbum objects and
	 * passed to InsertDBTask, whose completion reloads the list.
	 */
	private void httpQueryAlbums() {

		RequestParams params = new RequestParams();
		params.put("boxId", boxId);

		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2, JSONObject errorResponse) {
				localQueryAlbums();
				super.onFailure(arg0, arg1, arg2, errorResponse);
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, JSONObject response) {
				PreferenceUtil preferenceUtil=PreferenceUtil.getInstance(DialogClusterAlbumListActivity.this);
				// The time is saved as soon as any response arrives, before "result" is checked,
				// so a rejected reply also makes initData use the cache while the time stays
				// recent.
				preferenceUtil.saveCacheUser("DIALOG_GROUP_ALBUM_LIST" + boxId, System.currentTimeMillis());
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONArray ja = response.getJSONArray("data");
							List<GroupAlbum> list = new ArrayList<GroupAlbum>();
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo = ja.getJSONObject(i);
								GroupAlbum groupAlbum = ReflectUtil.fromJsonString(jo.toString(), GroupAlbum.class);
								String picContent;
								// The cover picture object is kept as JSON text in picContent; an
								// album with no cover gets "{}".
								if(groupAlbum.getCoverPicture()!=null){
									picContent=ReflectUtil.toJsonString(groupAlbum.getCoverPicture());
								}else{
									picContent="{}";
								}
								groupAlbum.setPicContent(picContent);
								// The server rows are tagged with this box because the delete and
								// the local query both filter on boxId.
								groupAlbum.setBoxId(boxId);
								list.add(groupAlbum);
							}
							// The database writes run on a background thread; the reload happens
							// afterwards on the UI thread.
							new InsertDBTask().execute(list);
						} else {
							localQueryAlbums();
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						localQueryAlbums();
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(arg0, arg1, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});

	}

	/**
	 * Replaces this box's cached albums off the UI thread. Exceptions are only printed, and
	 * onPostExecute still reloads, showing whatever rows remain.
	 */
	class InsertDBTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			List<GroupAlbum> list = (List<GroupAlbum>) params[0];
			try {
				albumDao = DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao();
				// Only this boxId's rows are deleted, so other boxes' cached albums are kept.
				albumDao.executeRaw("delete from t_m_groupalbum where boxId = ?", boxId);
				insertDB((List<GroupAlbum>) list);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(Object result) {
			localQueryAlbums();
			super.onPostExecute(result);
		}
	}

	/**
	 * callBatchTasks runs every createOrUpdate as one ORMLite batch. Because createOrUpdate works
	 * by the DAO's String id, an album id that appears twice ends up as one row.
	 */
	private void insertDB(final List<GroupAlbum> list) throws Exception {
		albumDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (GroupAlbum groupAlbum : list) {
					albumDao.createOrUpdate(groupAlbum);
				}
				return null;
			}
		});
	}

	/**
	 * Refills the shared list with this box's albums, newest createTime first. It is the common
	 * end point of every load path, so it also ends the refresh state and the pull indicator.
	 */
	private void localQueryAlbums() {
		data.clear();
		try {
			albumDao = DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao();
			// A SQLException leaves the list empty, which then shows the no-data image.
			data.addAll(albumDao.queryBuilder().orderBy("createTime", false).where().eq("boxId", boxId).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (data.size() == 0) {
			emptyView.setMovieResource(R.drawable.no_data);

		}
		adapter.notifyDataSetChanged();
		// Clearing the flag here lets onRefresh accept the next pull.
		isRefreshing = false;
		listView.stopRefresh();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		super.onResume();

		// Also runs right after onCreate, so cached rows appear at once while a network request
		// may still be pending.
		localQueryAlbums();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		if (arg0 == 5014 && arg1 == RESULT_OK) {
			localQueryAlbums();
		}
	}

	/**
	 * Guards onRefresh so that a second pull is ignored until localQueryAlbums has run.
	 */
	private boolean isRefreshing = false;

	/**
	 * Empties the list, sets the stored timestamp to 0 and reruns initData.
	 */
	@Override
	public void onRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			data.clear();
			PreferenceUtil preferenceUtil=PreferenceUtil.getInstance(this);
			preferenceUtil.saveCacheUser("DIALOG_GROUP_ALBUM_LIST" + boxId, 0L);
			initData();
		}
	}

	@Override
	public void onLoadMore() {

	}

	/**
	 * Adapter over the activity's shared album list; each row keeps its ViewHolder in the view
	 * tag.
	 */
	class GroupAlbumAdapter extends BaseAdapter {
		private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
		private List<GroupAlbum> data = new ArrayList<GroupAlbum>();
		private Context context;
		private DisplayImageOptions options;

		public GroupAlbumAdapter(Context context, List<GroupAlbum> data) {
			this.data = data;
			this.context = context;
			mInflater = LayoutInflater.from(context);

			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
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
			ViewHolder holder = null;
			GroupAlbum group = data.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_dialog_group_album_list, null);
				holder.iconView = (ImageView) convertView.findViewById(R.id.item_group_album_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.item_group_album_name);
				holder.countView = (TextView) convertView.findViewById(R.id.item_group_album_count);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(group.getSubject());
			// The count is followed by the unit character "张".
			holder.countView.setText(group.getCount() + "张");
			// GroupAlbum loads its own cover into the icon using the placeholder and caching
			// options built in the constructor.
			group.showImage(holder.iconView, context, options);

			// The tag is set on every call; this is what stores the holder for a newly inflated
			// row.
			convertView.setTag(holder);
			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView nameView;
			TextView countView;
		}
	}
}
