/*
 * Manages the lifecycle of portal micro-apps: downloading and unpacking their zip packages,
 * installing or updating them, storing them in the local ORMLite tables, opening them and
 * uninstalling them. Callers get the shared singleton from a getInstance overload, which also
 * resets static flags (context, progress dialog, target, needInstallToNet, needProgressDialog)
 * that every later step reads. They then attach an InstallListener and call installApp, updateApp
 * or openAppMethod. An install checks the network, login and permissions, downloads the zip,
 * handles the unpacked files by app type, and then records the app either through a server
 * component fetch and install post or directly in the database. Opening checks login, pending
 * updates and a cached or fresh server answer before it starts an activity, a web view or an
 * external package, and the static isOpening flag blocks a second open until the current one ends.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class AppOperationUtil {

    /**
     * Set to 2 only in openApp, when starting an external package's activity throws. Nothing in
     * this class ever resets it to 0.
     */
    public static int sign = 0; //0为正常使用、2应用打开失败
    /**
     * Static and overwritten by every constructor call and getInstance overload, so all later
     * dialogs, toasts and database calls use whichever context was passed most recently.
     */
    private static Context mCtx;
    /**
     * The single shared instance handed out by getInstance and returned by the listener setters.
     * Instance fields such as installListener therefore belong to whoever configured the singleton
     * last.
     */
    private static AppOperationUtil util;
    /**
     * Shared progress dialog. It is replaced each time a download or slow open creates a new one,
     * and it is dismissed from the download and open callbacks.
     */
    private static ProgressDialog progressDialog;
    /**
     * Receives onInstallSuccess and onInstallFailure. Several paths call it without a null check
     * (setAppComponent, installToNetOrNot, the download failure callbacks), so it must be set
     * before installApp or updateApp starts.
     */
    private InstallListener installListener;
    /**
     * Static so the install listeners in openAppMethod1 can read it as AppOperationUtil.appDao.
     * They depend on insertMicroApp or downloadZip having assigned it before onInstallSuccess
     * fires.
     */
    private static Dao<MicroApp, Long> appDao;
    private Dao<UpdateApp, Long> updateAppDao;
    /**
     * When true, an install skips the server component request: setAppComponent parses components
     * with null data, inserts the app locally and reports success at once. It also switches the
     * progress dialog to the plain "downloading" style without kb counters.
     */
    private static boolean target = false;

    /**
     * When false, a successful component fetch stores the app locally without posting the install
     * record to Install_App_URL. openAppMethod1 uses this for apps that are already in the portal
     * list.
     */
    private static boolean needInstallToNet = true;
    /**
     * Controls whether the download methods create, update and dismiss progressDialog at all. Only
     * the (Context, boolean, boolean) overload can turn it off. All other overloads set it back to
     * true, apart from the two-argument one, which leaves it unchanged.
     */
    private static boolean needProgressDialog = true;

    private UnloadClickListener unloadClickListener;
    private LoadFaliureListener loadFaliureListener;
    /**
     * Guard against re-entrant opens: openAppMethod returns immediately while it is true. Every
     * terminal path of the open flow (success, login redirect, server failure, cancel, exception)
     * sets it back to false.
     */
    public static boolean isOpening = false;
    /**
     * Handle of the last open-permission request. progressRunnable passes it to the loading dialog
     * so the user can cancel that request.
     */
    public static RequestHandle appOpenHandler;

    /**
     * Writes the static context, so it also changes the context used by the singleton returned
     * from getInstance.
     */
    public AppOperationUtil(Context _mCtx) {
        mCtx = _mCtx;
    }

    public AppOperationUtil() {

    }

    /**
     * Sets context and dialog, makes target false and needInstallToNet true, and leaves
     * needProgressDialog as it was. A download started with this overload therefore inherits the
     * dialog setting of an earlier caller.
     */
    public static AppOperationUtil getInstance(Context _mCtx, ProgressDialog _progressDialog) {
        mCtx = _mCtx;
        progressDialog = _progressDialog;
        if (util == null) {
            util = new AppOperationUtil();
        }
        target = false;
        needInstallToNet = true;
        return util;
    }

    /**
     * Changes only context and flags. The shared progressDialog keeps whatever instance an earlier
     * caller stored, which the download methods then pass to CommonProgressDialog for reuse or
     * replacement.
     */
    public static AppOperationUtil getInstance(Context _mCtx, boolean _needProgressDialog, boolean _target) {
        mCtx = _mCtx;
        if (util == null) {
            util = new AppOperationUtil();
        }
        needInstallToNet = true;
        target = _target;
        needProgressDialog = _needProgressDialog;
        return util;
    }

    /**
     * Same as the four-argument overload with needInstallToNet forced to true, so a successful
     * component fetch always posts the install record before the app is stored.
     */
    public static AppOperationUtil getInstance(Context _mCtx, ProgressDialog _progressDialog, boolean _target) {
        mCtx = _mCtx;
        progressDialog = _progressDialog;
        target = _target;
        needInstallToNet = true;
        needProgressDialog = true;
        if (util == null) {
            util = new AppOperationUtil();
        }
        return util;
    }

    /**
     * The only overload that can turn off needInstallToNet. openAppMethod1 calls it with (false,
     * false) so installs made from an app tile record the app locally without the server install
     * post.
     */
    public static AppOperationUtil getInstance(Context _mCtx, ProgressDialog _progressDialog, boolean _target, boolean _needInstallToNet) {
        mCtx = _mCtx;
        progressDialog = _progressDialog;
        target = _target;
        needInstallToNet = _needInstallToNet;
        needProgressDialog = true;
        if (util == null) {
            util = new AppOperationUtil();
        }
        return util;
    }

    private static DBHelper getHelper() {
        // the application's helper: the static checks (checkState...) run before any getInstance sets mCtx
        return DBHelper.getInstance(SeuMobileUtil.getContext());
    }

    /**
     * Entry point for installing. Apps still being built only show their forenotice text.
     * Otherwise Wi-Fi starts doInstallApp at once, any other connection first asks for
     * confirmation, and no active network reports failure to the listener. A null app does
     * nothing, and the listener is not called.
     */
    public void installApp(final IportalApp app) {
        if (app != null) {
            if (app.isBuilding()) {
                SeuUtil.showShortToast(app.getForenotice(), mCtx);
            } else {
                ConnectivityManager connectionManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // getTypeName is compared case-insensitively, so a type name of "WIFI" or
                    // "wifi" both skip the confirmation dialog.
                    if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
                        doInstallApp(app);
                    } else {
                        AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
                        dialog.setTitle("提示");
                        dialog.setMessage("您当前没有连接wifi，是否继续下载？");
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doInstallApp(app);
                            }
                        });
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining a mobile-data download counts as an install failure,
                                // so callers that wait on the listener can stop their own busy
                                // state.
                                if (installListener != null) {
                                    installListener.onInstallFailure();
                                }
                            }
                        });
                        dialog.show();
                    }
                } else {
                    if (installListener != null) {
                        installListener.onInstallFailure();
                    }
                    SeuUtil.showShortToast("获取网络失败，请检查网络", mCtx);
                }
            }
        }
    }

    /**
     * Skips the network-type and isBuilding checks and goes straight to the login, permission and
     * storage checks in doInstallApp.
     */
    public void installDefaultApp(final IportalApp app) {
        doInstallApp(app);
    }

    private void doInstallApp(final IportalApp app) {

        // Auth types 2, 3 and 5 skip both the login check and the role check. Every other auth
        // type needs a stored login_user value that is non-empty and not "0".
        if (app.getAuthType() != 2 && app.getAuthType() != 5 && app.getAuthType() != 3) {
            String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
            boolean isLogin = false;
            if (userJson != null && userJson.length() > 0 && !userJson.equals("0")) {
                isLogin = true;
            }
            if (!isLogin) {
                // A user who is not logged in is sent to the login screen and the install stops
                // here. The listener is not told, so it gets neither success nor failure.
                SeuMobileUtil.startLoginActivity(mCtx);
                return;
            }

            // The role check applies only when the persisted appListType is "3", and only to apps
            // whose permission list is non-empty and whose permission names do not contain
            // "anonymous" in any letter case.
            if (PreferenceUtil.getInstance(mCtx).queryPersistSysString("appListType").equals("3")) {
                if (app.getPermissions() != null && !app.getPermissions().equals("")) {
                    if (!app.getPermNames().toLowerCase().contains("anonymous".toLowerCase())) {
                        if (!SystemConfigUtil.getInstance(mCtx).hasAppInstallPerm(app.getPermNames())) {

                            SeuUtil.showShortToast("此应用只有" + app.getPermDisplayNames() + "可以安装！", mCtx);
                            return;
                        }
                    }
                }
            }
        }

        // 判断SDCard是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // Only a mounted external storage state lets the install go on. Any other state fails with
        // a toast and onInstallFailure.
        if (!sdCardExist) {
            Toast.makeText(mCtx, "内存卡不可用,应用安装失败！", Toast.LENGTH_SHORT).show();
            if (installListener != null) {
                installListener.onInstallFailure();
            }
        } else {
            String netPath = app.getDownloadUrl();
            // Keeps the last path segment of the download URL, slash included, so a URL ending in
            // /pkg/news.zip is saved as /sdcard/com.minonix.iportal/download/news.zip. Only names
            // ending in ".zip" are downloaded. Anything else ends silently without calling the
            // listener.
            String path = "/sdcard/com.minonix.iportal/download" + netPath.substring(netPath.lastIndexOf("/"));
            if (path.endsWith(".zip")) {
                File f = new File(path);
                File dir = f.getParentFile();
                // mkdirs runs only when the download folder is missing, and its result is not
                // checked. A failed creation shows up later as a download failure.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                downloadZip(netPath, f, app);
            }
        }

    }

    /**
     * Same network gate as installApp, but cancelling or having no network does not call the
     * listener. Only the download failure callback in downloadZip reports onInstallFailure during
     * an update.
     */
    public void updateApp(final UpdateApp updateApp) {
        if (updateApp != null) {
            ConnectivityManager connectionManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getTypeName().equalsIgnoreCase("wifi")) {
                    doUpdateApp(updateApp);
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
                    dialog.setTitle("提示");
                    dialog.setMessage("您当前没有连接wifi，是否继续更新？");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doUpdateApp(updateApp);
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            } else {
                SeuUtil.showShortToast("获取网络失败，请检查网络", mCtx);
            }
        }
    }

    /**
     * Update counterpart of doInstallApp. It checks login for auth types other than 2, 3 and 5 but
     * skips the storage and role checks. It then downloads the new zip into the same shared
     * download folder.
     */
    private void doUpdateApp(final UpdateApp updateApp) {
        if (updateApp.getAuthType() != 2 && updateApp.getAuthType() != 5 && updateApp.getAuthType() != 3) {
            String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
            boolean isLogin = false;
            if (userJson != null && userJson.length() > 0 && !userJson.equals("0")) {
                isLogin = true;
            }
            if (!isLogin) {
                SeuMobileUtil.startLoginActivity(mCtx);
                return;
            }
        }

        String netPath = updateApp.getDownloadUrl();
        String path = "/sdcard/com.minonix.iportal/download" + netPath.substring(netPath.lastIndexOf("/"));
        if (path.endsWith(".zip")) {
            File f = new File(path);
            File dir = f.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            downloadZip(netPath, f, updateApp);
        }
    }

    /**
     * Copies an apk extracted into the app directory out to the shared download folder under the
     * same file name, then hands the copy to the package installer. If the copy fails, the stack
     * trace is printed and the installer is still launched on the target path.
     */
    private void openApk(File file, IportalApp app) {
        String filePath = "/sdcard/com.minonix.iportal/download/" + file.getName();
        File f = new File(filePath);
        File dir = f.getParentFile();

        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            copyFile(file, f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        openApkFile(f, app);
    }

    /**
     * Starts the system installer for the file and then continues the portal registration at once.
     * setAppComponent does not wait for the user to finish or cancel the system install.
     */
    private void openApkFile(File file, IportalApp app) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mCtx.startActivity(intent);

        setAppComponent(app);
    }

    /**
     * Chooses how registration ends. When target is false, getAppComponent asks the server for
     * component data, and its success path reaches installToNetOrNot. When target is true,
     * components are parsed with no server data and the app is stored and reported successful
     * right away.
     */
    private void setAppComponent(IportalApp app) {
        if (!target) {
            getAppComponent(app);
        } else {
            JSONObjectUtil.analysisAppCom(mCtx, app, null);
            this.insertMicroApp(app);
            this.installListener.onInstallSuccess();
        }
    }

    /**
     * Reached only from the component fetch. It either posts the install record first, in which
     * case insertMicroApp and onInstallSuccess run only when the server answers result "1", or
     * stores the app and reports success without any further request.
     */
    private void installToNetOrNot(IportalApp app) {
        if (needInstallToNet) {
            installToNet(app);
        } else {
            this.insertMicroApp(app);
            this.installListener.onInstallSuccess();
        }
    }

    /**
     * Stores an app as installed, replacing earlier versions. Rows with the same orginAppId but a
     * different id are deleted, and any pending UpdateApp under this id is removed. A CacheApp is
     * first copied into a new MicroApp. Any other IportalApp is cast to MicroApp, so it must
     * actually be one. SQL errors are only printed and the listener still gets called by the
     * caller.
     */
    private void insertMicroApp(IportalApp app) {
        try {
            appDao = getHelper().getMicroAppDao();
            this.updateAppDao = getHelper().getUpdateAppDao();
            if (app instanceof CacheApp) {
                MicroApp _app = copyCacheApp2MicroApp((CacheApp) app);
                _app.setDownload(true);
                QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
                // ne("id", ...) keeps the row being saved out of the deletion, so reinstalling the
                // same id does not delete and recreate it. Only other versions sharing orginAppId
                // are removed.
                List<MicroApp> apps = builder.where().eq("orginAppId", app.getOrginAppId()).and().ne("id", app.getId()).query();
                appDao.delete(apps);
                UpdateApp upApp = updateAppDao.queryForId(app.getId());
                if (upApp != null) {
                    updateAppDao.delete(upApp);
                }

                if (apps != null && apps.size() > 0) {
                    // Resets the cached Update_App_List value to 0 only when an older version was
                    // actually replaced.
                    PreferenceUtil.getInstance(mCtx).saveCacheSys("Update_App_List", 0L);
                }
                // State 1 is the value checkState and hasInstallOldVersion look for, so this marks
                // the copied app as installed for those queries.
                _app.setState(1);
                // 新安装的应用置顶
                if (Urls.TargetType == 401) {
                    // Puts the new app first by giving it a sort one below the current minimum. If
                    // the table's smallest sort is 3, the new app gets 2.
                    long minSort = queryMinSort();
                    _app.setSort((int) minSort - 1);
                }
                appDao.createOrUpdate(_app);

            } else {
                QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
                List<MicroApp> apps = builder.where().eq("orginAppId", app.getOrginAppId()).and().ne("id", app.getId()).query();
                appDao.delete(apps);
                UpdateApp upApp = updateAppDao.queryForId(app.getId());
                if (upApp != null) {
                    updateAppDao.delete(upApp);
                }
                if (apps != null && apps.size() > 0) {
                    PreferenceUtil.getInstance(mCtx).saveCacheSys("Update_App_List", 0L);
                }
                app.setDownload(true);
                // createOrUpdate matches on the id, so an app already stored under this id is
                // overwritten rather than duplicated.
                appDao.createOrUpdate((MicroApp) app);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    // 查找应用表中sort的最小值
    private long queryMinSort() {
        // Starts at 0 so a SQL failure returns 0, which gives a new app a sort of -1 in
        // insertMicroApp.
        long minSort = 0;
        try {
            appDao = getHelper().getMicroAppDao();
            minSort = appDao.queryRawValue("select min(sort) from t_m_microapp");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return minSort;
    }

    /**
     * Downloads an external apk for an IportalApp. When needProgressDialog is set, the dialog is
     * built before the request starts, without a cancel handle. On success, only NativeApk apps in
     * External install mode open the installer. A failure only closes the dialog and does not call
     * the listener.
     */
    private void downloadApk(final String netPath, final File f, final IportalApp app) {
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog, "");
            } else {
                progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载" + app.getName());
            }
        }
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                if (!target && needProgressDialog) {
                    // Sizes are shown in whole kilobytes by integer division. A total of 524288
                    // bytes gives a maximum of 512, and 1000 bytes written shows as 0.
                    progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
                    progressDialog.setMax(totalSize / 1024);
                    progressDialog.setProgress(bytesWritten / 1024);
                }
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (file.exists()) {

                    try {
                        // The type and mode are checked again here even though downloadZip calls
                        // this only for NativeApk apps in External mode. Any exception in the
                        // install hand-off is printed and swallowed.
                        if (app.getType() == MicroApp.AppType_NativeApk) {
                            if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
                                openApkFile(file, app);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Downloads and unpacks an app's zip into the directory SettingManager assigns to its
     * orginAppId, then finishes the install according to app type and install mode. Every
     * successful path ends in setAppComponent, apart from the External mode (which waits for
     * downloadApk) and a Register app whose package is missing.
     */
    private void downloadZip(final String netPath, final File f, final IportalApp app) {
        RequestParams params = new RequestParams();
        RequestHandle handle = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                if (!target && needProgressDialog) {
                    progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
                    progressDialog.setMax(totalSize / 1024);
                    progressDialog.setProgress(bytesWritten / 1024);
                }
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A success callback whose file is missing only logs an error. It neither
                // dismisses anything else nor calls the listener, so callers waiting on the
                // listener hear nothing.
                if (!file.exists()) {
                    Log.e("app install download", "下载app未成功");
                } else {
                    String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());
                    try {
                        // Unpacks over the existing directory without clearing it first, unlike
                        // the update path, so files left from an earlier install remain unless the
                        // archive overwrites them.
                        ZipUtil.UnZipFolder(file, filePath);

                        appDao = getHelper().getMicroAppDao();

                        if (app.getType() == MicroApp.AppType_NativeApk) {
                            if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)) {
                                File directory = new File(filePath);
                                if (directory.exists() && directory.isDirectory()) {
                                    File[] zipFiles = directory.listFiles();
                                    // Every file in the top level of the unpacked folder whose
                                    // name ends in ".apk" or ".APK" is copied and sent to the
                                    // installer. Each call also runs setAppComponent, so an
                                    // archive with two apks registers the app twice.
                                    for (File zipFile : zipFiles) {
                                        String zipFileName = zipFile.getName();
                                        if (zipFileName.endsWith(".apk") || zipFileName.endsWith(".APK")) {
                                            openApk(zipFile, app);
                                        }
                                    }
                                }
                            } else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)) {
                                PackageInfo packageInfo = null;
                                try {
                                    // In Register mode installUrl holds a package name. The app
                                    // counts as installed only if the package manager already
                                    // knows that package. Otherwise a toast appears and
                                    // registration does not happen.
                                    packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
                                } catch (NameNotFoundException e) {
                                    packageInfo = null;
                                    e.printStackTrace();
                                }
                                if (packageInfo == null) {
                                    Toast.makeText(mCtx, "应用未找到！", Toast.LENGTH_SHORT).show();
                                } else {
                                    setAppComponent(app);
                                }
                            } else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
                                String _netPath = app.getExternalUrl();
                                // Same path rule as for the zip: the last segment of externalUrl,
                                // slash included, is appended to the download folder. The
                                // installer launch and registration are then left to downloadApk's
                                // success callback.
                                String _path = "/sdcard/com.minonix.iportal/download" + _netPath.substring(_netPath.lastIndexOf("/"));
                                File _f = new File(_path);
                                File _dir = _f.getParentFile();
                                if (!_dir.exists()) {
                                    _dir.mkdirs();
                                }

                                downloadApk(_netPath, _f, app);
                            }
                        } else if (app.getType() == MicroApp.AppType_LocalHtml) {

                            if (!app.getMainUrl().startsWith("file:")) {
                                if (app.getMainUrl().startsWith("/")) {
                                    app.setMainUrl("file:///" + filePath + "/www" + app.getMainUrl());
                                } else {
                                    app.setMainUrl("file:///" + filePath + "/www/" + app.getMainUrl());
                                }
                            }
                            setAppComponent(app);
                        } else if (app.getType() == MicroApp.AppType_PreApk) {
                            if (app.getMainUrl().equals("iportal://app?id=1")) {
                                app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
                            } else if (app.getMainUrl().equals("iportal://app?id=2")) {
                                if (Urls.NanWaiTeacher == 0) {
                                    app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
                                }

                            } else if (app.getMainUrl().equals("iportal://app?id=3")) {
                                app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
                            }
                            setAppComponent(app);
                        } else {
                            setAppComponent(app);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A network or server failure always reports onInstallFailure, so installListener
                // must not be null when downloadZip runs.
                AppOperationUtil.this.installListener.onInstallFailure();

            }
        });
        // The dialog is built after get() returns so the request's handle can be passed to it. The
        // onProgress and onSuccess callbacks then use this dialog through the shared
        // progressDialog field.
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog, "", handle);
            } else {
                progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载" + app.getName(), handle);
            }
        }

    }

    /**
     * Posts device model, OS release, client type, app version and app id to Install_App_URL. Only
     * a result of "1" stores the app and fires onInstallSuccess. Any other result, a parse error
     * or a network failure is just logged, and the listener is not called. A null app posts
     * version "1.0" and id 0 and then stops on success.
     */
    public void installToNet(final IportalApp app) {
        RequestParams params = new RequestParams();
        String url = Urls.Install_App_URL;
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx);
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", app == null ? "1.0" : app.getVersion());
        params.put("appId", app == null ? 0L : app.getId());
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            if (app == null) {
                                return;
                            }
                            insertMicroApp(app);
                            AppOperationUtil.this.installListener.onInstallSuccess();
                        } else {
                            SeuLogUtil.error(mCtx.getClass().getName(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(mCtx.getClass().getName(), "解析json数据失败", e);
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
     * UpdateApp version of the external apk download. On success it opens the installer through
     * the UpdateApp overload of openApkFile, which also posts the update record.
     */
    private void downloadApk(final String netPath, final File f, final UpdateApp app) {
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog, "");
            } else {
                progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载" + app.getName());
            }
        }
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                if (!target && needProgressDialog) {
                    progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
                    progressDialog.setMax(totalSize / 1024);
                    progressDialog.setProgress(bytesWritten / 1024);
                }
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (file.exists()) {

                    try {
                        if (app.getType() == MicroApp.AppType_NativeApk) {
                            if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
                                openApkFile(file, app);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Update counterpart of downloadZip. It clears the app directory, unpacks the new archive,
     * reports the update to the server by app type, and then rewrites the stored MicroApp through
     * updateFromApp. Exceptions after unpacking are printed and stop the remaining steps,
     * updateFromApp included.
     */
    private void downloadZip(final String netPath, final File f, final UpdateApp app) {
        RequestParams params = new RequestParams();
        RequestHandle handle = SeuHttpClient.getClient().get(netPath, params, new SudyFileHttpResponseHandler(f) {

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                if (!target && needProgressDialog) {
                    progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
                    progressDialog.setMax(totalSize / 1024);
                    progressDialog.setProgress(bytesWritten / 1024);
                }
                super.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (!file.exists()) {
                    Log.e("updateapp install download", "下载app未成功");
                } else {
                    String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());
                    // 更新时清空应用目录
                    File _f = new File(filePath);
                    // Clearing before unpacking ensures files dropped from the new version do not
                    // remain in the app's directory.
                    SeuUtil.clearFiles(_f);

                    try {

                        ZipUtil.UnZipFolder(file, filePath);

                        appDao = getHelper().getMicroAppDao();

                        if (app.getType() == MicroApp.AppType_NativeApk) {
                            if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)) {
                                File directory = new File(filePath);
                                if (directory.exists() && directory.isDirectory()) {
                                    File[] zipFiles = directory.listFiles();
                                    for (File zipFile : zipFiles) {
                                        String zipFileName = zipFile.getName();
                                        if (zipFileName.endsWith(".apk") || zipFileName.endsWith(".APK")) {
                                            // Each extracted apk is copied out, sent to the
                                            // installer and reported through updateToNet.
                                            // updateFromApp still runs after the loop even if the
                                            // user later cancels the system install.
                                            openApk(zipFile, app);
                                        }
                                    }
                                }
                            } else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)) {
                                PackageInfo packageInfo = null;
                                try {
                                    packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
                                } catch (NameNotFoundException e) {
                                    packageInfo = null;
                                    e.printStackTrace();
                                }
                                if (packageInfo == null) {
                                    Toast.makeText(mCtx, "应用未找到！", Toast.LENGTH_SHORT).show();
                                    // A missing Register package ends the update here, so
                                    // updateFromApp is skipped and the old stored app and the
                                    // pending UpdateApp row stay as they were.
                                    return;
                                }
                            } else if (app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)) {
                                String _netPath = app.getExternalUrl();
                                String _path = "/sdcard/com.minonix.iportal/download" + _netPath.substring(_netPath.lastIndexOf("/"));
                                File _ff = new File(_path);
                                File _dir = _ff.getParentFile();
                                if (!_dir.exists()) {
                                    _dir.mkdirs();
                                }

                                // The apk download is only started. updateFromApp below runs
                                // straight away and does not wait for that download or the
                                // installer.
                                downloadApk(_netPath, _ff, app);
                            }
                        } else if (app.getType() == MicroApp.AppType_LocalHtml) {
                            if (!app.getMainUrl().startsWith("file:")) {
                                if (app.getMainUrl().startsWith("/")) {
                                    app.setMainUrl("file:///" + filePath + "/www" + app.getMainUrl());
                                } else {
                                    app.setMainUrl("file:///" + filePath + "/www/" + app.getMainUrl());
                                }
                            }
                            updateToNet(app);
                        } else if (app.getType() == MicroApp.AppType_PreApk) {
                            // Unlike the install path, id=2 is always mapped to the contact
                            // activity during an update, whatever Urls.NanWaiTeacher holds.
                            if (app.getMainUrl().equals("iportal://app?id=1")) {
                                app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
                            } else if (app.getMainUrl().equals("iportal://app?id=2")) {
                                app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
                            } else if (app.getMainUrl().equals("iportal://app?id=3")) {
                                app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
                            }
                            updateToNet(app);
                        } else {
                            updateToNet(app);
                        }
                        // Runs for every branch that did not return. It overwrites the old stored
                        // app with the new version's fields and moves it to the new id.
                        updateFromApp(app);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (needProgressDialog && progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Same rule as the install download: installListener must be set before an update,
                // because failure calls it without a null check.
                AppOperationUtil.this.installListener.onInstallFailure();

            }
        });
        if (needProgressDialog) {
            if (!target) {
                progressDialog = CommonProgressDialog.createDownloadProgressDialog(mCtx, progressDialog, "", handle);
            } else {
                progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx, progressDialog, "正在下载" + app.getName(), handle);
            }
        }
    }

    /**
     * Update version of openApk: copies the extracted apk to the shared download folder, then
     * opens the installer and reports the update.
     */
    private void openApk(File file, UpdateApp app) {
        String filePath = "/sdcard/com.minonix.iportal/download/" + file.getName();
        File f = new File(filePath);
        File dir = f.getParentFile();

        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            copyFile(file, f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        openApkFile(f, app);
    }

    /**
     * Starts the system installer and posts the update record at once, without waiting for the
     * installer's result.
     */
    private void openApkFile(File file, UpdateApp app) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        mCtx.startActivity(intent);

        updateToNet(app);
    }

    /**
     * Posts the same fields to the same Install_App_URL as installToNet, but the response is
     * ignored and nothing is stored locally. The local change is made by updateFromApp.
     */
    private void updateToNet(final UpdateApp app) {
        RequestParams params = new RequestParams();
        String url = Urls.Install_App_URL;
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx);
        params.put("mobileId", mobileId);
        params.put("mobileType", SeuMobileUtil.getPhoneModel());
        params.put("os", SeuMobileUtil.getPhoneRelease());
        params.put("clientType", "android");
        params.put("version", app == null ? "1.0" : app.getVersion());
        params.put("appId", app == null ? 0L : app.getId());
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Finds the installed MicroApp by the update's oldAppId and copies the new version's
     * descriptive, install, auth and permission fields onto it. It then moves the row to the new
     * id, fetches components for it and deletes the UpdateApp. If no row has oldAppId, nothing
     * changes and the UpdateApp row is kept.
     */
    private void updateFromApp(UpdateApp updateApp) {
        long appId = updateApp.getOldAppId();
        try {
            appDao = getHelper().getMicroAppDao();
            updateAppDao = getHelper().getUpdateAppDao();

            MicroApp app = appDao.queryForId(appId);
            if (app != null) {
                app.setUpdateTime(System.currentTimeMillis() + "");
                app.setName(updateApp.getName());
                app.setOrginAppId(updateApp.getOrginAppId());
                app.setInstallMode(updateApp.getInstallMode());
                app.setIconUrl(updateApp.getIconUrl());
                app.setMainUrl(updateApp.getMainUrl());
                app.setPushShowUrl(updateApp.getPushShowUrl());
                app.setPublishTime(updateApp.getPublishTime());
                app.setDescription(updateApp.getDescription());
                app.setScreenshots(updateApp.getScreenshots());
                app.setDownloadUrl(updateApp.getDownloadUrl());
                app.setInstallCount(updateApp.getInstallCount());
                app.setClickCount(updateApp.getClickCount());
                app.setAppCategoryId(updateApp.getAppCategoryId());
                app.setAuthor(updateApp.getAuthor());
                app.setAppSize(updateApp.getAppSize());
                app.setDeveloper(updateApp.getDeveloper());
                app.setCompatibility(updateApp.getCompatibility());
                app.setRankAmount(updateApp.getRankAmount());
                app.setRankCount(updateApp.getRankCount());
                app.setVersion(updateApp.getVersion());
                app.setNewFunction(updateApp.getNewFunction());
                app.setDownload(true);

                app.setHideActionbar(updateApp.getHideActionbar());
                app.setAuthType(updateApp.getAuthType());

                app.setUrlExtra(updateApp.getUrlExtra());

                app.setPermissions(updateApp.getPermissions());
                app.setPackageName(updateApp.getPackageName());
                app.setCertSHA1(updateApp.getCertSHA1());
                app.setTransactionCountUrl(updateApp.getTransactionCountUrl());
                // update() must run before the id change, because ORMLite matches the row by the
                // id the object still holds, which is the old id.
                appDao.update(app);

                // Rewrites the primary key with raw SQL, since a DAO update cannot change the id
                // it matches on. Both ids are passed as strings.
                appDao.executeRaw("update t_m_microapp set id=? where id=?", updateApp.getId() + "", app.getId() + "");
                // Keeps the in-memory object in step with the row, so getAppComponent posts the
                // new id and the later insert targets the moved row.
                app.setId(updateApp.getId());

                // Fetches components for the new version. On success this reaches
                // installToNetOrNot, which with needInstallToNet true posts an install record and
                // calls onInstallSuccess.
                getAppComponent(app);
                updateAppDao.delete(updateApp);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 访问统计
     **/
    public static void saveVisitStatistic(final MicroApp app, Context ctx) {
        // Fire-and-forget visit report: the response is ignored, and failures are handled only by
        // the base handler. It is called from openApp for preset and native apps, and from
        // constructUrlParams for web apps.
        RequestParams params = new RequestParams();
        String url = Urls.Save_Vistit_Statistic_URL;
        long userId = SeuMobileUtil.getLoginUserId(ctx);
        String mobileId = SeuMobileUtil.getUserSerialNoMd5(ctx);
        String screenSize = SeuMobileUtil.getScreenSize(ctx);
        String netType = "";
        ConnectivityManager connectionManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            // The reported network type is the connectivity type name, with "mobile" in any case
            // replaced by "GPRS". With no active network an empty string is sent.
            netType = networkInfo.getTypeName();
            if (netType.equalsIgnoreCase("mobile")) {
                netType = "GPRS";
            }
        }
        params.put("userId", userId);
        params.put("mobileId", mobileId);
        params.put("netType", netType);
        params.put("mobileType", "android");
        params.put("screenSize", screenSize);
        params.put("appId", app.getId());
        params.put("clientVersion", app.getVersion());
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Posts the app id to Get_App_Component_URL. When the result is "1", the data object is parsed
     * into components and installToNetOrNot continues the install. Any other result, a parse
     * failure or a network failure only logs, so the install stops without telling the listener.
     */
    private void getAppComponent(final IportalApp app) {
        RequestParams params = new RequestParams();
        String url = Urls.Get_App_Component_URL;
        params.put("appId", app.getId());
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONObjectUtil.analysisAppCom(mCtx, app, data);
                            installToNetOrNot(app);
                        } else {
                            SeuLogUtil.error(mCtx.getClass().getName(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(mCtx.getClass().getName(), "解析json数据失败", e);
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
     * Copies a file byte for byte through a 5120-byte buffer, overwriting or creating the target.
     * IOExceptions go to the caller after both streams are closed in the finally block.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            // read returns -1 only at end of file, and only the len bytes actually read are
            // written, so a short last block is copied exactly.
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // 刷新此缓冲的输出流
            outBuff.flush();
        } finally {
            // 关闭流
            if (inBuff != null) {
                inBuff.close();
            }
            if (outBuff != null) {
                outBuff.close();
            }
        }
    }

    /**
     * Opens an app tile. Auth types 2, 3 and 5 and app type 5 go straight to openAppMethod1. For
     * other apps a user id of 0 means login first. Otherwise the app's notice count is cleared and
     * LoginService checks the session asynchronously before continuing. A null app or an open
     * already in progress returns at once.
     */
    public void openAppMethod(final MicroApp app, final SherlockFragmentActivity ctx) {
        if (app == null || isOpening)
            return;
        isOpening = true;
        // 先判断登陆状态
        if (app.getAuthType() == 2 || app.getAuthType() == 3 || app.getAuthType() == 5 || app.getType() == 5) {// 无标准登录应用，登陆与否都可以打开
            openAppMethod1(app, ctx);
        } else {
            long userId = SeuMobileUtil.getLoginUserId(ctx);
            if (userId == 0) {// 标准登录的应用，未登陆的跳转登陆界面
                SeuMobileUtil.startLoginActivity(ctx);
                isOpening = false;
            } else {
                // 清零应用的提醒数
                if (app.getTransactionCountUrl() != null && app.getTransactionCountUrl().length() > 0) {
                    // The notice count is cleared only for apps with a transaction count URL, and
                    // it is cleared before the auth check, even if that check later fails.
                    TransactionCount.getInstance(ctx).saveNoticeCount(app, 0);
                }
                // 校验登录状态是否有效
                LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {

                    @Override
                    public void loginBack(boolean isValid) {
                        if (isValid) {
                            openAppMethod1(app, ctx);
                        } else {
                            // An invalid session only releases the open guard. No login screen is
                            // started here.
                            isOpening = false;
                        }
                    }
                });
            }
        }

    }

    /**
     * Picks the action from the download flag and any pending UpdateApp rows whose oldAppId equals
     * this app's id. A downloaded app with no pending update opens normally. A missing download
     * installs the app. A pending update offers to update or open. SQL errors are swallowed
     * silently, which leaves isOpening set.
     */
    private void openAppMethod1(final MicroApp app, final SherlockFragmentActivity ctx) {
        String userJson = PreferenceUtil.getInstance(ctx).queryPersistSysString("login_user");
        boolean isLogin = false;
        // This login test treats any stored login_user longer than one character as logged in,
        // unlike doInstallApp, which also rejects the literal "0".
        if (userJson != null && userJson.length() > 1) {
            isLogin = true;
        }
        if (app == null) {
            Log.e("打开应用失败：", "应用不存在或未安装");
            isOpening = false;
        } else {
            try {
                updateAppDao = DBHelper.getInstance(ctx).getUpdateAppDao();
                final List<UpdateApp> upApps = updateAppDao.queryForEq("oldAppId", app.getId());
                if (app.isDownload() && (upApps == null || upApps.size() == 0)) {// 已经下载了，并且版本一致
                    normalOpenApp(app, ctx);

                } else {
                    if (!isLogin && app.getAuthType() != 2 && app.getAuthType() != 3 && app.getAuthType() != 5) {
                        SeuMobileUtil.startLoginActivity(ctx);
                        isOpening = false;
                    } else {
                        // The guard is released before any install or dialog starts, so the user
                        // can tap again while a download or prompt is in progress.
                        isOpening = false;
                        if (!app.isDownload() && (upApps == null || upApps.size() == 0)) {// 没下载
                            // target false and needInstallToNet false: after the component fetch,
                            // the app is stored locally without posting an install record, and the
                            // listener below then runs.
                            AppOperationUtil util = AppOperationUtil.getInstance(ctx, progressDialog, false, false);
                            util.setInstallSuccessListener(new InstallListener() {

                                @Override
                                public void onInstallSuccess() {
                                    try {
                                        // Re-reads the row insertMicroApp just wrote through the
                                        // static appDao, then marks it downloaded, sets state 1
                                        // and counts one more install. Native apks are not opened
                                        // here, because for them the system installer is already
                                        // running.
                                        MicroApp _app = AppOperationUtil.appDao.queryForId(app.getId());
                                        _app.setDownload(true);
                                        _app.setState(1);
                                        _app.setInstallCount(app.getInstallCount() + 1);
                                        _app.setUpdateTime(System.currentTimeMillis() + "");
                                        app.setDownload(true);
                                        AppOperationUtil.appDao.update(_app);
                                        if (_app.getType() != MicroApp.AppType_NativeApk) {
                                            normalOpenApp(_app, ctx);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }).installApp(app);
                        } else if (!app.isDownload() && upApps != null && upApps.size() > 0) {// 没下载，而且还有需要更新的
                            // The builder uses the static mCtx rather than ctx. getInstance(ctx,
                            // ...) above sets that field only in the not-downloaded branch, so
                            // this dialog uses the context stored by an earlier getInstance call
                            // or constructor.
                            AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
                            dialog.setTitle("提示");
                            dialog.setMessage("此应用有新版本，是否立即更新");
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UpdateApp upApp = upApps.get(0);
                                    // util here is the static singleton, configured by whatever
                                    // getInstance call came earlier. The install flags and dialog
                                    // for this update therefore come from that earlier
                                    // configuration.
                                    util.setInstallSuccessListener(new InstallListener() {

                                        @Override
                                        public void onInstallSuccess() {
                                            try {
                                                // After an update the id has changed, so the new row
                                                // is found by orginAppId, and the first match is
                                                // opened unless it is a native apk.
                                                List<MicroApp> _apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
                                                if (_apps != null && _apps.size() > 0) {
                                                    MicroApp _app = _apps.get(0);
                                                    if (_app.getType() != MicroApp.AppType_NativeApk) {
                                                        normalOpenApp(_app, ctx);
                                                    }
                                                }
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).updateApp(upApp);

                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "打开", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Open" on an app that is not downloaded still needs the
                                    // current version installed first, so it runs the same install
                                    // and then opens the app the same way as the first branch.
                                    AppOperationUtil util = AppOperationUtil.getInstance(ctx, progressDialog, false, false);
                                    util.setInstallSuccessListener(new InstallListener() {

                                        @Override
                                        public void onInstallSuccess() {

                                            try {
                                                MicroApp _app = AppOperationUtil.appDao.queryForId(app.getId());
                                                _app.setDownload(true);
                                                _app.setState(1);
                                                _app.setInstallCount(app.getInstallCount() + 1);
                                                _app.setUpdateTime(System.currentTimeMillis() + "");
                                                app.setDownload(true);
                                                AppOperationUtil.appDao.update(_app);
                                                if (_app.getType() != MicroApp.AppType_NativeApk) {
                                                    normalOpenApp(_app, ctx);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }).installApp(app);
                                }
                            });
                            dialog.show();

                        } else {// 下载了，但是还有需要更新的
                            AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
                            dialog.setTitle("提示");
                            dialog.setMessage("此应用有新版本，是否立即更新");
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "更新", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UpdateApp upApp = upApps.get(0);
                                    util.setInstallSuccessListener(new InstallListener() {

                                        @Override
                                        public void onInstallSuccess() {
                                            try {
                                                List<MicroApp> _apps = appDao.queryForEq("orginAppId", app.getOrginAppId());
                                                if (_apps != null && _apps.size() > 0) {
                                                    MicroApp _app = _apps.get(0);
                                                    if (_app.getType() != MicroApp.AppType_NativeApk) {
                                                        normalOpenApp(_app, ctx);
                                                    }
                                                }
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).updateApp(upApp);

                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "打开", new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The app is already downloaded, so "Open" skips the update
                                    // and opens the installed version as it is.
                                    normalOpenApp(app, ctx);
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Chooses how the open is authorised. Type 5 opens with no checks. Auth type 2 asks the server
     * without sign-in data. Preset apps need a login only. Auth types 3 and 5, or a logged-in
     * user, ask the server with sign-in data unless a stored code and its timestamp are still
     * valid.
     */
    private void normalOpenApp(MicroApp app, SherlockFragmentActivity ctx) {

        String userJson = PreferenceUtil.getInstance(ctx).queryPersistSysString("login_user");
        boolean isLogin = false;
        if (userJson != null && userJson.length() > 1) {
            isLogin = true;
        }
        if (app.getType() == 5) {
            openApp(app, ctx);
        } else {
            if (app.getAuthType() == 2) {  //匿名打开应用
                openAppOnNet(app, ctx, false);
            } else {
                if (app.getType() == MicroApp.AppType_PreApk) {
                    if (isLogin) {
                        openApp(app, ctx);
                    } else {
                        SeuMobileUtil.startLoginActivity(ctx);
                        isOpening = false;
                    }
                } else {

                    if (app.getAuthType() == 3 || app.getAuthType() == 5){  //不需要登录可以直接打开是否校验
                        // needValidCode is false only when SettingManager holds a code for this
                        // app and DateUtil accepts its timestamp. Otherwise the request asks the
                        // server for a new code.
                        if(SettingManager.containsValidCode(ctx, app) && DateUtil.isValidTimeStamp(ctx, app)){
                            openAppOnNet(app, ctx, false);
                        } else {
                            openAppOnNet(app, ctx, true);
                        }
                    } else if (isLogin) {  //需要登录才可打开校验
                        if (SettingManager.containsValidCode(ctx, app) && DateUtil.isValidTimeStamp(ctx, app)) {
                            openAppOnNet(app, ctx, false);
                        } else {
                            openAppOnNet(app, ctx, true);
                        }
                    } else {
                        SeuMobileUtil.startLoginActivity(ctx);
                        isOpening = false;
                    }
                }
            }
        }
    }


    //先判断距上次请求是否在二十分钟以内  并且已经保存了结果的  直接打开
    private void openAppOnNet(final MicroApp app, final SherlockFragmentActivity ctx, final boolean needValidCode) {
        // Asks Open_App_Method_Url whether the user may open the app. The answer and the time are
        // cached per app under AppLastOpenTime_<id> and AppLastOpenTimeResult_<id>, and a recent
        // cached answer is used without a request. A stored "0" means the app was removed and
        // offers uninstall. "1" and "2" open the app, and when nothing was cached the app also
        // opens.
        RequestParams params = new RequestParams();
        User user = SeuMobileUtil.getCurrentUser();
        if (needValidCode) {
            params.setNeedLogin(true);
        } else {
            params.setNeedLogin(false);
        }
        if (user == null) {
            // A placeholder User keeps getId and getUxid from failing when nobody is logged in, so
            // anonymous apps can still send the request.
            user = new User();
        }
        long lastRequestTime = PreferenceUtil.getInstance(ctx).queryCacheUserLong("AppLastOpenTime_" + app.getId());
        //时间在二十分钟以内，并且结果已经保存到本地
        if (DateUtil.isInTwentyMinutes(lastRequestTime)) {
            String lastOpenResult = PreferenceUtil.getInstance(ctx).queryCacheUserString("AppLastOpenTimeResult_" + app.getId());
            if (lastOpenResult != null) {
                if (lastOpenResult.equals("0")) {
                    isOpening = false;
                    AlertDialog dialog = new AlertDialog.Builder(ctx).create();
                    dialog.setTitle("提示");
                    dialog.setMessage("该应用已被管理员删除，是否卸载？");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The uninstall itself is left to the caller. setUnloadClickListener
                            // must have been called, or confirming does nothing.
                            if (unloadClickListener != null) {
                                unloadClickListener.unloadClick();
                            }
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if (lastOpenResult.equals("1") || lastOpenResult.equals("2")) {
                    // Cached values "1" and "2" both open directly. For "1" the sign-in data saved
                    // by the earlier request stays under its existing key.
                    openApp(app, ctx);
                }
            } else {
                openApp(app, ctx);
            }
        } else {
            params.put("id", app.getId());
            params.put("userId", user.getId());
            params.put("uxid", user.getUxid());
            params.put("group", SystemConfigUtil.getInstance(ctx).getAppOpenType());
            // The device value is the MD5 of the already-hashed serial from getUserSerialNoMd5, so
            // the value sent is hashed twice.
            params.put("device", MdUtil.MD5(SeuMobileUtil.getUserSerialNoMd5(ctx)));
            params.put("isSign", needValidCode ? "1" : "0");
            params.put("ip", SeuUtil.getIp(ctx));
            appOpenHandler = SeuHttpClient.getClient().post(Urls.Open_App_Method_Url, params, new SudyJsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    isOpening = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    User _user = SeuMobileUtil.getCurrentUser(ctx);
                    if (_user == null) {
                        _user = new User();
                    }

                    if (response != null) {
                        try {
                            isOpening = false;
                            // The time is saved before the result is examined, so a server error
                            // result still counts as a recent request for the cache check, with no
                            // result value written.
                            PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTime_" + app.getId(), System.currentTimeMillis());
                            if (response.getString("result").equals("1")) {
                                String data = response.getString("data");
                                // data is first read as a string to tell the answers apart:
                                // anything longer than one character is treated as a JSON object
                                // holding sign-in data, "0" means the app was removed, and any
                                // other single character is cached as "2" and opens.
                                if (data.length() > 1) {
                                    PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "1");
                                    JSONObject obj = response.getJSONObject("data");
                                    // The sign-in data is stored system-wide under
                                    // "<appId>_code_<userId>". For app 17 and user 42 the key is
                                    // "17_code_42".
                                    PreferenceUtil.getInstance(ctx).saveCacheSys(app.getId() + "_code_" + _user.getId(), obj.toString());
                                    openApp(app, ctx);
                                } else if (data.equals("0")) {
                                    PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "0");
                                    AlertDialog dialog = new AlertDialog.Builder(ctx).create();
                                    dialog.setTitle("提示");
                                    dialog.setMessage("该应用已被管理员删除，是否卸载？");
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (unloadClickListener != null) {
                                                unloadClickListener.unloadClick();
                                            }
                                        }
                                    });
                                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    PreferenceUtil.getInstance(ctx).saveCacheUser("AppLastOpenTimeResult_" + app.getId(), "2");
                                    openApp(app, ctx);
                                }
                            } else {
                                isOpening = false;
                                SeuLogUtil.error(this.toString(), response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            isOpening = false;
                            SeuLogUtil.error(this.toString(), "解析json数据失败", e);
                        }
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                // Cancelling from the loading dialog releases the open guard, so the tile can be
                // tapped again.
                @Override
                public void onCancel() {
                    isOpening = false;
                    super.onCancel();
                }
            });
            // The loading dialog is delayed 800 ms, so answers that arrive sooner open the app
            // without a dialog flashing on screen.
            new Handler().postDelayed(progressRunnable, 800);
        }
    }

    /**
     * Shows a cancellable "loading" dialog only if the open is still pending after the delay, and
     * ties it to appOpenHandler so cancelling aborts the request.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (isOpening) {
                if (appOpenHandler != null) {
                    progressDialog = CommonProgressDialog.createCommonProgressDialog(mCtx,
                            progressDialog, "正在加载...", appOpenHandler);
                }
            }
        }
    };

    private void openApp(MicroApp app, Context ctx) {
        isOpening = false;
        if (app.getType() == MicroApp.AppType_PreApk && !app.isNull()) {
            saveVisitStatistic(app, ctx);// 访问统计
            try {
                if (Urls.NanWaiTeacher == 0) {
                    // Contacts are loaded from the network before the contact activity starts.
                    // This applies to app id 2, and to any app whose main URL is the contact
                    // activity class name.
                    if (app.getId() == 2 || app.getMainUrl().equals("com.minonix.iportal.app.contact.ContactActivity")) {
                        ContactUtilNew.initContactFomeNet(ctx, false);
                        // mainUrl must be a fully qualified activity class inside this
                        // application. An unknown name throws ClassNotFoundException, which is
                        // only printed, so nothing opens.
                        Class<?> c = Class.forName(app.getMainUrl());
                        Intent intent = new Intent(ctx, c);
                        ctx.startActivity(intent);
                    } else {
                        Class<?> c = Class.forName(app.getMainUrl());
                        Intent intent = new Intent(ctx, c);
                        ctx.startActivity(intent);
                    }
                } else {
                    if (app.getMainUrl().equals("iportal://app?id=2")) {
                        ContactUtilNew.initContactFomeNet(ctx, false);
                        Intent intent = new Intent(ctx, MainActivity.class);
                        // MainActivity reads these static fields, so they are set before
                        // startActivity to pick the tab and message view it shows.
                        MainActivity.showType = 1;
                        MsgMainFragment.loadType = 2;
                        ctx.startActivity(intent);
                    } else if (app.getMainUrl().equals("iportal://app?id=4")) {
                        Intent intent = new Intent(ctx, DialogPersonActivity.class);
                        intent.putExtra("userId", "u:" + SeuMobileUtil.getLoginUserId(ctx));
                        String transactionCountUrl = app.getTransactionCountUrl();
                        if (transactionCountUrl.startsWith("msgBox")) {
                            // Drops the "msgBox" prefix and the one character after it:
                            // "msgBox/123" becomes target id "123". A value without that prefix is
                            // passed on unchanged.
                            transactionCountUrl = transactionCountUrl.substring(transactionCountUrl.indexOf("msgBox") + 7);
                        }
                        intent.putExtra("targetId", transactionCountUrl);
                        intent.putExtra("targetName", "通知");
                        ctx.startActivity(intent);
                    } else if (app.getMainUrl().equals("iportal://app?id=5")) {
                        Intent intent = new Intent(ctx, MainActivity.class);
                        MainActivity.showType = 1;
                        ctx.startActivity(intent);
                    } else if (app.getMainUrl().equals("iportal://app?id=6")) {
                        Intent intent = new Intent(ctx, MainActivity.class);
                        MainActivity.showType = 3;
                        ctx.startActivity(intent);
                    } else {
                        Class<?> c = Class.forName(app.getMainUrl());
                        Intent intent = new Intent(ctx, c);
                        ctx.startActivity(intent);
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
            Intent intent = new Intent(ctx, HtmlAppActivity.class);
            String url = app.getMainUrl();
            // Adds the right separator before the signed parameters: "page.html" becomes
            // "page.html?" and "page.html?a=1" becomes "page.html?a=1&".
            if (url.lastIndexOf("?") == -1) {
                url += "?";
            } else {
                url += "&";
            }
            // constructUrlParams also posts the visit statistic, which is why this branch makes no
            // separate saveVisitStatistic call.
            ParameterMap params = constructUrlParams(app, app.getMainUrl(), ctx);
            intent.putExtra("appUrl", url + params.toString());
            intent.putExtra("appName", app.getName());
            intent.putExtra("appDisplayBar", app.getHideActionbar());
            intent.putExtra("APP_ID", String.valueOf(app.getId()));
            intent.putExtra("hideStatusBar", app.getHideStatusBar());
            intent.putExtra("hideBackButton", app.getHideBackButton());
            intent.putExtra("hideCloseButton", app.getHideCloseButton());
            intent.putExtra("orientation", app.getOrientation());
            intent.putExtra("title", app.getTitle());
            if (SeuLogUtil.isLogDebug(ctx)) {
                String extra = intent.getExtras().toString();
                SeuLogUtil.error("OpenApp_Appid:" + app.getId(), "Extra:" + extra);
            }
            ctx.startActivity(intent);
        } else if (app.getType() == MicroApp.AppType_NativeApk) {
            saveVisitStatistic(app, ctx);// 访问统计
            IntentPath intentPath = getIntentPath(app.getMainUrl());
            // installUrl is the package name and the path part of mainUrl is the activity class,
            // so "com.x.Main?a=1" targets class com.x.Main in that package with extra a=1.
            ComponentName componentName = new ComponentName(app.getInstallUrl(), intentPath.getName());
            PackageInfo packageInfo = null;
            try {
                packageInfo = ctx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
            } catch (NameNotFoundException e) {
            }
            // A missing package means the native app was removed outside the portal. Confirming
            // reinstalls through a fresh singleton configuration whose success listener does
            // nothing.
            if (packageInfo == null) {
                AlertDialog dialog = new AlertDialog.Builder(ctx).create();
                dialog.setTitle("提示");
                dialog.setMessage(ctx.getResources().getString(R.string.tip_app_install_failed));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppOperationUtil.getInstance(ctx, progressDialog).setInstallSuccessListener(new InstallListener() {
                            @Override
                            public void onInstallSuccess() {
                            }
                        }).installApp(app);
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                try {
                    // buildSignIntent supplies the base intent with its extras. The component and
                    // the mainUrl query parameters are then added, so a parameter with the same
                    // key replaces an earlier extra.
                    Intent intent = SeuMobileUtil.buildSignIntent(ctx, app);
                    intent.setComponent(componentName);
                    if (intentPath.getParams() != null) {
                        Iterator<String> iter = intentPath.getParams().keySet().iterator();
                        while (iter.hasNext()) {
                            String key = iter.next().toString();
                            intent.putExtra(key, intentPath.getParams().get(key));
                        }
                    }
                    if (SeuLogUtil.isLogDebug(ctx)) {
                        String extra = intent.getExtras().toString();
                        SeuLogUtil.error("OpenApp_Appid:" + app.getId(), "Extra:" + extra + "ClassName:" + intentPath.getName() + "PackageName:" + app.getInstallUrl());
                    }
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    isOpening = false;
                    e.printStackTrace();
                    // Marks the open failure in the static sign field, then shows a toast and
                    // notifies the load-failure listener if one is set.
                    sign = 2;
                    Toast.makeText(ctx, "打开应用出错！", Toast.LENGTH_SHORT).show();
                    if (loadFaliureListener != null) {
                        loadFaliureListener.loadFaliure();
                    }
                }
            }
        } else {
            if (app.isLast()) {
                Intent intent = new Intent(ctx, AppAddActivity.class);
                ctx.startActivity(intent);
            }
        }
    }

    // 构建附加网址参数
    public static ParameterMap constructUrlParams(MicroApp app, String mainUrl, Context ctx) {
        // Recording the visit here means every web-app open through openApp is counted once, even
        // when only the URL parameters are needed.
        AppOperationUtil.saveVisitStatistic(app, ctx);// 访问统计
        // --- 构建返回的 url --- //
        ParameterMap params = SeuMobileUtil.buildSignUrlParam(ctx, app);
        return params;
    }

    /**
     * Splits "name?k=v&k2=v2" into a name and a map of parameters. Pairs without "=" are dropped.
     * No "?", or nothing after it, gives the whole string as name and null params. A map that ends
     * up empty becomes null. Only the first "=" in each pair splits it, so anything after a second
     * "=" is lost.
     */
    public static IntentPath getIntentPath(String content) {
        IntentPath intentPath = new IntentPath();
        if (content.lastIndexOf("?") != -1) {
            // split drops trailing empty strings, so "com.x.Main?" yields one element and takes
            // the branch that uses the whole content, "?" included, as the name.
            String[] array = content.split("[?]");
            if (array.length > 1) {
                intentPath.setName(array[0]);
                if (array[1].lastIndexOf("&") != -1) {
                    String[] params = array[1].split("&");
                    // 收集所有参数
                    Map<String, String> map = new HashMap<String, String>();
                    for (String s : params) {
                        String[] param = s.split("=");
                        if (param.length > 1) {
                            map.put(param[0], param[1]);
                        }
                    }
                    intentPath.setParams(map.isEmpty() ? null : map);
                } else {
                    String[] param = array[1].split("=");
                    if (param.length > 1) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put(param[0], param[1]);
                        intentPath.setParams(map);
                    } else {
                        intentPath.setParams(null);
                    }
                }
            } else {
                intentPath.setName(content);
                intentPath.setParams(null);
            }
        } else {
            intentPath.setName(content);
            intentPath.setParams(null);
        }
        return intentPath;
    }

    /**
     * Returns the static singleton rather than this, so chained calls such as
     * setInstallSuccessListener(...).installApp(app) always act on the shared instance.
     */
    public AppOperationUtil setInstallSuccessListener(InstallListener installListener) {
        this.installListener = installListener;
        return util;
    }

    /**
     * Needed before an open that may reach the "removed by administrator" dialog. Without it,
     * confirming uninstall does nothing.
     */
    public AppOperationUtil setUnloadClickListener(UnloadClickListener unloadClickListener) {
        this.unloadClickListener = unloadClickListener;
        return util;
    }

    /**
     * Notified only when starting a native app's activity throws in openApp.
     */
    public AppOperationUtil setLoadFaliureListener(LoadFaliureListener loadFaliureListener) {
        this.loadFaliureListener = loadFaliureListener;
        return util;
    }

    // 复制cacheapp到microapp中
    public static MicroApp copyCacheApp2MicroApp(CacheApp cacheApp) {
        // Copies every field a MicroApp row needs from a CacheApp, id included, so the stored app
        // keeps the cache entry's id and insertMicroApp can match on it. Fields added to MicroApp
        // later must also be added here, or installs from the cache will leave them empty.
        MicroApp microApp = new MicroApp();
        microApp.setAppCategoryId(cacheApp.getAppCategoryId());
        microApp.setAppSize(cacheApp.getAppSize());
        microApp.setAuthor(cacheApp.getAuthor());
        microApp.setAuthType(cacheApp.getAuthType());
        microApp.setClickCount(cacheApp.getClickCount());
        microApp.setCompatibility(cacheApp.getCompatibility());
        microApp.setDescription(cacheApp.getDescription());
        microApp.setDeveloper(cacheApp.getDeveloper());
        microApp.setDownload(cacheApp.isDownload());
        microApp.setDownloadUrl(cacheApp.getDownloadUrl());
        microApp.setExternalUrl(cacheApp.getExternalUrl());
        microApp.setFiveRank(cacheApp.getFiveRank());
        microApp.setFourRank(cacheApp.getFourRank());
        microApp.setHideActionbar(cacheApp.getHideActionbar());
        microApp.setIconUrl(cacheApp.getIconUrl());
        microApp.setId(cacheApp.getId());
        microApp.setInstallCount(cacheApp.getInstallCount());
        microApp.setInstallMode(cacheApp.getInstallMode());
        microApp.setInstallUrl(cacheApp.getInstallUrl());
        microApp.setIsIndexApp(cacheApp.getIsIndexApp());
        microApp.setJson(cacheApp.getJson());
        microApp.setJsPermission(cacheApp.getJsPermission());
        microApp.setKeywords(cacheApp.getKeywords());
        microApp.setLast(cacheApp.isLast());
        microApp.setMainUrl(cacheApp.getMainUrl());
        microApp.setName(cacheApp.getName());
        microApp.setNeedUpdate(cacheApp.isNeedUpdate());
        microApp.setNewFunction(cacheApp.getNewFunction());
        microApp.setNull(cacheApp.isNull());
        microApp.setOneRank(cacheApp.getOneRank());
        microApp.setOrginAppId(cacheApp.getOrginAppId());
        microApp.setPreLoginUrl(cacheApp.getPreLoginUrl());
        microApp.setProxyEncoding(cacheApp.getProxyEncoding());
        microApp.setProxyMothod(cacheApp.getProxyMothod());
        microApp.setProxyPassword(cacheApp.getProxyPassword());
        microApp.setProxyUrl(cacheApp.getProxyUrl());
        microApp.setProxyUserName(cacheApp.getProxyUserName());
        microApp.setPublishTime(cacheApp.getPublishTime());
        microApp.setPushShowUrl(cacheApp.getPushShowUrl());
        microApp.setRankAmount(cacheApp.getRankAmount());
        microApp.setRankCount(cacheApp.getRankCount());
        microApp.setRecommend(cacheApp.isRecommend());
        microApp.setScreenshots(cacheApp.getScreenshots());
        microApp.setShowBottomSpec(cacheApp.isShowBottomSpec());
        microApp.setShowLeftSpec(cacheApp.isShowLeftSpec());
        microApp.setShowNewFunction(cacheApp.isShowNewFunction());
        microApp.setShowRightSpec(cacheApp.isShowRightSpec());
        microApp.setShowTopSpec(cacheApp.isShowTopSpec());
        microApp.setState(cacheApp.getState());
        microApp.setThreeRank(cacheApp.getThreeRank());
        microApp.setTwoRank(cacheApp.getTwoRank());
        microApp.setType(cacheApp.getType());
        microApp.setUpdateTime(cacheApp.getUpdateTime());
        microApp.setUrlScope(cacheApp.getUrlScope());
        microApp.setVersion(cacheApp.getVersion());

        microApp.setUrlExtra(cacheApp.getUrlExtra());

        microApp.setPackageName(cacheApp.getPackageName());
        microApp.setPermissions(cacheApp.getPermissions());
        microApp.setTest(cacheApp.isTest());
        microApp.setCertSHA1(cacheApp.getCertSHA1());

        microApp.setTransactionCountUrl(cacheApp.getTransactionCountUrl());

        microApp.setIndexSort(cacheApp.getIndexSort());
        microApp.setSort(cacheApp.getSort());


        return microApp;
    }

    //检查应用是否已经安装成功
    public static boolean checkState(long cacheAppId) {
        // True only if a MicroApp row with exactly this id has state 1. Another version of the
        // same app with a different id does not count. SQL errors return false.
        boolean flag = false;
        try {
            QueryBuilder<MicroApp, Long> builder = AppOperationUtil.getHelper().getMicroAppDao().queryBuilder();
            List<MicroApp> apps = builder.where().eq("state", 1).and().eq("id", cacheAppId).query();
            if (apps != null && apps.size() > 0) {
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    //检查是否已安装该应用的某个版本
    public static boolean hasInstallOldVersion(IportalApp iportalApp) {
        // True if any version sharing the app's orginAppId is stored with state 1, whatever its
        // id.
        boolean flag = false;
        try {
            QueryBuilder<MicroApp, Long> builder = AppOperationUtil.getHelper().getMicroAppDao().queryBuilder();
            List<MicroApp> apps = builder.where().eq("state", 1).and().eq("orginAppId", iportalApp.getOrginAppId()).query();
            if (apps != null && apps.size() > 0) {
                flag = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return flag;
    }

    //卸载应用
    public static void uninstallApp(final MicroApp app, Context context) {
        // For native apps that are still installed, the system uninstall screen is opened. If the
        // package is already gone, success is shown at once. In both cases the portal row, its
        // components and its files are removed straight away, without waiting for the user to
        // confirm the system uninstall.
        if (app.getType() == MicroApp.AppType_NativeApk) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
            } catch (NameNotFoundException e) {
                packageInfo = null;
                e.printStackTrace();
            }
            if (packageInfo == null) {
                Toast.makeText(context, "卸载成功", Toast.LENGTH_SHORT).show();
            } else {
                Uri packageURI = Uri.parse("package:" + app.getInstallUrl());
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                context.startActivity(uninstallIntent);
            }
        }
        try {
            Dao<MicroApp, Long> appDao = DBHelper.getInstance(context).getMicroAppDao();
            Dao<Component, Long> componentDao = DBHelper.getInstance(context).getComponentDao();
            Dao<MessageComponent, Long> msgComponentDao = DBHelper.getInstance(context).getMsgComponentDao();
            appDao.delete(app);
            // Components and message components are keyed by orginAppId, not by the version id, so
            // this removes the entries of every version of the app.
            componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");
            msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId() + "");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The unpacked files are cleared last and even after a SQL failure, since the directory is
        // derived from orginAppId alone.
        String filePath = SettingManager.getSettingsManager(context).getAppDirectory(app.getOrginAppId());
        File _f = new File(filePath);
        SeuUtil.clearFiles(_f);
    }

    /**
     * Called when the user confirms removal of an app that the server reports as deleted. The
     * implementation carries out the actual uninstall.
     */
    public interface UnloadClickListener {
        public void unloadClick();
    }

    /**
     * Lets the caller react when an installed native app cannot be started.
     */
    public interface LoadFaliureListener {
        public void loadFaliure();
    }
}
