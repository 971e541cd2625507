/*
 * Adds an indexSort smallint column to the micro-app and cache-app tables, one raw ALTER TABLE
 * each, through DAOs obtained from DBHelper.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

// 首页、常用排序
public class Upgrade18 extends AbstractUpgrade implements IUpgrader {

    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<CacheApp, Long> cacheAppDao = null;

    @Override
    protected void doUpdate(Context context) {
        try {
            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN indexSort smallint");

            // Reached only if the micro-app ALTER succeeded; otherwise the exception jumps to the
            // catch and the cache-app table stays unchanged.
            cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN indexSort smallint");

            Log.e("Upgrade18", "Upgrade18");
        } catch (Exception e) {
            Log.e("Upgrade18", "Upgrade18" + e.getMessage());
        }
    }

}
