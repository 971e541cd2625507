/*
 * Holds constants shared across the app: preference and configuration key names, string status
 * codes, request codes for activity results, text length limits and storage paths. One lazily
 * created instance keeps a Context and builds per-app and per-component directories under the
 * app's internal files directory, creating them when they are missing. Two static helpers look up
 * a code entry for a micro app and the current user in the system-level cache of PreferenceUtil.
 * One helper parses the entry as JSON and the other only checks that it is there. Several public
 * static fields are not final, so any caller can change them at run time.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.user.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns off the lint warning for the literal "/sdcard" paths declared below.
 */
@SuppressLint("SdCardPath")
public class SettingManager {
	
    public static final String Client_VERSION = "1.0";

    public static final String Client_BASE_VERSION = "21.1";

    public static final String LOGIN_CAST = "com.minonix.iportal.LoginCast";

    /**
     * The status codes are strings, so they must be compared with equals rather than ==.
     */
    public static final String SUCCESS = "1";
    public static final String FAIL = "0";
    public static final String OTHER = "2";

    /**
     * Preference key names for the default site's id and name.
     */
    public static final String Default_Site = "default_site_Id";
    public static final String Default_Site_Name = "default_site_Name";

    public static final String APP_ICON_PATH = "/res/icon/icon.png";

    /**
     * Key names for configuration values; the Normal, OAuth and WebView constants that follow the
     * loginType key hold literal values rather than key names.
     */
    public static final String InitConfig_SSID = "nju_ssid";
    public static final String InitConfig_LoginUrl = "mi_sll";
    public static final String InitConfig_UCP = "ucp_url";
    public static final String InitConfig_Host = "host";
    public static final String InitConfig_IMServer = "im_server";
    public static final String InitConfig_IMHost = "im_host";
    public static final String InitConfig_MIHost = "mi_host";
    public static final String InitConfig_APP = "app_url";
    public static final String InitConfig_Index_App_Rows = "indexAppRows";
    public static final String InitConfig_App_Display_Type = "appDisplayType";
    public static final String InitConfig_App_List_Type = "appListType";
    public static final String InitConfig_App_Show_Type = "appTopDisplayType";
    public static final String InitConfig_Login_Type = "loginType";
    public static final String InitConfig_Login_Type_Normal = "normal";
    public static final String InitConfig_Login_Type_OAuth = "OAuth";
    public static final String InitConfig_Login_Type_WebView = "WebView";
    public static final String InitConfig_Msg_Rec_Type = "receScope";
    public static final String InitConfig_Sns_Scope = "snsConfig";
    public static final String InitConfig_PUBSERVER = "publishServerUrl";
    public static final String InitConfig_LoginUrlPrefix = "loginUrlPrefix";
    public static final String InitConfig_UCP_SERVER = "ucp_server_url";
    public static final String InitConfig_SCROLL_TIME = "scrollTime";
    public static final String InitConfig_Max_Attr_Number = "maxAttrNumber";

    // 应用认证登录
    public static final String APP_AUTH_LOGINS = "_appAuthLoginList";

    // 相机照片目录
    public static final String PHOTO_DIR = Environment
            .getExternalStorageDirectory() + "/DCIM/Camera";
    public static final String MESSAGE_SUPPORT_VERSION = "1";

    // JSON数据
    public static final String JSON_DATA = "data";
    public static final String JSON_RESULT = "result";
    public static final String JSON_FAILREASON = "reason";
    
    // startActivityForResult 请求码
    public static final int SelectSite_ForResult = 2000;
    /**
     * Request codes in the 2000 range; startActivityForResult returns each one to
     * onActivityResult, where it tells apart which screen answered.
     */
    public static final int SelectRssColumn_ForResult = 2001;
    public static final int EditRssColumn_ForResult = 2002;

