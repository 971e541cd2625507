/*
 * Builds the local database from scratch and tracks the stored baseline version for the init
 * framework. doInit drops every listed table, recreates the tables from the ORMLite entity
 * classes, then seeds fixed component and group rows. The order matters because component seeding
 * uses plain inserts that need fresh tables. getOldVersion reads the stored baseline, copying it
 * from shared preferences into the persistent system store when that store is empty, and
 * saveVersion writes the new one back. All methods share the Context given to the constructor and
 * get their DAOs from the DBHelper singleton.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.news.UserComment;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.AbstractInitializer;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class Initializer extends AbstractInitializer {

    /**
     * Context used for every DAO and preference lookup in this class; it is set once by the
     * constructor.
     */
    private Context ctx = null;

    /**
     * DAO fields are filled inside the method that uses them, not in the constructor.
     */
    private Dao<User, Long> userDao = null;
    private Dao<Component, Long> componentDao = null;
    private Dao<Group, Long> groupDao = null;

    public Initializer(Context ctx) {
        this.ctx = ctx;
    }

    public Context getCtx() {
        return ctx;
    }

    @Override
    public String getNewVersion() {
        // Fixed version string returned to the init framework as the target of this initializer.
        return "21.1";
    }

    @Override
    public String getOldVersion() {
        // The persistent system store is checked first, and saveVersion writes there, so once a
        // version has been saved, that value wins.
        String oldVer = PreferenceUtil.getInstance(ctx).queryPersistSysString("Base_Line");
        // 通过sharedPreferences记录Base_Line
        String str = PreferenceUtil.getSharedPreferences(ctx, PreferenceUtil.PREFERENCE_SUDY)
                .getString("Base_Line", "").toString();
        // An empty persistent value means no baseline is stored there yet, so the
        // shared-preferences value is copied over and returned. For example, persistent '' and
        // shared prefs '17' saves '17' and returns '17'; if both are empty, '' is saved and
        // returned.
        if (oldVer.length() == 0) {
            PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", str);
        } else {
            str = oldVer;
        }
        return str;
    }

    @Override
    public void saveVersion(String newVersion) {
        // Writes only to the persistent system store, which getOldVersion reads first; the
        // shared-preferences copy is left unchanged.
        PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", newVersion);
    }

    @Override
    public void doInit() {
        // Tables must be dropped before createTable, which throws on a table that already exists,
        // and seeding needs the newly created tables.
        try {
            dropAllTable();
            createAllTable();
            initComponent();
            initGroup();
        } catch (Exception e) {
            // The failure is printed and rethrown unchecked, so the caller learns that
            // initialisation did not complete; tables dropped before the failure stay dropped.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void dropAllTable() throws SQLException {
        // executeRaw runs any SQL on the shared database, so this one user DAO drops every table,
        // not just t_m_user.
        userDao = DBHelper.getInstance(ctx).getUserDao();
        // 'if exists' stops a fresh install, where some tables were never created, from failing
        // here.
        userDao.executeRaw("drop table if exists t_m_user ");
        userDao.executeRaw("drop table if exists t_m_appcategory ");
        userDao.executeRaw("drop table if exists t_m_appcomment ");
        userDao.executeRaw("drop table if exists t_m_cacheapp ");
        userDao.executeRaw("drop table if exists t_m_chat ");
        userDao.executeRaw("drop table if exists t_m_department ");
        userDao.executeRaw("drop table if exists t_m_msgcomponent ");
        userDao.executeRaw("drop table if exists t_m_microapp ");
        userDao.executeRaw("drop table if exists t_m_recommendapp ");
        userDao.executeRaw("drop table if exists t_m_updateapp ");
        userDao.executeRaw("drop table if exists t_m_hparticle ");
        userDao.executeRaw("drop table if exists t_m_component ");
        userDao.executeRaw("drop table if exists t_m_conversation ");
        userDao.executeRaw("drop table if exists t_m_article ");
        userDao.executeRaw("drop table if exists t_m_column ");
        userDao.executeRaw("drop table if exists t_m_comment ");
        userDao.executeRaw("drop table if exists t_m_folder ");
        userDao.executeRaw("drop table if exists t_m_folderarticle ");
        userDao.executeRaw("drop table if exists t_m_favorite ");
        userDao.executeRaw("drop table if exists t_m_rssoption ");
        userDao.executeRaw("drop table if exists t_m_site ");
        userDao.executeRaw("drop table if exists t_m_user_comment ");
        userDao.executeRaw("drop table if exists t_m_navigationrss ");
        userDao.executeRaw("drop table if exists t_m_dept_user ");
        userDao.executeRaw("drop table if exists t_m_friend ");
        userDao.executeRaw("drop table if exists t_m_group ");
        userDao.executeRaw("drop table if exists t_m_groupsendmessage ");
        userDao.executeRaw("drop table if exists t_m_errorlog ");
        userDao.executeRaw("drop table if exists t_m_recoapp ");
        userDao.executeRaw("drop table if exists t_m_rankapp ");
        userDao.executeRaw("drop table if exists t_m_appcategory_app ");
        userDao.executeRaw("drop table if exists t_m_file");
        userDao.executeRaw("drop table if exists t_m_cluster");
        userDao.executeRaw("drop table if exists t_m_cluster_member");
        userDao.executeRaw("drop table if exists t_m_groupalbum");
        userDao.executeRaw("drop table if exists t_m_albumpicture");
        userDao.executeRaw("drop table if exists t_m_file_state");
    }

    private void createAllTable() throws SQLException {
        // Each createTable builds a table from the entity class's ORMLite annotations; a leftover
        // table would make it throw, which the drops above prevent.
        ConnectionSource cs = DBHelper.getInstance(ctx).getConnectionSource();
        TableUtils.createTable(cs, Department.class);
        TableUtils.createTable(cs, Site.class);
        TableUtils.createTable(cs, Column.class);
        TableUtils.createTable(cs, Article.class);
        TableUtils.createTable(cs, HomePageArticle.class);
        TableUtils.createTable(cs, User.class);
        TableUtils.createTable(cs, Comment.class);
        TableUtils.createTable(cs, MyFavorite.class);
        TableUtils.createTable(cs, UserComment.class);
        TableUtils.createTable(cs, MicroApp.class);
        TableUtils.createTable(cs, NavigationRss.class);
        TableUtils.createTable(cs, Folder.class);
        TableUtils.createTable(cs, FolderArticle.class);
        TableUtils.createTable(cs, DepartmentUser.class);
        TableUtils.createTable(cs, Conversation.class);
        TableUtils.createTable(cs, Chat.class);
        TableUtils.createTable(cs, AppCategory.class);
        TableUtils.createTable(cs, RecommendApp.class);
        TableUtils.createTable(cs, AppComment.class);
        TableUtils.createTable(cs, RssOption.class);
        TableUtils.createTable(cs, Component.class);
        TableUtils.createTable(cs, UpdateApp.class);
        TableUtils.createTable(cs, Friend.class);
        TableUtils.createTable(cs, Group.class);

        TableUtils.createTable(cs, MessageComponent.class);
        TableUtils.createTable(cs, GroupSendMessage.class);
        TableUtils.createTable(cs, CacheApp.class);
        TableUtils.createTable(cs, ErrorLog.class);
        TableUtils.createTable(cs, RecoApp.class);
        TableUtils.createTable(cs, RankApp.class);
        TableUtils.createTable(cs, AppCategoryApp.class);
        TableUtils.createTable(cs, FileItem.class);
        TableUtils.createTable(cs, Cluster.class);
        TableUtils.createTable(cs, ClusterMember.class);
        TableUtils.createTable(cs, GroupAlbum.class);
        TableUtils.createTable(cs, AlbumPicture.class);
        TableUtils.createTable(cs, FileState.class);
    }

    private void initGroup() throws Exception {
        // Seeds the two system groups with fixed negative ids. createOrUpdate overwrites a row
        // that already has the id instead of failing.
        groupDao = DBHelper.getInstance(ctx).getGroupDao();
        // callBatchTasks runs both writes as one batch on the DAO's connection.
        groupDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Group group = null;
                // 黑名单
                group = new Group();
                group.setBlackList(true);
                group.setSystem(true);
                group.setName("黑名单");
                // The fixed id -10 lets this row be found and overwritten by id on a later run.
                group.setId(-10L);
                group.setSort(10);
                groupDao.createOrUpdate(group);

                // 好友
                group = new Group();
                group.setBlackList(false);
                group.setSystem(true);
                group.setName("我的好友");
                // The friends group gets id -1 and sort 1, against -10 and 10 for the blacklist
                // group.
                group.setId(-1L);
                group.setSort(1);
                groupDao.createOrUpdate(group);

                return null;
            }
        });
    }

    private void initComponent() throws Exception {
        // Seeds home-page component rows with ids 1 and 3, plus id 4 when the Wi-Fi widget flag is
        // set; id 2 is not created here.
        componentDao = DBHelper.getInstance(ctx).getComponentDao();
        componentDao.callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                Component com = new Component();
                com = new Component();
                com.setId(1l);
                com.setName("首页大图");
                com.setType(1);
                com.setState(0);
                com.setMainUrl("");
                com.setSort(1);
                // create is a plain insert, so it relies on createAllTable having just produced an
                // empty table; an existing id would throw.
                componentDao.create(com);

                com = new Component();
                com.setId(3l);
                com.setName("应用导航");
                com.setType(1);
                com.setState(0);
                com.setMainUrl("");
                com.setSort(3);
                componentDao.create(com);

                // Only when Urls.NeedWifiWidget equals 1; any other value leaves just components 1
                // and 3.
                if (Urls.NeedWifiWidget == 1) {
                    // The component object from id 3 is reused here, and every field set above is
                    // set again before the insert.
                    com.setId(4l);
                    com.setName("校园网络认证");
                    com.setType(1);
                    com.setState(0);
                    com.setMainUrl("");
                    com.setSort(4);
                    componentDao.create(com);
                }
                return null;
            }

        });
    }
}
