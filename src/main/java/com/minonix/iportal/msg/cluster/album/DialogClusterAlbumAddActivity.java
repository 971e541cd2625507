/*
 * Creates or edits a group album. onCreate reads the box id and album id from the launching intent
 * and loads any stored album for display. A cover can be picked through a separate picker
 * activity, whose chosen path is kept in filePath. The confirm button checks the name and calls
 * SeuMobileUtil.createAlbum, first uploading the cover when one was picked; deleting goes through
 * SeuMobileUtil.deleteAlbum. Both replies come back through the event bus to receiveEvent, which
 * updates the local album table and leaves the screen. The bus registration only lasts from
 * onResume to onPause, so replies that arrive while the screen is paused are not handled here.
 */
package com.minonix.iportal.msg.cluster.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuMobileUtil.UploadFileListener;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.io.File;
import java.sql.SQLException;

/**
 * 相册添加和编辑页面，albumId为0表示新建，否则表示编辑
 * 
 */
public class DialogClusterAlbumAddActivity extends BaseActivity {
    private LinearLayout iconLayout;
    private ImageView iconView;
    private EditText nameView;
    private TextView deleteView;
    private String boxId;   //这个群的box id
    /**
     * Path of the cover chosen in the picker. It stays null until onActivityResult sets it, and
     * the save path uses it to decide whether a cover must be uploaded first.
     */
    private String filePath;
    /**
     * Taken from the intent. initActionBar compares it with "0" to pick the new or edit mode, and
     * receiveEvent uses it as the key when deleting.
     */
    private String albumId;
    /**
     * Id of the logged-in user, stored on saved albums as a string creator id.
     */
    private long ownerId;
    /**
     * Stored row loaded in onCreate, or null when nothing was loaded. When it is set, saving
     * carries over its create time, count and cover JSON.
     */
    private GroupAlbum album;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_group_album_add);
        Intent intent = getIntent();
        boxId = intent.getStringExtra("boxId");
        albumId = intent.getStringExtra("albumId");
        ownerId = SeuMobileUtil.getLoginUserId(this);
        iconLayout = (LinearLayout) findViewById(R.id.dialog_group_album_cover_layout);
        iconView = (ImageView) findViewById(R.id.dialog_group_album_cover);
        nameView = (EditText) findViewById(R.id.dialog_group_album_name);
        deleteView = (TextView) findViewById(R.id.dialog_group_album_delete);
        // Must run after deleteView is bound, because it sets that view's visibility.
        initActionBar();
        iconLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DialogClusterAlbumAddActivity.this,
                        SelectArticlePicWindow.class);
                // 源码中响应结果的函数为：onActivityResult
                DialogClusterAlbumAddActivity.this.startActivityForResult(intent, 1000);
            }
        });
        deleteView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(DialogClusterAlbumAddActivity.this)
                        .create();
                dialog.setTitle("提示"); // 设置标题
                dialog.setMessage("确定删除本相册,并清空里面的所有照片"); // 设置提示信息
                // 设置确定按钮
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The outcome is not handled here; a "success" reply reaches
                                // receiveEvent, which removes the local row.
                                SeuMobileUtil.deleteAlbum(album);
                            }
                        });
                // 设置取消按钮
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show(); // 显示提示

            }
        });
        try {
            // The lookup runs for any non-empty id, including "0". If no row matches, album stays
            // null and saving treats the album as new.
            if (albumId.length()>0) {
                album = (GroupAlbum) DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao()
                        .queryForId(albumId);
                if (album!=null) {
                    nameView.setText(album.getSubject());
                    DisplayImageOptions options = new DisplayImageOptions.Builder()  
                            .showImageOnLoading(R.drawable.icon_album_bg)  
                            .showImageOnFail(R.drawable.icon_album_bg)  
                            .cacheInMemory(true)   
                            .cacheOnDisk(true)  
                            .displayer(new SimpleBitmapDisplayer())  
                            .build();
                    // icon_album_bg is shown while the cover loads and if loading fails.
                    album.showImage(iconView,getApplicationContext(),options);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /** 初始化actionbar */
    private void initActionBar() {
        ActionBarBuilder builder = new ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(R.drawable.app_bg, null);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        // "0" gives the new-album title and button text and hides the delete entry. Any other id
        // gives the edit mode with delete visible.
        if (albumId.equals("0")) {
            builder.centerTextViewOptions("新建相册", 0);
            builder.rightTextViewOptions("确定", 0);
            deleteView.setVisibility(View.GONE);
        } else {
            builder.centerTextViewOptions("编辑相册", 0);
            builder.rightTextViewOptions("保存", 0);
            deleteView.setVisibility(View.VISIBLE);
        }
        // 设置actionbar背景
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
        SeuActionBarView actionBarView = new SeuActionBarView(this, null);
        actionBarView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, actionBarView,
                getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    // 返回
    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    // 保存相册
    private OnClickListener rightListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final String content = nameView.getText().toString();
            // The limit counts Java chars, so a 31-character name is rejected here and an empty
            // name is rejected by the next branch.
            if (content.length() > 30) {
                ToastUtil.show(getApplicationContext(), "相册名称不能超过30个字");
            } else if (content.length() == 0) {
                ToastUtil.show(getApplicationContext(), "相册名称不能为空");
            } else {
                // With no new cover picked, the album is saved without an upload. When editing,
                // the stored cover JSON is parsed back into coverPicture, and picContent and count
                // are copied unchanged.
                if (filePath==null || filePath.length()==0) {
                    GroupAlbum tempAlbum = new GroupAlbum();
                    tempAlbum.setBoxId(boxId);
                    tempAlbum.setSubject(content);
                    tempAlbum.setCreaterId(ownerId+"");
                    tempAlbum.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
                    AlbumPicture coverPicture = new AlbumPicture();
                    if (album!=null) {
                        coverPicture = ReflectUtil.fromJsonString(album.getPicContent(), AlbumPicture.class);
                        tempAlbum.setAlbumId(albumId);
                        tempAlbum.setCreateTime(album.getCreateTime());
                        tempAlbum.setPicContent(album.getPicContent());
                        tempAlbum.setCount(album.getCount());
                    } else {
                        // A new album without a cover gets the current time in milliseconds, as a
                        // string, as its create time.
                        tempAlbum.setCreateTime(System.currentTimeMillis()+"");
                    }
                    tempAlbum.setCoverPicture(coverPicture);
                    SeuMobileUtil.createAlbum(tempAlbum);
                } else if (filePath.endsWith("gif")) {
                    ToastUtil.show(getApplicationContext(), "相册封面不支持GIF格式");
                } else {
                    File file = new File(filePath);
                    // The chosen file goes through checkFileExist. The album is only built in
                    // uploadDone, which receives the resource id of the full image and of its
                    // thumbnail.
                    SeuMobileUtil.checkFileExist("", file, new UploadFileListener() {

                        @Override
                        public void uploadDone(String resId, String thumbId) {
                            GroupAlbum tempAlbum = new GroupAlbum();
                            tempAlbum.setBoxId(boxId);
                            tempAlbum.setSubject(content);
                            tempAlbum.setCreaterId(ownerId+"");
                            tempAlbum.setCreaterName(SeuMobileUtil.getCurrentUser().getUserName());
                            tempAlbum.setCreateTime(System.currentTimeMillis()+"");
                            AlbumPicture coverPicture = new AlbumPicture();
                            GroupPicture picture = new GroupPicture();
                            ChatPic pic = new ChatPic();
                            // Both the picture and the thumbnail are labelled "jpg", whatever the
                            // format of the source file.
                            pic.setFormat("jpg");
                            pic.setResId(resId);
                            picture.setPic(pic);
                            ChatThumb thumb = new ChatThumb();
                            thumb.setFormat("jpg");
                            thumb.setResId(thumbId);
                            picture.setThumb(thumb);
                            coverPicture.setPicture(picture);
                            tempAlbum.setCoverPicture(coverPicture);
                            // The cover is also stored as JSON in picContent. The edit path
                            // without a new cover parses this same JSON back.
                            tempAlbum.setPicContent(ReflectUtil.toJsonString(coverPicture));
                            if (album!=null) {
                                tempAlbum.setAlbumId(albumId);
                                tempAlbum.setCreateTime(album.getCreateTime());
                                // The new cover adds one picture, so an album holding 5 is saved
                                // with a count of 6. A new album starts at 1.
                                tempAlbum.setCount(album.getCount()+1);
                            } else {
                                tempAlbum.setCreateTime(System.currentTimeMillis()+"");
                                tempAlbum.setCount(1);
                            }
                            // The server reply arrives asynchronously as a GroupAlbum event in
                            // receiveEvent.
                            SeuMobileUtil.createAlbum(tempAlbum);
                        }});
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is accepted only for request 1000 with RESULT_OK and a non-null "realUrl"
        // extra. Otherwise the earlier filePath is kept.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1000 && data != null
                && data.getStringExtra("realUrl") != null) {
            filePath = data.getStringExtra("realUrl");
            // This decodes the file at full size. If the file cannot be decoded, decodeFile
            // returns null and the cover view is cleared.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            iconView.setImageBitmap(bitmap);
        }
    };

    @Subscribe
    public void receiveEvent(NetWorkEvent event) {
        // A GroupAlbum payload is the reply to createAlbum. Saving it with createOrUpdate inserts
        // a new album or replaces the row with the same id.
        if (event.obj instanceof GroupAlbum) {
            try {
                DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao()
                        .createOrUpdate((GroupAlbum)event.obj);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
            // Tells the calling activity that the album changed.
            setResult(Activity.RESULT_OK);
            finish();
        } else if (event.obj.toString().equals("success")) {
            try {
                DBHelper.getInstance(getApplicationContext()).getGroupAlbumDao()
                        .deleteById(albumId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(DialogClusterAlbumAddActivity.this,
                    DialogClusterAlbumListActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing album list back to the front and
            // removes the screens above it, instead of stacking a new list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    //回调
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the image loading paused in onPause, so the cover can load again.
        ImageLoader.getInstance().resume();
        // Registering here pairs with unregistering in onPause, so the bus never holds this
        // activity while it is paused.
        BusProvider.getInstance().register(this);
    }

    //停止回调
    @Override
    protected void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
    }
}
