/*
 * Runs the home screen: a list of component cards backed by an ORMLite database, with a custom
 * action bar and a footer for managing cards. The first time the view is built, and until the
 * server has answered once with success, it fetches a default anonymous app set. It stores widget
 * settings and cached apps from that set, then installs the apps one at a time through a callback
 * chain before reloading the list. onResume reloads components, articles, conversations and apps
 * into lists shared with IndexAdapter while a persisted refresh flag is set, and onPause undoes
 * the receiver, image loader and event bus registrations made there. A connectivity receiver
 * repaints the list when the network type or Wi-Fi name changes, and chat events from the bus
 * update badge views found by tag.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.componment.ComponmentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.MyMainActivity;
import com.minonix.iportal.my.UserFeedBackActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.BadgeView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the pull-to-refresh listener of its own XListView; only onRefresh does work, since
 * pull-to-load is switched off.
 */
public class IndexFragment extends BaseFragment implements XListView.IXListViewListener {

    /**
     * Written only by newInstance; each call replaces the previous reference.
     */
    private static IndexFragment indexFragment;
    /**
     * Static and set in onAttach, so callbacks that finish later use whichever MainActivity
     * attached most recently.
     */
    private static MainActivity mCtx;
    private IndexAdapter adapter;
    private XListView componetListView;
    /**
     * Filled in place by loadComponentData. The adapter is built with this same list object, so
     * clearing and refilling it here is what the adapter then shows.
     */
    private List<Component> components = new ArrayList<Component>();
    private NetWorkReceiver myReceiver;
    private Dao<HomePageArticle, Long> hpDao;
    private DBHelper dbHelper;
    /**
     * Holds the logged-in user id read by getConversationDataFromNet; 0 means nobody is logged in.
     */
    private long userId = 0;
    private Dao<MicroApp, Long> appDao;
    private TextView appInstallInstruction;
    private LinearLayout appInstallLayout;
    private Dao<CacheApp,Long> cacheAppDao;
    private Dao<Component,Long> comDao;
    /**
     * Index into the app list that installAppList is working on. It is reset to 0 before each
     * install run and advanced once per app, whether that app succeeds or fails.
     */
    private int installCount = 0;
    private LinearLayout cardManageView;
    private LinearLayout cardAddView;

    /**
     * Fetches the shared DBHelper on first use and keeps it. loadAppData reads dbHelper directly,
     * so it depends on this having run first; onCreateView calls it.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
    }

    /**
     * Each call builds a new fragment and also stores it in the static indexFragment field.
     */
    public static IndexFragment newInstance() {
        indexFragment = new IndexFragment();
        return indexFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainActivity; every later use of
        // mCtx relies on it.
        mCtx = (MainActivity) activity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears the application-wide index edit flag each time the view is built.
        SeuMobileAppliaction.indexAppEdit = false;
        View view = inflater.inflate(R.layout.fragment_index, container, false);
        componetListView = ((XListView) view.findViewById(R.id.components_index));
        // Starts from the adapter that IndexAdapter.getInstance supplies; loadData later replaces
        // it with a freshly constructed adapter.
        adapter = IndexAdapter.getInstance(this,mCtx, components, getHelper());
        adapter.setFragment(this);

        componetListView.setXListViewListener(this);
        // Both pull gestures start off. Refresh is switched on only once the anonymous app install
        // has finished or was already done earlier.
        componetListView.setPullLoadEnable(false);
        componetListView.setPullRefreshEnable(false);

        appInstallInstruction = ((TextView) view.findViewById(R.id.app_install_instruction));
        appInstallInstruction.setText("正在安装匿名应用,请稍后！");
        appInstallLayout = (LinearLayout) view.findViewById(R.id.app_install_layout);

        // Inflated with a null parent because it becomes a list footer, not a child of the
        // container.
        View footView = inflater.inflate(R.layout.item_index_card_manage, null);
        cardManageView = (LinearLayout) footView.findViewById(R.id.card_manage_view);
        cardAddView = (LinearLayout) footView.findViewById(R.id.card_add_view);
        cardManageView.setOnClickListener(cardManageListener);
        cardAddView.setOnClickListener(cardAddListener);
        // The footer is added here, before onActivityCreated sets the adapter, matching the order
        // older ListView versions require.
        componetListView.addFooterView(footView);
        //安装匿名应用数据
        installAppAnonyFromNet();
        return view;
    }

