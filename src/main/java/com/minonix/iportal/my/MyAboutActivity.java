/*
 * Shows the app's About screen and runs a manual update check. Clicks on its rows open the
 * feedback, share, about, help and network-test screens, and the update row posts the current
 * version to the server. When the reply reports a new version, a dialog offers it. Confirming
 * downloads the APK behind a progress dialog, checks that its package name and signatures match
 * the installed app, and only then opens the installer. The fields downloadUrl and progressDialog
 * carry values from the update reply and the download start into later callbacks, and the
 * persisted "sudy_version" flag decides whether the new-version marker is shown.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAboutActivity extends BaseActivity {
	
	private RelativeLayout backView;
	private RelativeLayout appHelpLayout;
	private RelativeLayout appShareView;
	private RelativeLayout aboutUsView;
	private RelativeLayout updateAppView;
	private TextView hasVersionView;
	private TextView currentVersionView;

	private RelativeLayout testNetLayout;
	
	/**
	 * Set from the update reply before the confirmation dialog is shown; the dialog's positive
	 * button reads it, so it stays null until a check has reported a new version.
	 */
	private String downloadUrl;
	/**
	 * Assigned in downloadApk after the request starts, then used by the download callbacks to
	 * show progress and to be dismissed on success or failure.
	 */
	private ProgressDialog progressDialog = null;
	
	private View.OnClickListener updateAppListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			checkForUpdate();			 
		}
	};
	
	private View.OnClickListener testNetlistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MyAboutActivity.this, MyTestNetActivity.class);
			startActivity(intent);
		}
	};
	
	
	private View.OnClickListener aboutUslistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MyAboutActivity.this, AboutUsActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener shareListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyAboutActivity.this, ShareAppActivity.class);
			startActivity(intent);
		}
	};
	
	private View.OnClickListener appHelpListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyAboutActivity.this, AppUseHelperActivity.class);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_about);
		initView();
	}
	
	@SuppressLint("NewApi")
	private void initView(){
		
		initActionBar();
		
		/* 返回按钮  */
		backView = (RelativeLayout) findViewById(R.id.my_back);
		backView.setOnClickListener(backlistener);
		
		updateAppView = (RelativeLayout)findViewById(R.id.my_updateApp);
		hasVersionView = (TextView)findViewById(R.id.content_hasNew_updateApp);
		currentVersionView = (TextView)findViewById(R.id.content_current_updateApp);
		// The same "1.0" is sent as the version parameter in checkForUpdate.
		currentVersionView.setText("当前版本是 1.0");
		String sudy_version = PreferenceUtil.getInstance(this).queryPersistSysString("sudy_version");
		updateAppView.setOnClickListener(updateAppListener);
		// Only the stored value "1" shows the new-version marker; null, "0" or any other value
		// hides it. The value becomes "0" when a check finds no update and when the downloaded APK
		// is opened.
		if(null != sudy_version&& sudy_version.equals("1")){
			hasVersionView.setVisibility(View.VISIBLE);
		}else{
			hasVersionView.setVisibility(View.GONE);
		}
		
		/* 分享应用 */
		appShareView = (RelativeLayout) findViewById(R.id.my_share);
		appShareView.setOnClickListener(shareListener);
		
		/* 关于我们  */
		aboutUsView = (RelativeLayout)findViewById(R.id.about_us);
		aboutUsView.setOnClickListener(aboutUslistener);
		
		/* 应用使用帮助  */
		String appHelperUrl = this.getResources().getString(R.string.app_helper_url);
		appHelpLayout = (RelativeLayout) findViewById(R.id.app_help_layout);
		// The help row appears only when the app_helper_url string resource is non-empty;
		// otherwise it is hidden and gets no click listener.
		if (appHelperUrl == null || appHelperUrl.length() <= 0){
			appHelpLayout.setVisibility(View.GONE);
		} else {
			appHelpLayout.setVisibility(View.VISIBLE);
			appHelpLayout.setOnClickListener(appHelpListener);
		}
		
		/* 测试网络  */
		testNetLayout = (RelativeLayout)findViewById(R.id.app_test_net_layout);
		testNetLayout.setOnClickListener(testNetlistener);
		
	}
	
	/**
	 * 新版本检测
	 */
	private void checkForUpdate (){
		RequestParams params = new RequestParams();
		params.put("version", "1.0");
		// Posts the fixed version and lets the server's JSON decide the outcome; a failed request
		// hides the new-version marker before the base handler runs.
		SeuHttpClient.getClient().post(Urls.CheckForUpdate_App_URL, params, new SudyJsonHttpResponseHandler (){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				hasVersionView.setVisibility(View.GONE);
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(null != response){
					try {
						// A missing "result" key throws JSONException, which the catch below turns
						// into hiding the marker and logging the error.
						String result = response.getString("result");
				
						if(result.equals("1")){
							JSONObject data = response.getJSONObject("data");
							String version = data.getString("version");
							
							// The "version" field is first read as text only to judge its length.
							// A value of four characters or fewer, such as "1.0", counts as no
							// update, while a longer one is read again as an object that holds
							// downloadUrl and newVersion.
							if(version != null && version.length() > 4){
								//如有最新版本，重置检查时间
								PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime21.1", 0L);
								
								JSONObject versionData = data.getJSONObject("version");
								
								if(null != versionData){
									// Kept in a field because the dialog listener, not this
									// callback, starts the download.
									downloadUrl = versionData.getString("downloadUrl");
									String newVersion = versionData.getString("newVersion");
									hasVersionView.setVisibility(View.VISIBLE);
									String editTitle = "提示";
									String editcontent = "发现新版本，版本号："+newVersion+"，是否更新？";
									AlertDialog dialog = new AlertDialog.Builder(MyAboutActivity.this).create();
									dialog.setTitle(editTitle);
									dialog.setMessage(editcontent);
									// Both buttons share one listener, which tells them apart by
									// its which argument.
									dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
									dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener );
									dialog.show();
								}
							}else{		
								hasVersionView.setVisibility(View.GONE);
								Toast.makeText(getApplicationContext(), "已是最新版本", Toast.LENGTH_SHORT).show();	
								//无新版本，更新检查时间
								PreferenceUtil.getInstance(getApplicationContext())
									.saveCacheSys("CheckForUpdateTime21.1", System.currentTimeMillis());
								//无新版本，更新本地配置
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
							}
						}else{
							// A result other than "1" hides the marker without touching the stored
							// flag or the check time.
							hasVersionView.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						hasVersionView.setVisibility(View.GONE);
						SeuLogUtil.error(MyAboutActivity.this.TAG, "解析json数据失败", e);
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
	
	/**
	 * 打开apk文件
	 */
	private void openApk(File file) {
		// Clearing the flag before the installer opens hides the marker on this screen now and on
		// later visits.
		PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
		hasVersionView.setVisibility(View.GONE);
		Intent intent = new Intent(); 
		// The file URI and package-archive MIME type route the intent to the system installer, and
		// FLAG_ACTIVITY_NEW_TASK starts it as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive"); 
		startActivity(intent); 
	}
	
	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button other than the positive one only closes the dialog.
			switch (which) {  
			case DialogInterface.BUTTON_POSITIVE:  
				// No separator is added, so the file lands at
				// ".../com.minonix.iportal/apkseu_mobile.apk"; the parent created below is the
				// "com.minonix.iportal" directory.
				String fileName = "/sdcard/com.minonix.iportal/apk";
				
				String apkName = "seu_mobile.apk";

				String savePath = fileName+apkName;

				File f = new File(savePath);

				File parentFile = f.getParentFile();

				// mkdirs creates any missing directories above the target before the download
				// handler writes the file.
				if(!parentFile.exists()){
					parentFile.mkdirs();		
				}

				downloadApk(downloadUrl,f);
				break;  
			case DialogInterface.BUTTON_NEGATIVE:  
			default:  
				dialog.dismiss();
				break;  
			}  
		}
	};
	
	
	/**
	 * Streams the APK at netPath into f through SudyFileHttpResponseHandler. On success the file
	 * goes to openApk only if isSignedAsThisApp accepts it; otherwise it is deleted.
	 */
	private void downloadApk (String netPath, File f) {

		RequestParams params = new RequestParams ();
		RequestHandle reaquestHandle = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {
			@Override
			@TargetApi(11)
			public void onProgress(int bytesWritten, int totalSize) {
				// Sizes are shown in kilobytes by integer division: at 2,500,000 of 5,000,000
				// bytes the bar reads 2441 of 4882 kb.
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
				progressDialog.setMax(totalSize / 1024);
				progressDialog.setProgress(bytesWritten / 1024);
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				progressDialog.dismiss();
				// If the file is missing after success, nothing is opened or deleted.
				if (file.exists()) {
					if (isSignedAsThisApp(file)) {
						openApk(file);
					} else {
						// An APK from another package or signer is removed and never handed to the
						// installer.
						file.delete();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				progressDialog.dismiss();
			}
			
		});
		
		// The dialog is built after the request has started, and it receives the request's handle
		// together with the previous dialog instance.
		progressDialog = CommonProgressDialog.createDownloadProgressDialog(this, progressDialog, reaquestHandle);
	}
	
	/**
	 * 校验下载的apk与当前应用包名及签名一致
	 */
	private boolean isSignedAsThisApp(File file) {
		// Returns true only when the archive parses, carries at least one signature, declares this
		// app's package name, and has a signature array equal to the installed one element by
		// element and in order. A parse failure, an installed package that cannot be found, or any
		// mismatch gives false.
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void initActionBar () {
		// Builds an action bar with a back arrow that finishes the activity and the title "关于",
		// then installs it through CommonActionBar.
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("关于", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView iportalActionBarView = new SeuActionBarView(this, null);
		iportalActionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, iportalActionBarView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Serves the my_back row: a logged-out user is sent to login for a result, and a logged-in
	 * user opens the feedback screen.
	 */
	private View.OnClickListener backlistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MyAboutActivity.this, UserFeedBackActivity.class);
			if(MainActivity.isLogin == false){
				SeuMobileUtil.startLoginActivityForResult(MyAboutActivity.this);
			}else{
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the network-test row follows the current debug-log setting
		// after returning from another screen.
		if(SeuLogUtil.isLogDebug(getApplicationContext())){
			testNetLayout.setVisibility(View.VISIBLE);
		}else{
			testNetLayout.setVisibility(View.GONE);
		}
	}
}