    /**
     * Request codes in the 3000 range are not in order and some numbers are skipped (3022, 3031
     * and 3034 are declared further down), so check the whole list for a clash before adding a
     * code.
     */
    public static final int RssActivity_ForResult = 3000;
    public static final int UserPhoneEditActivity_ForResult = 3001;
    public static final int LoginActivity_ForResult = 3002;
    public static final int ContactMarkEditActivity_ForResult = 3003;
    public static final int MsgPicActivity_ForResult = 3004;
    public static final int CreateAppCommentActivity_ForResult = 3005;
    public static final int UninstallActivity_ForResult = 3006;
    public static final int MsgGroupManageActivity_ForResult = 3007;
    public static final int IndexAppAddActivity_ForResult = 3008;
    public static final int LoginActivity_App_ForResult = 3009;
    public static final int UserEmailEditActivity_ForResult = 3010;
    public static final int GroupMessageActivity_ForResult1 = 3012;
    public static final int GroupMessageActivity_ForResult2 = 3013;
    public static final int PhoneEditActivity_selectAttribute_ForResult = 3015;
    public static final int PhoneEditActivity_selectAttribute_ForResult1 = 3017;
    public static final int UserDetailActivity_editAttributes_ForResult = 3019;
    public static final int ContactSomeOneActivity_editself_ForResult = 3021;
    public static final int ContactShortNumEditActivity_ForResult = 3023;
    public static final int UserIndexAppRowsEditActivity_ForResult = 3024;
    public static final int ContactDefaultTelEditActivity_ForResult = 3025;
    public static final int PublishArticleCreateActivity_ForResult = 3026;
    public static final int UpdataSelfDescripActivity_ForResult = 3027;
    public static final int UpdataSexActivity_ForResult = 3028;
    public static final int UserDetailActivity_ForResult = 3029;
    public static final int ContactSomeOneDetailActivity_ForResult = 3030;
    public static final int SearchContactActivity_ForResult = 3032;
    public static final int MoreOperationAboutFriendActivity_ForResult = 3036;
    public static final int EditUserDetailActivity_ForResult = 3038;
    public static final int SelectTypePopupWindow_Type_ForResult = 3040;
    public static final int SelectTypePopupWindow_Share_ForResult = 3042;
    public static final int LockRegisterActivity_ForResult = 3044;
    public static final int LoginActivity_ForResult_ToDialog = 3045;
    public static final int GroupMessageEditContentActivity_ForResult = 3047;
    public static final int UpdateDormitoryActivity_ForResult = 3049;
    public static final int AppUpdateActivity_ForResult = 3050;
    public static final int SelectContactPopWindow_ForResult = 3052;
    /**
     * Sits inside the 3000 range even though it is declared after 3052.
     */
    public static final int AppDetailActivity_ForResult = 3022;


    public static final int ContactSomeOneDetailActivity_ForResult_1 = 3034;

    public static final int MsgFileActivity_ForResult = 3031;

    public static final int AllIconTitleCount = 14;
    public static final int OneIconTitleCount = 20;
    public static final int NoIconAndThreeTitleCount = 30;

    public static final int INDEX_CARD_NEWS_SORT = -2;

    // 拍照及裁剪
    public static final int PHOTO_PICKED_WITH_DATA = 1002;
    /**
     * Photo, camera, crop and file codes use the 999 to 1003 range, which is kept apart from the
     * other request-code ranges.
     */
    public static final int CAMERA_WITH_DATA = 1001;
    public static final int CAMERA_WITH_CROP = 1003;
    public static final int PHOTO_SELECTED_WITH_DATA = 1000;
    public static final int FILE_SELECTED_WITH_DATA = 999;

    /**
     * Maximum text lengths, each equal to the number in its name.
     */
    public static final int EDITTEXT_CONTENT_LENGTH_8 = 8;
    public static final int EDITTEXT_CONTENT_LENGTH_15 = 15;
    public static final int EDITTEXT_CONTENT_LENGTH_20 = 20;
    public static final int EDITTEXT_CONTENT_LENGTH_50 = 50;
    public static final int EDITTEXT_CONTENT_LENGTH_100 = 100;
    public static final int EDITTEXT_CONTENT_LENGTH_200 = 200;
    public static final int EDITTEXT_CONTENT_LENGTH_500 = 500;

    // SD卡上的本地存储目录
    public static final String DIALOG_FILE_PATH = "/sdcard/com.minonix.iportal/file";
    /**
     * Fixed "/sdcard" paths written as literals, unlike PHOTO_DIR, which asks Environment for the
     * storage root when the class loads.
     */
    public static final String DIALOG_IMAGE_PATH = "/sdcard/com.minonix.iportal/image";
    public static final String DIALOG_VOICE_PATH = "/sdcard/com.minonix.iportal/voice";
    public static final String DIALOG_APK_PATH = "/sdcard/com.minonix.iportal/apk";
    public static final String DIALOG_OTHER_APK_PATH = "/sdcard/com.minonix.iportal/download";

    /**
     * A further block of request codes in the 5000 range, from 5001 to 5022.
     */
    public static final int SaveArticleActivity_ForResult = 5001;
    public static final int EditLoginInfoActivity_ForResult = 5002;
    public static final int EditLoginInfoActivity_1_ForResult = 5003;
    public static final int MAINACTIVITY_FORRESULT = 5004;
    public static final int MsgNoticeAddActivity_FORRESULT = 5005;
    public static final int MsgNoticeDetailActivity_FORRESULT = 5006;
    public static final int SelectMemberFromClusterActivity_FORRESULT = 5007;
    public static final int MsgTempFileDetailNormalActivity_FORRESULT = 5008;
    public static final int MsgClusterMembersActivity_FORRESULT = 5009;
    public static final int MsgClusterManagerSetActivity_FORRESULT = 5010;
    public static final int MsgClusterMemberSearchActivity_FORRESULT = 5011;
    public static final int MsgFriendsAddActivity_FORRESULT = 5012;
    public static final int DialogPersonDetailActivity_FORRESULT = 5013;
    public static final int DialogGroupAlbumAddActivity_FORRESULT = 5014;
    public static final int DialogGroupAlbumListActivity_FORRESULT = 5015;
    public static final int MsgClusterAlbumDetailActivity_FORRESULT = 5016;
    public static final int DialogGroupAlbumPictureActivity_FORRESULT = 5017;
    public static final int MsgClusterSettingActivity_FORRESULT = 5018;
    public static final int DialogMapActivity_FORRESULT = 5019;
    public static final int DialogLinkActivity_FORRESULT = 5020;
    public static final int ChooseImageActivity_FORRESULT = 5021;
    public static final int DialogMapSearchActivity_FORRESULT = 5022;



