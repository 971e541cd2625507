/*
 * Shows the user's installed micro apps in a drag-reorderable grid backed by an ORMLite table,
 * with a synthetic "add" tile appended at the end. On each resume, MyReadTask loads apps with
 * state 1 ordered by sort and refills the shared dataList that the adapter renders; the same call
 * sets the update badge from stored UpdateApp rows. A reorder starts a background thread that
 * writes each tile's position back as its sort value. Deleting an app, from the confirm dialog or
 * from AppOperationUtil's unload callback, removes its rows, component rows and files, then
 * getDataFromNet posts the remaining app ids to the server to refresh update and test data and
 * reload the grid. For native APKs the row is removed only after the package-removed receiver sees
 * the system uninstaller finish.
 */
package com.minonix.iportal.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.DragReorderGridView;
import com.minonix.iportal.view.DragReorderListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a SherlockFragmentActivity, because onAttach casts the activity to that
 * type.
 */
public class AppFragment extends BaseFragment{
    /**
     * Set in onAttach and used as the DB context, for views that live in the activity layout, and
     * as the HTTP request context that onDestroy cancels by.
     */
    public SherlockFragmentActivity mCtx;
    private DragReorderGridView gridView;
    private AppAdapter adapter;
    /**
     * Shared by reference with the adapter, the sort-persisting runnable and the receiver;
     * MyReadTask clears and refills it, and its last element is the type 5 add tile.
     */
    private List<MicroApp> dataList = new ArrayList<MicroApp>();
    private DBHelper dbHelper = null;
    private UninstallReceiver mUninstallReceiver;
    /**
     * Kept after the uninstaller is launched so UninstallReceiver can match the removal broadcast;
     * it is not cleared once matched.
     */
    private String uninstallPackage;  //要删除的包名
    /**
     * Reassigned on every newInstance call, so it points to the most recently created fragment.
     */
    private static AppFragment appFragment;
    /**
     * These DAOs are fetched from the helper and reassigned in several methods just before use, so
     * none is guaranteed set until its method has run.
     */
    private Dao<UpdateApp, Long> updateAppDao = null;
    private Dao<MicroApp, Long> appDao = null;
    private Dao<Component, Long> componentDao = null;
    private Dao<MessageComponent, Long> msgComponentDao = null;
    
    private ProgressDialog progressDialog = null;
    private BadgeView badgeView ;
    private ImageView appUpdateView;
    private Thread mThread; // 线程，处理移动完成后，持久化操作
    /**
     * The runnable checks this flag before each item; when it sees true it resets it, drops
     * mThread and exits without writing the remaining items.
     */
    private boolean mStopThread = false; // 排序改变时，停止mThread的结束，需要重新启动mthread，恢复次变量值
    private FrameLayout rightActionBar;

    /**
     * Writes the current grid order to the database by giving each app sort = index + 1, which
     * MyReadTask later sorts ascending. Example: dataList [A, B, C, add] saves A=1, B=2, C=3 and
     * skips the add tile. It reads dataList, so a new order is saved only if the adapter's reorder
     * changed that shared list.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                for (int i = 0; i < dataList.size(); i++) {
                    if (mStopThread) {
                        mStopThread = false;
                        mThread = null;
                        return;
                    }
                    MicroApp app = dataList.get(i);
                    // Type 5 marks the add tile built in handleApps, which has no database row to
                    // update.
                    if ((app.getType() != 5 )) {
                        app.setSort(i+1);
                        // A failed row update is printed and the loop moves on to the next app.
                        try {
                            appDao.update(app);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                // Do nothing
            }
        }
    };
    // 排序或删除时的监听类
    private DragReorderListener mDragReorderListener = new DragReorderListener() {
        @Override
        public void onReorder(int fromPosition, int toPosition) {
            ((AppAdapter) gridView.getAdapter()).reorder(fromPosition, toPosition);
            // 开启线程，进行排序的持久化
            mStopThread=true;
            mThread=new Thread(runnable);
            mThread.start();
            mStopThread=false;
        }

        @Override
        public void onDragEnded() {
        }

        @Override
        public void onItemLongClicked(int position) {
            // A long press puts the adapter into delete mode (true).
            adapter.notifyDataDel(true);
        }

        @Override
        public void onItemClicked(int position) {
            // In delete mode a tap only leaves delete mode; the app is opened only when delete
            // mode is off.
            if(adapter.getDelImageSate()){
                setDelImageState();
            }else{
                adapterItemClickListener(position);
            }
        }

		@Override
		public void onEditAction(int position) {
			// Removes the tile through the adapter only; no database row is touched here.
			adapter.removeItem(position);
			adapter.notifyDataSetChanged();
		}
    };
    /**
     * Lazily obtains the shared helper; after onDestroy sets dbHelper to null, the next call
     * fetches it again.
     */
    private DBHelper getHelper(){
        if (dbHelper == null){
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    public static AppFragment newInstance(){
        appFragment = new AppFragment();
        return appFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCtx = (SherlockFragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the returned view is attached by the fragment framework, not
        // here.
        View mView = inflater.inflate(R.layout.fragment_app, null);
        // The badge, update icon and right action-bar frame below are looked up on the activity,
        // not on mView, so they must already be in the activity's view tree; initActionBar runs
        // just before those lookups.
        initActionBar();
        mUninstallReceiver = new UninstallReceiver();
        gridView = (DragReorderGridView) mView.findViewById(R.id.content_app);
        adapter = new AppAdapter(mCtx,dataList,this);

        //update count
        badgeView = (BadgeView)mCtx.findViewById(R.id.app_update_count);
        // The badge starts hidden at 0 until initData counts the stored updates.
        badgeView.setText("0");
        badgeView.setVisibility(View.INVISIBLE);
        appUpdateView = (ImageView) mCtx.findViewById(R.id.app_footer_update);

        //点击在线更新
        rightActionBar = (FrameLayout) mCtx.findViewById(R.id.right_actionbar_app);
        rightActionBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mCtx,AppUpdateActivity.class);
                mCtx.startActivity(intent);
            }
        });

