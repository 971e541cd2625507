/*
 * Rebuilds the recommended and ranked app tables and extends the home page article table, all
 * inside one try block, so the first failing statement skips every later step. Raw SQL drops the
 * two tables, which are then recreated from the RankApp and RecoApp entity classes. An articleId
 * column is added to t_m_hparticle, and the stored home page time is set back to 0.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 重新建立RankApp，RecoApp表格
 */

public class Upgrade19_23 extends AbstractUpgrade implements IUpgrader {
    private Dao<User, Long> userDao = null;
    private Dao<HomePageArticle, Long> hpDao = null;

    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            userDao = DBHelper.getInstance(applicationContext).getUserDao();
            hpDao = DBHelper.getInstance(applicationContext).getHomePageArticleDao();
            // The drops must run before createTable, which issues a plain CREATE TABLE and would
            // throw if the table were still there. The user DAO here only serves to run the raw
            // SQL.
            userDao.executeRaw("drop table if exists t_m_recoapp ");
            userDao.executeRaw("drop table if exists t_m_rankapp ");
            TableUtils.createTable(DBHelper.getInstance(applicationContext).getConnectionSource(), RankApp.class);
            TableUtils.createTable(DBHelper.getInstance(applicationContext).getConnectionSource(), RecoApp.class);
            // If articleId already exists, this ALTER throws and the home page time reset below is
            // skipped.
            hpDao.executeRaw("alter table t_m_hparticle add COLUMN articleId BIGINT");

            //重新清零首页时间
            PreferenceUtil.getInstance(applicationContext).savePersistSys(SeuMobileUtil.HomePage_Time, 0L);

            Log.e("Upgrade19_23", "Upgrade19_23");

        } catch (Exception e) {
            Log.e("Upgrade19_23", "Upgrade19_23" + e.getMessage());
        }

    }
}
