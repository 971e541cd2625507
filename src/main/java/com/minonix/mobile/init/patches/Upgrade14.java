/*
 * Upgrade step that adds new user, friend and department columns, points the three seeded micro
 * apps at app-store packages, then wipes cached user data. Personal data is dropped in stages:
 * first the persisted user preferences, then each user's cached icon file in the image loader's
 * disk cache, and last the department, department-user and user tables. All steps run in one try
 * block, so the first exception logs a fixed tag and skips everything after it.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class Upgrade14 extends AbstractUpgrade implements IUpgrader {

    private Dao<User, Long> userDao = null;
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<Friend, Long> friendDao = null;
    private Dao<Department, Long> deptDao = null;

    @Override
    protected void doUpdate(Context ctx) {
        try {
            userDao = DBHelper.getInstance(ctx).getUserDao();
            microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
            friendDao = DBHelper.getInstance(ctx).getFriendDao();
            deptDao = DBHelper.getInstance(ctx).getDeptDao();

            // SQLite rejects adding a column that already exists, so running this upgrade again
            // fails here and the outer catch skips every later step.
            userDao.executeRaw("alter table t_m_user add COLUMN selefIntroduce VARCHAR");

            userDao.executeRaw("alter table t_m_user add COLUMN dormitoryTel VARCHAR");

            userDao.executeRaw("alter table t_m_user add COLUMN isActivated smallint");

            friendDao.executeRaw("alter table t_m_friend add COLUMN isActivated smallint");

            deptDao.executeRaw("alter table t_m_department add COLUMN sort INTEGER");

            // Download URLs are built from Urls.URL_APP_STORE plus a fixed package path. Rows 1
            // and 2 get the same icon and package, while row 3 gets authType 2 and its own
            // package.
            microAppDao.executeRaw("update t_m_microapp set orginAppId=1, isDownload=1,  authType = 0, iconUrl='http://mobile.portal.example/_upload/appstore/771af649-f098-4b67-86e7-625b5fd6c0c9/res/icon/icon.png',downloadUrl='"
                    + Urls.URL_APP_STORE
                    + "/_upload/appstore/5b6fede0-74e5-405b-a61c-53a091a05dcf/5b6fede0-74e5-405b-a61c-53a091a05dcf.zip' where id=1");

            microAppDao.executeRaw("update t_m_microapp set orginAppId=2, isDownload=1,  authType = 0, iconUrl='http://mobile.portal.example/_upload/appstore/771af649-f098-4b67-86e7-625b5fd6c0c9/res/icon/icon.png',downloadUrl='"
                    + Urls.URL_APP_STORE
                    + "/_upload/appstore/5b6fede0-74e5-405b-a61c-53a091a05dcf/5b6fede0-74e5-405b-a61c-53a091a05dcf.zip' where id=2");

            microAppDao.executeRaw("update t_m_microapp set orginAppId=3, isDownload=1,  authType = 2, iconUrl='http://mobile.portal.example/_upload/appstore/335d177d-63e0-43c8-a996-dadccc0b4e63/res/icon/icon.png',downloadUrl='"
                    + Urls.URL_APP_STORE
                    + "/_upload/appstore/335d177d-63e0-43c8-a996-dadccc0b4e63/335d177d-63e0-43c8-a996-dadccc0b4e63.zip' where id=3");
            PreferenceUtil.getInstance(ctx).clearPersistUser();
            try {
                // 清空用户信息图片
                List<User> users = userDao.queryForAll();
                if (users != null && users.size() > 0) {
                    for (User user : users) {
                        // Users without an icon URL are skipped. The disk cache maps the URL to a
                        // local file, which is deleted only if it exists.
                        File cacheFile = user.getIconUrl() == null ? null
                                : ImageLoader.getInstance().getDiskCache()
                                .get(user.getIconUrl());
                        if (cacheFile != null && cacheFile.exists()) {
                            cacheFile.delete();
                        }
                    }
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            // clearTable deletes all rows but keeps the tables and the columns added above.
            TableUtils.clearTable(
                    DBHelper.getInstance(ctx).getConnectionSource(),
                    Department.class);
            TableUtils.clearTable(
                    DBHelper.getInstance(ctx).getConnectionSource(),
                    DepartmentUser.class);
            TableUtils.clearTable(DBHelper.getInstance(ctx)
                    .getConnectionSource(), User.class);
        } catch (Exception e) {
            // Only the tag is logged; the exception and its message are not.
            Log.e("updateTo14", "updateTo14");
        }

    }
}
