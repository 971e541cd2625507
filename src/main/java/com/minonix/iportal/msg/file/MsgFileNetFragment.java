/*
 * Shows the logged-in user's chat file attachments in an expandable list, grouped either by office
 * format or by age. When the view is first created with the "全部" sort, getMsgDataFromNet posts a
 * query to the server, turns each returned JSON entry into a FileItem, and writes it to the local
 * database. It then loads from that database, and it also falls back to the database on failure.
 * For every other sort it reads the database directly. initData queries the owner's FileItems,
 * sorts them into the empty groups made by initFileSortList, and drops groups that end up empty.
 * Between onResume and onPause the fragment listens for download progress and bus events, and uses
 * them to refresh or reload the list.
 */
package com.minonix.iportal.msg.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileSortItem;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgFilesDeleteEvent;
import com.minonix.iportal.events.MsgFilesEditEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale" })
public class MsgFileNetFragment extends BaseFragment {

	// Set in onAttach. It is the context for the database helper, the user id lookups, toasts and
	// posting to the UI thread.
	private SherlockFragmentActivity mCtx;
	// Picks which file type initData filters on and which grouping it uses. "全部" is the default.
	private String sortName = "全部";
	private ExpandableListView mLvFile;
	// Set by initData from sortName. An empty string means no type filter and date grouping.
	private String fileType = null;
	// Set to true only for the "图片" sort. The adapter then shows a grid instead of a list.
	private boolean isPicFile = false;
	public MsgFileNetSortAdapter fileSortAdapter;
	private GifMovieView emptyView;
	// The adapter holds this same list instance, so initData clears and refills it in place and
	// then calls notifyDataSetChanged.
	public ArrayList<FileSortItem> fileSortList = new ArrayList<FileSortItem>();
	private List<FileItem> fileItemList = new ArrayList<FileItem>();
	private DBHelper dbHelper;
	private Dao<FileItem, String> msgFilesDao;
	private long fileOwnerId;
	// Filled by initFileSortList for office files. It maps each group name to a comma-separated
	// string of lowercase extensions.
	Map<String, String> map = new HashMap<String, String>();
	// Stays true after the first network fetch, so a view that is recreated later reads only the
	// local database.
	private boolean remoteRequest = false;

	// Registered with FileDownMngr only while resumed. Each callback finds a row's views by
	// looking up tags derived from the download URL.
	FileDownMngr.ProgressChange pcListener = new FileDownMngr.ProgressChange() {

		@Override
		public void onSuccess(String url) {
			// The progress bar inside a row is tagged with its URL. If that row is scrolled off
			// screen, the lookup returns null and nothing changes.
			ProgressBar fileDownloadProcess = (ProgressBar) mLvFile
					.findViewWithTag(url);
			if (fileDownloadProcess != null)
				fileDownloadProcess.setVisibility(View.GONE);
			fileSortAdapter.notifyDataSetChanged();
		}

		@Override
		public void onProgressChange(String url, int percent) {
			ProgressBar fileDownloadProcess = (ProgressBar) mLvFile
					.findViewWithTag(url);
			// The open button's tag is the URL plus "_fileOpen". While a download runs, its text
			// becomes "取消".
			TextView fileOpenView = (TextView) mLvFile.findViewWithTag(url
					+ "_" + "fileOpen");
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.VISIBLE);
				fileDownloadProcess.setProgress(percent);
			}

