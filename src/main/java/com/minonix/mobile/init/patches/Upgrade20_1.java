/*
 * Creates the AppCategoryApp table and sets the persisted App_Category_Time value to 0. It then
 * deletes all rows from the RecoApp, RankApp and RecommendApp tables.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_1 extends AbstractUpgrade implements IUpgrader {
    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            // createTable throws if the table already exists. Because every step shares one try
            // block, that failure also skips the time reset and the three clears.
            TableUtils.createTable(DBHelper.getInstance(applicationContext).getConnectionSource(), AppCategoryApp.class);
            PreferenceUtil.getInstance(applicationContext).savePersistSys("App_Category_Time", 0L);

            //清理之前版本应用推荐表格
            TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), RecoApp.class);
            TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), RankApp.class);
            TableUtils.clearTable(DBHelper.getInstance(applicationContext).getConnectionSource(), RecommendApp.class);
            Log.e("Upgrade20_1", "Upgrade20_1");

        } catch (Exception e) {
            Log.e("Upgrade20_1", "Upgrade20_1" + e.getMessage());
        }

    }
}
