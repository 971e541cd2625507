/*
 * Logs the user out as part of the upgrade. It clears persisted user preferences and both cache
 * preference sets, sets MainActivity.isLogin to false, empties seven user, department and feed
 * tables, and clears the login service cookie. Table clearing has its own SQLException handler, so
 * a database failure there does not stop the cookie step.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

import java.sql.SQLException;

public class Upgrade19_28 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            //版本升级时清除所有登录缓存信息
            PreferenceUtil.getInstance(applicationContext).clearPersistUser();
            PreferenceUtil.getInstance(applicationContext).clearCacheSys();
            PreferenceUtil.getInstance(applicationContext).clearCacheUser();
            MainActivity.isLogin = false;
            try {
                // Tables are cleared in a fixed order, and the first SQLException ends the block.
                // For example, if clearing User fails, NavigationRss, RssOption, Friend and Group
                // keep their rows, yet clearCookie below still runs.
                TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), Department.class);
                TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), DepartmentUser.class);
                TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), User.class);
                TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), NavigationRss.class);
                TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), RssOption.class);
                TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), Friend.class);
                TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), Group.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            LoginService.getInstance().clearCookie();

            Log.e("Upgrade19_28", "Upgrade19_28清理用户登录信息");

        } catch (Exception e) {
            Log.e("Upgrade19_28", "Upgrade19_28" + e.getMessage());
        }

    }
}