			if (fileOpenView != null)
				fileOpenView.setText("取消");
		}

		@Override
		public void onFailure(String url) {
			ToastUtil.show(mCtx, "无法连接到服务器，下载失败");
		}

	};

	/**
	 * Returns the database helper instance.
	 */
	private DBHelper getHelper() {
		// Created lazily because mCtx only exists after onAttach.
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	// The sort name is assigned straight to the field, not stored in the arguments Bundle.
	public static MsgFileNetFragment newInstance(String sortName) {
		MsgFileNetFragment msgFileNetFragment = new MsgFileNetFragment();
		msgFileNetFragment.sortName = sortName;
		return msgFileNetFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_msg_wordfile, null);
		initViews(view);
		fileOwnerId = SeuMobileUtil.getLoginUserId(mCtx);
		// Only the "全部" tab fetches from the server, and only once per fragment instance. The
		// fetch ends by calling nativeRequest, so both paths finish in initData.
		if (!remoteRequest && sortName.equals("全部")) {
			remoteRequest = true;
			remoteRequest();
		} else {
			nativeRequest();
		}
		return view;
	}

	private void remoteRequest() {
		getMsgDataFromNet();
	}

	private void nativeRequest() {
		initData();
	}

	private void initViews(View view) {
		mLvFile = (ExpandableListView) view.findViewById(R.id.elv_file_view);
		// Shows a loading animation until data arrives. initData switches it to no_data when no
		// group has any files.
		emptyView = SeuUtil.setListEmptyView(mCtx, mLvFile, R.drawable.file_loading);
		mLvFile.setGroupIndicator(null);
	}
	

	private void initData() {
		fileSortList.clear();
		fileItemList.clear();
		// Each known sort name maps to a FileUtil type constant. "全部" maps to an empty string so
		// the query skips the fileType condition.
		if (this.sortName.equals("文档")) {
			fileType = FileUtil.OFFICE_FILE_TYPE;
		} else if (this.sortName.equals("视频")) {
			fileType = FileUtil.VEDIO_FILE_TYPE;
		} else if (this.sortName.equals("图片")) {
			isPicFile = true;
			fileType = FileUtil.PICTURE_FILE_TYPE;
		} else if (this.sortName.equals("音乐")) {
			fileType = FileUtil.AUDIO_FILE_TYPE;
		} else if (this.sortName.equals("全部")) {
			fileType = "";
		}
		// set adapter
		fileSortAdapter = new MsgFileNetSortAdapter(mCtx, fileSortList,
				isPicFile);
		mLvFile.setAdapter(fileSortAdapter);
		// 数据填充
		initFileSortList();
		try {
			msgFilesDao = getHelper().getFileItemDao();
			QueryBuilder<FileItem, String> qb = msgFilesDao.queryBuilder();
			String ownerId = "u:" + SeuMobileUtil.getLoginUserId(this.mCtx);
			// Results are ordered newest first by timeStamp and always limited to rows whose myId
			// is "u:" plus the login user id, the same form the network path stores.
			if(!fileType.equals("")){
			fileItemList = qb.orderBy("timeStamp", false).where()
					.eq("fileType", fileType).and().eq("myId", ownerId)
					.query();
			}else{
				fileItemList = qb.orderBy("timeStamp", false).where()
						.eq("myId", ownerId)
						.query();
			}
		} catch (SQLException e) {
			// If the query throws, fileItemList stays as the empty list cleared above, so every
			// group is removed and the no_data view appears.
			e.printStackTrace();
		}

		if (fileType.equals(FileUtil.OFFICE_FILE_TYPE)) {
			for (FileSortItem fileSortItem : fileSortList) {
				for (FileItem fileItem : fileItemList) {
					// This is a substring test against the comma-separated extensions. For
					// example, a format "DOCX" lowercases to "docx", which is found in "doc,docx",
					// so the file joins WORD.
					if (map.get(fileSortItem.getSortName()).contains(
							fileItem.getChatDocument().getFile().getFormat()
									.toLowerCase())) {
						fileSortItem.getFileList().add(fileItem);
					}
				}
			}
			// Removing through the iterator avoids a ConcurrentModificationException while groups
			// with no files are dropped.
			for (Iterator<FileSortItem> it = fileSortList.iterator(); it
					.hasNext();) {
				FileSortItem item = (FileSortItem) it.next();
				if (item.getFileList().size() == 0) {
					it.remove();
				}
			}
		} else {
			for (FileSortItem fileSortItem : fileSortList) {
				@SuppressWarnings("unused")
				String sortKey = fileSortItem.getSortName();
				for (FileItem fileItem : fileItemList) {
					// DateUtil returns a bucket name for the item's age relative to now. The item
					// is added only to a group whose name equals that string, and a name matching
					// no group leaves the item unlisted.
					String dataName = DateUtil.dataUtil(
							fileItem.getTimeStamp(), (new Date()).getTime());
					if (fileSortItem.getSortName().equals(dataName)) {
						fileSortItem.getFileList().add(fileItem);
					}
				}
			}
			for (Iterator<FileSortItem> it = fileSortList.iterator(); it
					.hasNext();) {
				FileSortItem item = (FileSortItem) it.next();
				if (item.getFileList().size() == 0) {
					it.remove();
				}
			}
		}

		// 数据处理
		if (fileSortList.size() == 0) {
			emptyView.setMovieResource(R.drawable.no_data);
		}
		fileSortAdapter.notifyDataSetChanged();
	}

	// Builds the empty groups in display order, each with its own list. Office types get four
	// format groups plus the extension map, and every other type gets six age groups.
	private void initFileSortList() {
		if (fileType.equals(FileUtil.OFFICE_FILE_TYPE)) {
			FileSortItem fileSortItem = new FileSortItem();
			fileSortItem.setSortName("WORD");
			List<FileItem> fileItemList = new ArrayList<FileItem>();
			fileSortItem.setFileList(fileItemList);
			fileSortList.add(fileSortItem);

			FileSortItem fileSortItem1 = new FileSortItem();
			fileSortItem1.setSortName("EXCEL");
			List<FileItem> fileItemList1 = new ArrayList<FileItem>();
			fileSortItem1.setFileList(fileItemList1);
			fileSortList.add(fileSortItem1);

			FileSortItem fileSortItem2 = new FileSortItem();
			fileSortItem2.setSortName("PPT");
			List<FileItem> fileItemList2 = new ArrayList<FileItem>();
			fileSortItem2.setFileList(fileItemList2);
			fileSortList.add(fileSortItem2);

			FileSortItem fileSortItem3 = new FileSortItem();
			fileSortItem3.setSortName("PDF");
			List<FileItem> fileItemList3 = new ArrayList<FileItem>();
			fileSortItem3.setFileList(fileItemList3);
			fileSortList.add(fileSortItem3);

			map.put("WORD", "doc,docx");
			map.put("EXCEL", "xls,xlsx");
			map.put("PPT", "ppt,pptx");
			map.put("PDF", "pdf");
		} else {

			FileSortItem fileSortItem = new FileSortItem();
			fileSortItem.setSortName("今天");
			List<FileItem> fileItemList = new ArrayList<FileItem>();
			fileSortItem.setFileList(fileItemList);
			fileSortList.add(fileSortItem);

			FileSortItem fileSortItem1 = new FileSortItem();
			fileSortItem1.setSortName("昨天");
			List<FileItem> fileItemList1 = new ArrayList<FileItem>();
			fileSortItem1.setFileList(fileItemList1);
			fileSortList.add(fileSortItem1);

			FileSortItem fileSortItem2 = new FileSortItem();
			fileSortItem2.setSortName("一周内");
			List<FileItem> fileItemList2 = new ArrayList<FileItem>();
			fileSortItem2.setFileList(fileItemList2);
			fileSortList.add(fileSortItem2);

			FileSortItem fileSortItem3 = new FileSortItem();
			fileSortItem3.setSortName("一周前");
			List<FileItem> fileItemList3 = new ArrayList<FileItem>();
			fileSortItem3.setFileList(fileItemList3);
			fileSortList.add(fileSortItem3);

			FileSortItem fileSortItem4 = new FileSortItem();
			fileSortItem4.setSortName("一个月前");
			List<FileItem> fileItemList4 = new ArrayList<FileItem>();
			fileSortItem4.setFileList(fileItemList4);
			fileSortList.add(fileSortItem4);

			FileSortItem fileSortItem5 = new FileSortItem();
			fileSortItem5.setSortName("两个月前");
			List<FileItem> fileItemList5 = new ArrayList<FileItem>();
			fileSortItem5.setFileList(fileItemList5);
			fileSortList.add(fileSortItem5);

		}

	}

	// The loader, download listener and bus registration started here are undone in onPause, so
	// events only reach the fragment while it is visible.
	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
		FileDownMngr.getInstance().addListenner(pcListener);
		BusProvider.getInstance().register(this);
		// The adapter is null when onResume runs before initData has finished, for example while
		// the network request is still pending.
		if (fileSortAdapter != null)
			fileSortAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
		FileDownMngr.getInstance().removeListenner(pcListener);
		BusProvider.getInstance().unregister(this);
	}

	@Subscribe
	public void onReciveChat(MsgFilesEditEvent msgfileEvent) {
		// Otto may deliver on a background thread, so the view update is posted to the UI thread.
		// It only refreshes when MsgFileSelectActivity.fromType is 2.
		mCtx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(MsgFileSelectActivity.fromType==2)
			    fileSortAdapter.notifyDataSetChanged();
			}
		});
	}
	

	private void getMsgDataFromNet() {
		RequestParams params = new RequestParams();
		String ownerId = "u:" + SeuMobileUtil.getLoginUserId(mCtx);
		params.put("ownerId", ownerId);
		// Sends a begin index of 0 and a count of 0. How the server reads these values is decided
		// on the server.
		params.put("beginIndex", 0);
		params.put("count", 0);
		SeuHttpClient.getClient().post(Urls.QUERY_DOCUMENT_LIST_URL, params,
				new SudyJsonHttpResponseHandler() { 

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						// On a network or HTTP failure, the fragment shows whatever is already
						// stored locally.
						nativeRequest();
					}

					@SuppressLint("SimpleDateFormat")
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// check if the result is success: result=1
						if (response != null) {
							try {
								// A result of "1" means the data array can be read. Any other
								// result still loads local data and logs the server's reason.
								if (response.getString("result").equals(
										"1")) {
									JSONArray data = response
											.getJSONArray("data");
									List<FileItem> msgs = new ArrayList<FileItem>();
									for (int i = 0; i < data.length(); i++) {
										FileItem mg = new FileItem();
										JSONObject obj = data.getJSONObject(i);
										mg.setContent(obj
												.getString("content"));
										if (obj
												.has("attributes")) {
											mg.setAttributes(obj
													.getString("attributes"));
										}
										mg.setTimeStamp(Long.parseLong(obj
												.getString("timeStamp")));
										mg.setId(obj.getString("messageId"));
										// Type and size are read back through getChatDocument
										// after the content and attributes have been set, so those
										// setters must come first.
										mg.setFileType(FileUtil.fileTypeByPostFix(mg.getChatDocument().getFile().getFormat()));
										mg.setFileSize(FileUtil.changeBtoKb(mg.getChatDocument().getFile().getSize()));
										int inout = Integer.parseInt(obj
												.getString("inout"));
										mg.setInOut(inout);
										// When inout is 0, the current user is the receiver, so
										// myId is toUserId and the chatter is fromUserId.
										// Otherwise the two roles are swapped.
										if (inout == 0) {
											mg.setMyId(obj
													.getString("toUserId"));
											mg.setChatterId(obj
													.getString("fromUserId"));
											if (obj
													.has("fromName"))
												mg.setChatterName(obj
														.getString("fromName"));
										} else {
											mg.setMyId(obj
													.getString("fromUserId"));
											mg.setChatterId(obj
													.getString("toUserId"));
											if (obj
													.has("toUserName"))
											mg.setChatterName(obj
													.getString("toUserName"));
										}
										mg.setNet(true);
										msgs.add(mg);
									}
									// 写到数据库
									try {
										msgFilesDao = getHelper()
												.getFileItemDao();
									} catch (SQLException e) {
										e.printStackTrace();
									}
									// Each row is saved by its messageId, so a repeat fetch
									// updates rows instead of duplicating them. A failed row is
									// logged and the loop continues.
									for (FileItem msg : msgs) {
										try {
											msgFilesDao.createOrUpdate(msg);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
									nativeRequest();
								} else {
									nativeRequest();
									SeuLogUtil.error(TAG,
											response.getString("reason"));

								}
							} catch (JSONException e) {
								// A JSON parse error is only logged, and in that case
								// nativeRequest is not called.
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}

						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	@Subscribe
	public void onReciveChat(MsgFilesDeleteEvent msgFilesDeleteEvent) {
		mCtx.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A delete changes the stored rows, so the whole query and grouping run again
				// instead of just refreshing views.
				initData();

			}
		});

	}

}
