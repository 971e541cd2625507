/*
 * Shows the about screen: a feedback row, a share row, a version label and an update row whose
 * badge mirrors the persisted "sudy_version" flag. Tapping the update row posts the current
 * version to the update URL; when the reply carries a version object, the badge is shown and a
 * dialog offers the new version. Confirming downloads the APK to external storage while a progress
 * dialog is shown. The file is kept only if its package name and signatures match the installed
 * app; it is then handed to the system installer and the flag is cleared. The static
 * MainActivity.isLogin flag gates the feedback and intro rows and is carried across instance-state
 * saves.
 */
package com.minonix.iportal.my;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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

/**
 * 关于页面
 * 
 */
public class AboutSettingActivity extends BaseActivity {

	private RelativeLayout appShareView, updateAppView,appIntroView, backView;
	private ProgressDialog progressDialog = null;
	private String downloadUrl;
	private TextView hasVersionView,currentVersionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_setting);
		initActionBar();
		// The my_back row is wired to backlistener, which opens feedback. The action bar's back
		// arrow uses backListener, which closes the screen.
		backView = (RelativeLayout) findViewById(R.id.my_back);
		backView.setOnClickListener(backlistener);
		
		updateAppView = (RelativeLayout) findViewById(R.id.my_updateApp);
		updateAppView.setOnClickListener(updateAppListener);
		appIntroView = (RelativeLayout) findViewById(R.id.my_app_intro);
		appIntroView.setOnClickListener(appIntrolistener);
		appIntroView.setVisibility(View.GONE);
		
		
		hasVersionView = (TextView) findViewById(R.id.content_hasNew_updateApp);
		
		
		// Badge rule: only the exact value "1" shows the new-version marker; null, "0" or anything
		// else hides it. The update check and openApk write "0" to clear it.
		String sudy_version = PreferenceUtil.getInstance(AboutSettingActivity.this).queryPersistSysString("sudy_version");
		
		if (sudy_version != null && sudy_version.equals("1")) {
			hasVersionView.setVisibility(View.VISIBLE);
		} else {
			hasVersionView.setVisibility(View.GONE);
		}
		
		currentVersionView = (TextView) findViewById(R.id.content_current_updateApp);
		// The label is fixed text and matches the "1.0" sent as the version parameter in
		// checkForUpdate.
		currentVersionView.setText("当前版本是 1.0");
		
		appShareView = (RelativeLayout) findViewById(R.id.my_share);
		appShareView.setOnClickListener(shareListener);
	}
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(AboutSettingActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("关于", 0);

		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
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

	private View.OnClickListener shareListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutSettingActivity.this,ShareAppActivity.class);
			startActivity(intent);
		}
	};
	
	/**
	 * Opens the feedback screen only when MainActivity.isLogin is true. Otherwise it starts the
	 * login flow for a result and does not open feedback on the same tap.
	 */
	private View.OnClickListener backlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutSettingActivity.this,UserFeedBackActivity.class);
			if(!MainActivity.isLogin){
				SeuMobileUtil.startLoginActivityForResult(AboutSettingActivity.this);
			}
			else{
				startActivity(intent);
			}
		}
	};
	
	/**
	 * Uses the same login gate as the feedback row, here for the intro page; this row is set to
	 * GONE in onCreate.
	 */
	private View.OnClickListener appIntrolistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AboutSettingActivity.this,AppIntroActivity.class);
			if(!MainActivity.isLogin){
				SeuMobileUtil.startLoginActivityForResult(AboutSettingActivity.this);
			}
			else{
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener updateAppListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			checkForUpdate();
		}

	};

	// 检测版本更新
	private void checkForUpdate() {
		// Posts version=1.0 to the update URL, and the JSON handler below decides the badge and
		// dialog. An HTTP failure, a result other than "1" or malformed JSON hides the badge,
		// while a null body leaves it unchanged.
		String url = Urls.CheckForUpdate_App_URL;
		RequestParams params = new RequestParams();
		params.put("version", "1.0");

		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						hasVersionView.setVisibility(View.GONE);
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// A missing "result" or "data" key throws JSONException, which
								// lands in the catch below and hides the badge.
								if (response.getString("result").equals("1")) {
									JSONObject obj = response.getJSONObject("data");
									String version = obj.getString("version");
									// The "version" field is first read as text to test its
									// length, then read again as an object. Example: a 3-character
									// value like "1.0" fails the test (3 is not greater than 4)
									// and is treated as up to date.
									if (version != null
											&& version.length() > 4) {
										
										// The cached check-time entry is reset to 0 in both the
										// new-version and the up-to-date branches.
										PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime21.1",(long)0);
										
											JSONObject data = obj.getJSONObject("version");
											if (data != null) {
												// Stored in the field because the dialog listener
												// reads it later, when the user confirms.
												downloadUrl = data.getString("downloadUrl");
												String newVersion = data.getString("newVersion");
												hasVersionView.setVisibility(View.VISIBLE);
												AlertDialog editDailog = new AlertDialog.Builder(AboutSettingActivity.this).create();
												editDailog.setTitle("提示");
												editDailog.setMessage("发现新版本，版本号："
														+ newVersion + "，是否更新？");
												editDailog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",editDiaologListener);
												editDailog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",editDiaologListener);
												editDailog.show();
											}
										
									} else {
										hasVersionView.setVisibility(View.GONE);
										// Persisting "0" keeps the badge hidden on the next
										// onCreate.
										PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
										PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("CheckForUpdateTime21.1",(long)0);
										Toast.makeText(getApplicationContext(),"已是最新版本",Toast.LENGTH_SHORT).show();
									}

								} else {
									hasVersionView.setVisibility(View.GONE);
								}

							} catch (JSONException e) {
								hasVersionView.setVisibility(View.GONE);
								SeuLogUtil.error(AboutSettingActivity.this.TAG, "解析json数据失败", e);
							}
						}

						// Runs after the try/catch on every success callback, including a null
						// body and a JSON parse error.
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Positive button: creates the parent directory if needed, then starts the
				// download using the downloadUrl saved by the last successful check. The negative
				// button only dismisses.
				String filePathString = "/sdcard/com.minonix.iportal/apkseu_mobile.apk";
				File file = new File(filePathString);
				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				downloadApk(downloadUrl, file);
			} else {
				dialog.dismiss();
			}
		}
	};
	
	private void downloadApk(String netPath, File f) {
		RequestParams params =  new RequestParams();
		// Starts an asynchronous GET that writes the body into f. The callbacks use the
		// progressDialog field, which is assigned below once the request handle exists, because
		// the dialog helper takes that handle.
		RequestHandle handle = SeuHttpClient.getClient().get(netPath, params,new SudyFileHttpResponseHandler(f) {
			
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onProgress(int bytesWritten, int totalSize) {
						// Shows sizes in KB by integer division. Example: totalSize 2,097,152 and
						// bytesWritten 524,288 give max 2048 and progress 512.
						// setProgressNumberFormat needs API 11, hence the TargetApi annotation.
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						progressDialog.setMax(totalSize / 1024);
						progressDialog.setProgress(bytesWritten / 1024);
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						progressDialog.dismiss();
						if (file.exists()) {
							// The downloaded file is installed only when it passes the signature
							// check; otherwise it is deleted and nothing more is shown. If the
							// file is missing after success, nothing happens.
							if (isSignedAsThisApp(file)) {
								openApk(file);
							} else {
								file.delete();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
						progressDialog.dismiss();
					}
				}
				);
		progressDialog = CommonProgressDialog.createDownloadProgressDialog(this, progressDialog, handle);
	}
	
	/**
	 * Returns true only if the archive parses, lists at least one signature, declares this app's
	 * package name, and has a signature array equal to the installed one element by element in the
	 * same order. Any failed step, or the installed package not being found, yields false.
	 */
	private boolean isSignedAsThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void openApk(File file) {
		PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("sudy_version", "0");
		hasVersionView.setVisibility(View.GONE);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static login flag in the bundle, because static fields do not survive the
		// process being recreated.
		outState.putBoolean("isLogin",MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getBoolean yields false when the key is absent.
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
	}
}
