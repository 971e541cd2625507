/*
 * Adds a nullable VARCHAR column transactionCountUrl to the four app tables (micro, cache, rank
 * and reco). It runs a raw ALTER TABLE statement on each table's ORMLite DAO, and each DAO is
 * fetched from the DBHelper singleton.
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
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_4 extends AbstractUpgrade implements IUpgrader {
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<CacheApp, Long> cacheAppDao = null;
    private Dao<RankApp, Long> rankAppDao = null;
    private Dao<RecoApp, Long> recoAppDao = null;

    @Override
    protected void doUpdate(Context context) {

        // add transactionCountUrl
        try {
            // All four statements share one try block, so if one fails (for example because the
            // column already exists), the later tables are not altered and the error is only
            // logged.
            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN transactionCountUrl VARCHAR");

            cacheAppDao=DBHelper.getInstance(context).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN transactionCountUrl VARCHAR");

            rankAppDao=DBHelper.getInstance(context).getRankAppDao();
            rankAppDao.executeRaw("alter table t_m_rankapp add COLUMN transactionCountUrl VARCHAR");

            recoAppDao=DBHelper.getInstance(context).getRecoAppDao();
            recoAppDao.executeRaw("alter table t_m_recoapp add COLUMN transactionCountUrl VARCHAR");
            Log.e("Upgrade20_4", "Upgrade20_4");
        } catch (Exception e) {
            // The exception is swallowed here, so doUpdate returns normally whether or not the
            // columns were added.
            Log.e("Upgrade20_4", "Upgrade20_4"+e.getMessage());
        }
    }
}
