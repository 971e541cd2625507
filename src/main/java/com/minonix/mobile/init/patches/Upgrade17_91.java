/*
 * Adds an isDisplayTitle smallint column to the home-page article table through its DAO's raw
 * ALTER TABLE.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

// 首页文章表
public class Upgrade17_91 extends AbstractUpgrade implements IUpgrader {

    private Dao<HomePageArticle, Long> hpDao = null;

    @Override
    protected void doUpdate(Context context) {
        try {
            hpDao = DBHelper.getInstance(context).getHomePageArticleDao();
            // No existence check is made; if the column is already present, the ALTER throws and
            // the catch only logs the message.
            hpDao.executeRaw("alter table t_m_hparticle add COLUMN isDisplayTitle smallint");
            Log.e("Upgrade17_91", "Upgrade17_91");
        } catch (Exception e) {
            Log.e("Upgrade17_91", "Upgrade17_91" + e.getMessage());
        }
    }

}