    /**
     * Only repaints the list; the adapter decides from its own state how delete icons look.
     */
    public void setDelImageState() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code and data are ignored: any return from request 3008 reloads the app list and
        // repaints.
        if (requestCode == 3008) {
            loadAppData();
            adapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is attached only now, after the footer has been added in onCreateView.
        componetListView.setAdapter(adapter);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The new-version dot shows only when sudy_version is exactly "1"; null or any other value
     * leaves it hidden.
     */
    private void initActionBar(String sudy_version) {
        boolean hasNew = false;
        if (sudy_version != null && sudy_version.equals("1"))
            hasNew = true;
        // With Urls.YiBan at 0 the right button opens feedback. Otherwise the no-card layout is
        // used, the right button launches an external app, and its container is made visible
        // explicitly.
        if(Urls.YiBan == 0){
            CommonActionBar.getInstance().setActionBar(mCtx, R.layout.actionbar_index,
                    mCtx.getResources().getDrawable(R.drawable.app_bg),
                    R.id.title_actionbar_icon_index, R.drawable.school_icon,R.id.left_actionbar_icon_index_top, hasNew,
                    R.id.left_actionbar_index, leftListener,
                    R.id.right_actionbar_index, rightListener);
        }else{
            CommonActionBar.getInstance().setActionBar(mCtx, R.layout.actionbar_index_no_card,
                    mCtx.getResources().getDrawable(R.drawable.app_bg),
                    R.id.title_actionbar_icon_index, R.drawable.school_icon,R.id.left_actionbar_icon_index_top, hasNew,
                    R.id.left_actionbar_index, leftListener,
                    R.id.right_actionbar_index, yiBanListener);
            LinearLayout yibanLayout = (LinearLayout) mCtx.findViewById(R.id.right_actionbar_index);
            yibanLayout.setVisibility(View.VISIBLE);
        }

        ImageView leftBottomView = (ImageView) mCtx.findViewById(R.id.left_actionbar_icon_index);
        User user = SeuMobileUtil.getCurrentUser();
        if (user != null) {
            ShowHeadUtil.getInstance(mCtx).showIndexHead(user, leftBottomView);
        } else {
            String url = "drawable://" + R.drawable.home_head_default;
            DisplayImageOptions options = new DisplayImageOptions.Builder().
                    showImageOnLoading(R.drawable.home_setting_3x)
                    .showImageOnFail(R.drawable.home_setting_3x)
                    .cacheOnDisk(true)
                    .displayer(new SimpleBitmapDisplayer()).build();

            ImageUtil.showNetWorkRoundImage(url, leftBottomView, options);
        }
    }

    /**
     * Feedback needs a login: without one it starts the login screen for result with request code
     * 5004 instead of opening feedback.
     */
    View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(mCtx, UserFeedBackActivity.class);
            if (!MainActivity.isLogin) {
                SeuMobileUtil.startLoginActivityForResult(mCtx, 5004);
            } else {
                startActivity(intent);
            }
        }
    };

    /**
     * Launches a fixed component of another package. If that app is absent, startActivity throws
     * and the catch shows a toast instead.
     */
    View.OnClickListener yiBanListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try{
                // Package and activity names are fixed strings, so the launch depends on that app
                // keeping this exact activity name.
                ComponentName componentName = new ComponentName("com.yiban.app", "com.yiban.app.activity.WelcomeActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                startActivity(intent);
            }catch (Exception e){
                Toast.makeText(mCtx, "未安装易班客户端", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Opens the user's own page from the left action bar button.
     */
    View.OnClickListener leftListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(mCtx, MyMainActivity.class);
            mCtx.startActivity(intent);
        }
    };

    /**
     * Opens the card configuration screen with no extra.
     */
    View.OnClickListener cardManageListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(mCtx, ComponmentConfigActivity.class);
            mCtx.startActivity(intent);
        }
    };

    View.OnClickListener cardAddListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // The fromActivity extra is the only difference from the manage button and lets the
            // configuration screen tell the two entry points apart.
            Intent intent = new Intent(mCtx, ComponmentConfigActivity.class);
            intent.putExtra("fromActivity","IndexFragment");
            mCtx.startActivity(intent);
        }
    };

    /**
     * Reloads every data source in order: components, articles, conversations if Urls.NeedMsg is
     * 1, then apps. getArticleDataFromNet is asynchronous, so its result repaints later through
     * whichever adapter the field holds by then.
     */
    private void loadData() {
        loadComponentData();
        loadArticleData();
        //获取会话数据
        if (Urls.NeedMsg == 1) {
            getConversationDataFromNet();
        }

        loadAppData();
        //通知adapter更新
        adapter = new IndexAdapter(this,mCtx, components, getHelper());
        componetListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onResume() {
        // Each registration made here has a matching removal in onPause.
        super.onResume();
        registerReceiver();
        ImageLoader.getInstance().resume();
        String sudy_version = PreferenceUtil.getInstance(mCtx).queryPersistSysString("sudy_version");
        initActionBar(sudy_version);
        // The flag is written true after every check, so the next resume reloads unless other code
        // sets it false in between.
        boolean needRefresh = PreferenceUtil.getInstance(mCtx).queryPersistSysBoolean("NEED_REFRESH_INDEX");
        if (needRefresh) {
            loadData();
        }
        //设置每次重新加载数据
        PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", true);
        // Registers for chat events only while resumed; onPause unregisters, so onReciveChat runs
        // only while the fragment is in the foreground.
        BusProvider.getInstance().register(this);
        // Resets the shared app-opening flag whenever the home screen comes back.
        AppOperationUtil.isOpening = false;

    }

    @Override
    public void onPause() {
        // Must pair with registerReceiver in onResume, which registers a new receiver instance
        // each time.
        unregisterReceiver();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
        // Cancels any pending app-open request so its response does not arrive after the screen is
        // left.
        if (AppOperationUtil.appOpenHandler != null) {
            SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
        }
        // Stops the automatic carousel scrolling while paused.
        AutoScrollUtil.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancels every request tied to the activity and closes the database helper if this
        // fragment obtained it.
        SeuHttpClient.getClient().cancelByContext(mCtx);
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    /**
     * Posts with no parameters. A success response writes the fetch time even when result is not
     * "1", which affects the cache check in loadArticleData.
     */
    private void getArticleDataFromNet() {
        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.Default_HomePageArticle_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                PreferenceUtil.getInstance(mCtx).saveCacheSys(SeuMobileUtil.HomePage_Time, System.currentTimeMillis());
                if (response != null)
                {
                    try {
                        // Only result "1" replaces stored articles; any other result keeps the
                        // current list, repaints and logs the server's reason.
                        if (response.getString("result").equals("1")) {
                            JSONArray array = response.getJSONArray("data");
                            try {
                                hpDao = getHelper().getHomePageArticleDao();
                                //先清空表
                                TableUtils.clearTable(DBHelper.getInstance(mCtx).getConnectionSource(), HomePageArticle.class);

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);
                                    HomePageArticle article = new HomePageArticle();
                                    article.setTop(false);
                                    // id, articleId, picUrl, linkType and title must be present
                                    // and numeric where parsed; other keys are optional and get
                                    // defaults or stay unset.
                                    article.setId(Long.parseLong(object.getString("id")));
                                    article.setArticleId(Long.parseLong(object.getString("articleId")));
                                    // siteId is parsed only when present and not blank, so an
                                    // empty string does not reach Long.parseLong.
                                    if (object.has("siteId") && !object.getString("siteId").trim().equals("")) {
                                        article.setSiteId(Long.parseLong(object.getString("siteId")));
                                    }
                                    if (object.has("siteName")) {
                                        article.setSiteName(object.getString("siteName"));
                                    }
                                    if (object.has("linkUrl")) {
                                        article.setArticleUrl(object.getString("linkUrl"));
                                    } else {
                                        article.setArticleUrl("");
                                    }
                                    if (object.has("commentCount")) {
                                        article.setCommentCount(Integer.parseInt(object.getString("commentCount")));
                                    } else {
                                        article.setCommentCount(0);
                                    }
                                    article.setIconUrl(object.getString("picUrl"));
                                    if (object.has("columnPath")) {
                                        article.setColumnPath(object.getString("columnPath"));
                                    }
                                    article.setLinkType(Integer.parseInt(object.getString("linkType")));
                                    article.setTitle(object.getString("title").trim());
                                    if (object.has("isSpecialTopic")) {
                                        // Marked special only when the value is exactly "1"; if
                                        // the key is missing the field keeps the HomePageArticle
                                        // default.
                                        article.setSpecialTopic(object.getString("isSpecialTopic") != null && object.getString("isSpecialTopic").equals("1") ? true : false);
                                    }
                                    //判断是否添加时间数据
                                    if (object.has("publishTimestamp")) {
                                        article.setPublishTimestamp(Long.parseLong(object.getString("publishTimestamp")));
                                    }

                                    //判断是否展示标题
                                    if (object.has("isDisplayTitle")) {
                                        article.setDisplayTitle(object.getString("isDisplayTitle").equals("1") ? true : false);
                                    }
                                    // createOrUpdate keys on the server id, so a duplicate id in
                                    // one response overwrites the earlier row.
                                    hpDao.createOrUpdate(article);
                                }
                                //再从数据库里取出来
                                try {
                                    QueryBuilder<HomePageArticle, Long> abuilder = hpDao
                                            .queryBuilder();
                                    // Reads back at most SettingManager.PageSize rows, not
                                    // everything the server sent.
                                    abuilder.limit(Long.valueOf(SettingManager.PageSize));
                                    List<HomePageArticle> rs = abuilder.query();
                                    IndexAdapter.indexArticles.clear();
                                    for (HomePageArticle hpa : rs) {
                                        IndexAdapter.indexArticles.add(hpa);
                                    }
                                    //轮播置换
                                    if(rs != null && rs.size() > 0){
                                        // Pads the carousel for wrap-around: rows [A, B, C] become
                                        // [C, A, B, C, A], so scrolling past either end lands on a
                                        // copy of the opposite end.
                                        IndexAdapter.indexArticles.add(0,rs.get(rs.size() - 1));
                                        IndexAdapter.indexArticles.add(rs.get(0));
                                    }

                                    rendNews();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            rendNews();
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        rendNews();
                        SeuLogUtil.error(TAG, "解析json数据失败", e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request keeps the articles already shown and just repaints and ends the
                // refresh animation.
                rendNews();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }

    /**
     * Repaints and closes the pull-to-refresh header; any exception is caught and printed instead
     * of thrown.
     */
    private void rendNews() {
        try {
            adapter.notifyDataSetChanged();

            componetListView.stopRefresh();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getConversationDataFromNet() {
        userId = SeuMobileUtil.getLoginUserId(mCtx);
        // With no logged-in user the id is 0 and no conversation request is made.
        if (userId != 0) {
            ChatOperationUtil.httpQueryCons(mCtx, String.valueOf(userId));
        }
    }

    public ListView getComponetListView() {
        return componetListView;
    }

    @Override
    public void onRefresh() {
        // Shows the previous fetch time in the header before the new fetch starts.
        long lastRefreshTime = PreferenceUtil.getInstance(mCtx).queryCacheSysLong(SeuMobileUtil.HomePage_Time);
        componetListView.setRefreshTime(DateUtil.getDateStr(lastRefreshTime));
        getArticleDataFromNet();
        // Clearing the adapter's shared view cache makes every card build its view again on the
        // repaint.
        IndexAdapter.viewCache.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Left empty because pull-to-load is disabled in onCreateView.
     */
    @Override
    public void onLoadMore() {

    }

    private void installAppAnonyFromNet(){
        //判断是否获取过匿名默认数据
        String hasDefault = PreferenceUtil.getInstance(mCtx).queryPersistSysString("Get_Default_App_Anony_URL");
        // "1" in the persisted flag means an earlier run already succeeded; the progress layout is
        // hidden and refresh enabled without a request.
        if (hasDefault != null && hasDefault.equals("1")) {
            appInstallLayout.setVisibility(View.GONE);
            componetListView.setPullRefreshEnable(true);
        }else{
            appInstallLayout.setVisibility(View.VISIBLE);
            componetListView.setPullRefreshEnable(false);
            // Sends device identifiers and fixed client fields; the server returns default apps
            // and, for the entry with id "0", widget settings.
            RequestParams params = new RequestParams();
            String mobileId = SeuMobileUtil.getUserSerialNoMd5(mCtx);
            params.put("mobileId", mobileId);
            params.put("mobileType", SeuMobileUtil.getPhoneModel());
            params.put("os", SeuMobileUtil.getPhoneRelease());
            params.put("clientType", "android");
            params.put("version", "1.0");
            SeuHttpClient.getClient().post(Urls.Get_Default_App_Anony_URL, params, new SudyJsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null)
                    {
                        try {
                            if (response.getString("result").equals("1")) {
                                JSONArray array = response.getJSONArray("data");
                                // The flag is saved as soon as the response is accepted, before
                                // any app installs, so a later view skips this request even if the
                                // install chain is interrupted.
                                PreferenceUtil.getInstance(mCtx).savePersistSys("Get_Default_App_Anony_URL", "1");
                                List<CacheApp> allApps = new ArrayList<CacheApp>();

                                try {
                                    appDao = getHelper().getMicroAppDao();
                                    cacheAppDao = getHelper().getCacheAppDao();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                for(int i = 0; i < array.length(); i++){
                                    JSONObject obj = array.getJSONObject(i);
                                    // The entry with id "0" carries widget settings for existing
                                    // cards rather than an app; every other entry becomes a
                                    // CacheApp.
                                    if(obj.getString("id").toString().equals("0")){
                                        try {
                                            comDao = getHelper().getComponentDao();
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        JSONArray widgets = null;
                                        if(obj.has("component")){
                                            widgets = obj.getJSONObject("component").getJSONArray("widget");
                                        }
                                        if(widgets!= null){
                                            for(int j = 0; j < widgets.length(); j++){
                                                JSONObject widget = widgets.getJSONObject(j);
                                                try {
                                                    Component com =comDao.queryForId(Long.parseLong(widget.getString("id")));
                                                    if(com!=null){
                                                        // Missing index or sort keys default to 0; widget
                                                        // ids with no Component row are skipped.
                                                        com.setState(widget.has("index")? Integer.parseInt(widget.getString("index")):0);
                                                        com.setSort(widget.has("sort")? Integer.parseInt(widget.getString("sort")):0);
                                                        if(com.getId()==1){
                                                            // Sort -2 sorts the component with id 1 ahead of any
                                                            // sort value set from the data.
                                                            com.setSort(-2); //首页固定到第一位
                                                        }

                                                        comDao.update(com);
                                                    }
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }else{
                                        CacheApp app = JSONObjectUtil.analysisCacheApp(obj);
                                        if(obj.has("component")){
                                            String componment = obj.getJSONObject("component").toString();
                                            // The app's component JSON is kept as a string so
                                            // installAppList can inspect its widgets; apps without
                                            // one store null.
                                            app.setJson(componment);
                                        }else{
                                            app.setJson(null);
                                        }
                                        allApps.add(app);
                                    }
                                }
                                try {
                                    for(CacheApp  app:allApps){
                                        cacheAppDao.createOrUpdate(app);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // Must be reset before the task starts, because installAppList
                                // uses it as the position in allApps.
                                installCount = 0;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                {
                                    // From Jelly Bean on the task runs on a newly created cached
                                    // pool instead of the shared serial executor; older versions
                                    // use plain execute.
                                    new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), allApps);
                                } else {
                                    new AnonyAppInstallTask().execute(allApps);
                                }
                            } else {
                                // On a failed result, a JSON error or a failed request only the
                                // progress layout is hidden; pull-to-refresh stays disabled until
                                // a later successful run.
                                appInstallLayout.setVisibility(View.GONE);
                                SeuLogUtil.error(TAG, response.getString("reason"));
                            }
                        } catch (JSONException e) {
                            appInstallLayout.setVisibility(View.GONE);
                            SeuLogUtil.error(TAG, "解析json数据失败", e);
                        }
                    }
                    super.onSuccess(statusCode, headers, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    appInstallLayout.setVisibility(View.GONE);
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
    }

    /**
     * Installs apps one at a time. Each path advances installCount and calls this method again,
     * either directly or from the install listener, until the index reaches the list size and the
     * finishing branch runs.
     */
    void installAppList(final List<CacheApp> apps){
        if(installCount< apps.size()){
            final CacheApp app = apps.get(installCount);
            // Progress text is posted to the UI thread because this method is also re-entered from
            // install callbacks.
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appInstallInstruction.setText("正在安装"+app.getName()+",请稍后！");
                }
            });
            String jsonStr = app.getJson();
            try {
                // getJson is null for apps that arrived without a component. Such an app is
                // treated as having no widgets.
                JSONArray widgets = jsonStr == null ? new JSONArray() : new JSONObject(jsonStr).getJSONArray("widget");
                int indexWidgetCount = 0;
                for(int i = 0; i< widgets.length();i++){
                    JSONObject widget = widgets.getJSONObject(i);
                    // Compares index as the string "1"; any other value, or a missing key, does
                    // not count.
                    if(widget.has("index") && widget.getString("index").equals("1")){
                        indexWidgetCount++;
                    }
                }
                // Needs a real install when at least one widget has index "1" or the app is a
                // pre-bundled APK. Example: [X of type PreApk, Y with only index "0" widgets]: X
                // goes through AppOperationUtil, its callback moves to Y, Y is copied directly,
                // the count reaches 2 and the list reloads.
                if((widgets.length()> 0 && indexWidgetCount > 0) || app.getType()== MicroApp.AppType_PreApk){
                    AppOperationUtil util = AppOperationUtil.getInstance(mCtx, false, true);
                    util.setInstallSuccessListener(new InstallListener(){
                        @Override
                        public void onInstallSuccess() {
                            installCount++;
                            try {
                                // Marks the installed app downloaded; if no MicroApp row has that
                                // id the exception is caught and the chain still continues.
                                MicroApp _app = appDao.queryForId(app.getId());
                                _app.setDownload(true);
                                appDao.update(_app);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            installAppList(apps);
                        }

                        @Override
                        public void onInstallFailure() {
                            // A failed install still advances to the next app, so one failure
                            // never halts the chain.
                            super.onInstallFailure();
                            installCount++;
                            installAppList(apps);
                        }
                    }).installDefaultApp(app);
                }else{
                    installCount++;
                    try {
                        // Copies from the stored CacheApp row, not the in-memory one, and saves it
                        // as a MicroApp with state 1 and not downloaded.
                        CacheApp _app = cacheAppDao.queryForId(app.getId());
                        MicroApp mApp = AppOperationUtil.copyCacheApp2MicroApp(_app);
                        mApp.setDownload(false);
                        mApp.setState(1);
                        appDao.createOrUpdate(mApp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    installAppList(apps);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including bad component JSON, skips this app and continues with
                // the next.
                installCount++;
                installAppList(apps);
            }
        }else{
            // Runs once, after the last app: reloads cards and apps, hides the progress layout and
            // enables pull-to-refresh.
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadComponentData();
                    loadAppData();
                    appInstallLayout.setVisibility(View.GONE);
                    componetListView.setPullRefreshEnable(true);
                    adapter.notifyDataSetChanged();
                }
            });

        }
    }

    /**
     * doInBackground only hands the list through; the install chain starts in onPostExecute on the
     * main thread.
     */
    class AnonyAppInstallTask extends AsyncTask<Object,String,List<CacheApp>>{

        @Override
        protected List<CacheApp> doInBackground(Object... params){
            // Unchecked cast; the only caller passes the ArrayList built in
            // installAppAnonyFromNet.
            List<CacheApp> apps = (ArrayList<CacheApp>)params[0];
            return apps;
        }

        @Override
        protected void onPostExecute(List<CacheApp> result){
            installAppList(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Picks cards with state 1 in ascending sort order. Cards not tied to an app (appId 0) always
     * show, and app-backed cards are filtered against MicroApp rows matched by orginAppId.
     */
    private void loadComponentData() {
        try {
            comDao = getHelper().getComponentDao();
            QueryBuilder<Component, Long> builder = comDao
                    .queryBuilder();
            builder.where().eq("state", 1);
            builder.orderBy("sort", true);
            List<Component> list = builder.query();
            // Cleared in place because the adapter holds this same list; an exception partway
            // leaves only the cards added so far.
            components.clear();

            appDao = getHelper().getMicroAppDao();
            for(Component c:list){
                // With messaging off, the card with id 2 is skipped.
                if (Urls.NeedMsg == 0 && c.getId() == 2) {
                    continue;
                }

                if(!MainActivity.isLogin){
                    if(c.getAppId() ==0){
                        components.add(c);
                    }else{
                        //查询未登录可见应用
                        QueryBuilder<MicroApp, Long> appBuilder = appDao.queryBuilder();
                        MicroApp app = appBuilder.where().eq("orginAppId", c.getAppId()).queryForFirst();
                        // Logged out, an app card shows only when its app's authType is 2, 3 or 5;
                        // a missing app row hides it.
                        if(app!= null && (app.getAuthType() == 2 ||app.getAuthType() == 3||app.getAuthType() == 5 )){
                            components.add(c);
                        }
                    }
                }else{
                    if(c.getAppId() ==0){
                        components.add(c);
                    }else{
                        //查询容器内已安装应用
                        QueryBuilder<MicroApp, Long> appBuilder = appDao.queryBuilder();
                        MicroApp app = appBuilder.where().eq("orginAppId", c.getAppId()).queryForFirst();
                        // Logged in, any matching app row is enough, whatever its authType.
                        if(app != null){
                            components.add(c);
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refills the adapter's shared app list with state-1 apps in sort order, then appends one
     * extra entry that the adapter shows as the add tile.
     */
    private void loadAppData(){
        try {
            appDao = dbHelper.getMicroAppDao();
            QueryBuilder<MicroApp, Long> builder = appDao
                    .queryBuilder();
            builder.where().eq("state", 1);
            builder.orderBy("sort",true);
            List<MicroApp> rs = builder.query();
            if(IndexAdapter.apps != null){
                IndexAdapter.apps.clear();
                IndexAdapter.apps.addAll(rs);
            }
            // The add tile is marked last, type 5 and downloaded; its icon URL holds the drawable
            // resource id as a string rather than a web address.
            MicroApp app =new MicroApp();
            app.setLast(true);
            app.setType(5);
            app.setDownload(true);
            app.setIconUrl(String.valueOf(R.drawable.index_app_add));
            IndexAdapter.apps.add(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadArticleData() {
        long lastRefreshTime = PreferenceUtil.getInstance(mCtx).queryCacheSysLong(SeuMobileUtil.HomePage_Time);
        // A fetch counted as not recent by DateUtil goes to the network; otherwise stored rows are
        // used, with a network fetch only when the table is empty.
        if (!DateUtil.isInTenMinutes(lastRefreshTime)) {
            getArticleDataFromNet();
        } else {
            try {
                hpDao = getHelper().getHomePageArticleDao();
                QueryBuilder<HomePageArticle, Long> abuilder = hpDao
                        .queryBuilder();
                abuilder.limit(Long.valueOf(SettingManager.PageSize));
                List<HomePageArticle> rs = abuilder.query();
                if (rs != null && rs.size() > 0) {
                    IndexAdapter.indexArticles.clear();
                    for (HomePageArticle hpa : rs) {
                        IndexAdapter.indexArticles.add(hpa);
                    }
                    //轮播置换
                    IndexAdapter.indexArticles.add(0,rs.get(rs.size() - 1));
                    IndexAdapter.indexArticles.add(rs.get(0));
                } else {
                    getArticleDataFromNet();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers a new receiver each call; the connectivity broadcast is sticky, so the receiver
     * gets the current state right after registering.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new NetWorkReceiver();
        mCtx.registerReceiver(myReceiver, filter);
    }

    private void unregisterReceiver() {
        mCtx.unregisterReceiver(myReceiver);
    }

    /**
     * Compares the stored network type and Wi-Fi name with the current ones, stores the new
     * values, and repaints only when a previous type was recorded and either value changed.
     */
    public class NetWorkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 监听网络连接,网络连接变化时调用
            if (intent.getAction().equals(
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                String networkTypeOld = PreferenceUtil.getInstance(mCtx).queryPersistSysString("network_type_nju");
                String networkNameOld = PreferenceUtil.getInstance(mCtx).queryPersistSysString("network_name_nju");
                String networkTypeNew = NetWorkUtil
                        .getCurrentNetworkType(mCtx);
                String networkNameNew = NetWorkUtil.getWifiName(mCtx);
                PreferenceUtil.getInstance(mCtx).savePersistSys("network_type_nju",
                        networkTypeNew);
                PreferenceUtil.getInstance(mCtx).savePersistSys("network_name_nju",
                        networkNameNew);
                // An empty stored type, as after onDestroyView, means the first broadcast only
                // records a baseline and does not repaint.
                if (!networkTypeOld.equals("")
                        && (!networkTypeOld.equals(networkTypeNew) || !networkNameOld
                        .equals(networkNameNew))) { //网络有变化

                    adapter.notifyDataSetChanged();

                }

            }
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Resets the stored network values so the next view treats its first connectivity
        // broadcast as a baseline.
        PreferenceUtil.getInstance(mCtx).savePersistSys("network_type_nju", "");
        PreferenceUtil.getInstance(mCtx).savePersistSys("network_name_nju", "");
    }

    @Subscribe
    public void onReciveChat(final ReceiveChatMsgEvent event){
        String targetId = event.chat.getChatterId();
        View v = componetListView.findViewWithTag(targetId);
        if(v != null && v instanceof BadgeView){
            // The unread count for the one conversation whose badge is visible in the list.
            int noticeCount = MessageSaveUtil.getNoticeFromConversation(mCtx,targetId);
            final View v1 = v;
            final int noticeCount1 = noticeCount;
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 0 hides the badge; counts of 100 or more show "99+", so 150 becomes "99+"
                    // and 42 shows as "42".
                    if (noticeCount1 == 0) {
                        ((BadgeView)v1).setVisibility(View.GONE);
                    } else {
                        ((BadgeView) v1).setVisibility(View.VISIBLE);
                        ((BadgeView) v1).setText(noticeCount1 < 100 ? noticeCount1 + "" : "99+");
                    }
                }
            });

        }
        //处理导航栏消息提示
        v = componetListView.findViewWithTag("b:im");
        if(v != null && v instanceof BadgeView){
            // Total across conversations, shown on the overall badge with the same hide and "99+"
            // rules.
            long allCount = ChatOperationUtil.localQueryConvCount(mCtx);
            final long allCount1 = allCount;
            final View v1 = v;
            mCtx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same display rule as the conversation badge, applied to the total.
                    if (allCount1 == 0) {
                        ((BadgeView)v1).setVisibility(View.GONE);
                    } else {
                        ((BadgeView)v1).setVisibility(View.VISIBLE);
                        ((BadgeView)v1).setText(allCount1 < 100 ? allCount1 + "" : "99+");
                    }
                }
            });
        }
    }

}
