/*
 * Performs process-wide start-up and shutdown for the app. onCreate hands the application context
 * to SeuMobileUtil, registers the crash handler, configures the shared ImageLoader, initializes
 * push commands and XMPP, starts SimpleServer and HttpService, clears cookies and stored auth, and
 * writes several persistent preference values. onTerminate undoes part of that: it clears cookies,
 * disconnects XMPP and stops the server. loadUserConfig builds a per-role JSON description of
 * profile fields whose shape depends on Urls.IndexCardType, and stores it under "systemConfig".
 * Being static, loadUserConfig needs only a Context.
 */
package com.minonix.iportal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.httpserver.HttpService;
import com.minonix.iportal.service.httpserver.SimpleServer;
import com.minonix.iportal.service.pushcmd.RegisterPushCmd;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

public class SeuMobileAppliaction extends Application {
	public static boolean indexAppEdit = false;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("SeuMobileAppliaction", "SeuMobileAppliaction onCreate...");
		// Set before every other step here, so the later SeuMobileUtil calls in this method, such
		// as getCookieManager, run after the context is in place.
		SeuMobileUtil.setContext(this.getApplicationContext());
		CrashHandler crashHandler = CrashHandler.getInstance();  
		//注册crashHandler  
		crashHandler.init(getApplicationContext());  
		
		// Three loader threads, an LRU memory cache capped at SettingManager.MEMORY_CACHE_SIZE,
		// and disk-cache file names made from the MD5 of each image key. ImageLoader must be given
		// this configuration through init before any screen loads images with it.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
				.threadPoolSize(3)
				.memoryCache(new LRULimitedMemoryCache(SettingManager.MEMORY_CACHE_SIZE))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.build();
		ImageLoader.getInstance().init(config);
		
		// Push command registration runs before XMPPManager is initialized, and both happen before
		// the HTTP server and service start below.
		RegisterPushCmd.init();
		XMPPManager mgr = XMPPManager.getInstance();
		mgr.init(this.getApplicationContext());
		
		//标识是否运行了onCreate
		PreferenceUtil.getInstance(this).savePersistSys("runCreate", "1");
		SimpleServer.startServer();
		// Expired and session cookies are dropped on each process start, and clearAuth then
		// discards stored authentication, so a new process begins without session cookies or auth.
		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		startService(new Intent(this,HttpService.class));
		LoginService.getInstance().clearAuth();
		
		// The profile-field configuration is built and saved again on every start, so it always
		// reflects the current Urls.IndexCardType.
		loadUserConfig(this.getApplicationContext());
		
