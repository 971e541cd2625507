/*
 * Adds new columns to the update-app, department, micro-app, cache-app and home-page-article
 * tables with raw ALTER TABLE statements. Each DAO is fetched just before its statement, and all
 * statements run in one try block. The first failure, such as a column that already exists, logs a
 * fixed tag and leaves the remaining columns unadded.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade15 extends AbstractUpgrade implements IUpgrader {

    private Dao<Department, Long> deptDao = null;
    private Dao<HomePageArticle, Long> hpDao = null;
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<UpdateApp, Long> updateAppDao = null;
    private Dao<CacheApp, Long> cacheAppDao = null;

    @Override
    protected void doUpdate(Context ctx) {
        try {

            updateAppDao = DBHelper.getInstance(ctx).getUpdateAppDao();
            updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN authType smallint");

            deptDao = DBHelper.getInstance(ctx).getDeptDao();
            deptDao.executeRaw("alter table t_m_department add COLUMN path VARCHAR");

            microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN urlExtra VARCHAR");

            cacheAppDao = DBHelper.getInstance(ctx).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN urlExtra VARCHAR");

            hpDao = DBHelper.getInstance(ctx).getHomePageArticleDao();
            // Three columns go to t_m_hparticle through one DAO, each in its own statement,
            // because SQLite's ALTER TABLE adds one column at a time.
            hpDao.executeRaw("alter table t_m_hparticle add COLUMN columnPath VARCHAR");

            hpDao.executeRaw("alter table t_m_hparticle add COLUMN siteName VARCHAR");

            hpDao.executeRaw("alter table t_m_hparticle add COLUMN linkType smallint");

        } catch (Exception e) {
            // Only the tag is logged; the exception message is dropped.
            Log.e("updateTo15", "updateTo15");
        }

    }

}
