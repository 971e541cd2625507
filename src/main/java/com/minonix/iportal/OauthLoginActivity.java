/*
 * Hosts the login screen in a WebView and turns a successful web login into an authenticated app
 * session. onCreate reads the navigation extras, clears old cookies and requires a push
 * registration id. It then loads either the OAuth page with a JavaScript bridge, or a SeuWebView
 * page whose close callback carries the login result. Both branches put session cookies into
 * LoginService and enable auth. The OAuth branch fetches the user record before calling
 * afterLogin, while the other stores the user from the callback and calls afterLogin directly.
 * afterLogin fires the post-login config requests, resets per-user cached state and picks the next
 * screen, and every exit goes through finish, which broadcasts a login event.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OauthLoginActivity extends BaseActivity {
    private boolean isGestureLock;
    private boolean fromOffline;
    /**
     * Screen to open after login, resolved by name from the toClass extra; it stays null when the
     * extra is absent or names no loadable class, which sends afterLogin to the default-app check
     * instead.
     */
    private Class<?> toClazz = null;
    /**
     * Filled by afterLogin from the stored login user, then compared with both Last_Login_User_Id
     * and logBeforeUserId.
     */
    private long userId = 0L;
    /**
     * Id of the user signed in before the gesture-lock redirect; 0 when the extra is missing.
     */
    private long logBeforeUserId;

    private View.OnClickListener backListener = new View.OnClickListener(){
    	 @Override
         public void onClick(View v) {
             exitActivity();
         }
    };
    
    protected WebView webView;

    /**
     * Last URL the OAuth WebView began loading; volatile because onPageStarted writes it on the UI
     * thread while the JavaScript bridge reads it on a WebView background thread.
     */
    private volatile String currentPageUrl;

    /**
     * Compares only host names, ignoring case, so any path or query on the login host matches; an
     * unparsable URL yields false instead of throwing.
     */
    private boolean isLoginHost(String pageUrl) {
        try {
            return new URL(Urls.MI_Login_URL).getHost().equalsIgnoreCase(new URL(pageUrl).getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent=getIntent();
        Bundle bundle= intent.getExtras();
        // Extras may be absent when the screen is opened with no navigation data; toClazz then
        // stays null.
        if(bundle!=null){
            if(bundle.getString("toClass")!=null){
                String toClassName = bundle.getString("toClass");
                try {
                    toClazz = Class.forName(toClassName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        isGestureLock = intent.getBooleanExtra("isGestureLock", false);
        fromOffline = intent.getBooleanExtra("fromOffline", false);
        logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);

        initActionBar();
        
		// Drops the previous session's cookies before a new login begins, so only cookies set by
		// this login are in place afterwards.
		LoginService.getInstance().clearCookie();
        
        // Exactly "OAuth" selects the bridge-based page; any other value, including null, selects
        // the SeuWebView page.
        String loginType = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("loginType");
        
        String pushId = JPushInterface.getRegistrationID(this);
        
        // The push id is sent as apnsKey, so no login is attempted without one: a wait message is
        // shown and the screen leaves through exitActivity.
        if (pushId == null||pushId.length()==0) {
       	 Toast.makeText(OauthLoginActivity.this, "正在注册push服务，请稍后。", Toast.LENGTH_SHORT).show();
             exitActivity();
		} else {
			if("OAuth".equals(loginType)){
				 webView = createWebView();
	             // MessageFormat fills the placeholders in order: {0} the login endpoint, {1} the
	             // device serial, {2} and {3} the phone model, {4} the push id.
	             String longinUrl = MessageFormat.format("{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}", Urls.MI_Login_URL, SeuMobileUtil.getUserSerialNo(this),
	                     SeuMobileUtil.getPhoneModel(), SeuMobileUtil.getPhoneModel(), pushId);
	             Log.d("logurl", longinUrl);
	             // Seeded before loading so closeWindow has a URL to check even before
	             // onPageStarted runs.
	             currentPageUrl = longinUrl;
	             webView.loadUrl(longinUrl);
			}
			else{
				 SeuWebView swebView = new SeuWebView(this);
				 webView = swebView;
				 String longinUrl = MessageFormat.format("{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}", Urls.MI_LOGIN_URL_WEB, SeuMobileUtil.getUserSerialNo(this),
	                     SeuMobileUtil.getPhoneModel(), SeuMobileUtil.getPhoneModel(), pushId);
				 // The page reports through this listener with a JSON string; result 1 means
				 // success and carries ssoCookie, user.data and userPwd.
				 swebView.addCloseListener(new SeuWebView.CloseListener() {
					 
					 @Override
					 public boolean onClose(String result) {
						 
						 try {
							 JSONObject obj = new JSONObject(result);
							 int returnCode = obj.getInt("result");
							 if(returnCode == 1){
								 //返回正常 设置cookies 赋值登录用户信息
								  JSONArray ssoCookie = obj.getJSONArray("ssoCookie");
								  // The cookie array is serialised again and parsed with a null
								  // domain, unlike the bridge path, which passes the login host.
								  List<Cookie> cookies = LoginService.getInstance().parseCookie(ssoCookie.toString(), null);
								  LoginService.getInstance().setCookies(cookies);
								 
								  JSONObject user = obj.getJSONObject("user").getJSONObject("data");
								  String userPwd = obj.getString("userPwd");
								  // Clears the cached current user before the new user JSON is
								  // stored under login_user and the password under USER_PASSWORD.
								  SeuMobileUtil.clearCurrentUser();
								 
								 PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", user.toString());
								 
								 PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(SeuMobileUtil.USER_PASSWORD, userPwd);
								 
							      // Auth is enabled after cookies and the user record are stored
							      // and before afterLogin, whose requests are all marked as
							      // needing login.
							      LoginService.getInstance().enableAuth();
							      afterLogin();
							 }
							 else{
								 // Any result other than 1 only shows a toast and never reaches
								 // afterLogin.
								 Toast.makeText(getApplicationContext(), "登录失败。", 0).show();
							 }
						} catch (JSONException e) {
							// Malformed or incomplete JSON stops processing at the failing key;
							// steps already done, such as setting cookies, are not undone.
							e.printStackTrace();
						}
						 
						// Returns true in every case, including failure.
						return true;
					 }
				 });
				 Log.d("logurl", longinUrl);
				 swebView.loadUrl(longinUrl);
			}
	        
	         // Both branches assign webView, so the same field is shown whichever page was chosen.
	         setContentView(webView);
		}
    }
    
    /**
     * Builds the OAuth WebView: JavaScript on, JsInterface exposed to page script as
     * myLoginJsCall, every navigation kept inside this view, and each page start recorded in
     * currentPageUrl for the host check in closeWindow.
     */
    @SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView() {
    	
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsInterface(), "myLoginJsCall");
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);

            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	 // Loads every link in this same view and returns true so the system never passes
            	 // it to another app; onPageStarted still fires and updates currentPageUrl.
            	 view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded as each page starts, so after a redirect away from the login host
                // closeWindow ignores calls from that page.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            // The user gets no prompt to proceed; the load simply stops.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时不继续加载
                handler.cancel();
            }
        });
        return webView;
    }
    
    /**
     * 初始化ViewActionBar
     */
    private void initActionBar() {
        // The left back button uses backListener, so it leaves the same way as the hardware back
        // key.
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(R.drawable.app_bg, null);
        builder.centerTextViewOptions("登录",0);
        	builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);//这句话是设置背景色
        SeuActionBarView seuActionBarView = new SeuActionBarView(this, null);
        seuActionBarView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, seuActionBarView,getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    /**
     * Leaving without logging in: when opened from the gesture lock or offline, MainActivity is
     * started again, with showType 2 set only for the offline case, before this screen finishes.
     */
    private void exitActivity() {
        if (isGestureLock || fromOffline) {//因锁屏或手势跳转或无网时调进
        	if(fromOffline){
        		MainActivity.showType = 2;
        	}
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through exitActivity instead of the default finish.
        exitActivity();
    }

    /**
     * 获取登录后的用户信息
     */
    private void getLoginedUserFromNet() {
        // Sends no parameters; the request depends on the cookies closeWindow just placed in the
        // shared client.
        RequestParams params = new RequestParams();

        SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // result is compared as the string "1"; any other value logs the server's
                        // reason and login does not complete.
                        if (response.getString("result").equals("1")) {
                            //获取成功
                            JSONObject obj = response.getJSONObject("data");

                            User user = SeuMobileUtil.parseUser(obj.toString());// parse user
                            // A user with no device value is rejected: headers and user JSON are
                            // logged, a toast is shown and afterLogin is not called.
                            if (user.getDevice() == null || user.getDevice().isEmpty()) {
                                SeuLogUtil.error("loginuserError", MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", Arrays.toString(headers),
                                        Arrays.toString(headers), obj.toString()));

                                Toast.makeText(OauthLoginActivity.this, "获取不到用户的设备号", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            SeuMobileUtil.clearCurrentUser();
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", obj.toString());

                            // Sets NEED_REFRESH_INDEX so code reading that flag reloads the index.
                            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);

                            afterLogin();
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(TAG, "解析json数据失败", e);
                    }
                }
                // The superclass callback runs even when response is null or parsing failed.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Runs once credentials are stored: resets the column timestamps to 0, starts XMPP, reads
     * userId and fires three requests without waiting for them. It then clears new-app data when
     * the user changed, sets MainActivity.isLogin and picks the next screen.
     */
    public void afterLogin() {
    	PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0l);// 为获取栏目
    	// 添加用户xmpp
    	XMPPManager.getInstance().start();

        // saveUserMobile reads this same id again by itself when it builds its request.
        userId = SeuMobileUtil.getLoginUserId(this);

        getMsgVoiceConfig();
        
        getGmsgConfig();
        
        saveUserMobile();
        PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, 0l);// 为获取主页栏目

        //最新应用信息清空
        long lastUserId = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("Last_Login_User_Id");
        // Example: last id 7 and new id 9 clears NEW_APPS_NAMES, NEW_APPS_TIME and NEW_APPS_IDS,
        // while the same id keeps them; Last_Login_User_Id is not written in this class.
        if(lastUserId!=userId){//如果与上次登录的用户不同
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_TIME", 0l);
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_IDS", "");
        }

        MainActivity.isLogin = true;// 设置登录状态
        // With a target class, go there, asking about the gesture password first in one case;
        // without one, open default-app setup if none is chosen, otherwise leave back to the
        // caller or MainActivity.
        if (toClazz != null) {
            // The dialog appears only when both hold; a different user, or a login not started
            // from the gesture lock, goes straight to toClazz.
            if(isGestureLock && logBeforeUserId == userId){//从手势登录，登录前后用户是同一个
                AlertDialog dg = new AlertDialog.Builder(this).create();
                dg.setTitle("设置手势密码");
                dg.setMessage("旧的手势密码已被清除。是否重新设置？");
                dg.setButton(DialogInterface.BUTTON_POSITIVE, "重新设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(OauthLoginActivity.this, LockRegisterActivity.class);
                        intent.putExtra("isGestureLock", isGestureLock);
                        // finish is called right after this start, so this screen is gone before
                        // lock setup ends.
                        startActivityForResult(intent, 3044);
                        finish();
                    }
                });
                dg.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent intent=new Intent(OauthLoginActivity.this, toClazz);
                        startActivity(intent);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
                dg.show();
            }else{
                Intent intent=new Intent(this, toClazz);
                startActivity(intent);
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
        	//判断是否已经有选取默认应用
        	String hasDefault = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("Get_Default_App_URL");
        	// null, "0" and the empty string all count as no default app chosen, so
        	// DefaultAppInstallActivity opens.
        	if(hasDefault==null||hasDefault.equals("0")||hasDefault.equals("")){
        		Intent intent=new Intent(this, DefaultAppInstallActivity.class);
        		startActivity(intent);
        		setResult(Activity.RESULT_OK);
        		finish();
        	}else{
        		// An offline entry starts MainActivity with showType 2; otherwise only RESULT_OK
        		// is set and the caller resumes.
        		if(fromOffline){
        			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        			MainActivity.showType = 2;
        			startActivity(intent);
        			this.finish();
        		}else{
        			setResult(Activity.RESULT_OK);
        			finish();
        		}
        	}
        }
    }

    /**
     * 获取用户消息声音提醒配置
     */
    private void getMsgVoiceConfig() {
        // Stores the server's voiceWarn value per user under msgVoiceConfig; on failure or a non-1
        // result nothing is written.
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.GET_EMAIL_WARN_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.getString("result").equals("1")) {
                        JSONObject data = response.getJSONObject("data");
                        String voiceWarn = data.getString("voiceWarn");
                        PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig", voiceWarn);
                    }
                } catch (JSONException e) {
                    String info = "解析json数据失败";
                    // Logged under the application context's class name rather than TAG.
                    SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
                }

                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * 保存用户登录设备信息
     */
    private void saveUserMobile() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        // Sends the stored login user id and the value of getUserSerialNoMd5, so the user must be
        // stored before afterLogin runs.
        params.put("userId", SeuMobileUtil.getLoginUserId(getApplicationContext()));
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));

        SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                //不做任何处理
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * 群组消息配置
     */
    private void getGmsgConfig(){
        // Copies per-group notice switches into the local Cluster table: each entry's groupId
        // becomes the box id, and isEnableGroupNotice "1" maps to 1, any other value to 0.
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // A network failure shows the generic network error toast; the other post-login
                // requests show nothing on failure.
                Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if(jsonArray==null){
                                return;
                            }
                            // Example: two entries with isEnableGroupNotice "1" and "0" write two
                            // rows with toggles 1 and 0; a bad entry throws JSONException and ends
                            // the loop, keeping rows already written.
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject obj = (JSONObject)jsonArray.get(i);
                                String clusterId = obj.getString("groupId");
                                JSONObject config = obj.getJSONObject("config");
                                String type = config.getString("isEnableGroupNotice");


                                Cluster cluster = new Cluster();
                                cluster.setBoxId(clusterId);
                                cluster.setGroupName(obj.optString("groupName"));
                                cluster.setMsgToggle(type.equals("1")?1:0);

                                try {
                                    // createOrUpdate updates the row whose id matches and inserts
                                    // one otherwise; a database error is logged and only that
                                    // group is skipped.
                                    DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }



                        } else {

                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {

                        SeuLogUtil.error(TAG, "解析json数据失败", e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Every close of this screen, whether after login or after backing out, broadcasts
     * com.minonix.iportal.LoginCast before finishing.
     */
    @Override
    public void finish() {
    	Intent intentReceiver = new Intent("com.minonix.iportal.LoginCast");
    	sendBroadcast(intentReceiver);
    	super.finish();
    }
    
    
    /**
     * Its methods are called by page script through the name myLoginJsCall, on a WebView
     * background thread.
     */
    class JsInterface {
        /**
         * Acts only when result is "1" and the current page is on the login host, so pages on
         * other hosts cannot set the session. It copies the WebView cookies for the login URL into
         * the HTTP client's store, puts the decoded ssoCookies into LoginService, enables auth and
         * fetches the user; any other call returns without effect.
         */
        @JavascriptInterface
        public void closeWindow(String result,String ssoCookies) {
            //验证登陆信息，将cookie加入到httpclient中
            if("1".equals(result) && isLoginHost(currentPageUrl)){
            	
            	//获取cookies
            	CookieManager man = SeuMobileUtil.getCookieManager();
        		String cookieString = man.getCookie(Urls.MI_Login_URL);
        		// The cookie header has the form a=1; b=2, so splitting on semicolons gives the
        		// name and value pairs.
        		ParameterMap dict = new ParameterMap(";");
        		dict.parseParameters(cookieString);
        		Set<String> names = dict.getAllNames();
        		List<Cookie> cookies = new ArrayList<Cookie>();
        		CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();
        		URL url = null;
        		try {
        			url = new URL(Urls.MI_Login_URL);
        		} catch (MalformedURLException e1) {
        		}
        		for (String string : names) {
        			BasicClientCookie cookie = new BasicClientCookie(string, dict.getParameterValue(string));
        			cookie.setPath("/");
        			// Each cookie is scoped to the login host with path /, so the client sends it
        			// to every path on that host.
        			cookie.setDomain(url.getHost());
                    cookieStore.addCookie(cookie);
        		}
                
                // ssoCookies arrives URL-encoded from the page; it is decoded as UTF-8 and the
                // parsed cookies get the login host as their domain.
                try {
                	//解码
					cookies = LoginService.getInstance().parseCookie(URLDecoder.decode(ssoCookies, "UTF-8"), url.getHost());
				} catch (UnsupportedEncodingException e) {
				}
                LoginService.getInstance().setCookies(cookies);
                
                LoginService.getInstance().enableAuth();
                
                // Runs after auth is enabled so the user request carries the new session.
                getLoginedUserFromNet();
            }
        }
    }

}