		PreferenceUtil.getInstance(this).savePersistSys("supportMutiDevice", "1");
		// Unlike the other persisted values, which are strings, this one is saved as a boolean.
		PreferenceUtil.getInstance(this).savePersistSys("NEED_REFRESH_INDEX", true);
		String loginType="";
		// Maps LoginType to a label: 0 gives "normal", 1 gives "OAuth" and 2 gives "WebView". Any
		// other value leaves loginType as the empty string, and that empty string is what gets
		// stored.
		if (Urls.LoginType == 0) {
			loginType="normal";
		} else if (Urls.LoginType == 1) {
			loginType="OAuth";
		} else if (Urls.LoginType == 2) {
			loginType="WebView";
		}
		PreferenceUtil.getInstance(this).savePersistSys("loginType", loginType);
		// Runs last, after LoginType and IndexCardType have already been read by the steps above.
		Urls.init();
		
	}
	
	@Override
	public void onTerminate() {
		// Mirrors onCreate's network set-up in reverse: cookies are cleared, the XMPP connection
		// is closed and the embedded server is stopped.
		super.onTerminate();
		Log.d("SeuMobileAppliaction", "SeuMobileAppliaction onTerminate...");
		SeuMobileUtil.getCookieManager().removeExpiredCookie();
		SeuMobileUtil.getCookieManager().removeSessionCookie();
		XMPPManager mgr = XMPPManager.getInstance();
		mgr.disconnect();
		SimpleServer.stopServer();
	}
	
	/**
	 * True for API level 11 (Honeycomb) and below. For example, SDK_INT 11 gives true and 12 gives
	 * false.
	 */
	static public boolean smallVersionHoneycomb(){
		return Build.VERSION.SDK_INT<=11;
	}
	
	/**
	 * Builds a JSON object with the arrays teacher, student, graduate, parents and other. Each
	 * entry names a propertyName with canEdit, tip and canUpdateShare, where the flags are the
	 * strings "0" or "1".
	 */
	static public void loadUserConfig(Context ctx){
		String tipTeacher = "";
		String tipStudentOther = "";
		// Tips are filled in only when IndexCardType is 0; for any other type every tip stays
		// empty.
		if(Urls.IndexCardType==0){
			tipTeacher = "请进入my.campus.example->个人详细信息维护->工号->非常用信息页面中修改。联系方式默认设为了部门内公开，希望您修改为正确值并设置为全部公开（对校内教职工），有利于校内工作联系，学校也可通过短信、微信、邮件、校园移动APP等通道向您发待办提醒消息及各部门通知。";
			tipStudentOther = "请进入my.campus.example->基本信息维护中修改。";
		}
		
		// mobilePhone, ContactTel and Email get canEdit "0" when IndexCardType is 0 and "1" for
		// any other value.
		String Contact_mobilePhone = Urls.IndexCardType==0?"0":"1";
		String Contact_ContactTel = Urls.IndexCardType==0?"0":"1";
		String Contact_Email = Urls.IndexCardType==0?"0":"1";
		
		// Student and graduate entries include dormitoryTel only when IndexCardType is not 0, and
		// dormitory only when it is not 1. For example, type 0 lists dormitory only, type 1 lists
		// dormitoryTel only, and type 2 lists both. Keys and values use single quotes.
		String json = "{\'teacher\': ["
				+ "{\'propertyName\': \'loginName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'userName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'Gender\',\'canEdit\': \'0\',\'tip\':\'"+tipTeacher+"\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\': \'mobilePhone\',\'canEdit\': \'"+Contact_mobilePhone+"\',\'tip\':\'"+tipTeacher+"\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\': \'ContactTel\',\'canEdit\': \'"+Contact_ContactTel+"\',\'tip\':\'"+tipTeacher+"\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\': \'Field4\',\'canEdit\': \'1\',\'tip\':\'\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\':\t\'selfIntro\',\'canEdit\': \'1\',\'tip\':\'\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\':\t\'Email\',\'canEdit\': \'"+Contact_Email+"\',\'tip\':\'"+tipTeacher+"\',\'canUpdateShare\': \'1\'}"
				+ "],"
				

				+ "\'student\': ["
				+ "{\'propertyName\': \'loginName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'userName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'Gender\',\'canEdit\': \'0\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\': \'mobilePhone\',\'canEdit\': \'"+Contact_mobilePhone+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"
				+ (Urls.IndexCardType==0?"":("{\'propertyName\': \'dormitoryTel\',\'canEdit\': \'1\',\'tip\':\'\',\'canUpdateShare\': \'1\'},"))
				+ (Urls.IndexCardType==1?"":("{\'propertyName\': \'dormitory\',\'canEdit\': \'0\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"))
				+ "{\'propertyName\': \'selfIntro\',\'canEdit\': \'1\',\'tip\':\'\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\':\t\'Email\',\'canEdit\': \'"+Contact_Email+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'}"
				+ "], "
				
				+ "\'graduate\': ["
				+ "{\'propertyName\': \'loginName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'userName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'Gender\',\'canEdit\': \'0\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\': \'mobilePhone\',\'canEdit\': \'"+Contact_mobilePhone+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"
				+ (Urls.IndexCardType==0?"":("{\'propertyName\': \'dormitoryTel\',\'canEdit\': \'1\',\'tip\':\'\',\'canUpdateShare\': \'1\'},"))
				+ (Urls.IndexCardType==1?"":("{\'propertyName\': \'dormitory\',\'canEdit\': \'0\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"))
				+ "{\'propertyName\': \'selfIntro\',\'canEdit\': \'1\',\'tip\':\'\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\':\t\'Email\',\'canEdit\': \'"+Contact_Email+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'}"
				+ "], "
				
				+ "\'parents\': ["
				+ "{\'propertyName\': \'loginName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'userName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'mobilePhone\',\'canEdit\': \'"+Contact_mobilePhone+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'ContactTel\',\'canEdit\': \'"+Contact_ContactTel+"\',\'tip\':\'"+tipTeacher+"\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'Email\',\'canEdit\': \'"+Contact_Email+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'0\'}"
				+ "], "
				
				+ "\'other\': ["
				+ "{\'propertyName\': \'loginName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'userName\',\'canEdit\': \'0\',\'tip\':\'\',\'canUpdateShare\': \'0\'},"
				+ "{\'propertyName\': \'Gender\',\'canEdit\': \'0\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\': \'mobilePhone\',\'canEdit\': \'"+Contact_mobilePhone+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\':\t\'selfIntro\',\'canEdit\': \'1\',\'tip\':\'\',\'canUpdateShare\': \'1\'},"
				+ "{\'propertyName\':\t\'Email\',\'canEdit\': \'"+Contact_Email+"\',\'tip\':\'"+tipStudentOther+"\',\'canUpdateShare\': \'1\'}"
				+ "]}";
		
		// Saved to the same persistent store that onCreate uses for its flags.
		PreferenceUtil.getInstance(ctx).savePersistSys("systemConfig", json);
	}
}
