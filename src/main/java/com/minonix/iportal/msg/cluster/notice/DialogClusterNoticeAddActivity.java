/*
 * Collects a group notice's subject, content and an optional picture, then publishes it to the
 * server. The publish button checks text lengths. Without a picture it calls createNotice with an
 * empty resId. With one, it first uploads the file and passes the returned resId to createNotice.
 * createNotice posts the notice and, on success, returns it to the caller via setResult and
 * finishes. noticeImagePath is the shared state tying the picture picker, the long-click removal
 * and the publish path together.
 */
package com.minonix.iportal.msg.cluster.notice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.db.msg.GroupNotice;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ClusterUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogClusterNoticeAddActivity extends BaseActivity{
	
	private EditText subjectView,contentView;
	private ImageView noticeImage;
	private DisplayImageOptions options;
	private TextView editView;
	private String boxId;
	
	//notice image path
	private String noticeImagePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_group_notice_add);
		Intent intent = getIntent();
		boxId = intent.getStringExtra("boxId");

		// IN_SAMPLE_INT scales the decoded image down by an integer factor to fit the preview
		// view.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_icon_bg)
				.showImageOnFail(R.drawable.app_icon_bg)
				.displayer(new SimpleBitmapDisplayer())
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		
		subjectView = (EditText) findViewById(R.id.msg_notice_subject);
		contentView = (EditText) findViewById(R.id.msg_notice_content);
		noticeImage = (ImageView) findViewById(R.id.msg_notice_photo);
		editView = (TextView) findViewById(R.id.msg_notice_photo_edit);
		//长按清除图片
		noticeImage.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(
						DialogClusterNoticeAddActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage("您确定要移除该图片吗？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterfaceOnClickListener());
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterfaceOnClickListener());
				dialog.show();
				return true;
			}
			
		});
		//选择图片
		noticeImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DialogClusterNoticeAddActivity.this,SelectArticlePicWindow.class);
				// Request code 1000 is the only one onActivityResult accepts.
				startActivityForResult(intent, 1000);
			}
		});
		initActionBar();
	}
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(
				this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("详情", 0);
		// 不透明背景
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		// The right-hand "发布" (publish) text triggers validation and sending.
		builder.rightViewOptions(0,rightListener);
		builder.rightTextViewOptions("发布",0);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Captured when publish is tapped and read later by createNotice, possibly after the photo
	 * upload returns, so edits made in between are not sent.
	 */
	private String subject = "";
	private String content = "";
	private View.OnClickListener rightListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			subject = subjectView.getText().toString();
			content = contentView.getText().toString();
			// Allowed ranges are 4–15 characters for the subject and 15–500 for the content,
			// inclusive. The first failing check shows its toast and nothing is sent; for example,
			// a 3-character subject shows "标题字数太少".
			if(subject.length()<4){
				Toast.makeText(getApplicationContext(), "标题字数太少", Toast.LENGTH_SHORT).show();
			}else if(subject.length()>15){
				Toast.makeText(getApplicationContext(), "标题字数太多", Toast.LENGTH_SHORT).show();
			}else if(content.length()<15){
				Toast.makeText(getApplicationContext(), "内容字数太少", Toast.LENGTH_SHORT).show();
			}else if(content.length()>500){
				Toast.makeText(getApplicationContext(), "内容字数太多", Toast.LENGTH_SHORT).show();
			}else{
				if(noticeImagePath.length()==0){
					createNotice("");
				}else{
					uploadPhoto();
				}
			}
		}
	};
	/**
	 * An empty resId stores "[]". Otherwise it stores a one-element array whose "pic" field holds
	 * a string of serialized JSON, with format jpg, width and height 0 and the resId.
	 */
	private void createNotice(String resId){
		//notice对象的resId
		final GroupNotice notice = new GroupNotice();
		notice.setContent(content);
		notice.setSubject(subject);
		notice.setIsTop(0);
		// Creation time is the current epoch milliseconds as a decimal string.
		notice.setCreateTime(System.currentTimeMillis()+"");
		User user = SeuMobileUtil.getCurrentUser();
		notice.setCreaterName(user.getUserName());
		notice.setCreaterId(user.getId()+"");
		// The unread count starts at the member count of this box.
		notice.setUnReadersCount(ClusterUtil.getClusterMembers(this, boxId));
		if(resId.equals("")){
			notice.setPictures("[]");
		}else{
			JSONArray pics = new JSONArray();
			JSONObject temppic = new JSONObject();
			JSONObject pic = new JSONObject();
			try {
				pic.put("format", "jpg");
				pic.put("width",0);
				pic.put("height",0);
				pic.put("resId",resId);
				temppic.put("pic", pic.toString());
				pics.put(temppic);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notice.setPictures(pics.toString());
		}
		
		// Only these five fields are sent. Creator, time and unread count stay on the local object
		// returned to the caller.
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		params.put("isTop", 0);
		params.put("subject", subject);
		params.put("content", content);
		params.put("pictures", notice.getPictures());

		SeuHttpClient.getClient().post(Urls.GROUP_CREATE_NOTICE_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// 通过resultCode判断请求返回状态
								if (response.getString("result").equals("1")) {
									Toast.makeText(getApplicationContext(), "创建成功", Toast.LENGTH_SHORT).show();
									String data = response.getString("data");
									notice.setNoticeId(data);;
									Intent intent = new Intent();
									intent.putExtra("notice", notice);
									setResult(RESULT_OK,intent);
									finish();
								} else {
									SeuLogUtil.error(TAG, response
											.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Sends the file as multipart under "upload", together with a format and the file name. Any
	 * failure here stops the flow before a notice is created.
	 */
	private void uploadPhoto(){
		File file = new File(noticeImagePath);
		RequestParams params = new RequestParams();
		try {
			params.put("upload", file, "application/octet-stream");
			params.put("format", "jpg");
			params.put("fileName", file.getName());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// 通过resultCode判断请求返回状态
								if (response.getString("result").equals("1")) {
									// The notice is created only after a successful upload, using
									// the server's resId from the "data" object.
									String resId = response.getJSONObject("data").getString("resId");
									createNotice(resId);
								} else {
									SeuLogUtil.error(TAG, response
											.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}
	/**
	 * Accepts only RESULT_OK for code 1000. thumbUrl is shown as a file URI preview, while realUrl
	 * becomes the path that is uploaded. The label changes to "更改照片" (change photo).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){     
	    super.onActivityResult(requestCode, resultCode, data);      
	    if(resultCode==RESULT_OK){  
	        if(requestCode == 1000&&data!=null){
	        	String thumbUrl = null,realUrl = null;
	        	if(data.getStringExtra("thumbUrl")!=null){
	        		thumbUrl = data.getStringExtra("thumbUrl");
	        	}
	        	if(data.getStringExtra("realUrl")!=null){
	        		realUrl = data.getStringExtra("realUrl");
	        	}
	    		noticeImagePath = realUrl;
	    		ImageLoader.getInstance().displayImage("file:///"+thumbUrl, noticeImage, options);
	    		editView.setText("更改照片");
	        }
	    }                                             
	}  
	
	/**
	 * Confirm resets the placeholder image, clears the path and restores the "添加照片" (add photo)
	 * label. Any other button just dismisses.
	 */
	private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
        public void onClick             (   DialogInterface dialog, int which  ) {
            if(which == AlertDialog.BUTTON_POSITIVE){
            	noticeImage.setImageResource(R.drawable.photo_add);
            	noticeImagePath = "";
            	editView.setText("添加照片");
            }else{
                dialog.dismiss();
            }
        }
    }
	/**
	 * Bus registration and the image loader follow the visible lifetime, paired with the
	 * unregister and pause in onPause.
	 */
	@Override
	public void onResume() {
		BusProvider.getInstance().register(DialogClusterNoticeAddActivity.this);
		ImageLoader.getInstance().resume();
		super.onResume();
	}
	@Override
	public void onPause() {
		BusProvider.getInstance().unregister(DialogClusterNoticeAddActivity.this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}
	
}
