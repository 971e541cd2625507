/*
 * Adds a certSHA1 VARCHAR column to five app tables in this order: micro app, cache app, update
 * app, rank app and reco app. Each ALTER goes through that table's own DAO, fetched from DBHelper.
 * All five ALTERs share one try block, so the first failure stops the rest.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_3 extends AbstractUpgrade implements IUpgrader {
    /**
     * Each DAO field is filled just before its ALTER and stays set after the method returns.
     */
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<CacheApp, Long> cacheAppDao = null;
    private Dao<UpdateApp, Long> updateAppDao = null;
    private Dao<RankApp, Long> rankAppDao = null;
    private Dao<RecoApp, Long> recoAppDao = null;

    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            microAppDao = DBHelper.getInstance(applicationContext).getMicroAppDao();
            // Example: if t_m_cacheapp already has certSHA1, its ALTER throws after t_m_microapp
            // has been altered. The update, rank and reco tables then keep their old columns.
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN certSHA1 VARCHAR");
            cacheAppDao = DBHelper.getInstance(applicationContext).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN certSHA1 VARCHAR");
            updateAppDao = DBHelper.getInstance(applicationContext).getUpdateAppDao();
            updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN certSHA1 VARCHAR");
            rankAppDao = DBHelper.getInstance(applicationContext).getRankAppDao();
            rankAppDao.executeRaw("alter table t_m_rankapp add COLUMN certSHA1 VARCHAR");
            recoAppDao = DBHelper.getInstance(applicationContext).getRecoAppDao();
            recoAppDao.executeRaw("alter table t_m_recoapp add COLUMN certSHA1 VARCHAR");

            Log.e("Upgrade20_3", "Upgrade20_3");

        } catch (Exception e) {
            Log.e("Upgrade20_3", "Upgrade20_3" + e.getMessage());
        }

    }
}
