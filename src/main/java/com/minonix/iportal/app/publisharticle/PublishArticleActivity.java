/*
 * Shows a site's folder tree and the articles in each folder, and lets the user create, edit,
 * delete, publish or unpublish articles. Every load first reads the local ORMLite cache through
 * InfoReadTask. When a page is short and the network is up, getDataFromNet fetches from the
 * server, MyInsertDBTask rewrites the cache, and a second InfoReadTask renders the rows from the
 * database. The fields currentFolder, folderList (the breadcrumb path), lastTimestamp (the paging
 * cursor) and isRefresh (replace versus append) are shared by all these steps. Edit mode is
 * toggled through the static isShow flag, and in that mode row taps select articles for the bottom
 * action buttons.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.HorizontalListViewFolderAdapter;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishArticleActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Rows shown in the list, mixing folders (isColumn true) and articles; the bulk actions read
     * their isSelected flags.
     */
    private List<PublishArticleItem> data = new ArrayList<PublishArticleItem>();
    /**
     * Breadcrumb from the top folder down to currentFolder; its last element is the folder being
     * shown, and it is empty at the site root.
     */
    private List<Folder> folderList = new ArrayList<Folder>();

    /**
     * Intent extra keys shared with PublishArticleCreateActivity and ArticleDetailSimpleActivity.
     */
    public static String FOLDER = "folder";
    public static String SITEID = "siteId";
    public static String Article = "article";

    private SeuActionBarView barView;

    private PublishArticleAdapter publishArticleAdapter;
    private HorizontalListViewFolderAdapter horizontalListViewAdapter;

    private Site currentSite;
    private Folder currentFolder;

    private XListView listView;
    private Dao<Folder, Long> folderDao;
    private Dao<FolderArticle, Long> articleDao;

    private TextView siteView;
    private TextView siteSelectView;

    private RadioButton article_add;
    private RadioButton article_edit;
    private RadioButton deleteBtn;
    private RadioButton publishBtn;
    private RadioButton finalBtn;
    private RadioButton cancelPubBtn;

    private LinearLayout editView;
    private GifMovieView emptyView;
    private ProgressDialog progressDialog;

    private HorizontalListView horizontallistview;

    /**
     * Edit mode flag; being static, it is shared by every instance of this activity and survives
     * between launches.
     */
    public static boolean isShow = false;
    private DBHelper dbHelper = null;
    /**
     * Paging cursor: the next cache page holds articles created strictly before this millisecond
     * timestamp, so it is reset to "now" whenever a folder's list is reloaded from the top.
     */
    private long lastTimestamp = 0;
    /**
     * True when the next load replaces the list and re-reads the subfolders; false when it appends
     * an older page of articles.
     */
    private boolean isRefresh = true;
    /**
     * Operation code sent as "type" by updateArticleStateFromNet; each action button sets it just
     * before that call.
     */
    private int state = SettingManager.STATE_UpdateDraft;

    /**
     * Single article picked for editing by editListener and passed on by startEditArticleActivity.
     */
    private FolderArticle editSelected;
    private String lastRefershTime = "";

    /**
     * Creates the shared database helper on first use; onDestroy closes it and clears the field,
     * so a later call fetches it again.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_publish_article);

        Intent intent = getIntent();
        // Site id and name come from the launching intent, with id 0 when the extra is absent.
        currentSite = new Site();
        currentSite.setId(intent.getLongExtra(SITEID, 0));
        currentSite.setSiteName(intent.getStringExtra("siteName"));

        siteView = (TextView) findViewById(R.id.siteId_am);
        siteView.setOnClickListener(indexListener);

        siteSelectView = (TextView) findViewById(R.id.site_select);
        // Tapping this label finishes the activity, which returns to whatever screen launched it.
        siteSelectView.setText("站点选择");
        siteSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        article_add = (RadioButton) findViewById(R.id.article_add);
        article_add.setOnClickListener(addListener);

        article_edit = (RadioButton) findViewById(R.id.article_edit);
        article_edit.setOnClickListener(editListener);

        deleteBtn = (RadioButton) findViewById(R.id.article_delete);
        deleteBtn.setOnClickListener(deleteListener);

        publishBtn = (RadioButton) findViewById(R.id.article_publish);
        publishBtn.setOnClickListener(publishListener);

        cancelPubBtn = (RadioButton) findViewById(R.id.article_cancel);
        cancelPubBtn.setOnClickListener(cancelPubListener);

        listView = (XListView) findViewById(R.id.app_publish_article_listView);
        editView = (LinearLayout) findViewById(R.id.editArticle_pa);

        publishArticleAdapter = new PublishArticleAdapter(this, data);

        // currentFolder is always null at this point, so the saved refresh time read below is the
        // one stored for folder 0 (the site root).
        lastTimestamp = System.currentTimeMillis();
        lastRefershTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysString(
                SettingManager.RefershArticleKey + "folderId_" + (currentFolder == null ? 0 : currentFolder.getId()));
        // The stored value "0" means no earlier refresh, and it is shown as the fixed text in the
        // next line; any other value is formatted as a date.
        if (lastRefershTime.equals("0")) {
            lastRefershTime = "刚刚";
        }
        else {
            lastRefershTime = DateUtil.getDateStr(lastRefershTime);
        }
        // initActionBar must run before initData, because initData writes to barView.
        initActionBar();
        initData();
        initHorizontallistview();

        // The empty view is installed last; until data arrives it shows the loading animation.
        listView.setAdapter(publishArticleAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        emptyView = SeuUtil.setListEmptyView(getApplicationContext(), listView, R.drawable.iportal_loading);
    }

    /**
     * Joins the ids of the selected article rows, each prefixed with a comma; for example, ids 5
     * and 9 give ",5,9". Callers drop the first character to send "5,9", and an empty result means
     * nothing is selected.
     */
    private StringBuilder getSelectedArticleIds() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            PublishArticleItem pa = data.get(i);
            if (pa.isSelected()) {
                sb.append("," + pa.getId());
            }
        }
        return sb;
    }

    private void initHorizontallistview() {
        horizontallistview = (HorizontalListView) findViewById(R.id.horizontallistview);

        horizontalListViewAdapter = new HorizontalListViewFolderAdapter(this, folderList);
        horizontallistview.setAdapter(horizontalListViewAdapter);
        // Keeps the deepest breadcrumb entry, the current folder, in view.
        horizontallistview.setSelection(folderList.size() - 1);
        horizontallistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // Breadcrumb navigation is blocked while edit mode is on, so selections cannot
                // refer to a different folder.
                if (isShow) {
                    return;
                }

                // Truncates the path after the tapped entry; with [A, B, C] and a tap on index 0,
                // C and then B are removed, leaving [A] with A as the current folder.
                for (int i = folderList.size() - 1; i > arg2; i--) {
                    folderList.remove(i);
                }
                horizontallistview.setSelection(folderList.size() - 1);

                currentFolder = folderList.get(arg2);
                horizontalListViewAdapter.notifyDataSetChanged();
                changeItem();

            }
        });

    }

    /**
     * Request code 3026 makes onActivityResult refetch this folder from the server after a
     * successful create or edit.
     */
    private void startEditArticleActivity() {
        Intent intent = new Intent(PublishArticleActivity.this, PublishArticleCreateActivity.class);
        intent.putExtra(SITEID, currentSite.getId());
        intent.putExtra(FOLDER, currentFolder);
        intent.putExtra(Article, editSelected);
        startActivityForResult(intent, 3026);
    }

    /**
     * Checks a delete before asking for confirmation: at least one row must be selected, and rows
     * whose state is 3 need the folder's canPublish permission.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = new StringBuilder();
            List<FolderArticle> articles = new ArrayList<FolderArticle>();
            boolean hasNoLimit = false;
            for (int i = 0; i < data.size(); i++) {
                PublishArticleItem pa = data.get(i);
                if (pa.isSelected()) {
                    // This list and the id string are used only for the checks here;
                    // deleteArticleListener gathers the selection again once the user confirms.
                    articles.add(pa.convert2FolderArticle());
                    sb.append("," + pa.getId());
                    if (pa.getState() == 3) {
                        hasNoLimit = true;

                    }
                }
            }

            if (articles.size() == 0) {
                Toast.makeText(getApplicationContext(), "请选择要删除的文章", Toast.LENGTH_SHORT).show();
            }
            else if ((!currentFolder.isCanPublish()) && hasNoLimit) {
                Toast.makeText(getApplicationContext(), "无权限删除", Toast.LENGTH_SHORT).show();
            }
            else {

                // One listener handles both dialog buttons and tells them apart by the button id.
                AlertDialog dialog = new AlertDialog.Builder(PublishArticleActivity.this).create();
                dialog.setTitle("提示");
                dialog.setMessage("您确认要删除文章吗，确认继续？");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", deleteArticleListener);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", deleteArticleListener);
                dialog.show();
            }

        }
    };

    /**
     * Publishes the selected articles; the state code must be set before the request because
     * updateArticleStateFromNet sends the state field.
     */
    private View.OnClickListener publishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = getSelectedArticleIds();
            if (sb.length() == 0) {
                Toast.makeText(getApplicationContext(), "请选择要发布的文章", Toast.LENGTH_SHORT).show();
            }
            else {
                state = SettingManager.STATE_UpdatePublish;
                updateArticleStateFromNet(sb.substring(1).toString());
            }
        }
    };

    /**
     * Same pattern as publishListener, with the final-state code.
     */
    private View.OnClickListener finalListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = getSelectedArticleIds();
            if (sb.length() == 0) {
                Toast.makeText(getApplicationContext(), "请选择要送审的文章", Toast.LENGTH_SHORT).show();
            }
            else {
                state = SettingManager.STATE_UpdateFinal;
                updateArticleStateFromNet(sb.substring(1).toString());
            }
        }
    };

    /**
     * Same pattern as publishListener, with the cancel-publish code.
     */
    private View.OnClickListener cancelPubListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StringBuilder sb = getSelectedArticleIds();
            if (sb.length() == 0) {
                Toast.makeText(getApplicationContext(), "请选择要取消发布的文章", Toast.LENGTH_SHORT).show();
            }
            else {
                state = SettingManager.STATE_UpdateCancelPublish;
                updateArticleStateFromNet(sb.substring(1).toString());
            }
        }
    };

    /**
     * Opens the editor with no article extra, for a new article in the current folder.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PublishArticleActivity.this, PublishArticleCreateActivity.class);
            intent.putExtra(SITEID, currentSite.getId());
            intent.putExtra(FOLDER, currentFolder);
            startActivityForResult(intent, 3026);
        }
    };

    /**
     * Requires exactly one selected row; editSelected keeps the last selected row seen, which is
     * the only one when the count is 1.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int count = 0;

            for (int i = 0; i < data.size(); i++) {
                PublishArticleItem pa = data.get(i);
                if (pa.isSelected()) {
                    editSelected = pa.convert2FolderArticle();
                    count++;
                }
            }

            if (count == 0) {
                Toast.makeText(getApplicationContext(), "请选择您要编辑的文章", Toast.LENGTH_SHORT).show();
            }
            else if (count > 1) {
                Toast.makeText(getApplicationContext(), "您只能选择一篇文章进行编辑", Toast.LENGTH_SHORT).show();
            }
            else {

                // Articles in state 3 can be edited only in folders that allow publishing, the
                // same rule deleteListener applies.
                if ((!currentFolder.isCanPublish()) && editSelected.getState() == 3) {
                    Toast.makeText(getApplicationContext(), "无权限修改", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Articles that were not created in the client get a warning dialog first;
                // confirming in editDiaologListener opens the editor.
                if (!editSelected.isClientArticle()) {
                    AlertDialog dialog = new AlertDialog.Builder(PublishArticleActivity.this).create();
                    dialog.setTitle("提示");
                    dialog.setMessage("此文章经由网页编辑，如果修改将导致格式变化，是否继续？");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
                    dialog.show();
                }
                else {
                    startEditArticleActivity();
                }

            }

        }
    };

    private DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startEditArticleActivity();
            }
            else {
                dialog.dismiss();
            }
        }
    };

    /**
     * On confirmation, collects the selected rows again and sends their ids without the leading
     * comma; deleteListener has already ensured at least one is selected, so substring(1) has a
     * character to drop.
     */
    private DialogInterface.OnClickListener deleteArticleListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                StringBuilder sb = new StringBuilder();
                List<FolderArticle> articles = new ArrayList<FolderArticle>();
                for (int i = 0; i < data.size(); i++) {
                    PublishArticleItem pa = data.get(i);
                    if (pa.isSelected()) {
                        articles.add(pa.convert2FolderArticle());
                        sb.append("," + pa.getId());
                    }
                }

                deleteDataFromNet(sb.substring(1).toString(), articles);

            }
            else {
                dialog.dismiss();
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            // List positions are one higher than indexes into data, so position 1 maps to
            // data.get(0).
            PublishArticleItem pa = data.get(arg2 - 1);

            // In edit mode, a tap toggles the selection of article rows only; folder rows cannot
            // be selected.
            if (isShow) {
                if (!pa.isColumn()) {
                    pa.setSelected(!pa.isSelected());
                    publishArticleAdapter.notifyDataSetChanged();
                }
            }
            else {
                if (pa.isColumn()) {
                    // A tapped folder becomes current and is pushed onto the breadcrumb, unless a
                    // folder with the same id is already in the path; in that case currentFolder
                    // is set but the list is not reloaded.
                    currentFolder = pa.convert2Folder();
                    for (Folder folder : folderList) {
                        if (folder.getId() == currentFolder.getId()) {
                            return;
                        }
                    }

                    folderList.add(currentFolder);
                    horizontallistview.setSelection(folderList.size() - 1);
                    horizontalListViewAdapter.notifyDataSetChanged();

                    changeItem();
                }
                else {
                    // In browse mode, a tapped article opens its detail screen by site and article
                    // id.
                    Intent intent = new Intent(PublishArticleActivity.this, ArticleDetailSimpleActivity.class);
                    intent.putExtra(SITEID, currentSite.getId());
                    intent.putExtra("articleId", pa.getId());
                    startActivity(intent);

                }
            }

        }
    };

    private View.OnClickListener titleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens site selection; onActivityResult handles request code 2000 by switching to the
            // chosen site.
            Intent intent = new Intent(PublishArticleActivity.this, ArticleSiteSelectActivity.class);
            intent.putExtra("from", "1");
            startActivityForResult(intent, 2000);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.hold);
        }
    };

    /**
     * Tapping the site name jumps back to the site root: it clears the breadcrumb and reloads the
     * top-level folders.
     */
    private View.OnClickListener indexListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            folderList.clear();
            horizontalListViewAdapter.notifyDataSetChanged();
            currentFolder = null;
            changeItem();
        }
    };

    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles edit mode; entering it also applies the current folder's permissions to the
            // action buttons, and the adapter is notified so rows can show or hide their selection
            // state.
            isShow = !isShow;

            if (isShow) {
                barView.updateRightTextView(true, "完成");
                editView.setVisibility(View.VISIBLE);
                setEditButtonShowOrHide();
            }
            else {
                barView.updateRightTextView(true, "编辑");
                editView.setVisibility(View.GONE);
            }
            publishArticleAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Back in the action bar walks up one folder level, the same as the hardware back button
     * outside edit mode.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startMainActivity();
        }
    };

    /**
     * Syncs the header and edit-bar views with the current site and folder, then starts a cache
     * read; onLoadMore also uses this method to fetch the next page.
     */
    private void initData() {

        // Falls back to the site id and name saved in preferences, reading an empty saved id as
        // site 0.
        if (currentSite == null) {
            String siteStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("default_site_Id");
            if (siteStr.length() == 0) {
                siteStr = "0";

            }
            long defaultSiteId = Long.parseLong(siteStr);
            String defaultSiteName = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("default_site_Name");
            currentSite = new Site();
            currentSite.setId(defaultSiteId);
            currentSite.setSiteName(defaultSiteName);

        }

        // Edit mode is only available inside a folder, so it is turned off at the site root.
        if (currentFolder == null) {
            isShow = false;
        }

        siteView.setText(currentSite.getSiteName());

        if (isShow) {
            // The right-hand button is enabled only when a folder is open.
            barView.updateRightTextView(currentFolder != null, "完成");
            editView.setVisibility(View.VISIBLE);

        }
        else {
            barView.updateRightTextView(currentFolder != null, "编辑");
            editView.setVisibility(View.GONE);

        }
        barView.updateCenterTextView(currentSite.getSiteName());

        new InfoReadTask().execute(true);
    }

    /**
     * Loads the cached direct subfolders of the current folder in the current site, with parent 0
     * meaning the site root, and wraps each one as a list row.
     */
    private List<PublishArticleItem> loadFolderFromDB() throws Exception {

        folderDao = getHelper().getFolderDao();

        QueryBuilder<Folder, Long> builder = folderDao.queryBuilder();
        builder.where().eq("parentFolderId", currentFolder == null ? 0 : currentFolder.getId()).and().eq("siteId", currentSite.getId());

        List<Folder> folders = builder.query();

        List<PublishArticleItem> items = new ArrayList<PublishArticleItem>();
        for (Folder folder : folders) {
            items.add(new PublishArticleItem(folder));
        }

        return items;
    }

    /**
     * Loads one page of cached articles for the current folder: at most PageSize rows, newest
     * first, all created before lastTimestamp, which serves as the cursor for older pages.
     */
    private List<PublishArticleItem> loadArticleFromDB() throws Exception {

        QueryBuilder<FolderArticle, Long> builder = getHelper().getFolderArticleDao().queryBuilder();
        builder.limit(Long.valueOf(SettingManager.PageSize));
        builder.orderBy("createTimestamp", false);
        builder.where().lt("createTimestamp", lastTimestamp).and().eq("folderId", currentFolder == null ? 0 : currentFolder.getId());

        List<FolderArticle> articles = builder.query();

        List<PublishArticleItem> items = new ArrayList<PublishArticleItem>();

        for (FolderArticle folderArticle : articles) {
            items.add(new PublishArticleItem(folderArticle));
        }

        return items;
    }

    /**
     * Requests subfolders and articles from the server. At the site root only the site id is sent;
     * inside a folder, the folder id and page size are added, and on a page load the cursor time
     * is also added so the server returns older articles.
     */
    private void getDataFromNet(final long _lastPubTime) {
        RequestParams params = new RequestParams();
        params.put("sId", currentSite.getId() + "");
        if (currentFolder != null) {
            params.put("folderId", currentFolder.getId() + "");
            params.put("pageSize", SettingManager.PageSize + "");

            if (!isRefresh) {
                params.put("lastArticleTime", _lastPubTime + "");
            }
        }
        SeuHttpClient.getClient().post(Urls.GetSubFoldersAndArticlessByFolderId_URL, params, new SudyJsonHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {

                // On failure, the cursor is moved back to the oldest article already shown, so the
                // next page load continues from the visible list.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                isRefreshing = false;
                if (data.size() > 0) {
                    PublishArticleItem lastItem = data.get(data.size() - 1);
                    if (!lastItem.isColumn()) {
                        lastTimestamp = lastItem.getLastTimestamp();
                    }
                }
                render();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");

                        if (result.equals("1")) {
                            List<PublishArticleItem> mData = new ArrayList<PublishArticleItem>();
                            // Only the first element of the data array is read, and it holds both
                            // the folders and the articles arrays.
                            JSONObject resultData = response.getJSONArray("data").getJSONObject(0);
                            JSONArray folderData = resultData.getJSONArray("folders");
                            JSONArray articleData = resultData.getJSONArray("articles");
                            // An empty reply ends paging for this list: load-more is disabled and
                            // the existing rows are rendered.
                            if (folderData.length() == 0 && articleData.length() == 0) {

                                listView.setPullLoadEnable(false);
                                render();
                                return;
                            }

                            // netHasMore is false on every path here, so the InfoReadTask started
                            // after the cache write renders from the database and does not start
                            // another request.
                            boolean netHasMore = false;
                            if (articleData.length() < SettingManager.PageSize) {
                                netHasMore = false;
                            }
                            if (currentFolder == null && folderData.length() > 0) {
                                netHasMore = false;
                            }

                            // Parent and folder ids are not taken from the server rows; they are
                            // taken from the folder being viewed, so the rows match the queries in
                            // loadFolderFromDB and loadArticleFromDB.
                            for (int i = 0; i < folderData.length(); i++) {
                                Folder folder = new Folder();
                                JSONObject object = folderData.getJSONObject(i);
                                folder.setId(Long.parseLong(object.getString("id")));
                                folder.setName(object.getString("name"));
                                folder.setSiteId(currentSite.getId());
                                folder.setParentFolderId(currentFolder == null ? 0 : currentFolder.getId());
                                folder.setHasChild(object.getBoolean("hasChild"));
                                folder.setCanDelete(object.getBoolean("canDelete"));
                                // The server field canFinalize is stored in the folder's draft
                                // permission.
                                folder.setCanDraft(object.getBoolean("canFinalize"));
                                folder.setCanPublish(object.getBoolean("canPublish"));
                                folder.setCanEdit(object.getBoolean("canEdit"));
                                mData.add(new PublishArticleItem(folder));
                            }

                            for (int i = 0; i < articleData.length(); i++) {
                                FolderArticle article = new FolderArticle();
                                JSONObject object = articleData.getJSONObject(i);
                                article.setId(Long.parseLong(object.getString("id")));
                                article.setArticleUrl(object.getString("articleUrl"));
                                String title = new SeuMobileUtil().escapeCharacter(object.getString("title"));
                                article.setTitle(title);
                                article.setCreateTimestamp(Long.parseLong(object.getString("createTimestamp")));
                                article.setFolderId(currentFolder == null ? 0 : currentFolder.getId());
                                article.setState(object.getInt("state"));
                                article.setStatus(object.getString("status"));
                                // The display date is derived from the numeric creation timestamp,
                                // so the two always agree.
                                article.setCreateTime(DateUtil.convertLongToDateString(article.getCreateTimestamp()));
                                // The string "1" marks an article created in the client;
                                // editListener warns before editing any other article.
                                article.setClientArticle(object.getString("isClientCreate").equals("1"));

                                mData.add(new PublishArticleItem(article));
                            }

                            // 数据入库
                            new MyInsertDBTask().execute(mData, _lastPubTime, netHasMore);

                        }
                        else {
                            // A non-success result switches the empty view to the no-data image,
                            // logs the server's reason and renders the existing rows.
                            emptyView.setMovieResource(R.drawable.no_data);

                            String reason = response.getString("reason");
                            SeuLogUtil.error(TAG, reason);

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            render();

                        }

                    }
                    catch (JSONException e) {
                        SeuLogUtil.error(TAG, "解析json数据失败", e);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        render();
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
     * Writes each row to its table by its type: folders go to folderDao and articles to
     * articleDao. Both fields must be set first, which MyInsertDBTask does just before calling
     * this method.
     */
    private void insertOrUpdateDB(List<PublishArticleItem> items) throws Exception {
        for (PublishArticleItem item : items) {
            if (item.isColumn()) {
                Folder folder = item.convert2Folder();
                folderDao.createOrUpdate(folder);
            }
            else {
                FolderArticle article = item.convert2FolderArticle();
                articleDao.createOrUpdate(article);
            }
        }
    }

    /**
     * Set by onRefresh and cleared by render, so a second pull-to-refresh is ignored while a
     * request is in flight.
     */
    private boolean isRefreshing = false;

    /**
     * Finishes any load. On a full refresh it saves the refresh time under a key for each folder,
     * with folder 0 for the root. It then notifies both adapters, stops the list's refresh and
     * load-more indicators, and shows the no-data image when the list is empty.
     */
    private void render() {

        isRefreshing = false;
        if (isRefresh) {

            lastRefershTime = DateUtil.convertDateToString(Calendar.getInstance().getTime());
            PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
                    SettingManager.RefershArticleKey + "folderId_" + (currentFolder == null ? 0 : currentFolder.getId()),
                    lastRefershTime);

            listView.setRefreshTime(DateUtil.getDateStr(lastRefershTime));

        }
        publishArticleAdapter.notifyDataSetChanged();
        horizontalListViewAdapter.notifyDataSetChanged();
        listView.stopRefresh();
        listView.stopLoadMore();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (data.size() == 0) {
            emptyView.setMovieResource(R.drawable.no_data);
        }
    }

    /**
     * Caches a server reply off the main thread, then starts InfoReadTask so the screen is built
     * from the database. It takes the rows, the cursor time and the more-data flag, in that order.
     */
    class MyInsertDBTask extends AsyncTask<Object, Integer, List<PublishArticleItem>> {
        private boolean netHasMore = true;

        @Override
        protected List<PublishArticleItem> doInBackground(Object... params) {
            List<PublishArticleItem> items = (List<PublishArticleItem>) params[0];

            long _lastPubTime = (Long) params[1];
            netHasMore = (Boolean) params[2];
            try {
                // A refresh at the site root empties both tables entirely, for every site, before
                // the new top-level rows are inserted.
                if (isRefresh && currentFolder == null) {
                    TableUtils.clearTable(getHelper().getConnectionSource(), Folder.class);
                    TableUtils.clearTable(getHelper().getConnectionSource(), FolderArticle.class);
                }
                else {
                    // Inside a folder, cached articles older than the request cursor and all
                    // cached subfolders of this folder are deleted first, so rows the server no
                    // longer returns do not come back from the cache.
                    if (currentFolder != null) {
                        // 清除currentFolder下文章
                        getHelper().getFolderArticleDao().executeRaw("delete from t_m_folderarticle where folderId=? and createTimestamp <?",
                                currentFolder.getId() + "", _lastPubTime + "");
                        // 清除currentFolder下目录
                        getHelper().getFolderDao().executeRaw("delete from t_m_folder where parentFolderId=? and siteId=?",
                                currentFolder.getId() + "", currentSite.getId() + "");
                    }
                }
                // 插入到数据库
                folderDao = getHelper().getFolderDao();
                articleDao = getHelper().getFolderArticleDao();
                insertOrUpdateDB(items);

            }
            catch (Exception e) {
                // Database errors are only printed; the rows are still returned and the follow-up
                // read shows whatever the cache holds.
                e.printStackTrace();
            }
            return items;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<PublishArticleItem> result) {
            // Runs on the main thread after the write, so the next read sees the new rows.
            new InfoReadTask().execute(netHasMore);
            super.onPostExecute(result);
        }
    }

    /**
     * Reads the cache for the current view. Subfolders are read only on a full refresh; articles
     * are read only inside a folder. The parameter says whether a network fetch may follow.
     */
    class InfoReadTask extends AsyncTask<Object, Integer, List<PublishArticleItem>> {
        private boolean netHasMore = true;

        @Override
        protected List<PublishArticleItem> doInBackground(Object... params) {
            List<PublishArticleItem> items = new ArrayList<PublishArticleItem>();
            netHasMore = (Boolean) params[0];

            try {

                if (isRefresh) {
                    items.addAll(loadFolderFromDB());
                }
                if (currentFolder != null) {
                    items.addAll(loadArticleFromDB());
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<PublishArticleItem> items) {
            // A refresh replaces the list; a page load appends to it.
            if (isRefresh) {
                data.clear();
            }

            // The cursor for the next request is the last article's timestamp, taken from the new
            // rows or else from the rows already shown. If the last row is a folder, or there are
            // no rows at all, the current time is used.
            long _lastPubTime = System.currentTimeMillis();
            if (items.size() > 0) {
                PublishArticleItem lastItem = items.get(items.size() - 1);
                if (!lastItem.isColumn()) {
                    _lastPubTime = lastItem.getLastTimestamp();
                }
            }
            else if (data.size() > 0) {
                PublishArticleItem lastItem = data.get(data.size() - 1);
                if (!lastItem.isColumn()) {
                    _lastPubTime = lastItem.getLastTimestamp();
                }
            }

            int articleSize = 0;
            for (PublishArticleItem item : items) {
                if (!item.isColumn()) {
                    articleSize++;
                }
            }

            // Inside a folder, fewer cached articles than a full page means the cache has run out.
            // The server is asked only when a fetch is allowed and the network is up; otherwise
            // the rows are shown and load-more is turned off.
            if (currentFolder != null && articleSize < SettingManager.PageSize) {
                // 本地不可加载更多

                try {
                    if (netHasMore && NetWorkHelper.isNetworkAvailable(PublishArticleActivity.this)) {
                        getDataFromNet(_lastPubTime);

                    }
                    else {
                        data.addAll(items);
                        listView.setPullLoadEnable(false);
                        render();
                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {

                // At the site root, the cached folders are shown at once and the server is then
                // asked for fresh ones. Without a fetch, load-more is turned off, because the root
                // has no article paging.
                if (currentFolder == null) {
                    data.addAll(items);
                    if (netHasMore && NetWorkHelper.isNetworkAvailable(PublishArticleActivity.this)) {
                        getDataFromNet(_lastPubTime);

                    }
                    else {

                        listView.setPullLoadEnable(false);
                        render();
                    }
                }
                else {

                    // A full cached page: the cursor advances to the oldest article on it, so the
                    // next load-more reads the page after it from the cache.
                    lastTimestamp = _lastPubTime;
                    data.addAll(items);
                    listView.setPullLoadEnable(true);
                    render();
                }
            }
            super.onPostExecute(items);
            publishArticleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the action bar: back on the left, the title with a dropdown that opens site selection
     * in the centre, and the edit toggle on the right.
     */
    private void initActionBar() {

        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(R.drawable.app_bg, titleListener);
        builder.centerTextViewOptions("信息发布", 0);
        builder.centerImageViewOptions(R.drawable.down);
        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightTextViewOptions("编辑", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
        barView = new SeuActionBarView(this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(PublishArticleActivity.this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any successful return resets the cursor to now and forces a full reload.
        if (resultCode == RESULT_OK) {
            lastTimestamp = System.currentTimeMillis();
            isRefresh = true;
            if (requestCode == 2000) {
                // Site selection must return a site name; otherwise the result is ignored and the
                // current site stays.
                if (intent == null || intent.getExtras().getString("siteName") == null) {
                    return;
                }
                currentSite.setId(intent.getExtras().getLong("siteId"));
                currentSite.setSiteName(intent.getExtras().getString("siteName"));
                barView.updateCenterTextView(currentSite.getSiteName());
                // A new site resets the breadcrumb, the folder and edit mode, then initData
                // reloads the root folders.
                folderList.clear();
                currentFolder = null;
                isShow = false;
                editView.setVisibility(View.GONE);
                horizontalListViewAdapter.notifyDataSetChanged();

                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(this, "", "");
                    progressDialog.setCancelable(true);
                }

                initData();
            }
            else if (requestCode == 3026) {
                // After a create or edit, edit mode stays on and the current folder is fetched
                // again from the server.
                isShow = true;
                getDataFromNet(lastTimestamp);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Deletes the given comma-separated article ids on the server. On success, the matching rows
     * are removed from the list and the same articles are deleted from the cache.
     */
    private void deleteDataFromNet(String selectIds, final List<FolderArticle> articles) {
        RequestParams params = new RequestParams();

        progressDialog = ProgressDialog.show(this, "", "");
        progressDialog.setCancelable(true);

        params.put("siteId", currentSite.getId() + "");
        params.put("selectedIds", selectIds);

        SeuHttpClient.getClient().post(Urls.DeleteArticle_URL, params, new SudyJsonHttpResponseHandler() {
            
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                render();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                if (response != null) {
                    String info = "";
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            info = "删除成功";
                            for (FolderArticle article : articles) {
                                for (PublishArticleItem item : data) {
                                    if (item.getId() == article.getId()) {
                                        // The break right after remove leaves the for-each loop
                                        // before its iterator runs again on the changed list,
                                        // which would otherwise throw
                                        // ConcurrentModificationException.
                                        data.remove(item);
                                        break;
                                    }
                                }
                                getHelper().getFolderArticleDao().delete(article);
                            }

                            publishArticleAdapter.notifyDataSetChanged();
                            Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();

                        }
                        else {
                            // On a server refusal, the reason is only logged and the list is left
                            // unchanged.
                            info = response.getString("reason");
                            SeuLogUtil.error(TAG, info);
                        }

                    }
                    catch (JSONException e) {
                        info = "解析json数据失败";
                        SeuLogUtil.error(TAG, info);
                    }
                    catch (SQLException e) {
                        info = "删除数据失败";
                        SeuLogUtil.error(TAG, info);
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                }

                super.onSuccess(statusCode, headers, response);
            }

        });

    }

    /**
     * Sends the selected ids with the state code to the server. On success, each returned
     * article's state and status are copied onto the matching row and saved to the cache.
     */
    private void updateArticleStateFromNet(String selectIds) {
        RequestParams params = new RequestParams();

        progressDialog = ProgressDialog.show(this, "", "");
        progressDialog.setCancelable(true);

        params.put("siteId", currentSite.getId() + "");
        params.put("selectedIds", selectIds);
        params.put("type", state + "");

        SeuHttpClient.getClient().post(Urls.UpdateArticleState_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                render();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                if (response != null) {

                    try {
                        String result = response.getString("result");
                        String info = "";
                        if (result.equals("1")) {
                            JSONArray resultdata = response.getJSONArray("data");
                            for (int i = 0; i < resultdata.length(); i++) {
                                JSONObject object = resultdata.getJSONObject(i);
                                // 更新数据库与DataArray
                                for (PublishArticleItem item : data) {
                                    if (item.isColumn()) {
                                        continue;
                                    }
                                    // Each id in the response is matched against the article rows;
                                    // folder rows were skipped just above, and ids not in the list
                                    // are ignored.
                                    if (item.getId() == Long.parseLong(object.getString("id"))) {
                                        item.setState(object.getInt("state"));
                                        item.setStatus(object.getString("status"));
                                        try {
                                            getHelper().getFolderArticleDao().update(item.convert2FolderArticle());
                                        }
                                        catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                }
                            }
                            // Only the publish code gets the publish-success message; every other
                            // code, including the final state, gets the cancel-publish message.
                            if (state == SettingManager.STATE_UpdatePublish) {
                                info = "发布文章成功";
                            }
                            else {
                                info = "取消发布文章成功";
                            }

                            publishArticleAdapter.notifyDataSetChanged();
                            Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();

                        }
                        else {
                            info = response.getString("reason");
                            SeuLogUtil.error(TAG, info);
                        }

                    }
                    catch (JSONException e) {
                        SeuLogUtil.error(TAG, "解析json数据失败");
                    }

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }

        });

    }

    /**
     * Moves up one folder level. With an empty path the activity finishes; with one entry it
     * returns to the site root; otherwise the parent folder becomes current and is reloaded.
     */
    private void startMainActivity() {
        if (folderList.size() == 0) {
            finish();
        }
        else if (folderList.size() == 1) {
            folderList.remove(folderList.size() - 1);
            horizontalListViewAdapter.notifyDataSetChanged();
            currentFolder = null;
            changeItem();
        }
        else {
            folderList.remove(folderList.size() - 1);
            horizontallistview.setSelection(folderList.size() - 1);
            horizontalListViewAdapter.notifyDataSetChanged();

            currentFolder = folderList.get(folderList.size() - 1);

            changeItem();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, and only a second press moves up a folder level.
        if (isShow) {
            isShow = false;
            barView.updateRightTextView(true, "编辑");
            editView.setVisibility(View.GONE);
            publishArticleAdapter.notifyDataSetChanged();
        }
        else {
            startMainActivity();

        }
    }

    /**
     * Pull-to-refresh always goes to the server with the cursor at now. When offline it shows the
     * network error, stops the indicator and clears the guard, so the user can pull again.
     */
    @Override
    public void onRefresh() {
        if (!isRefreshing) {
            isRefreshing = true;
            isRefresh = true;
            try {
                if (NetWorkHelper.isNetworkAvailable(this)) {
                    lastTimestamp = System.currentTimeMillis();
                    getDataFromNet(lastTimestamp);
                }
                else {
                    Toast.makeText(this, getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    listView.stopRefresh();
                    isRefreshing = false;
                }

            }
            catch (Exception e) {

                e.printStackTrace();
            }

        }
    }

    /**
     * Load-more appends the next older page from the cache by running initData with isRefresh
     * false. The network is asked only when that page is short.
     */
    @Override
    public void onLoadMore() {
        isRefresh = false;
        try {
            initData();

        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Resets the list for a newly chosen folder or the root: it clears the rows, shows the loading
     * image, re-enables paging, resets the cursor and starts a full cache read. At the root, edit
     * mode is also turned off.
     */
    private void changeItem() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, "", "");
            progressDialog.setCancelable(true);
        }

        isRefresh = true;
        data.clear();
        publishArticleAdapter.notifyDataSetChanged();
        emptyView.setMovieResource(R.drawable.iportal_loading);
        try {
            listView.setPullLoadEnable(true);
            if (currentFolder == null) {
                isShow = false;
                editView.setVisibility(View.GONE);
            }

            barView.updateRightTextView(currentFolder != null, "编辑");

            lastTimestamp = System.currentTimeMillis();
            new InfoReadTask().execute(true);

        }
        catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Each action button follows the folder's permissions: delete follows canDelete, publish and
     * cancel-publish both follow canPublish, and edit follows canEdit. With no folder or outside
     * edit mode, visibility is left as it was.
     */
    private void setEditButtonShowOrHide() {
        if (currentFolder != null && isShow) {
            deleteBtn.setVisibility(currentFolder.isCanDelete() ? View.VISIBLE : View.GONE);
            publishBtn.setVisibility(currentFolder.isCanPublish() ? View.VISIBLE : View.GONE);
            cancelPubBtn.setVisibility(currentFolder.isCanPublish() ? View.VISIBLE : View.GONE);
            article_edit.setVisibility(currentFolder.isCanEdit() ? View.VISIBLE : View.GONE);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper opened through getHelper, and nulls the field so a later getHelper
        // call fetches a fresh one.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
