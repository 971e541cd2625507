/*
 * Lets the user pick up to 20 local photos and a remark for a group album, then saves them as
 * album picture rows and uploads them one after another. The grid is backed by dataList, whose
 * last entry can be an add marker whose thumb URL is the add_photo drawable id as a string; the
 * adapter, the click handlers and the removal dialog all test for that marker. Tapping upload
 * turns each picked item into an AlbumPicture, writes the rows and the raised album count to the
 * database, then starts uploadPics. uploadPics walks the data list through the shared index field,
 * moving on when a photo's row is missing or when its upload callbacks return. Picking another
 * album from the name row changes albumId and reloads the album through initView.
 */
package com.minonix.iportal.msg.cluster.album;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.PublishArticleCreatePhoto;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollGridView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 群组相册上传照片<br>
 */
public class DialogClusterAlbumUploadActivity extends BaseActivity {

	/**
	 * Group box id from the launching intent; it is copied onto every picture and passed on to the
	 * album list screen.
	 */
	private String boxId;
	private SimpleScrollGridView gridView;
	private DialogClusterAlbumUploadAdapter adapter;
	private DisplayImageOptions options;
	/**
	 * Id of the logged-in user, stored as a string creater id on each picture.
	 */
	private long ownerId;
	private EditText remarkView;
	/**
	 * Album picture DAO, set in initView and used by insertDB and uploadPics.
	 */
	private Dao<AlbumPicture, String> picDao;
	/**
	 * Pictures built on an upload tap. They are cleared and rebuilt from dataList, then read by
	 * uploadPics by position.
	 */
	private List<AlbumPicture> data  = new ArrayList<AlbumPicture>();
	/**
	 * Album row loaded by albumId; insertDB raises its count.
	 */
	private GroupAlbum album;
	private TextView nameView;
	/**
	 * Target album. It starts from the intent and is replaced when the user picks another album
	 * (request 5015).
	 */
	private String albumId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_group_album_upload);
	    Intent intent = getIntent();
	    boxId = intent.getStringExtra("boxId");
	    albumId = intent.getStringExtra("albumId");
	    ownerId = SeuMobileUtil.getLoginUserId(this);
		gridView = (SimpleScrollGridView) findViewById(R.id.dialog_group_album_upload_photos);
		remarkView = (EditText)findViewById(R.id.dialog_group_album_upload_remark);
		nameView = (TextView)findViewById(R.id.dialog_group_album_upload_name);
		LinearLayout nameLayout = (LinearLayout) findViewById(R.id.dialog_group_album_upload_name_layout);
		// initView needs nameView, which is found above. initPlus must run before the adapter is
		// built so the grid starts with only the add cell.
		initActionBar();
		initView();
		initPlus();
		options= new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_album_bg)
				.showImageOnFail(R.drawable.icon_album_bg)
				.displayer(new SimpleBitmapDisplayer())
				.cacheInMemory(true)//设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中

				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		// The adapter keeps this same list reference, so later edits to dataList only need
		// notifyDataSetChanged.
		adapter = new DialogClusterAlbumUploadAdapter(this, dataList,options);
		gridView.setAdapter(adapter);
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// The trailing add_photo entry is the add button, not a photo. It is never
				// offered for removal.
				if (dataList.get(position).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))) {
					return true;
				}
				// Both buttons get a listener holding the pressed position; only the positive one
				// removes anything.
				AlertDialog dialog = new AlertDialog.Builder(DialogClusterAlbumUploadActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您确定要移除该图片吗？");
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",new DialogInterfaceOnClickListener(position));
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",new DialogInterfaceOnClickListener(position));
				dialog.show();
				return true;
			};

		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				// Only a tap on the last cell, while that cell is the marker, opens the picker.
				// Once the list is full at 20 photos and the marker is gone, taps do nothing.
				if(position == dataList.size()-1 && dataList.get(dataList.size()-1).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))){
					// The current photos are sent as the picker's preselection because its result
					// replaces the whole list.
					ArrayList<ImageFile> selectImages = new ArrayList<ImageFile>();
					for(PublishArticleCreatePhoto pc : dataList){
						if(!pc.getThumbUrl().equals(String.valueOf(R.drawable.add_photo))){
							ImageFile file = new ImageFile(pc.getOriUrl());
							file.setThumbPath(pc.getThumbUrl());
							selectImages.add(file);
						}
					}
					Intent intent = new Intent(DialogClusterAlbumUploadActivity.this,SelectArticlePicWindow.class);
					// The limit of 20 matches the cap onActivityResult applies to dataList.
					intent.putExtra("limitCount", 20);
					intent.putExtra("selectImages", selectImages);
					startActivityForResult(intent, 1000);
				}

			}
		});
		nameLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterAlbumUploadActivity.this,DialogClusterAlbumListActivity.class);
				// Request 5015 is handled in onActivityResult by switching albumId.
				intent.putExtra("type", "1");
				intent.putExtra("boxId", boxId);
				startActivityForResult(intent, 5015);
			}
		});
	}

	private void initView(){
		try {
			picDao = DBHelper.getInstance(this).getAlbumPictureDao();
            // This runs again whenever albumId changes, so the title always shows the current
            // target album.
            album = (GroupAlbum) DBHelper.getInstance(this).getGroupAlbumDao().queryForId(albumId);
            nameView.setText(album.getSubject());
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	
	}
	private List<PublishArticleCreatePhoto> dataList = new ArrayList<>();
	/**
	 * Appends the add marker. The drawable id as a string is the sentinel thumb URL that every
	 * marker check compares against.
	 */
	private void initPlus(){
		if(dataList!=null){
			PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
			btp.setThumbUrl(String.valueOf(R.drawable.add_photo));
			dataList.add(btp);
		}	
	}
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
		builder.centerViewOptions(R.drawable.app_bg, null);
		builder.centerTextViewOptions("上传照片", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("上传", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this,null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,getResources().getDrawable(R.drawable.actionbar_bg_app));
	}
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String remark = remarkView.getText().toString();
			// A remark over 60 characters shows a toast and stops before anything is built or
			// saved.
			if(remark.length()>60){
				ToastUtil.show(getApplicationContext(),"相册图片描述不能超过60个字");
				return;
			}
			data.clear();
			for(int i=0;i<dataList.size();i++){
				PublishArticleCreatePhoto item = dataList.get(i);
				// Only items with a real URL are uploaded. The marker never sets one, so it is
				// skipped. For picked photos realUrl holds the thumb path, so that file is what
				// gets uploaded.
				if(!TextUtils.isEmpty(item.getRealUrl())){
					File file = new File(item.getRealUrl());
					AlbumPicture pic = createPicture(file);
					data.add(pic);					
				}
			}
			// Rows are written before the upload so uploadPics can find each one by photo id. A
			// failure here is only printed, and the upload still starts.
			try {
				insertDB(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			uploadPics();
			// The result is set and the screen is finished right after the chain starts, without
			// waiting for its callbacks.
			setResult(RESULT_OK);
			finish();
		}
	};
	
	/**
	 * Uploads data[index] and calls itself again from the completion callbacks, so photos go one
	 * at a time in list order. It stops once index reaches data.size().
	 */
	private void uploadPics(){
        if(index<data.size()){
            final AlbumPicture  pic = data.get(index);
    		try {
				AlbumPicture tempPic = picDao.queryForId(pic.getPhotoId());
				// If a picture's row is no longer in the database, that photo is skipped.
				if(tempPic==null){
					index++;
					uploadPics();
					return;
				}
				// createPicture gives each row state 2, and the row moves to state 1 when its
				// upload begins.
				pic.setState(1);
				picDao.createOrUpdate(pic);
			} catch (SQLException e) {
				e.printStackTrace();
			}
            SeuMobileUtil.checkFileExist(pic, new SeuMobileUtil.UploadFileListener() {
                @Override
                public void uploadDone(String resId,String thumbId) {
                	// An empty resId counts as a failed file upload. The photo keeps its row and
                	// the chain moves on.
                	if(resId.equals("")){
                		index++;
                        uploadPics();
                	}else{
	                	pic.getPicture().getPic().setResId(resId);
	                    pic.getPicture().getThumb().setResId(thumbId);
	                    // picContent is the JSON copy of the nested picture, so it is rebuilt
	                    // after the resource ids change.
	                    pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
	                   
	                	try {
	    					picDao.createOrUpdate(pic);
	    				} catch (SQLException e) {
	    					e.printStackTrace();
	    				}
	                	//将图片URL 以及一些附加信息也传到服务器
						SeuMobileUtil.uploadAlbumPicture(pic, new SeuMobileUtil.UploadFileListener() {
							@Override
	                        public void uploadDone(String resId,String thumbId) {
	                            index++;
	                            uploadPics();
	                        }
	                    });
                	}
                }
            });
        }
    }
    /**
     * Position in data of the photo being uploaded, shared by all the upload callbacks.
     */
    private int index = 0;
	/**
	 * Builds a picture that is not yet uploaded. It has empty resource ids, a path only on the
	 * full image and not on the thumb, and the current remark.
	 */
	private AlbumPicture createPicture(File file ){
		AlbumPicture pic = new AlbumPicture();
		pic.setAlbumId(albumId);
		pic.setBoxId(boxId);
		pic.setCreaterId(ownerId+"");
		// The photo id is a random long. It is the key that insertDB writes and uploadPics looks
		// up.
		pic.setPhotoId(RandomUtils.nextLong()+"");
		pic.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
		pic.setCreateTime(System.currentTimeMillis()+"");
		GroupPicture picture = new GroupPicture();
		ChatPic chatPic = new ChatPic();
		chatPic.setFormat("jpg");
		chatPic.setResId("");
		chatPic.setPath(file.getAbsolutePath());
		picture.setPic(chatPic);
		ChatThumb chatThumb = new ChatThumb();
		chatThumb.setFormat("jpg");
		chatThumb.setResId("");
		picture.setThumb(chatThumb);
		pic.setPicture(picture);
		pic.setIsCover(0);
		pic.setRemark(remarkView.getText().toString());
		pic.setState(2);
		pic.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
		pic.setPicContent(ReflectUtil.toJsonString(picture));
		return pic;
	}
	/**
	 * Writes each picture, then adds the number of pictures passed to the album count. An
	 * exception from any write skips the count update.
	 */
	private void insertDB(List<AlbumPicture> pics) throws Exception{
		for(AlbumPicture pic:pics){
            picDao.createOrUpdate(pic);
		}
		album.setCount(album.getCount()+pics.size());
        DBHelper.getInstance(this).getGroupAlbumDao().update(album);
	}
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
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results that are not OK are ignored for both request codes.
		if(resultCode!=RESULT_OK){
			return;
		}
		// The picker returns either a list of images, which replaces every photo, or a single
		// image through separate extras.
		if(requestCode == 1000){
			if(intent!=null){
				@SuppressWarnings("unchecked")
				ArrayList<ImageFile> selectImages = (ArrayList<ImageFile>)intent.getExtras().get("selectImages");
				
				if(selectImages!=null&&selectImages.size()>0){
					// Clearing the list and adding the marker back makes the returned list the
					// full selection rather than an addition to it.
					dataList.clear();
					initPlus();
					for(ImageFile file:selectImages){
						PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
						pacp.setThumbUrl(file.getThumbPath());
						pacp.setRealUrl(file.getThumbPath());
						pacp.setOriUrl(file.getPath());
						// Each photo goes in just before the last entry. When the list grows past
						// 20, the last entry is dropped. For example, 19 photos plus the marker
						// make 20 entries; a 20th photo makes 21, so the marker is removed and 20
						// photos remain.
						dataList.add(dataList.size()-1, pacp);
	                	if(dataList.size()>20){
	                		dataList.remove(dataList.size()-1);
	                	}
					}
					
				}else{
					// The single image is added before the last entry under the same cap. Its
					// realUrl also takes the thumb path.
					String thumbUrl = intent.getStringExtra("thumbUrl");
					String realUrl = intent.getStringExtra("realUrl");
					String oriUrl = intent.getStringExtra("oriUrl");
					PublishArticleCreatePhoto pacp = new PublishArticleCreatePhoto();
					pacp.setThumbUrl(thumbUrl);
					pacp.setRealUrl(thumbUrl);
					pacp.setOriUrl(oriUrl);
					dataList.add(dataList.size()-1, pacp);
                	if(dataList.size()>20){
                		dataList.remove(dataList.size()-1);
                	}
				}
				adapter.notifyDataSetChanged();
			}
		}else if(requestCode == 5015){
			// The album list screen returns the chosen album id. initView then reloads the album
			// and its name.
			if(intent.getStringExtra("albumId")!=null){
				albumId = intent.getStringExtra("albumId");
				initView();
			}
		}
	}
	/**
	 * Handles both dialog buttons for the position captured at the long press. On the positive
	 * button it removes that photo, and if the list no longer ends with the marker because it was
	 * dropped at 20, it puts the marker back so photos can be added again.
	 */
	private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener{
		int position;
		public DialogInterfaceOnClickListener(int position){
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE){
				dataList.remove(position);
				if(!dataList.get(dataList.size()-1).getThumbUrl().equals(String.valueOf(R.drawable.add_photo))){
					PublishArticleCreatePhoto btp = new PublishArticleCreatePhoto();
					btp.setThumbUrl(String.valueOf(R.drawable.add_photo));
					dataList.add(btp);
				}
				adapter.notifyDataSetChanged();
			}else{
				// The negative button only closes the dialog.
				dialog.dismiss();
			}
		}

	}
}
