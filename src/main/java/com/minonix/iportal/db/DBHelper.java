/*
 * Opens iportal.db through ORMLite and hands out one DAO per table class. Every screen and utility
 * goes through getInstance, which keeps a single helper per application context. Table creation
 * and upgrades are left to the init code, so onCreate and onUpgrade are empty. close() does
 * nothing, so a DAO taken once stays usable for the whole process.
 */
package com.minonix.iportal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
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
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.CurrentUser;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;

/**
 * The app's one SQLite database, shared by the whole process. The tables are built and altered
 * by com.minonix.mobile.init (Initializer and the patches), which keep their own version, so the
 * helper's SQLite version never changes.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The file name inside the application's database directory.
	 */
	private static final String DATABASE_NAME = "iportal.db";
	/**
	 * Since this never changes, SQLite never calls onUpgrade. Raising it would only run the empty
	 * onUpgrade and would leave the schema as it is.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Paired with appContext: the cached helper is valid only for the application context it was
	 * built with.
	 */
	private static DBHelper instance;
	private static Context appContext;

	private DBHelper(Context context) {
		// A null cursor factory gives SQLite's default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The helper of the application that context belongs to (a new application, as a test starts
	 * one, gets a new helper).
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// Falls back to the given context when it has no application context.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		// Contexts are compared by identity. A different application context gets a fresh helper,
		// and the old one is simply dropped.
		if (instance == null || appContext != app) {
			instance = new DBHelper(app);
			appContext = app;
		}
		// The method is synchronized, so two threads asking at once get the same helper.
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Initializer.doInit creates the tables when the stored version is empty.
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// The schema is upgraded by the patches of com.minonix.mobile.init, not here.
	}

	/**
	 * Screens call close() when they pause or end, while other screens and utilities go on using
	 * the same instance and the DAOs they took from it. The shared database therefore stays open
	 * until the process ends.
	 */
	@Override
	public void close() {
	}

	/**
	 * getDao is OrmLiteSqliteOpenHelper's, which caches DAOs through ORMLite's DaoManager, so
	 * repeated calls return the same DAO object. This DAO's id type is String, unlike most below.
	 */
	public Dao<AlbumPicture, String> getAlbumPictureDao() throws SQLException {
		return getDao(AlbumPicture.class);
	}

	public Dao<AppCategory, Long> getAppCategoryDao() throws SQLException {
		return getDao(AppCategory.class);
	}

	public Dao<AppComment, Long> getAppCommentDao() throws SQLException {
		return getDao(AppComment.class);
	}

	public Dao<Article, Long> getArticleDao() throws SQLException {
		return getDao(Article.class);
	}

	public Dao<CacheApp, Long> getCacheAppDao() throws SQLException {
		return getDao(CacheApp.class);
	}

	/**
	 * Named getCategoryAppDao but serves AppCategoryApp; its id type is String.
	 */
	public Dao<AppCategoryApp, String> getCategoryAppDao() throws SQLException {
		return getDao(AppCategoryApp.class);
	}

	/**
	 * Chat, Cluster, FileItem, FileState and GroupAlbum DAOs also have String ids.
	 */
	public Dao<Chat, String> getChatDao() throws SQLException {
		return getDao(Chat.class);
	}

	public Dao<Cluster, String> getClusterDao() throws SQLException {
		return getDao(Cluster.class);
	}

	public Dao<Column, Long> getColumnDao() throws SQLException {
		return getDao(Column.class);
	}

	public Dao<Comment, Long> getCommentDao() throws SQLException {
		return getDao(Comment.class);
	}

	/**
	 * Used by the home-page card settings screen; Component ids are Long.
	 */
	public Dao<Component, Long> getComponentDao() throws SQLException {
		return getDao(Component.class);
	}

	public Dao<Conversation, Long> getConversationDao() throws SQLException {
		return getDao(Conversation.class);
	}

	/**
	 * CurrentUser has its own table, separate from User.
	 */
	public Dao<CurrentUser, Long> getCurrentUserDao() throws SQLException {
		return getDao(CurrentUser.class);
	}

	public Dao<DepartmentUser, Long> getDepartmentUserDao() throws SQLException {
		return getDao(DepartmentUser.class);
	}

	/**
	 * Serves Department from the app.conncat package.
	 */
	public Dao<Department, Long> getDeptDao() throws SQLException {
		return getDao(Department.class);
	}

	/**
	 * Serves ErrorLog.
	 */
	public Dao<ErrorLog, Long> getErrorDao() throws SQLException {
		return getDao(ErrorLog.class);
	}

	public Dao<FileItem, String> getFileItemDao() throws SQLException {
		return getDao(FileItem.class);
	}

	public Dao<FileState, String> getFileStateDao() throws SQLException {
		return getDao(FileState.class);
	}

	public Dao<FolderArticle, Long> getFolderArticleDao() throws SQLException {
		return getDao(FolderArticle.class);
	}

	public Dao<Folder, Long> getFolderDao() throws SQLException {
		return getDao(Folder.class);
	}

	public Dao<Friend, Long> getFriendDao() throws SQLException {
		return getDao(Friend.class);
	}

	public Dao<GroupAlbum, String> getGroupAlbumDao() throws SQLException {
		return getDao(GroupAlbum.class);
	}

	public Dao<Group, Long> getGroupDao() throws SQLException {
		return getDao(Group.class);
	}

	public Dao<HomePageArticle, Long> getHomePageArticleDao() throws SQLException {
		return getDao(HomePageArticle.class);
	}

	public Dao<MicroApp, Long> getMicroAppDao() throws SQLException {
		return getDao(MicroApp.class);
	}

	/**
	 * Serves MessageComponent, a separate table from Component.
	 */
	public Dao<MessageComponent, Long> getMsgComponentDao() throws SQLException {
		return getDao(MessageComponent.class);
	}

	/**
	 * Serves NavigationRss.
	 */
	public Dao<NavigationRss, Long> getNavRssDao() throws SQLException {
		return getDao(NavigationRss.class);
	}

	public Dao<RankApp, Long> getRankAppDao() throws SQLException {
		return getDao(RankApp.class);
	}

	/**
	 * Serves RecommendApp, which is a different table from RecoApp, served just below.
	 */
	public Dao<RecommendApp, Long> getRappDao() throws SQLException {
		return getDao(RecommendApp.class);
	}

	public Dao<RecoApp, Long> getRecoAppDao() throws SQLException {
		return getDao(RecoApp.class);
	}

	/**
	 * RssOption ids are String.
	 */
	public Dao<RssOption, String> getRssOptionDao() throws SQLException {
		return getDao(RssOption.class);
	}

	public Dao<Site, Long> getSiteDao() throws SQLException {
		return getDao(Site.class);
	}

	public Dao<UpdateApp, Long> getUpdateAppDao() throws SQLException {
		return getDao(UpdateApp.class);
	}

	/**
	 * The last DAO getter; each of them throws SQLException if ORMLite cannot build the DAO for
	 * its class.
	 */
	public Dao<User, Long> getUserDao() throws SQLException {
		return getDao(User.class);
	}
}