    /**
     * 1000 * 60 * 60 is 3,600,000, which is one hour when counted in milliseconds; the field is
     * not final.
     */
    public static long AUTH_VALID_TIME = 1000 * 60 * 60;

    public static final String Contact_TopOrgs = "contact_toporgs";
    
    /**
     * Page size held as a long and open to change, since it is not final.
     */
    public static long PageSize = 10;

    public static String RefershArticleKey = "refreshArticle";
    public static String RefershAppCommentKey = "refreshAppComment";
    public static String FavoriteArticleKey = "refreshFavoriteArticle";
    public static String RefershArticleCommentKey = "refreshArticleComment";
    public static String RefershMyFavoriteKey = "refreshMyFavorite";

    /**
     * The save, draft and publish states use 1 to 3, and the update states reuse 1 to 4, so a
     * value means different things in the two groups.
     */
    public static int STATE_SAVE = 1;
    public static int STATE_DRAFT = 2;
    public static int STATE_PUBLISH = 3;
    public static int STATE_UpdateDraft = 1;
    public static int STATE_UpdatePublish = 2;
    public static int STATE_UpdateCancelPublish = 3;
    public static int STATE_UpdateFinal = 4;

    public static String Contact_Version = "uoVersion";
    public static String Contact_NewVersion = "uoVersionNew";
    public static String Contact_OpCount = "contactopCount";
    public static String Contact_HadReadPage = "contactReadPage";
    public static String Contact_Permissions = "contactPermissions";
    public static String Contact_UpdateTime = "lastContactTime";
    /**
     * One map for the whole process, holding an Integer for each string key; any code in the app
     * can read or change it.
     */
    public static Map<String, Integer> FILE_PROCESS = new HashMap<String, Integer>();
	
	/**
	 * The single shared instance, set on the first call to getSettingsManager.
	 */
	private static SettingManager sSettingsManager = null;
    private Context mContext;
    
    
    private SettingManager(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance only on the first call and keeps the Context from that call; the
     * Context passed on any later call is ignored.
     */
    public static SettingManager getSettingsManager(Context context) {
        if(sSettingsManager == null) {
        	sSettingsManager = new SettingManager(context);
        }
        return sSettingsManager;
    }

    public String getAppDirectory(long appId){
    	// With appId 12 this is <filesDir>/apps/12; mkdirs also creates "apps" if it is missing.
    	File f = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "apps" + File.separator + appId );
    	if( ! f.exists() )
    		f.mkdirs();
    	return f.getAbsolutePath();
    }
    
    public String getAppComponmentDirectory(long appId,long compomentId){
    	// With appId 12 and component 5 this is <filesDir>/apps/12/componments/5, with every
    	// missing parent created along the way.
    	File f = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "apps" + File.separator + appId + File.separator + "componments" + File.separator + compomentId );
    	if( ! f.exists() )
    		f.mkdirs();
    	return f.getAbsolutePath();
    }
    
    /**
     * 1024 * 1024 * 50 is 52,428,800, which is 50 MiB when counted in bytes.
     */
    public static int MEMORY_CACHE_SIZE = 1024 * 1024 * 50;

    public static JSONObject getValidCode(Context ctx, MicroApp app) {
        // Falls back to a newly built User when no one is logged in, so the key uses that object's
        // id.
        User user = SeuMobileUtil.getCurrentUser(ctx);
        if(user == null) {
            user = new User();
        }

        // The user is written into the key itself (for app 7 and user 3 the key is "7_code_3"),
        // and the system-level cache is used, so PreferenceUtil adds no user prefix.
        String objStr = PreferenceUtil.getInstance(ctx).queryCacheSysString(app.getId() + "_code_" + user.getId());
        JSONObject jsonObj = null;
        // A missing entry reads as "", which JSONObject cannot parse, so the exception is
        // swallowed and null is returned; callers must check for null.
        try {
            jsonObj = new JSONObject(objStr);
        } catch (Exception e) {
        }

        return jsonObj;
    }

    public static boolean containsValidCode(Context ctx, MicroApp app) {
        User user = SeuMobileUtil.getCurrentUser(ctx);
        if(user == null) {
            user = new User();
        }

        // Builds the same key as getValidCode, so both methods look at the same entry.
        String objStr = PreferenceUtil.getInstance(ctx).queryCacheSysString(app.getId() + "_code_" + user.getId());
        // Only checks that the stored string is not empty, so it can return true even when
        // getValidCode returns null because the text is not valid JSON.
        return objStr != null && objStr.length() > 0;
    }
}
