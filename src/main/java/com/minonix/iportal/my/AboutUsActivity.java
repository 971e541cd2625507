/*
 * Shows the about-us screen with two hidden tap counters. Seven taps on the image query a separate
 * update URL and, when the reply carries a data object, offer a download dialog. The APK is
 * downloaded while a progress dialog is shown, kept only if its package name and signatures match
 * the installed app, and then handed to the system installer. Seven taps on the action bar title
 * switch on debug logging and rebuild the bar so a right-hand button can switch it off again.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们
 * 
 */
public class AboutUsActivity extends BaseActivity {
	
	private ImageView secretView;

	/**
	 * Counts title taps toward enabling debug mode; reset on enable and on disable.
	 */
	private int clickCount = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Counts image taps toward the hidden update check; reset each time the check runs.
	 */
	private int secretCount = 0;
	/**
	 * Set from the last successful secret check; stays empty until then.
	 */
	private String downloadUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		initActionBar();
		
		secretView = (ImageView)findViewById(R.id.secret_update_image);
		secretView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 连续点击超过6次后检查隐藏更新
				if(secretCount >= 6) {
					// Trace: the counter goes from 0 to 6 over six taps; the seventh tap sees 6,
					// runs the check and resets to 0.
					checkForSecretUpdate();
					secretCount = 0;
				} else {
					secretCount++;
				}
			}
		});
		
		TextView about_us_content1 = (TextView)findViewById(R.id.about_us_content1);
		
		String content = getResources().getString(R.string.about_us_content1);
		// Hides the first content block when its string resource is empty.
		if(content == null || content.length() == 0) {
			about_us_content1.setVisibility(View.GONE);
		}		
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(AboutUsActivity.this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,backListener);
		builder.centerViewOptions(R.drawable.app_bg, centerListener);
		builder.centerTextViewOptions("关于我们 ", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		// The close-debug button is added only while debug logging is on. The listeners call
		// initActionBar again so the bar reflects the new state.
		if(SeuLogUtil.isLogDebug(getApplicationContext()))
		{
			builder.rightViewOptions(R.drawable.app_bg, rightListener);
			builder.rightTextViewOptions("关闭调试",0);
		}
				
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
	private View.OnClickListener centerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Taps are ignored while debug mode is already on. The count works as it does for the
			// image: the seventh tap enables debug mode.
			if(!SeuLogUtil.isLogDebug(getApplicationContext()))
			{
				if(clickCount >= 6) {
					clickCount = 0;
					SeuLogUtil.setLogDebug(getApplicationContext(), true);
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_debug_model_opened), Toast.LENGTH_SHORT).show();
					initActionBar();
				} else {
					clickCount++;
				}
			}
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Turns debug off, resets the title counter and rebuilds the bar, which drops this
			// button.
			SeuLogUtil.setLogDebug(getApplicationContext(), false);
			clickCount = 0;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_debug_model_closed), Toast.LENGTH_SHORT).show();
			initActionBar();
		}
	};
	
	private void checkForSecretUpdate() {
		// Posts version=1.0 to the secret update URL. A failure, a result other than "1" or a null
		// body shows nothing; malformed JSON is only logged.
		String url = Urls.Secret_CheckForUpdate_App_URL;
		RequestParams params = new RequestParams();
		params.put("version", "1.0");
		
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response != null) {
								if(response.getString("result").equals("1")){
									String dataStr = response.getString("data");
									
									// The data value is read as text for a length test, then again
									// as an object. Example: a short value like "1.0" (3
									// characters, not more than 4) leads to the up-to-date toast.
									if (dataStr != null && dataStr.length() > 4) {
										JSONObject data = response.getJSONObject("data");
										if (data != null) {
											// Kept in the field for the dialog listener to use on
											// confirm.
											downloadUrl = data.getString("downloadUrl");
											String newVersion = data.getString("newVersion");
											AlertDialog editDailog = new AlertDialog.Builder(AboutUsActivity.this).create();
											editDailog.setTitle("提示");
											editDailog.setMessage("发现新版本，版本号："
													+ newVersion + "，是否更新？");
											editDailog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",editDiaologListener);
											editDailog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",editDiaologListener);
											editDailog.show();
										}
									} else {
										Toast.makeText(getApplicationContext(),"已是最新版本",Toast.LENGTH_SHORT).show();
									}
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(AboutUsActivity.this.TAG, "解析json数据失败", e);
						}

						// Called after the try/catch on every success callback.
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
				// Confirm creates the parent directory if needed and downloads to the fixed file;
				// cancel just dismisses.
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
		// The callbacks read the progressDialog field, which is assigned below once the request
		// handle exists, since the dialog helper takes that handle.
		RequestHandle handle = SeuHttpClient.getClient().get(netPath, params,new SudyFileHttpResponseHandler(f) {
			
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onProgress(int bytesWritten, int totalSize) {
						progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
						// Sizes are shown in KB by integer division. Example: 1,536,000 total
						// bytes give a max of 1500.
						progressDialog.setMax(totalSize / 1024);
						progressDialog.setProgress(bytesWritten / 1024);
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						progressDialog.dismiss();
						if (file.exists()) {
							// Installs only a file that passes the signature check; otherwise the
							// file is deleted silently.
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
	 * True only when the archive parses, has signatures, uses this app's package name and has a
	 * signature array equal, in order, to the installed app's. Any other case, or a failed package
	 * lookup, returns false.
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
		// Unlike the settings screen, this does not touch any stored update flag before launching
		// the installer.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	
}
