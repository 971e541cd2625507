/*
 * A WebView subclass that sets up JavaScript, storage, zoom, geolocation and a tagged user agent,
 * then decides how each navigation is handled. Plain web schemes load in place. Login URLs are
 * resolved off the main thread through a shared HTTP client, and the result is loaded back on the
 * main thread. Any other scheme goes to an external activity. After each page finishes, a context
 * object plus the bundled cordova.js is injected into pages that define window.iPortal, and callJs
 * gets script results back through the JsInterface named _suAndroidCall. Confirmed downloads are
 * saved by an AsyncTask under the SD path's Downloads folder, and pageUrl and bridgeOrigin let
 * bridgeAllowed limit the bridge to the first loaded site and bundled assets.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.FileChooseActivity;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.service.login.LoginRedirectHandler;
import com.minonix.iportal.service.stream.CountOutputStream;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class SeuWebView extends WebView {
	/**
	 * getTitle parses this id with JSAddress: protocol a or m looks up a MicroApp, w looks up a
	 * Component, using the path read as a long id. It is also sent to the page as
	 * context.windowId.
	 */
	private String curWindowId = "w:0";
	/**
	 * Injected as context.extras after every page finish; loadUrl(url, windowId) replaces it
	 * whenever that URL has a query string.
	 */
	private JSONObject extras = new JSONObject();
	/**
	 * Set just before a background login resolution is queued and cleared in its finally block, so
	 * a second login URL arriving meanwhile is ignored rather than resolved twice.
	 */
	private boolean isloading;
	
	/**
	 * All three constructors call initSeu, so the view gets the same settings and clients however
	 * it is built.
	 */
	public SeuWebView(Context context) {
		super(context);
		initSeu(this);
	}

	public SeuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSeu(this);
	}

	public SeuWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSeu(this);
	}
	
	/**
	 * Supplied by the host screen; Chrome writes page titles here only while defaultTitle is null
	 * and drives progressBar from load progress.
	 */
	private TextView titleView;
	private ProgressBar progressBar;
	private String defaultTitle;
	public TextView getTitleView() {
		return titleView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	public String getDefaultTitle() {
		return defaultTitle;
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	/**
	 * Applies the settings, installs the navigation, chrome and download clients, and registers
	 * the JS bridge last; the bridge is registered again after every finished page.
	 */
	@SuppressLint("NewApi")
	private void initSeu(final WebView webView) {
		WebSettings webSettings = webView.getSettings();  
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		//自定义设置
		final String userAgent = webSettings.getUserAgentString();
		// The suffix lets servers recognise requests made from inside the app.
		final String modifiedUserAgent = userAgent + " iPortal/21.1";
		webSettings.setUserAgentString(modifiedUserAgent);
		
		// getDir normally creates these app-private directories already; the mkdirs calls only act
		// if one is missing.
		final File appCachePath = webView.getContext().getDir("dom-storage",Context.MODE_PRIVATE);
		final File geoPath = webView.getContext().getDir("geolocation",Context.MODE_PRIVATE);
		if(!appCachePath.exists()){
			appCachePath.mkdirs();
		}
		if(!geoPath.exists()){
			geoPath.mkdirs();
		}
		webSettings.setDatabasePath(appCachePath.getAbsolutePath());
		/** --------设置多窗口支持------------- */
		webSettings.setSupportMultipleWindows(true);
		webSettings.setNeedInitialFocus(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(geoPath.getAbsolutePath());
		/**
		 * 设置可以读取文件数据
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    webSettings.setAllowFileAccessFromFileURLs(true);
		}
		// Called only for its side effect; the returned instance is discarded.
		WebViewDatabase.getInstance(webView.getContext());
		webView.setWebViewClient(new WebViewClient(){
			private String jsFile;
			private LoginService preLogin = LoginService.getInstance();
			// redrectCount and time form a rate window of MAX_COUNT resolutions per MAX_TIME ms.
			// Example: a first login URL at t sets time to t+60000 and count to 1; a sixth one
			// before t+60000 reaches count 6, exceeds 5, and is dropped.
			private int redrectCount = 0;
			private long time = 0;
			private static final int MAX_COUNT = 5;
			private static final int MAX_TIME = 60000;
			
			// Returning true stops the WebView from loading the URL itself; true is returned for
			// login URLs and for external schemes.
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				String schema = url.substring(0,url.indexOf(":"));
				schema = schema.toLowerCase();
				//处理其他协议
				boolean result = true;
				if("http".equals(schema) || "https".equals(schema) || "javascript".equals(schema)
						|| "data".equals(schema) || "file".equals(schema)){
					if(preLogin.isLoginUrl(url)){
						// 限制一段时间内的登录重定向次数
						long currentTime = System.currentTimeMillis();
						// Once the window has expired, the count restarts and a new 60-second
						// window begins from now.
						if(currentTime > time){
							redrectCount = 0;
							time = currentTime + MAX_TIME;
						}
						redrectCount++;
						if(redrectCount <= MAX_COUNT && !isloading){
							isloading = true;
							AsyncUtil.execute(new Runnable(){
								public void run(){
									try {
										String loadUrl = url;
										HttpClient client =
												SeuHttpClient.getClient().getHttpClient();
										HttpGet get = new HttpGet(loadUrl);
										// Each request gets its own context carrying the
										// FORBIDDEN_REDIRECT flag that LoginRedirectHandler reads.
										// A Location header means the target is taken from that
										// redirect. Otherwise a serial login is tried: on "200"
										// the original URL is reloaded, and on any other code the
										// bundled error page is shown, with type=nologin when no
										// user is signed in.
										HttpContext contextTemp = new SyncBasicHttpContext(new BasicHttpContext());
										contextTemp.setAttribute(LoginRedirectHandler.FORBIDDEN_REDIRECT, true);
										HttpResponse resp = client.execute(get, contextTemp);
										Header locationHead = resp.getFirstHeader("location");
										if(locationHead != null){
											loadUrl = LoginRedirectHandler.getLocationURI0(resp, contextTemp).toString();
										}else {
											String returnCode = preLogin.tryLoginWithSerial(false);
											if(!"200".equals(returnCode)){
												if(SeuMobileUtil.getCurrentUser() == null){
													loadUrl = "file:///android_asset/www/loginerror.html?type=nologin";
												}else{
													loadUrl = "file:///android_asset/www/loginerror.html";
												}
												
											}
										}
										// This is the runnable's own helper, which posts to the
										// main thread because WebView calls must run there.
										loadUrl(loadUrl);
									} catch (Exception e){
										// A failure is only printed, so the page stays where it
										// was.
										e.printStackTrace();
									} finally{
										isloading = false;
									}
								}
								private void loadUrl(final String url) {
									AsyncUtil.runOnMainThread(new Runnable() {
										public void run() {
											view.loadUrl(url);
										}
										
									});
									
								}
							});
						}
						result = true;
					}else{
						// Because view is this instance, the overridden loadUrl records pageUrl
						// and, on the first load, bridgeOrigin.
						view.loadUrl(url);
						result = false;
					}
				}else{
					// Other schemes, such as tel: or mailto:, are offered to whatever activity
					// handles them; if none exists, an alert with the URL is shown instead.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					try{
						getContext().startActivity(intent);
					}catch(ActivityNotFoundException e){
						//打开失败一般无法处理此协议
						AlertDialog alertDialog;
						alertDialog = new AlertDialog.Builder(getContext()).create();
						alertDialog.setTitle("错误");
						alertDialog.setMessage("无法打开:" + url);
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						});
						alertDialog.show();
					}
				}
				return result;
			}
			
			public void onLoadResource(WebView view, final String url) {
				// permission returns true for every URL, so every resource goes on to load.
				if(!permission(url)){
					throw new RuntimeException("not permition this url! " + url);
				}
					super.onLoadResource(view, url);
			}
			
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				// Recording the URL here also covers navigations that never pass through loadUrl,
				// such as link clicks and redirects, so bridgeAllowed judges the page actually
				// shown.
				pageUrl = url;
				super.onPageStarted(view, url, favicon);
			}
			
			// Re-registers the bridge and passes the page a context: the cordova.js address on the
			// local HTTPPORT, the window id, the view size in pixels and the extras. It is run as
			// a javascript: URL, which the overridden loadUrl leaves out of pageUrl and
			// bridgeOrigin.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				webView.addJavascriptInterface(jsInterface,"_suAndroidCall");
				JSONObject json = new JSONObject();
				try{
				json.put("libPath", "http://localhost:" + Urls.HTTPPORT + "/www/cordova.js");
				json.put("windowId", SeuWebView.this.getCurWindowId());
				json.put("windowWidth", view.getWidth());
				json.put("windowHeight", view.getHeight());
				json.put("extras", SeuWebView.this.extras);
				
			    String js = buildJs(json);
				view.loadUrl("javascript:" + js);
				}catch (Exception e) {
					Log.d("SeuWebView", "onPageFinished inject context error",e);
				}
				
			}
			
			// The script does nothing unless window.iPortal exists, and it returns early once
			// window.iPortal.isReady is true, so later re-injections do not overwrite a ready
			// page. The result looks like
			// (function(){if(window.iPortal){if(window.iPortal.isReady){return
			// true}window.iPortal.context = {...};<cordova.js text>return true;}})();
			private String buildJs(JSONObject json) {
				StringBuilder sb = new StringBuilder();
				sb.append("(function(){if(window.iPortal){");
				sb.append("if(window.iPortal.isReady){return true}");
				sb.append("window.iPortal.context = ").append(json.toString()).append(";");
				sb.append(getJsFile());
				sb.append("return true;}})();");
				return sb.toString();
			}
			
			
			
			// Reads assets/www/cordova.js in 1024-byte chunks, decodes it as UTF-8 and caches it
			// in jsFile. On an IOException it returns "" and leaves the cache null, so the next
			// page finish tries again.
			private String getJsFile(){
				String result = null;
				if(jsFile != null)
					result = jsFile;
				else{
					BufferedInputStream fileInput = null;
					try {
						fileInput = new BufferedInputStream(
								SeuMobileUtil.getContext()
								.getAssets().open("www/cordova.js"));
						ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
						byte[] bytes = new byte[1024];
						int len;
						while ((len = fileInput.read(bytes)) != -1) {
							out.write(bytes, 0, len);
						}
						result = jsFile =  new String(out.toByteArray(), "UTF-8");
					} catch (IOException e) {
						e.printStackTrace();
						result = "";
					} finally {
						if(fileInput != null)
							try {
								fileInput.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						fileInput = null; 
					}
				}
				return result;
			}
			
			private boolean permission(String url){
				return true;
			}
			
		});
		webView.setWebChromeClient(new Chrome());
		
		
		// Web URLs whose mimetype lacks "mpegurl" (for example application/x-mpegurl) ask before
		// saving; every other download is handed to an external viewer through ACTION_VIEW.
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				String lowUrl = url.toLowerCase();
				if((lowUrl.startsWith("http") || lowUrl.startsWith("https")) 
						&& mimetype.indexOf("mpegurl") == -1){//网页链接确认后自行下载
					AlertDialog alertDialog = new AlertDialog.Builder(webView.getContext()).create();
					alertDialog.setTitle("提示");
					alertDialog.setMessage("是否下载此文件");
					
					// The task only records the request; nothing is fetched unless the user
					// presses the positive button.
					final DownloadTask task = new DownloadTask(url,userAgent,contentDisposition,mimetype,contentLength);
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							task.startDownload();
							arg0.dismiss();
						}
					});
					alertDialog.show();
				}else{
					
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					webView.getContext().startActivity(intent);					
				}
			}
		});
		// Created once per view; callJs registers its receivers on this same instance.
		jsInterface = new JsInterface(webView);
		webView.addJavascriptInterface(jsInterface,"_suAndroidCall");
	}
	
	/**
	 * Incremented by each callJs, so every pending call on this view has its own string id.
	 */
	private int receiverId;
	private JsInterface jsInterface;
	/**
	 * js is placed after "a = ", so it must be a single expression; a thrown error yields its
	 * message instead. Example: with receiverId 3, the script ends in ('3') and the page later
	 * calls _suAndroidCall.sendReuslt("3", a), which the interface matches to the receiver stored
	 * under "3". The one-millisecond setTimeout makes the reply arrive after the javascript: URL
	 * has finished.
	 */
	public void callJs(String js,JsInterface.JsReceiver receiver){
		receiverId++;
		this.jsInterface.addReceiver(String.valueOf(receiverId), receiver);
		String script = "javascript:(function(id){var a = null; try{a = " + js
				+ ";}catch(e){a = e.message;} setTimeout(function(){_suAndroidCall.sendReuslt(id, a)},1);})('" + receiverId + "');";
		this.loadUrl(script);
	}
	
	private Object myFrame;
	private Method jsMethod;
	/**
	 * Uses reflection to walk from this view to android.webkit.WebViewClassic, then its
	 * WebViewCore, then the frame's stringByEvaluatingJavaScriptFromString. The method is cached
	 * in jsMethod and the frame in myFrame. Where WebViewClassic is absent, Class.forName throws
	 * and the exception reaches the caller.
	 */
	private Method getJsMethod() throws Exception{
		if(jsMethod == null){
			Class<?> cls = Class.forName("android.webkit.WebViewClassic");
			Method method = cls.getDeclaredMethod("fromWebView", WebView.class);
			Object classic = method.invoke(cls, this);
			Object myWebCore = cls.getDeclaredMethod("getWebViewCore").invoke(classic);
			method = myWebCore.getClass().getDeclaredMethod("getBrowserFrame");
			method.setAccessible(true);
			myFrame = method.invoke(myWebCore);
			cls = myFrame.getClass();
			jsMethod = cls.getDeclaredMethod("stringByEvaluatingJavaScriptFromString",String.class);
			jsMethod.setAccessible(true);
		}
		return jsMethod;
	}
	
	/**
	 * Only real navigations update pageUrl, and the first one fixes bridgeOrigin for the life of
	 * the view; javascript: URLs are skipped so injected scripts never change either value.
	 */
	public void loadUrl(String url){
		if(url != null && !url.startsWith("javascript:")){
			pageUrl = url;
			if(bridgeOrigin == null){
				bridgeOrigin = origin(url);
			}
		}
		super.loadUrl(url);
	}

	/** The site of the first page loaded here, and the page shown now; the JS bridge serves only that site and the app's assets. */
	private volatile String bridgeOrigin;
	private volatile String pageUrl;

	public boolean bridgeAllowed(){
		String url = pageUrl;
		return url == null || url.startsWith("file:///android_asset/") || origin(url).equals(bridgeOrigin);
	}

	private static String origin(String url){
		Uri uri = Uri.parse(url);
		return uri.getScheme() + "://" + uri.getAuthority();
	}

	/**
	 * Only the extras change; the URL is loaded unchanged. The query is parsed with ParameterMap,
	 * platform, device, screen dpi and version parameters are appended, and each key becomes a
	 * JSON array of its values. For example, key a with values 1 and 2 becomes "a":["1","2"].
	 * Without a '?', the previous extras stay.
	 */
	public void loadUrl(String url,String curWindowId){
		System.out.println(url);
		this.curWindowId = curWindowId;
		if(url.indexOf("?") != -1){
			String queryStr = url.substring(url.indexOf("?") + 1);
			ParameterMap parameterMap = new ParameterMap("&");
			parameterMap.parseParameters(queryStr);
			//注入统一信息
			parameterMap.appendParameter("_iporal.platform", "Android " + Build.VERSION.SDK_INT);
			User user = SeuMobileUtil.getCurrentUser();
			parameterMap.appendParameter("_iporal.uuid", user == null? "":user.getDevice());
			parameterMap.appendParameter("_iporal.screenDpi", SeuMobileUtil.getScreenDpi());
			parameterMap.appendParameter("_iporal.iportalVersion", "21.1");
			JSONObject json = new JSONObject();
			this.extras = json;
			Iterator<java.util.Map.Entry<String, List<String>>> iter = 
					parameterMap.getParameterMap().entrySet().iterator();
			while(iter.hasNext()){
				java.util.Map.Entry<String, List<String>> entry = iter.next();
				try {
					// An entry that fails to convert is left out of the extras.
					json.put(entry.getKey(), new JSONArray(entry.getValue()));
				} catch (JSONException e) {
				}
			}
		}
		loadUrl(url);
	}
	
	private String mTitle;
	/**
	 * The name is cached once found. An unknown protocol or any failure, such as a non-numeric
	 * path or a missing row, leaves mTitle null, so the lookup runs again on the next call. The
	 * database helper is closed after every attempt.
	 */
	public String getTitle() {
		if(mTitle == null){
			try {
				JSAddress address = new JSAddress(curWindowId);
				String protocol = address.getProtocol();
				if(protocol.equals("a") || protocol.equals("m")){
					Dao<MicroApp,Long> appDao = DBHelper.getInstance(getContext()).getMicroAppDao();
					MicroApp app = appDao.queryForId(Long.parseLong(address.getPath()));
					mTitle = app.getName();
				} else if(protocol.equals("w")){
					Dao<Component,Long> appDao = DBHelper.getInstance(getContext()).getComponentDao();
					Component com = appDao.queryForId(Long.parseLong(address.getPath()));
					mTitle = com.getAppName();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				DBHelper.getInstance(getContext()).close();
			}
		}
		return mTitle;
	}

	
	public String getCurWindowId() {
		return curWindowId;
	}

	public void setCurWindowId(String curWindowId) {
		this.curWindowId = curWindowId;
	}

	public JSONObject getExtras() {
		return extras;
	}

	/**
	 * The object set here is what the next onPageFinished injects as context.extras.
	 */
	public void setExtras(JSONObject extras) {
		this.extras = extras;
	}
	
	private List<CloseListener> closeListeners = new ArrayList<CloseListener>();
	public void addCloseListener(CloseListener closeListener){
		closeListeners.add(closeListener);
	}
	
	public void removeCloseListener(CloseListener closeListener){
		closeListeners.remove(closeListener);
	}
	
	/**
	 * Listeners are asked in the order they were added; the first to return true claims the close
	 * and stops the loop. Returns false when the list is empty or every listener declines.
	 */
	public boolean closeWebview(String result){
		for(CloseListener closeListener : closeListeners){
			if(closeListener.onClose(result)){
				return true;
			}
		}
		return false;
	}
	class Chrome extends WebChromeClient{
		
		
		   public void openFileChooser ( ValueCallback< Uri > uploadMsg )
		   {
		      startFileChooseActivity(uploadMsg);
		   }

		   public void openFileChooser ( ValueCallback<Uri> uploadMsg, String acceptType )
		   {
			      startFileChooseActivity(uploadMsg);
		   }

		   public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
		  {
		       startFileChooseActivity(uploadMsg);
		  }

		   /**
		    * An Intent cannot carry the callback object, so it is stored in ParameterPipe, and
		    * only the returned key travels in the extra for FileChooseActivity to look up.
		    */
		   private void startFileChooseActivity(ValueCallback<Uri> uploadMsg){
			String key = ParameterPipe.putParam(uploadMsg);
			Intent i = new Intent(getContext(), FileChooseActivity.class);
			i.putExtra("UploadCallbackKey", key);
			getContext().startActivity(i);
		  }
		
		
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(progressBar == null){
				super.onProgressChanged(view, newProgress);
			}else{
				if(newProgress == 100){
					progressBar.setVisibility(View.GONE);
				}else{
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		}
		
		@Override
		public void onReceivedTitle(WebView view, String urlTitle) {
			super.onReceivedTitle(view, urlTitle);
			// A non-null defaultTitle pins the header, so page titles are ignored.
			if(titleView != null && defaultTitle == null){
				if(urlTitle != null){
					titleView.setText(urlTitle);
				}
			}
		}
		
	}
	
	/**
	 * Holds the arguments of one download, plus the dialog that shows its progress on a 0–1000
	 * scale.
	 */
	class DownloadTask{
		String url;
		String userAgent;
		String contentDisposition;
		String mimetype;
		long contentLength;
		ProgressDialog progressDialog;
		
		public DownloadTask(String url,String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			this.url = url;
			this.userAgent = userAgent;
			this.contentDisposition = contentDisposition;
			this.mimetype = mimetype;
			this.contentLength = contentLength;
		}
		
		/**
		 * Without an SD path, only a toast is shown. Otherwise the fetch runs in an AsyncTask, and
		 * cancelling the progress dialog cancels the task, which aborts the request in
		 * onCancelled.
		 */
		public void startDownload(){
			final SeuWebView view = SeuWebView.this;
			String path = SeuMobileUtil.getSDPath();
			if(path != null){
				AsyncTask<Object,Long,Object[]> task = new AsyncTask<Object,Long,Object[]>(){
					public static final int BUF_SIZE2 = (8 * 1024);
					HttpGet get;
					File file;
					
					@Override
					protected Object[] doInBackground(Object... arg0) {
						HttpResponse response = null;
						try{
							HttpClient client = new DefaultHttpClient();
							String path = (String) arg0[0];
							file = createFile(path);
							
							get = new HttpGet(url);
							String cookies = SeuMobileUtil.getCookieManager().getCookie(url);
							get.setHeader(new BasicHeader("User-Agent", userAgent));
							get.setHeader(new BasicHeader("Cookie",cookies));
							response = client.execute(get);
							if(HttpStatus.SC_OK == response.getStatusLine().getStatusCode()){
								HttpEntity entity = response.getEntity();
								writeToSDCard(file, entity);
							}
							return new Object[]{response, null};
						} catch(Exception e){
							return new Object[]{response,e};
						}
					}

					// Progress is published only when the running count is an exact multiple of
					// 8192 or equals the entity length, so how often it updates depends on the
					// size of each write.
					private void writeToSDCard(File file, HttpEntity entity)
							throws IOException {
						final long length = entity.getContentLength();
						CountOutputStream.OnDataWrite onDataWrite = new CountOutputStream.OnDataWrite() {
							private int bufer = BUF_SIZE2;
							public void onWrite(CountOutputStream out) {
								long count = out.getWriteCount();
								if(count % bufer == 0 || count == length){
									Long[] ls = {length,count};
									publishProgress(ls);
								}
							}
						};
						CountOutputStream out = null;
						try{
							out = new CountOutputStream(
									new BufferedOutputStream(new FileOutputStream(file)),onDataWrite);
							entity.writeTo(out);
							out.flush();
						}finally{
							if(out != null){
								try {
									out.close();
								} catch (IOException e) {
								}
							}
						}
					}

					protected void onCancelled() {
						super.onCancelled();
						// Aborting the request ends a transfer still blocked on the network.
						if(get != null && !get.isAborted()){
							get.abort();
						}
					};
					
					@Override
					protected void onPostExecute(Object[] result) {
						super.onPostExecute(result);
						HttpResponse response = (HttpResponse) result[0];
						Exception e = (Exception) result[1];
						if(e == null){
							StatusLine status = response.getStatusLine();
							if(status.getStatusCode() == HttpStatus.SC_OK){
								Toast.makeText(view.getContext(), "文件保存在:" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
								if(progressDialog != null){
									progressDialog.dismiss();
								}
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri data = Uri.parse(file.toURI().toString());
								intent.setDataAndType(data, mimetype == null ? "*/*" : mimetype);
								if(SeuMobileUtil.isIntentAvailable(view.getContext(), intent)){
									view.getContext().startActivity(intent);
								}
								return;
							}
						}
						Toast.makeText(view.getContext(), "下载失败", Toast.LENGTH_SHORT).show();
						if(file.exists()){
							file.delete();
						}
					}
					
					@Override
					protected void onProgressUpdate(Long... values) {
						super.onProgressUpdate(values);
						// Maps bytes to the dialog's 1000 ticks. Example: 16384 of 50000 bytes
						// gives (int)(327.68) = 327. A zero total shows 990, and reaching the
						// total shows 1000.
						long total = values[0];
						long count = values[1];
						if(total == 0){
							progressDialog.setProgress(990);
							total = 1000;
						}else if(total == count){
							progressDialog.setProgress(1000);
						} else{
							progressDialog.setProgress((int) (count * 1000.0 / total));
						}
					}
				};
				task.execute(path);
				progressDialog = CommonProgressDialog.createDownloadProgressDialog(
						view.getContext(), null, "");
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						task.cancel(true);
					}
				});
				progressDialog.setMax(1000);
				progressDialog.show();
			}else{
				Toast.makeText(view.getContext(), "找不到sd卡目录，下载失败", Toast.LENGTH_SHORT).show();
			}
			
		}

		/**
		 * The name comes from the Content-Disposition filename, with surrounding quotes and any
		 * directories removed. Failing that, it uses the last segment of the URL path, and failing
		 * that, the current time in milliseconds. Only the Downloads folder is created here; the
		 * file itself is created when it is written.
		 */
		private File createFile(String path) {
			String fileName = null;
			if(contentDisposition != null && contentDisposition.indexOf(";") != -1){
				ParameterMap map = new ParameterMap(";");
				map.parseParameters(contentDisposition);
				fileName = map.getParameterValue("filename");
				if(fileName != null){
					if(fileName.startsWith("\""))
						fileName = fileName.substring(1);
					if(fileName != null && fileName.endsWith("\""))
						fileName = fileName.substring(0,fileName.length() - 1);
					fileName = getBaseName(fileName);
				}
			}
			if(fileName == null || fileName.length() == 0){
				URL httpUrl = null;
				try {
					httpUrl = new URL(this.url);
				} catch (MalformedURLException e) {}
				// For a path like /files/a.zip this yields a.zip; a path ending in '/' yields an
				// empty name, which falls through to the timestamp.
				int index = httpUrl.getPath().lastIndexOf("/");
				fileName = getBaseName(httpUrl.getPath().substring(index + 1));
			}
			if(fileName == null || fileName.length() == 0){
				fileName = "" + System.currentTimeMillis();
			}
			int index = fileName.lastIndexOf(".");
			String name;
			String ext;
			if(index == -1){
				name = fileName;
				ext = null;
			}else {
				name = fileName.substring(0, index);
				ext = fileName.substring(index + 1);
			}
			File file = 
					new File(path + "/Downloads/" + name + (ext == null?"":("." + ext)));
			if(!file.getParentFile().exists()){
				file.getParentFile().mkdirs();
			}
			// 同名文件已存在时追加序号
			int i = 1;
			while(file.exists()){
				file = 
						new File(path + "/Downloads/" + name + "_" + (i) + (ext == null?"":("." + ext)));
				i++;
			}
			System.out.println(file.getAbsolutePath());
			return file;
		}

		/**
		 * Keeps the text after the last '/' or '\', so "x\y.txt" gives "y.txt". Returns null for
		 * "." or "..", which sends createFile to its next fallback.
		 */
		private String getBaseName(String fileName) {
			int index = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			String baseName = fileName.substring(index + 1);
			if(".".equals(baseName) || "..".equals(baseName)){
				return null;
			}
			return baseName;
		}
	}
	
	/**
	 * An implementation that returns true handles the close itself, and closeWebview asks no
	 * further listeners.
	 */
	public static interface CloseListener{
		boolean onClose(String result);
	}
}
