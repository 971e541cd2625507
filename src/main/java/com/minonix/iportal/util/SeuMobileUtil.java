/*
 * Static helpers that the app's screens and services share, built around a process-wide Context
 * and a cached login user. The Context comes from setContext and is read by parseUser, preIntent,
 * getScreenDpi, getCookieManager and the no-argument getCurrentUser, so setContext has to run
 * before any of them. Login state has three sources: the persisted "login_user" JSON, the
 * CurrentUser table, and the volatile user cache that parseUser fills. The network helpers post
 * through SeuHttpClient and report results to listeners, the BusProvider event bus and the
 * album-picture table. analyzeClientConfig copies server configuration into preferences and then
 * requests the default site.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.IndexAdapter;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.NetWorkEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.AttributesItem;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeuMobileUtil {

    /**
     * Cached login user. Only parseUser sets it to a parsed user, and both parseUser's device
     * failure path and clearCurrentUser reset it to null; volatile means a user set on one thread
     * is seen by the others without locking.
     */
    private static volatile User user;
    /**
     * Process-wide Context used by every static method that takes no Context argument. It stays
     * null until setContext runs, and each of those methods dereferences it or passes it on.
     */
    private static Context context;
    public static  String Site_Select_Time="siteSelectTime";
    public static  String Article_Site_Select_Time="articleSiteSelectTime";
    public static  String Dept_Select_Time="deptSelectTime";
    public static  String Rss_Column_Time="rssColumnTime";
    public static  String Rss_Main_Column_Time="rssMainColumnTime";
    public static  String Navigation_Rss_Column_Time="navigationRssTime";
    public static  String Column_Time="columnTime";
    public static  String HomePage_Time="homePageTime";
    public static String USER_PASSWORD="USER_PASSWORD";
    /**
     * Lazily created by getCookieManager. setContext sets it back to null so the next call creates
     * the sync manager again with the new Context.
     */
    private static CookieManager cookieManager;


    /**
     * Replacing the Context also drops the cached CookieManager, so that manager is never tied to
     * a Context that was replaced.
     */
    public static void setContext(Context cont) {
        context = cont;
        cookieManager = null;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Only the stored strings "OAuth" and "WebView" give 1, which preIntent and
     * backToLoginActivity turn into the OAuth login screen; any other value, including a missing
     * one, gives 0 and the local login screen.
     */
    public static int getLoginType(Context ct)
    {
        String loginType=PreferenceUtil.getInstance(ct).queryPersistSysString("loginType");
        if("OAuth".equals(loginType) || "WebView".equals(loginType))
        {
            return 1;//跳转
        }
        return 0;//本地
    }

    /**
     * Cuts the title to the first length characters and adds "...": with length 5, "abcdefgh"
     * becomes "abcde...", eight characters in all. A null title comes back as null, and a title no
     * longer than length comes back unchanged.
     */
    public static String handleTitle(int length ,String title) {
        String subStr = title;
        if (subStr != null) { // 来源太长，砍掉
            if (subStr.length() > length) {
                subStr = subStr.substring(0, length) + "...";
            }
        }
        return subStr;
    }

    //获取手机型号
    public static  String getPhoneModel()
    {
        return Build.MODEL;
    }
    //获取手机android版本号
    public static  String getPhoneRelease()
    {
        return "android"+Build.VERSION.RELEASE;
    }

    /**
     * Runs the shell command "getprop <name>" and gathers every line of its output, each followed
     * by "\r\n". The method returns null only when starting the process or reading its output
     * throws an IOException.
     */
    public static  String getSystemProperties(String propName)
    {
        String line;
        BufferedReader input = null;
        StringBuilder log = new StringBuilder();
        try {
            java.lang.Process p = Runtime.getRuntime().exec(
                    "getprop " + propName);
            input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()), 1024);
            while ((line = input.readLine()) != null) {
                log.append(line);
                log.append("\r\n");
            }
        } catch (IOException ex) {
            Log.e("getSystemProperty",
                    "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("getSystemProperty",
                            "Exception while closing InputStream", e);
                }
            }
        }
        return log.toString();
    }

    /**
     * Same command as getSystemProperties, but only the first output line is returned, without a
     * line ending. The result is null when there is no output or when an IOException occurs.
     */
    public static  String getSystemProperty(String propName)
    {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec(
                    "getprop " + propName);
            input = new BufferedReader(
                    new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
            return line;
        } catch (IOException ex) {
            Log.e("getSystemProperty",
                    "Unable to read sysprop " + propName, ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("getSystemProperty",
                            "Exception while closing InputStream", e);
                }
            }
        }
    }

    /**
     * The external storage root is returned only when its state is MEDIA_MOUNTED; in any other
     * state the method returns null, so callers must check the result before building paths on it.
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取根目录
        }
        return sdDir == null ? null : sdDir.toString();
    }

    /**
     * Never returns null, because a missing stored value is turned into the empty string.
     * parseUser and getAppValidCode depend on this value as the device identity.
     */
    public static String getUserSerialNoMd5(Context ctx) {
        PreferenceUtil cacheUtil=PreferenceUtil.getInstance(ctx);
        String mobileId = cacheUtil.queryPersistSysString("USER_SERIAL_NUMBER_MD5");
        if (mobileId == null || "".equals(mobileId)) {
            mobileId = "";
        }
        return mobileId;
    }
    /**
     * Prefixes "0" to the telephony device id. When the telephony service is not available the
     * result is the empty string.
     */
    public static String getUserSerialNo(Context ctx) {
        //获取硬件编号
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String mobileId = "";
        if (tm != null) {
            mobileId = "0"+tm.getDeviceId();
        }
        return mobileId;
    }
    /**
     * The value stored here is later read back by getUserSerialNoMd5. parseUser falls back to it
     * when the login JSON has no device, and getAppValidCode hashes it once more before sending
     * it.
     */
    public static void setUserSerialNoMd5(Context ctx, String mobileId) {
        PreferenceUtil cacheUtil=PreferenceUtil.getInstance(ctx);
        cacheUtil.savePersistSys("USER_SERIAL_NUMBER_MD5", mobileId);
    }

    /**
     * 获取CookieManager
     */
    public static CookieManager getCookieManager() {
        // CookieSyncManager.createInstance is called before CookieManager.getInstance, and both
        // use the static Context, so a null Context at this point reaches the platform call.
        if (cookieManager == null) {
            CookieSyncManager.createInstance(context);
            cookieManager = CookieManager.getInstance();
        }
        return cookieManager;
    }

    // 判断是否登陆
    public static boolean hasLogin(Context ct) {
        // Treats the user as logged in when the CurrentUser table has at least one row, whatever
        // that row holds. A database error counts as not logged in.
        try {
            Dao<CurrentUser, Long> dao = DBHelper.getInstance(ct).getCurrentUserDao();
            if (dao.countOf() > 0) {
                return true;
            } else
                return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops only the in-memory cache. The next getCurrentUser parses the persisted "login_user"
     * JSON again, so a user whose JSON is still stored comes back.
     */
    public static void clearCurrentUser() {
        user = null;
    }

    public static User getCurrentUser(Context context) {
        // On a cache miss the user is rebuilt from preferences, and parseUser fills the cache when
        // parsing works. Bad or empty JSON gives null on every call, because nothing is cached on
        // failure.
        if (user == null) {
            String json = PreferenceUtil.getInstance(context).queryPersistSysString("login_user");
            return parseUser(json);
        } else
            return user;
    }

    /**
     * Depends on the Context stored by setContext, not on a caller's Context.
     */
    public static User getCurrentUser() {
        return getCurrentUser(context);
    }

    /**
     * Builds the user from the persisted login JSON and stores it in the static cache once it is
     * complete (other threads read the cache meanwhile). Every listed key is required, and a
     * missing key ends in null through JSONException.
     */
    public static User parseUser(String json) {
        // Null or empty JSON gives null and leaves the cache as it was.
        if (json == null || json.length() == 0)
            return null;
        try {
            JSONObject obj = new JSONObject(json);
            User user = new User();
            user.setId(obj.getLong("userId"));
            user.setUserName(obj.getString("username"));
            user.setLoginName(obj.getString("loginName"));
            user.setUxid(obj.getString("uxid"));
            // Falls back to the numeric id as a string when the server sends an empty uxid, so
            // user id 42 gets uxid "42".
            if(user.getUxid()==null || user.getUxid().equals(""))
            {
                user.setUxid(user.getId()+"");
            }
            // Only the exact string "1" counts as having a photo; any other value, including
            // "true", gives false.
            user.setHasPhoto(obj.getString("hasPhoto").equals("1"));
            user.setActivated(true);
            user.setSex(obj.getString("sex"));

            String device=obj.getString("device");
            user.setDevice(device);
            // An empty server device is replaced with the stored device value. When that is empty
            // too, the persisted login is wiped and the user has to log in again.
            if(StringUtil.isEmpty(device))
            {
                String p_device=SeuMobileUtil.getUserSerialNoMd5(context);
                if(StringUtil.isEmpty(p_device))
                {
                    // Blanking "login_user" makes isLoginLocal and backToLoginActivity treat the
                    // user as logged out, and makes later getCurrentUser calls return null.
                    PreferenceUtil.getInstance(context).savePersistSys("login_user", "");
                    SeuMobileUtil.user = null;
                    return null;
                }
                user.setDevice(p_device);
            }
            SeuMobileUtil.user = user;
            return user;
        } catch (JSONException e) {
        }
        return null;
    }

    public  static void startLoginActivity(Context ctx)
    {
        // The intent is built from the static Context, but ctx is the one that starts it.
        Intent intent=preIntent();
        ctx.startActivity(intent);
    }
    public static void startLoginActivityForResult(Activity activity)
    {
        // The Activity and SherlockFragment variants pass the same request code, 3002, so callers
        // read the result under that code in onActivityResult. The dialog variant passes 3045 so
        // its result can be told apart.
        startLoginActivityForResult(activity,3002);
    }

    public static void startLoginActivityForResult(SherlockFragment fragment)
    {
        startLoginActivityForResult(fragment,3002);
    }
    public static void startLoginActivityForResultToDialog(Activity activity)
    {
        startLoginActivityForResult(activity,3045);
    }
    public static void startLoginActivityForResult(Activity activity,int code)
    {
        Intent intent=preIntent();
        activity.startActivityForResult(intent,code);
    }
    private static void startLoginActivityForResult(SherlockFragment fragment,int code)
    {
        Intent intent=preIntent();
        fragment.startActivityForResult(intent,code);
    }

    /**
     * Picks the login screen from the stored login type, so the screen a caller gets depends on
     * the "loginType" preference that analyzeClientConfig writes.
     */
    private static Intent preIntent()
    {
        Intent intent=null;
        if(getLoginType(context) == 1) {
            intent = new Intent(context, OauthLoginActivity.class);
        }
        else
        {
            intent = new Intent(context, LoginActivity.class);
        }
        return intent;
    }

    //判断intent是否可用
    public static boolean isIntentAvailable(Context context,Intent intent)
    {
        // True when at least one activity on the device can handle the intent. Calling this first
        // lets callers avoid an ActivityNotFoundException from startActivity.
        PackageManager packageManager=context.getPackageManager();
        List<ResolveInfo> list=packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        return list!=null && list.size()>0;
    }

    // 插入用户数据
    public static boolean insertUserInfo(Context ct, CurrentUser user) {
        // Adds a row to the CurrentUser table, which is what hasLogin counts. A SQLException is
        // printed and not passed on.
        try {
            Dao<CurrentUser, Long> dao = DBHelper.getInstance(ct).getCurrentUserDao();
            dao.create(user);// 创建一个对象
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void backToLoginActivity(Context ct) {
        // Opens the login screen only when no login JSON is stored. Passing MyMainActivity as
        // "backClass" lets the login screen know where to return after a successful login.
        String userJson = PreferenceUtil.getInstance(ct).queryPersistSysString("login_user");
        if (userJson == null || userJson.length() <= 0) {
            if(getLoginType(ct) == 1){
                Intent intent = new Intent(ct, OauthLoginActivity.class);
                intent.putExtra("backClass", MyMainActivity.class);
                ct.startActivity(intent);
            }
            else {
                Intent intent = new Intent(ct, LoginActivity.class);
                intent.putExtra("backClass", MyMainActivity.class);
                ct.startActivity(intent);
            }
        }
    }

    public static boolean isLoginLocal(Context ct)
    {
        boolean isLogin=false;
        String userJson = PreferenceUtil.getInstance(ct).queryPersistSysString("login_user");
        // Needs the stored JSON to be longer than one character and to have a non-empty
        // "loginName". A missing key throws JSONException inside obj.get, which is caught, so the
        // result is false.
        if(userJson!=null && userJson.length()>1)
        {
            try {
                JSONObject obj = new JSONObject(userJson);
                String userName = obj.get("loginName").toString();
                if (userName != null && !userName.isEmpty()) {
                    isLogin = true;
                }
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return isLogin;
    }

    //获取屏幕的宽高
    public static String getScreenSize(Context context)
    {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels+"*"+dm.heightPixels;
    }

    //获取屏幕宽度
    public static int getScreenWidth(Context context)
    {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    //获取屏幕高度
    public static int getScreenHeight(Context context)
    {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    // 获取首页应用每行显示图标的数量
    public static int getIndexAppCols(Context context) {
        // Converts the width to dp, keeps 20 dp aside and fits 75 dp per icon: a 360 dp wide
        // screen gives (360 - 20) / 75 = 4 columns, with the remainder dropped by integer
        // division.
        int width = getScreenWidth(context);
        int widthDp = UICommonUtil.px2dp(context, width);
        return (widthDp - 20) / 75;
    }

    // 获取首页应用的行数
    public static int getIndexAppRows(Context context) {
        // A stored value that is not a number makes Integer.parseInt throw NumberFormatException,
        // which is not caught here. analyzeClientConfig writes this key only when it is empty.
        String indexAppRowsStr = PreferenceUtil.getInstance(context).queryPersistSysString("indexAppRows");
        // 默认为每页2行
        if (indexAppRowsStr != null && !indexAppRowsStr.equals("")) {
            return Integer.parseInt(indexAppRowsStr);
        } else {
            return 2;
        }
    }

    // 获取首页应用的总数量
    public static int getIndexAppTotal(Context context) {
        // For example, the default 2 rows on a 360 dp screen give 2 × 4 = 8 icons per page.
        return getIndexAppRows(context) * getIndexAppCols(context);
    }

    // 获取登陆用户的UserId
    public static long getLoginUserId(Context ct) {
        // Returns 0 when no user can be loaded, and initChatAndConv then builds the key "u:0".
        long userId = 0;
        User user = getCurrentUser(ct);
        if (user != null) {
            userId = user.getId();
        }
        return userId;
    }

    //获取手机dpi
    public static String getScreenDpi()
    {
        // Turns the density factor into a dpi value against the 160 dpi baseline: a density of 2.0
        // gives "320" and 1.5 gives "240".
        final float scale = context.getResources().getDisplayMetrics().density;
        return String.valueOf((int)(160f * scale));
    }

    public static void initChatAndConv(Context ctx) {

        try {
            Dao<Chat, String> chatDao = DBHelper.getInstance(ctx).getChatDao();
            Dao<Conversation, Long> convDao = DBHelper.getInstance(ctx).getConversationDao();
            QueryBuilder<Conversation, Long> builder = convDao.queryBuilder();
            // Looks up the current user's system conversation, stored with target "b:0" and user
            // "u:<id>", so calling this again updates the same row instead of adding one.
            Conversation conv = builder.where().eq("targetId", "b:0")
                    .and().eq("userId", "u:" + SeuMobileUtil.getLoginUserId(ctx)).queryForFirst();
            if (conv == null) {
                conv = new Conversation();
                // A new system conversation gets the fixed id -1.
                conv.setId(-1l);
            }
            // The welcome text depends on the Urls flags: IndexCardType 0 wins over NeedMsg 0, and
            // any other case gets the instant-messaging text.
            if(Urls.IndexCardType == 0){
                conv.setMsgContent("欢迎使用示例学院官方移动门户！");
            }
            else if(Urls.NeedMsg == 0) {
                conv.setMsgContent("欢迎使用消息通知！");
            }
            else {
                conv.setMsgContent("欢迎使用即时消息！");
            }
            // Checked last, so when Urls.NanWaiTeacher is 1 it replaces whatever text the branches
            // above picked.
            if(Urls.NanWaiTeacher == 1){
                conv.setMsgContent("欢迎使用示范中学移动APP");
            }
            conv.setUserId("u:" + SeuMobileUtil.getLoginUserId(ctx));
            conv.setTargetId("b:0");
            conv.setIsTroubleFree(0);
            conv.setTimeStamp(System.currentTimeMillis());
            conv.setMsgTimeStamp(System.currentTimeMillis());
            conv.setTargetName("系统消息");
            // Each call sets the unread count back to 1 and both timestamps to now, so the welcome
            // shows up again as new.
            conv.setUnReadCount(1);

            convDao.createOrUpdate(conv);

            // The welcome chat message always has the fixed id "-1", so it is created on the first
            // call and overwritten after that.
            Chat chat = chatDao.queryForId("-1");
            if (chat == null) {
                chat = new Chat();
                chat.setId("-1");
            }
            chat.setMessageType(0);
            chat.setImReadtype("0");
            chat.setImUnReadStyle("app");
            chat.setInOut(0);
            chat.setTimeStamp(System.currentTimeMillis());
            chat.setChatterId("b:0");
            chat.setMyId("u:" + SeuMobileUtil.getLoginUserId(ctx));
            chat.setBusinessType(1);
            chat.setContentType(20);
            // The message body is chosen with the same flags and in the same order as the
            // conversation preview above, so the preview and the body always belong together.
            if(Urls.IndexCardType == 0){
                chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用示例学院官方移动门户，在这里您可以使用教务、办公、校园资讯等各类方便快捷的服务，让您的校园生活更简单，更舒心。在使用过程中有任何疑问和建议，欢迎拨打咨询电话000-00000000。</html>");
            }
            else if(Urls.NeedMsg == 0){
                chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎登陆手机客户端！您现在可以收到学校重要通知消息啦！</html>");
            }
            else {
                chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用即时消息！您可以和通讯录中的联系人聊天了！如果对方设置了不接收陌生人消息，您需先申请加为好友，对方同意后就可以开心畅聊了。</html>");
            }
            if(Urls.NanWaiTeacher == 1) {
                chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用示范中学移动APP，这里有便捷的交流方式、多样的办公应用，我们将为您带来全新高效的办公体验，快来试试吧！</html>");

            }
            chatDao.createOrUpdate(chat);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    //HTML字符转义方法(不适用于换行)
    //去掉转义符(不适用于换行)
    public String escapeCharacter(String str) {
        String str1;
        // Each entity is replaced in its own pass, in this order. Because "&#38;" is decoded after
        // "&#60;", the input "&#38;#60;" becomes "&#60;" and not "<". Line breaks are not
        // converted by any pass.
        str1 = str.replaceAll("&#8194;", " ");//任意空格（INDENTDEL）
        str1 = str1.replaceAll("&#8195;", " ");//任意空格（INDENTDEL）
        str1 = str1.replaceAll("&#160;", " ");// 空格
        str1 = str1.replaceAll("&#60;", "<");// 小于号
        str1 = str1.replaceAll("&#62;", ">");// 大于号
        str1 = str1.replaceAll("&#38;", "&");// 和号
        str1 = str1.replaceAll("&#34;", "\"");// 引号
        str1 = str1.replaceAll("&#169;", "©");// 版权
        str1 = str1.replaceAll("&#174;", "®");//注册商标
        str1 = str1.replaceAll("&#8482;", "™");//商标（彩色）
        str1 = str1.replaceAll("&#215;", "×");//乘号
        str1 = str1.replaceAll("&#247;", "÷");//除号
        str1 = str1.replaceAll("&#8226;", "•");//大黑点
        // Trimming happens after all replacements, so spaces that came from "&#160;" at either end
        // are removed too.
        return str1.trim();// 去掉前后的空白
    }

    // 获取到当前正在显示Activity的完整类名。可以做一些特殊的业务判断。
    public static String getCurrentActivityClassPath() {
        ActivityManager activityManager = (ActivityManager) getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);

        // Asks only for the most recent task. The result is null when there is no task, no task
        // info or no top activity.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo cinfo = null;
        if(runningTasks!=null && runningTasks.size()>0)
        {
            cinfo = runningTasks.get(0);
        }
        ComponentName component = null;
        if(cinfo!=null)
        {
            component = cinfo.topActivity;
        }

        String componentName = null;
        if(component!=null)
        {
            componentName = component.getClassName();
        }

        return componentName;
    }

    //启动小米APP自启动管理页面
    public static void startSecurity(Context context){
        try
        {
            // Opens a settings screen in another app through a fixed package and class name,
            // passing this app's package as "extra_pkgname".
            Intent localIntent = new Intent("miui.intent.action.OP_AUTO_START");
            localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            localIntent.putExtra("extra_pkgname", context.getPackageName());
            // Needed because the Context passed in may not be an Activity, and starting an
            // activity from a non-Activity Context needs a new task.
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(localIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.e("startSecurity","startSecurity");
        }
    }

    public static Intent buildSignIntent(Context ctx,MicroApp app) {

        Intent intent = new Intent();
        if(app != null){
            User user = getCurrentUser();
            // The signature values come from SettingManager.getValidCode. When it returns null,
            // the intent goes out without any of these extras.
            JSONObject obj = SettingManager.getValidCode(ctx, app);
            if(obj != null){
                try {
                    // The keys are copied in order, so a JSONException on a missing key keeps the
                    // extras already added and skips the rest.
                    intent.putExtra("iportal.timestamp",obj.getString("iportal.timestamp"));
                    intent.putExtra("iportal.nonce",obj.getString("iportal.nonce"));
                    intent.putExtra("iportal.signature",obj.getString("iportal.signature"));
                    intent.putExtra("iportal.signature2", obj.getString("iportal.signature2"));
                    intent.putExtra("iportal.ip",obj.getString("iportal.ip"));
                    intent.putExtra("iportal.signature3", obj.getString("iportal.signature3"));
                } catch (JSONException e) {
                    Log.e("buildSigIntent", "buildSigIntent" + e.getMessage());
                }


            }
            // Group and device are added for every auth type. The device is the empty string when
            // no user is loaded.
            intent.putExtra("iportal.group", SystemConfigUtil.getInstance(ctx).getAppOpenType());
            intent.putExtra("iportal.device",user == null ? "" : user.getDevice());
            // Auth types 0 and 1 add the user's id, uxid and name. Type 3 adds the same plus the
            // app's proxy user name and password. Type 2, and any value not listed, adds no user
            // fields.
            if(app.getAuthType() == 0 || app.getAuthType() == 1){
                intent.putExtra("iportal.uid",user == null ? "" : user.getId()+"");
                intent.putExtra("iportal.uxid",user == null ? "" : user.getUxid());
                intent.putExtra("iportal.uname",user == null ? "" : user.getUserName());
            }else if(app.getAuthType() == 3){
                intent.putExtra("iportal.uid",user == null ? "" : user.getId()+"");
                intent.putExtra("iportal.uxid",user == null ? "" : user.getUxid());
                intent.putExtra("iportal.uname",user == null ? "" : user.getUserName());
                intent.putExtra("iportal.proxyUid", app.getProxyUserName());
                intent.putExtra("iportal.proxyCredit", app.getProxyPassword());
            }else if(app.getAuthType() == 2){
                //empty
            }
            // When chat parameters are present, each of the five keys is read and copied.
            if(app.getChatParams() != null){
                Map<String,String> param = app.getChatParams();
                intent.putExtra("iportal.im.imid", param.get("iportal.im.imid").toString());
                intent.putExtra("iportal.im.recvUid", param.get("iportal.im.recvUid").toString());
                intent.putExtra("iportal.im.recvUxid", param.get("iportal.im.recvUxid").toString());
                intent.putExtra("iportal.im.recvBoxId", param.get("iportal.im.recvBoxId").toString());
                intent.putExtra("ucp_sendMsgId", param.get("ucp_sendMsgId").toString());
            }
        }
        return intent;
    }

    /**
     * Builds the same keys as buildSignIntent, but as "&"-joined URL parameters for apps opened
     * through a URL instead of through an intent.
     */
    public static ParameterMap buildSignUrlParam(Context ctx,MicroApp app) {

        ParameterMap map = new ParameterMap("&");
        if(app != null){
            User user = getCurrentUser();
            //记录本机应用使用统计
            AppOperationUtil.saveVisitStatistic(app, ctx);
            JSONObject obj = SettingManager.getValidCode(ctx, app);
            if(obj != null){
                try {
                    map.putParameter("iportal.timestamp",obj.getString("iportal.timestamp"));
                    map.putParameter("iportal.nonce",obj.getString("iportal.nonce"));
                    map.putParameter("iportal.signature",obj.getString("iportal.signature"));
                    map.putParameter("iportal.signature2", obj.getString("iportal.signature2"));
                    map.putParameter("iportal.ip",obj.getString("iportal.ip"));
                    map.putParameter("iportal.signature3", obj.getString("iportal.signature3"));

                } catch (JSONException e) {
                    Log.e("buildSignUrlParam", "buildSignUrlParam" + e.getMessage());
                }


            }
            map.putParameter("iportal.group", SystemConfigUtil.getInstance(ctx).getAppOpenType());
            map.putParameter("iportal.device",user == null ? "" : user.getDevice());
            if(app.getAuthType() == 0 || app.getAuthType() == 1){
                map.putParameter("iportal.uid",user == null ? "" : user.getId()+"");
                map.putParameter("iportal.uname",user == null ? "" : user.getUserName());
                map.putParameter("iportal.uxid",user == null ? "" : user.getUxid());

            }else if(app.getAuthType() == 3){
                map.putParameter("iportal.uid",user == null ? "" : user.getId()+"");
                map.putParameter("iportal.uname",user == null ? "" : user.getUserName());
                map.putParameter("iportal.uxid",user == null ? "" : user.getUxid());
                map.putParameter("iportal.proxyUid", app.getProxyUserName());
                map.putParameter("iportal.proxyCredit", app.getProxyPassword());
            }else if(app.getAuthType() == 2){
                //empty
            }

            if(app.getChatParams() != null){
                Map<String,String> param = app.getChatParams();
                map.putParameter("iportal.im.imid", param.get("iportal.im.imid").toString());
                map.putParameter("iportal.im.recvUid", param.get("iportal.im.recvUid").toString());
                map.putParameter("iportal.im.recvUxid", param.get("iportal.im.recvUxid").toString());
                map.putParameter("iportal.im.recvBoxId", param.get("iportal.im.recvBoxId").toString());
                map.putParameter("ucp_sendMsgId", param.get("ucp_sendMsgId").toString());
            }
        }

        return map;
    }

    /**
     * Callback for the first file check: doSecondUpload receives the server's id for a file it
     * already has, and doUpload means the full file has to be sent.
     */
    public interface CheckFileExistListener{
        void doSecondUpload(String dataId);
        void doUpload();
    }

    public static void checkFileExist(File file, final CheckFileExistListener listener){
        // 检查文件是否存在
        RequestParams params = new RequestParams();
        // Full, head and tail MD5 values let the server find identical content without receiving
        // the file.
        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
        params.put("fullMD5", fullMd5);
        params.put("headMD5", headMd5);
        params.put("tailMD5", footMd5);
        SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // A failed check request is treated as "file not on server", so the caller
                        // goes on with a normal upload.
                        listener.doUpload();
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            // Only result "1" together with non-empty "data" counts as an existing
                            // file. The early return skips the fallback below and also skips
                            // super.onSuccess.
                            if (response != null
                                    && response.getString("result").equals("1")) {
                                String data = response.getString("data");
                                if (data != null && data.length() > 0) {
                                    listener.doSecondUpload(data);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached for any other result, an empty data field, a null response or a
                        // JSON error.
                        listener.doUpload();
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });
    }

    /**
     * No attributes, or only attribute "p", gives "(不公开)". Only "a" gives "(公开)". Any other single
     * id, or two or more attributes, gives "(半公开)".
     */
    public static String getAttributePriviledge(ArrayList<AttributesItem> list){
        String flag = "";
        if(list == null || list.size() == 0){
            flag = "(不公开)";
        }else if(list.size() == 1 && "p".equals(list.get(0).getId())){
            flag = "(不公开)";
        }else if(list.size() == 1 && "a".equals(list.get(0).getId())){
            flag = "(公开)";
        }else{
            flag = "(半公开)";
        }
        return flag;
    }

    public static void checkFileExist(AlbumPicture pic, final UploadFileListener listener){
        // The picture JSON is parsed back into a GroupPicture. The check starts only when it holds
        // a non-empty local path, and in every other case nothing happens and the listener is
        // never called.
        GroupPicture picture = ReflectUtil.fromJsonString(pic.getPicContent(), GroupPicture.class);
        if(picture != null && picture.getPic() != null && picture.getPic().getPath() != null && picture.getPic().getPath().length() > 0){
            File file = new File(picture.getPic().getPath());
            checkFileExist(pic.getPhotoId(), file, listener);
        }
    }


    /**
     * 检查文件是否存在
     */
    public static void checkFileExist(final String id, final File file, final UploadFileListener listener){
        // 检查文件是否存在
        RequestParams params = new RequestParams();
        // Same hash check as the listener version, but this one runs the chosen upload itself and
        // reports through the album-picture state and the UploadFileListener.
        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
        params.put("fullMD5", fullMd5);
        params.put("headMD5", headMd5);
        params.put("tailMD5", footMd5);
        RequestHandle handle = SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        uploadToServer(id,file, listener);
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            if (response != null
                                    && response.getString("result").equals("1")) {
                                String data = response.getString("data");
                                if (data != null && data.length() > 0) {
                                    //文件已经存在只需备案
                                    secondUploadToServer(id,file,listener);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        uploadToServer(id,file,listener);
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });

        // Registers the request handle with FileDownMngr under the picture id. uploadToServer and
        // secondUploadToServer later register their own handles under the same id.
        FileDownMngr.getInstance().uploadTask(id,handle);
    }

    private static void uploadToServer(final String id,final File file, final UploadFileListener listener){

        RequestParams params = new RequestParams();
        try {
            // The thumbnail is decoded from the file, resized with the argument 200, and sent as
            // Base64 with its size and format set to "jpg".
            Bitmap bitmap2 = ImageUtil.resizeImage(BitmapFactory.decodeFile(file.getAbsolutePath()), 200);
            String data = ImageUtil.imgToBase64(bitmap2);
            params.put("thumb", data);
            params.put("thumbFormat", "jpg");
            params.put("thumbWidth", bitmap2.getWidth());
            params.put("thumbHeight", bitmap2.getHeight());
            params.put("upload", file, "application/octet-stream");
            // The format is everything after the first dot: "a.b.jpg" gives "b.jpg", and a name
            // with no dot gives "".
            int index = file.getName().indexOf(".");
            if(index != -1)
                params.put("format", file.getName().substring(index+1));
            else
                params.put("format", "");
            params.put("fileName", file.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        RequestHandle handle =  SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        try {
                            Dao<AlbumPicture, String> picDao = DBHelper.getInstance(getContext()).getAlbumPictureDao();
                            // When the picture row is missing, the method returns at once, so
                            // neither the listener nor the failure event is triggered.
                            AlbumPicture pic = picDao.queryForId(id);
                            if(pic == null){
                                return ;
                            }
                            //状态改为3：上传失败
                            pic.setState(3);
                            picDao.createOrUpdate(pic);
                            listener.uploadDone("","");
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        BusProvider.getInstance().post(new NetWorkEvent(id,"upload_failure"));
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        // A cancelled upload is handled exactly like a failed one: state 3, empty
                        // ids to the listener, and an "upload_failure" event.
                        try {
                            Dao<AlbumPicture, String> picDao = DBHelper.getInstance(getContext()).getAlbumPictureDao();
                            AlbumPicture pic = picDao.queryForId(id);
                            if(pic == null){
                                return ;
                            }
                            //状态改为3：上传失败
                            pic.setState(3);
                            picDao.createOrUpdate(pic);
                            listener.uploadDone("","");

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        BusProvider.getInstance().post(new NetWorkEvent(id,"upload_failure"));
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        // The percentage is bytes written times 100 divided by the total, with
                        // integer division, so 512 of 2048 bytes gives 25. It is stored under the
                        // id, and the event tells subscribers to read it.
                        int process = (int)(bytesWritten * 100 / totalSize);
                        if(id.length()>0){
                            SettingManager.FILE_PROCESS.put(id,process);
                            BusProvider.getInstance().post(new ProgressEvent(id,0));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // The progress entry is removed once the upload finishes, so the upload no
                        // longer shows as running.
                        if(id.length()>0){
                            if(SettingManager.FILE_PROCESS.containsKey(id)){
                                SettingManager.FILE_PROCESS.remove(id);
                            }
                        }
                        // The ids stay empty unless the server answers "1". The listener below is
                        // called in every case, so callers can continue even when the upload was
                        // rejected.
                        String resId="",thumbId="";
                        if(response!=null){

                            try {
                                if(response.getString("result").equals("1")){
                                    JSONObject data =  response.getJSONObject("data");
                                    resId = data.getString("resId");
                                    thumbId = data.getString("thumbId");

                                    Log.e("onSuccess",resId+"\n" +thumbId);
                                }else{
                                    // Inside the anonymous handler, toString() is the handler's
                                    // own string, used only as a log tag.
                                    SeuLogUtil.error(toString(), response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(toString(), "解析json数据失败", e);
                            }
                        }
                        listener.uploadDone(resId,thumbId);
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }


                });

        FileDownMngr.getInstance().uploadTask(id,handle);
    }

    /**
     * Registers a file the server already holds: it sends the three hashes, the format and the
     * name as one JSON "fileSign" instead of the file contents.
     */
    private static void secondUploadToServer(final String id, final File file, final UploadFileListener listener){
        RequestParams params = new RequestParams();
        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
        JSONObject fileSign = new JSONObject();
        try {
            fileSign.put("fullMD5", fullMd5);
            fileSign.put("headMD5", headMd5);
            fileSign.put("tailMD5", footMd5);
            // Unlike uploadToServer, this format keeps the dot: "photo.jpg" gives ".jpg".
            int index = file.getName().indexOf(".");
            if(index != -1)
                fileSign.put("format", file.getName().substring(index));
            else
                fileSign.put("format", "");

            fileSign.put("name",file.getName());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        params.put("fileSign", fileSign.toString());
        // No thumbnail is built for a content the server already has, so an empty JSON object is
        // sent.
        params.put("thumb", "{}");
        RequestHandle handle =    SeuHttpClient.getClient().post(Urls.MSG_FILE_SECOND_UPLOAD_URL, params,
                new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        // On failure the picture gets state 3 and a failure event is posted, but
                        // the listener is not called here, unlike in uploadToServer.
                        try {
                            Dao<AlbumPicture, String> picDao = DBHelper.getInstance(getContext()).getAlbumPictureDao();
                            AlbumPicture pic = picDao.queryForId(id);
                            if(pic == null){
                                return ;
                            }
                            //状态改为3：上传失败
                            pic.setState(3);
                            picDao.createOrUpdate(pic);

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        BusProvider.getInstance().post(new NetWorkEvent(id,"upload_failure"));
                    }
                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        int process = (int)(bytesWritten * 100 / totalSize);
                        if(id.length()>0){
                            SettingManager.FILE_PROCESS.put(id,process);
                            BusProvider.getInstance().post(new ProgressEvent(id,0));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if(id.length()>0){
                            if(SettingManager.FILE_PROCESS.containsKey(id)){
                                SettingManager.FILE_PROCESS.remove(id);
                            }
                        }
                        if(response!=null){
                            try {
                                // The listener is called only when the server returns "1". A
                                // rejected or unparsable response leaves the caller without a
                                // callback.
                                if(response.getString("result").equals("1")){
                                    JSONObject data =  response.getJSONObject("data");

                                    String resId = data.getString("resId");
                                    String thumbId = data.getString("thumbId");

                                    Log.e("onSuccess","-------"+resId +"\n" +thumbId);
                                    listener.uploadDone(resId,thumbId);
                                }else{
                                    SeuLogUtil.error(toString(), response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(toString(), "解析json数据失败", e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                });

        FileDownMngr.getInstance().uploadTask(id,handle);
    }

    /**
     * 创建群相册
     */
    public static void createAlbum(final GroupAlbum album){
        // The cover picture goes as JSON, or as "{}" when there is no cover or it has no picture
        // data.
        RequestParams params = new RequestParams();
        params.put("subject", album.getSubject());
        params.put("remark", album.getRemark() == null ? "" : album.getRemark());
        params.put("boxId", album.getBoxId());
        if(album.getCoverPicture() != null && album.getCoverPicture().getPicture() != null){
            params.put("picture", ReflectUtil.toJsonString(album.getCoverPicture().getPicture()));
        }else{
            params.put("picture", "{}");
        }

        String url;
        // An album that already has an id is sent to the edit URL together with its albumId.
        // Without an id the create URL is used, and the server assigns the id.
        if(album.getAlbumId() != null && album.getAlbumId().length() != 0){
            url = Urls.GROUP_EDIT_ALBUM_URL;
            params.put("albumId", album.getAlbumId());
        }else{
            url = Urls.GROUP_CREATE_ALBUM_URL;
        }

        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if(response != null){
                    try {
                        if(response.getString("result").equals("1")){
                            // The cover's photo id is read before the response changes it. An
                            // empty value marks a new cover, which is the case where the cover is
                            // saved locally below.
                            String tempId = album.getCoverPicture() == null ? null : album.getCoverPicture().getPhotoId();

                            String photoId =null;
                            String albumId =null;
                            // The two endpoints answer in different shapes: edit returns the photo
                            // id as a plain "data" string, and create returns an object with
                            // albumId and photoId.
                            if(album.getAlbumId() != null && album.getAlbumId().length() != 0){
                                photoId  = response.getString("data");
                                // A null cover gets no photo id and is stored as "{}".
                                if(album.getCoverPicture() != null)
                                    album.getCoverPicture().setPhotoId(photoId);
                                album.setPicContent(album.getCoverPicture()== null ? "{}" : ReflectUtil.toJsonString(album.getCoverPicture()));
                            }else{
                                JSONObject data = response.getJSONObject("data");
                                albumId = data.getString("albumId");
                                photoId = data.getString("photoId");
                                if(album.getCoverPicture() != null)
                                    album.getCoverPicture().setPhotoId(photoId);
                                album.setAlbumId(albumId);
                                album.setPicContent(album.getCoverPicture()== null ? "{}" : ReflectUtil.toJsonString(album.getCoverPicture()));
                            }
                            // Subscribers get the updated album before the cover row is written to
                            // the database.
                            BusProvider.getInstance().post(new NetWorkEvent(album));

                            AlbumPicture pic = album.getCoverPicture();
                            // Only a cover that has an uploaded resource id and had no photo id
                            // before is saved locally, with state 0, not marked as cover, and
                            // stamped with the current user and time.
                            if(pic != null && pic.getPicture() != null && pic.getPicture().getPic().getResId().length() >0){
                                if(tempId == null || tempId.length() == 0){
                                    pic.setAlbumId(album.getAlbumId());
                                    pic.setBoxId(album.getBoxId());
                                    pic.setCreaterId(getLoginUserId(context) + "");
                                    pic.setPhotoId(photoId);
                                    // Needs a loaded current user; the creator name comes from
                                    // getCurrentUser().
                                    pic.setCreaterName(getCurrentUser().getUserName());
                                    pic.setCreateTime(System.currentTimeMillis() +"");
                                    pic.setIsCover(0);
                                    pic.setRemark("");
                                    pic.setState(0);
                                    pic.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
                                    pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
                                    try {
                                        Dao<AlbumPicture, String> picDao = DBHelper.getInstance(getContext()).getAlbumPictureDao();
                                        picDao.createOrUpdate(pic);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }else{
                            SeuLogUtil.error(toString(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(toString(), "解析json数据失败", e);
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
     * 删除群相册
     */
    public static void deleteAlbum(final GroupAlbum album){
        // Sends only the album and box ids. Success is reported only as a "success" event, and no
        // local row is changed here.
        RequestParams params = new RequestParams();
        params.put("albumId", album.getAlbumId());
        params.put("boxId", album.getBoxId());
        SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if(response != null){
                    try {
                        if(response.getString("result").equals("1")){
                            BusProvider.getInstance().post(new NetWorkEvent("success"));
                        }else{
                            SeuLogUtil.error(toString(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(toString(), "解析json数据失败", e);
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
     * Fetches the server's signature data for a micro app and caches it per app and user, then
     * calls the callback with true on success and false otherwise.
     */
    public static void getAppValidCode(final MicroApp app, final IndexAdapter.OnGetAppValidateCodeSuccess success){
        RequestParams params = new RequestParams();
        User user = getCurrentUser();
        // Without a user no request is made, and the callback runs at once on the calling thread.
        if(user == null)
            success.onSucess(false);
        else{
            // The Context in use now is captured, so the response handler uses it even if
            // setContext is called while the request is running.
            final Context mCtx = context;
            params.put("id", app.getId());
            params.put("userId", user.getId());
            params.put("uxid", user.getUxid());
            params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
            // The device sent is the MD5 of the stored device value, which getUserSerialNoMd5
            // turns into "" when nothing is stored.
            params.put("device", MdUtil.MD5(getUserSerialNoMd5(mCtx)));
            params.put("ip", SeuUtil.getIp(mCtx));
            params.setNeedLogin(true);
            SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    success.onSucess(false);
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A null response on the success path gives no callback at all.
                    if(response != null){
                        try {
                            if (response.getString("result").equals("1")) {
                                String data = response.getString("data");
                                // A data value of "0" removes the app locally before reporting
                                // false. An object in "data" is read as text here, so it never
                                // equals "0" and goes to the else branch.
                                if(data != null && data.equals("0")){
                                    AppOperationUtil.uninstallApp(app, mCtx);
                                    success.onSucess(false);
                                }else{
                                    JSONObject obj = response.getJSONObject("data");
                                    User user = getCurrentUser(mCtx);
                                    if(user == null)
                                        user = new User();
                                    // The cache key combines app id and user id: app 12 for user
                                    // 34 is stored under "12_code_34".
                                    PreferenceUtil.getInstance(mCtx).saveCacheSys(app.getId()+"_code_"+user.getId(), obj.toString());
                                    success.onSucess(true);
                                }
                            } else {
                                SeuLogUtil.error(LoginActivity.class.getName(), response.getString("reason"));
                                success.onSucess(false);
                            }
                        } catch (JSONException e) {
                            SeuLogUtil.error(LoginActivity.class.getName(), "解析json数据失败", e);
                            success.onSucess(false);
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
    }

    /**
     * Called when a picture upload is finished. Depending on the path, empty ids can stand for
     * failure.
     */
    public interface UploadFileListener{
        /**
         * 图片上传成功
         */
        void uploadDone(String resId, String thumbId);
    }

    /**
     * 上传相册图片
     */
    public static void uploadAlbumPicture(final AlbumPicture pic, final UploadFileListener listener){
        // Creates the photo record in the album. The picture is always sent as a non-cover
        // (isCover 0), and a missing picture is sent as "{}".
        RequestParams params = new RequestParams();

        params.put("albumId", pic.getAlbumId());
        params.put("boxId", pic.getBoxId());
        params.put("isCover", 0);
        params.put("remark", pic.getRemark() == null ? "" : pic.getRemark());
        params.put("picture", pic.getPicture() == null ? "{}" : ReflectUtil.toJsonString(pic.getPicture()));
        RequestHandle handle =      SeuHttpClient.getClient().post(Urls.GROUP_CREATE_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    // Marks the local picture as failed (state 3) and still calls the listener,
                    // and the failure event carries the picture's current photo id.
                    pic.setState(3);
                    DBHelper.getInstance(getContext()).getAlbumPictureDao().createOrUpdate(pic);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                listener.uploadDone("","");
                BusProvider.getInstance().post(new NetWorkEvent(pic.getPhotoId(),"upload_failure"));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if(response != null){
                    try {
                        if(response.getString("result").equals("1")){
                            String photoId  = response.getString("data");
                            try {
                                // The row is found by the local photo id and given the server's
                                // photo id and state 0. A raw update is used because the row's key
                                // value itself changes.
                                DBHelper.getInstance(getContext()).getAlbumPictureDao().executeRaw("update t_m_albumpicture set photoId=?, state=0 where photoId=?",photoId,pic.getPhotoId());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            // The event is posted with the local photo id before pic.setPhotoId
                            // replaces it, so subscribers can match it to the item they hold.
                            BusProvider.getInstance().post(new NetWorkEvent(pic.getPhotoId(),"upload_success"));
                            pic.setPhotoId(photoId);
                            listener.uploadDone("","");
                        }else{
                            // A result other than "1" only logs the reason; the listener is not
                            // called and the state is not changed.
                            SeuLogUtil.error(toString(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(toString(), "解析json数据失败", e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

        // The request handle is registered under the local photo id from before the server
        // answers.
        FileDownMngr.getInstance().uploadTask(pic.getPhotoId(), handle);

    }

    /**
     * Posts with no parameters. Only a "1" result overwrites the stored default site id and name,
     * so after a failure the earlier values stay.
     */
    public static void getDefaultSiteFromNet(final Context context,String defaultSiteUrl) {
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(defaultSiteUrl, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if(response != null){
                    try {
                        if(response.getString("result").equals("1")){
                            JSONObject data  = response.getJSONObject("data");
                            PreferenceUtil.getInstance(context).savePersistSys("default_site_Id", data.getString("id"));
                            PreferenceUtil.getInstance(context).savePersistSys("default_site_Name", data.getString("name"));
                        }else{
                            SeuLogUtil.error(context.toString(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(context.toString(), "解析json数据失败", e);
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
     * 解析客户端配置
     */
    public static void analyzeClientConfig(Context context, JSONObject data) {
        // defaultSiteUrl, host, im_host, im_server, mi_host, redirectUrl, appUrl and loginType are
        // required. A missing one throws JSONException and ends the method, so the values already
        // saved stay, and Urls.init and the default-site request are skipped.
        try {
            JSONObject config = data.getJSONObject("config");
            String defaultSiteUrl = config.getString("defaultSiteUrl");
            PreferenceUtil.getInstance(context).savePersistSys("host", config.getString("host"));
            PreferenceUtil.getInstance(context).savePersistSys("im_host", config.getString("im_host"));
            PreferenceUtil.getInstance(context).savePersistSys("im_server", config.getString("im_server"));
            PreferenceUtil.getInstance(context).savePersistSys("mi_host", config.getString("mi_host"));
            PreferenceUtil.getInstance(context).savePersistSys("loginUrlPrefix", config.getString("redirectUrl"));
            // Optional keys get a fallback ("" here, "0" for maxAttrNumber) so that values from an
            // earlier configuration don't stay behind.
            PreferenceUtil.getInstance(context).savePersistSys("mi_sll", config.has("mi_sll") ? config.getString("mi_sll") : "");
            PreferenceUtil.getInstance(context).savePersistSys("app_url", config.getString("appUrl"));
            PreferenceUtil.getInstance(context).savePersistSys("ucp_url", config.has("ucp_host") ? config.getString("ucp_host") : "");
            PreferenceUtil.getInstance(context).savePersistSys("publishServerUrl", config.has("publishServerUrl") ? config.getString("publishServerUrl") : "");
            PreferenceUtil.getInstance(context).savePersistSys("loginType",config.getString("loginType"));
            PreferenceUtil.getInstance(context).savePersistSys("maxAttrNumber", config.has("maxAttrNumber") ? config.getString("maxAttrNumber") : "0");

            JSONArray array = null;
            if(config.has("snsConfig")){
                array = config.getJSONArray("snsConfig");
            }
            // Cleared first, so a configuration without "snsConfig" leaves the feature list empty
            // instead of keeping the last one.
            PreferenceUtil.getInstance(context).savePersistSys("snsConfig", "");
            if (array != null) {
                String ids = ",";
                // Only ids 1 to 4 are kept, in a list wrapped in commas so callers can look for
                // ",n,": entries 1 and 3 give ",1,3,". Id 1 also saves its receScope, which
                // defaults to "1".
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.get("id").toString().equals("1")) {
                        ids = ids + object.get("id").toString() + ",";
                        PreferenceUtil.getInstance(context).savePersistSys("receScope", object.has("receScope") ? object.getString("receScope") : "1");
                    } else if (object.get("id").toString().equals("2")) {
                        ids = ids + object.get("id").toString() + ",";
                    } else if (object.get("id").toString().equals("3")) {
                        ids = ids + object.get("id").toString() + ",";
                    } else if (object.get("id").toString().equals("4")) {
                        ids = ids + object.get("id").toString() + ",";
                    }
                }
                PreferenceUtil.getInstance(context).savePersistSys("snsConfig", ids);
            }

            // The rows value from the configuration is written only when none is stored yet, so a
            // value already on the device wins over later configurations.
            String rowsNum= PreferenceUtil.getInstance(context).queryPersistSysString("indexAppRows");
            if (rowsNum == null || rowsNum.length()==0)
            {
                Log.e("rowsNum","保存rowsNum到本地");
                //配置中读取首页每页面显示的行数
                PreferenceUtil.getInstance(context).savePersistSys("indexAppRows", config.has("indexAppRows") ? config.getString("indexAppRows") : "2");
            }
            else
            {
                Log.e("rowsNum","这里不需要保存了rowsNum:"+rowsNum);
            }
            //配置中读取专属门户还是个性化门户
            if(config.has("appListType")){
                String appListType=config.getString("appListType");
                //保存到本地
                PreferenceUtil.getInstance(context).savePersistSys("appListType", appListType);
            }
            else
            {
                //默认使用专属门户
                PreferenceUtil.getInstance(context).savePersistSys("appListType", "1");
            }
            //配置中读取图标样式的参数
            if(config.has("appDisplayType")){
                String appDisplayType=config.getString("appDisplayType");
                //保存到本地
                PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", appDisplayType);
            }
            else
            {
                //默认图标样式
                PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", "1");
            }
            //配置中读取顶部显示方式
            if(config.has("appTopDisplayType")){
                String appTopDisplayType=config.getString("appTopDisplayType");
                //保存到本地
                PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", appTopDisplayType);
            }
            else
            {
                //默认开启广告滚动
                PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", "scroll");
            }
            // ucpsrv_host, scrollTime and njuSSID overwrite their stored values only when they are
            // present and non-empty; otherwise the earlier value stays.
            if(config.has("ucpsrv_host")){
                String ucpsrv = config.getString("ucpsrv_host");
                if(ucpsrv != null && ucpsrv.length()>0){
                    PreferenceUtil.getInstance(context).savePersistSys("ucp_server_url", ucpsrv);
                }
            }
            if(config.has("scrollTime")){
                String scrollTime = config.getString("scrollTime");
                if(scrollTime != null && scrollTime.length()>0){
                    PreferenceUtil.getInstance(context).savePersistSys("scrollTime", scrollTime);
                }
            }
            if(config.has("njuSSID")){
                String ssid = config.getString("njuSSID");
                if(ssid != null && ssid.length()>0){
                    PreferenceUtil.getInstance(context).savePersistSys("nju_ssid", ssid);
                }
            }
            // The version and popup objects are stored as JSON text only when they are present and
            // non-empty, so an empty object keeps what was saved before.
            if(data.has("version")){
                JSONObject upgradeJson = data.getJSONObject("version");
                if(upgradeJson != null && upgradeJson.length()>0){
                    PreferenceUtil.getInstance(context).savePersistSys("upgrade_json", upgradeJson.toString());
                }
            }
            if(data.has("popupBox")){
                JSONObject adJson = data.getJSONObject("popupBox");
                if(adJson != null && adJson.length()>0){
                    PreferenceUtil.getInstance(context).savePersistSys("ad_json", adJson.toString());
                }
            }

            // Runs only after every preference above has been saved, and the default site request
            // that follows uses the defaultSiteUrl read at the start.
            Urls.init();
            SeuMobileUtil.getDefaultSiteFromNet(context,defaultSiteUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