        // An IntentFilter with no data scheme does not match intents that carry data, so the
        // "package" scheme is needed to receive package-removed broadcasts, whose data is
        // "package:<name>".
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mCtx.registerReceiver(mUninstallReceiver, filter);
        gridView.setAdapter(adapter);
        gridView.setDragReorderListener(R.id.del_signal_app, mDragReorderListener);
        gridView.setOnTouchInvalidPositionListener(new DragReorderGridView.OnTouchInvalidPositionListener() {
            @Override
            public boolean onTouchInvalidPosition(int motionEvent) {
                return false;
            }
        });
        SeuUtil.addHelpPage(mCtx, R.layout.popwindow_app_helper, "helper_app_appeared");
        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; each new view registers a fresh receiver
        // instance.
        mCtx.unregisterReceiver(mUninstallReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // 取消网络请求
        SeuHttpClient.getClient().cancelByContext(mCtx);
        super.onDestroy();
        // Closing and clearing the helper makes getHelper fetch a new one if the fragment is used
        // again.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public void onResume() {
        // Resumes image loading that onPause paused.
        ImageLoader.getInstance().resume();
        try {
            // Reloads the grid and badge on every resume, so changes saved on other screens show
            // up; any exception is only printed.
            initData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppOperationUtil.isOpening = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        ImageLoader.getInstance().pause();
        // Cancels any pending app-open request when the fragment leaves the screen.
        if(AppOperationUtil.appOpenHandler!=null){
            SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
        }
        
        // The helper is closed but dbHelper is not set to null, so getHelper keeps returning this
        // same instance after resume.
        dbHelper.close();
        super.onPause();
    }

    /**
     * Starts the asynchronous grid reload and then updates the badge and update icon synchronously
     * from the stored UpdateApp rows.
     */
    private void initData() throws Exception {
    	// On SDK 16 and later the task runs on a newly created cached thread pool instead of the
    	// default AsyncTask executor that execute() uses.
    	if(Build.VERSION.SDK_INT>=16){
    		new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool()); 
		} else {
			new MyReadTask().execute();
		}
        //title bar update count
        try{
            updateAppDao = getHelper().getUpdateAppDao();
            List<UpdateApp> updateApps = updateAppDao.queryForAll();
            String names = PreferenceUtil.getInstance(mCtx).queryPersistSysString("NEW_APPS_NAMES");
            if (updateApps.size()  > 0){
                badgeView.setVisibility(View.VISIBLE);
                // The badge is capped at two digits: 7 stored updates show "7", while 100 or more
                // show "99+".
                badgeView.setText(updateApps.size() < 100 ? ""+updateApps.size() : "99+");
            }else{
                badgeView.setVisibility(View.GONE);
            }
            // The update icon is hidden only when there are no stored updates and the
            // NEW_APPS_NAMES string is empty; either one alone keeps it visible.
            if (updateApps.size() <= 0 && names.length() <= 0){
                appUpdateView.setVisibility(View.GONE);
            }else{
                appUpdateView.setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Builds a comma-separated id list from apps with state 1 and a type greater than
     * AppType_PreApk, ordered by type, and posts it to the server. Example: ids 12 and 15 give
     * "12,15,", which is trimmed to "12,15". A query failure leaves the list empty, which takes
     * the no-apps branch.
     */
    private void getDataFromNet() {
        //获得已经安装的个人应用的appId
        List<MicroApp> apps = new ArrayList<MicroApp>();
        try{
            appDao = getHelper().getMicroAppDao();
            QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
            builder.orderBy("type", true);
            builder.where().eq("state",1).and().gt("type",MicroApp.AppType_PreApk);
            apps = builder.query();
        }catch (Exception e){
            e.printStackTrace();
        }
        String ids = "";
        for (MicroApp app : apps){
            ids += (app.getId()+",");
        }
        // 去除最后一个逗号
        if (ids != null && ids.length() > 0) {
            ids = ids.substring(0, ids.length() - 1);
        }
        // 如果当前没有安装应用,则请求不发送到后台
        if (ids.equals("")){
            try {
                TableUtils.clearTable(DBHelper.getInstance(mCtx).getConnectionSource(), UpdateApp.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return;
        }
        RequestParams params = new RequestParams();
        params.put("appIds", ids);
        SeuHttpClient.getClient().post(mCtx, Urls.MyApp_App_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                // Only result "1" is processed; any other value logs the server's
                                // reason and changes nothing.
                                if (response.getString("result").equals("1")) {
                                    JSONObject data = response.getJSONObject("data");
                                    // Both arrays must be present; a missing key throws
                                    // JSONException, which is logged and skips all updates below.
                                    JSONArray updates = data.getJSONArray("updates");
                                    JSONArray tests = data.getJSONArray("tests");
                                    List<UpdateApp> updateApps = new ArrayList<UpdateApp>();
                                    JSONObject object;
                                    UpdateApp app;
                                    for (int i = 0; i < updates.length(); i++) {
                                        object = updates.getJSONObject(i);
                                        app = JSONObjectUtil.analysisUpdateApp(object);
                                        updateApps.add(app);
                                    }
                                    // The badge uses the server's count with the same 99+ cap; the
                                    // list itself is stored later by MyInsertDBTask.
                                    if (updateApps.size() > 0){

                                        badgeView.setVisibility(View.VISIBLE);
                                        badgeView.setText(updateApps.size() < 100 ? ""+updateApps.size() : "99+");
                                    }else{
                                        badgeView.setVisibility(View.GONE);
                                    }
                                    //刷新我的应用中是否测试版的状态
                                    JSONObject appObject;

                                        try {
                                            Long appId;
                                            // Each test entry sets the isTest flag on the stored
                                            // app with that id. An id with no row, or a bad value,
                                            // throws into the catch below, which logs and skips
                                            // the remaining entries and the grid reload.
                                            for (int i = 0; i < tests.length(); i++) {
                                            	appObject = tests.getJSONObject(i);
                                                appId = Long.parseLong(appObject.getString("id"));
                                                MicroApp app1 = appDao.queryForId(appId);
                                                app1.setTest(appObject.getBoolean("isTest"));
                                                // 执行更新App操作
                                                appDao.update(app1);
                                            }
                                            // Reloads the grid after the test flags are saved, on
                                            // the same executor choice as initData.
                                            if(Build.VERSION.SDK_INT>=16){
                    		            		new MyReadTask().executeOnExecutor(Executors.newCachedThreadPool());
                    		        		} else {
                    		        			new MyReadTask().execute();
                    		        		}
                                        } catch (Exception e) {
                                        	Log.e("AppFragment", "AppFragment" + e.getMessage());
                                        }
                                    // Runs whether or not the test loop succeeded, replacing the
                                    // stored update list on a background thread.
                                    new MyInsertDBTask().execute(updateApps);
                                } else {
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(TAG, "解析json数据失败", e);
                            }
                        }
                        // The superclass callback is called even when response is null.
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }
    /**
     * Runs every createOrUpdate inside one ORMLite batch call; updateAppDao must already be set,
     * which MyInsertDBTask does first. An empty list writes nothing.
     */
    private void insertDB(final List<UpdateApp> updateApps) throws Exception {
        // 设置可升级列表
        updateAppDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for(UpdateApp app : updateApps){
                    updateAppDao.createOrUpdate(app);
                }
                return null;
            }
        });
    }

    /**
     * The caller clears dataList first, so after this the grid holds the loaded apps followed by
     * exactly one add tile.
     */
    private void handleApps(List<MicroApp> result) throws Exception {
        // 以下为特殊处理，设置”添加应用“为最后的应用
        MicroApp app = new MicroApp();
        // isLast makes delAppFormMicroApp skip this tile, and type 5 makes the sort runnable skip
        // it.
        app.setLast(true);
        app.setType(5);
        app.setDownload(true);
        // The icon URL holds the drawable resource id as a string rather than a web address.
        app.setIconUrl("" + R.drawable.btn_app_add_normal);
        result.add(app);
        // - 以上为特殊处理
        dataList.addAll(result);
        render();
    }

    private void render(){
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除已经安装的应用
     */
    public void delAppFormMicroApp(MicroApp app){
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        AlertDialog aldDialog =builder.create();
        if(!app.isLast()){
            aldDialog.setTitle("提示");
            aldDialog.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
            aldDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(app));
            aldDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",new DialogInterfaceOnClickListener(app));
            aldDialog.show();
        }
    }

    /**
     * Uses dbHelper directly instead of getHelper, so dbHelper must be non-null here. The app is
     * removed from dataList and the grid refreshed even if the database delete fails.
     */
    private void uninstallAppInDb(MicroApp app){
        try {
            appDao = dbHelper.getMicroAppDao();
            appDao.delete(app);

        } catch (Exception e) {
            e.printStackTrace();
        }
        dataList.remove(app);
        adapter.notifyDataSetChanged();
    }

    /**
     * Ignores position -1; otherwise hands the tapped app to AppOperationUtil with callbacks for
     * unloading and for load failure. The add tile is the last position and is passed on the same
     * way.
     */
    public void adapterItemClickListener(int position){
        //点击应用时才进行操作
        if (position == -1)
            return;
        Log.e("appdebug","position =" + position+"  dataList.size()="+dataList.size());
        final MicroApp app = dataList.get(position);
        AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog, false, false);
        // Mirrors the positive branch of DialogInterfaceOnClickListener, so a change to one
        // removal path likely needs the same change in the other.
        util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
			
			@Override
			public void unloadClick() {
				if(app.getType() == MicroApp.AppType_LocalHtml){
					uninstallAppInDb(app);
				} else if(app.getType() == MicroApp.AppType_NativeApk){
					PackageInfo packageInfo=null;
					try {
						packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						packageInfo=null;
						e.printStackTrace();
					}
					if(packageInfo==null){
						Toast.makeText(mCtx, "该应用未成功安装！",Toast.LENGTH_SHORT).show();
						uninstallAppInDb(app);
					}else{
						Uri packageURI = Uri.parse("package:"+app.getInstallUrl());
						Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
						mCtx.startActivityForResult(uninstallIntent, 3006);
						uninstallPackage=app.getInstallUrl();
					}
				} else if(app.getType() == MicroApp.AppType_URL){
					uninstallAppInDb(app);
				} else if(app.getType() == MicroApp.AppType_PreApk){
					uninstallAppInDb(app);
				} 
				try {
                    componentDao = getHelper().getComponentDao();
                    msgComponentDao = getHelper().getMsgComponentDao();
                    // Component and message-component rows are removed by orginAppId for every app
                    // type, passed as a string argument.
                    componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId()+"");
                    msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+"");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
				// Deletes the app's local directory as resolved by SettingManager from its
				// orginAppId.
				String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());
		        File file = new File(filePath);
		        SeuUtil.clearFiles(file);
				
				// Refreshes update and test data from the server; if no apps remain,
				// getDataFromNet only empties the UpdateApp table.
				getDataFromNet();
		        
			}
		});
        // On a failed load the app's rows, component rows and list entry are removed; its files
        // stay and no server refresh is made.
        util.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
			
			@Override
			public void loadFaliure() {
				try {
                    componentDao = getHelper().getComponentDao();
                    msgComponentDao = getHelper().getMsgComponentDao();
                    componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId()+"");
                    msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+"");
                    appDao = getHelper().getMicroAppDao();
                    appDao.delete(app);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
				
                dataList.remove(app);
				adapter.notifyDataSetChanged();
			}
		});
        
        util.openAppMethod(app,mCtx);

    }

    /**
     * Holds the app the dialog was built for; the positive button runs the full removal, any other
     * button just dismisses.
     */
    private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener{

        MicroApp app;
        public DialogInterfaceOnClickListener(MicroApp app){
            this.app = app;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                if(app.getType() == MicroApp.AppType_LocalHtml){
                    uninstallAppInDb(app);
                }else if(app.getType() == MicroApp.AppType_NativeApk){
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        packageInfo = null;
                        e.printStackTrace();
                    }
                    if(packageInfo == null){
                        Toast.makeText(mCtx, "该应用未成功安装！",Toast.LENGTH_SHORT).show();
                        uninstallAppInDb(app);
                    }else{
                        Uri packageURI = Uri.parse("package:"+ app.getInstallUrl());
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        mCtx.startActivityForResult(uninstallIntent, 3006);
                        uninstallPackage = app.getInstallUrl();
                    }
                }else if(app.getType() == MicroApp.AppType_URL){
                    uninstallAppInDb(app);
                }else if(app.getType() == MicroApp.AppType_PreApk){
                    uninstallAppInDb(app);
                }
                // 删除应用依赖的组件
                try {
                    componentDao = getHelper().getComponentDao();
                    msgComponentDao = getHelper().getMsgComponentDao();
                    componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId()+"");
                    msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+"");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());
                File file = new File(filePath);
                SeuUtil.clearFiles(file);
                getDataFromNet();
            } else{
                dialog.dismiss();
            }
        }
    }

    /**
     * Only a successful result with request code 3009 is acted on; every other code or result is
     * ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==Activity.RESULT_OK){
            switch(requestCode){
                case 3009:
                    //登录成功跳回来之后，需要重置用户登录状态标记
                    MainActivity.isLogin = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Queries apps with state 1 ordered by sort off the main thread, then replaces dataList on the
     * main thread. If the query fails, the empty result leaves only the add tile in the grid.
     */
    class MyReadTask extends AsyncTask <Object, Integer, List<MicroApp>>{
        @Override
        protected List<MicroApp> doInBackground(Object... params) {
            List<MicroApp> apps = new ArrayList<MicroApp>();
            try{
                appDao = getHelper().getMicroAppDao();
                QueryBuilder<MicroApp, Long> builder = appDao.queryBuilder();
                builder.where().eq("state",1);
                builder.orderBy("sort", true);
                apps = builder.query();
            }catch (Exception e){
                e.printStackTrace();
            }
            return apps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<MicroApp> result) {
            // Clearing here on the main thread, just before handleApps refills, keeps the adapter
            // from seeing a partly built list.
            dataList.clear();
            try {
                handleApps(result);
            } catch (Exception e) {
            }
            super.onPostExecute(result);
        }
    }

    class MyInsertDBTask extends AsyncTask <Object, Integer, List<UpdateApp>>{
        @Override
        protected List<UpdateApp> doInBackground(Object... params) {
            // Expects the update list as its single argument, as passed from getDataFromNet.
            List<UpdateApp> updateApps = (List<UpdateApp>) params[0];
            try {
                //更新数据库
                updateAppDao = getHelper().getUpdateAppDao();
                // Emptying the table before inserting makes it hold exactly the server's latest
                // update list; if the insert then fails, the table stays empty.
                TableUtils.clearTable(DBHelper.getInstance(mCtx).getConnectionSource(), UpdateApp.class);
                insertDB(updateApps);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return updateApps;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<UpdateApp> result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Matches the removal broadcast's data string, such as "package:a.b.c", against
     * uninstallPackage and then removes the first app in dataList whose installUrl equals that
     * package.
     */
    private class UninstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (uninstallPackage != null
                    && ("package:" + uninstallPackage).equals(intent
                    .getDataString())) {
                Toast.makeText(mCtx, "卸载成功", Toast.LENGTH_SHORT).show();
                for (MicroApp app : dataList) {
                    if (app.getInstallUrl() != null
                            && app.getInstallUrl().equals(uninstallPackage)) {
                        uninstallAppInDb(app);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Replaces the title, home and logo with the custom actionbar_app layout on the app background
     * drawable.
     */
    private void initActionBar(){
        ActionBar actionBar = mCtx.getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.actionbar_bg_app));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_app);//自定义显示样式
        actionBar.setDisplayShowTitleEnabled(false);
    }

    public boolean getDelImageSate() {
        return adapter.getDelImageSate();
    }

    /**
     * Turns the adapter's delete mode off and resets the grid's double-click state.
     */
    public void setDelImageState() {
        adapter.notifyDataDel(false);
        gridView.setDoubleClickState(false);
    }
}
