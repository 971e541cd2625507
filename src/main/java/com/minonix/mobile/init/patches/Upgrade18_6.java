/*
 * Adds isBuilding smallint and forenotice VARCHAR columns to the cache-app and micro-app tables.
 * It also adds commentNeedConfirm and commentState INTEGER columns to the article and home-page
 * article tables. Each column is a separate raw ALTER TABLE run through the table's DAO from
 * DBHelper.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.news.Article;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

// 预告、建设中、文章评论
public class Upgrade18_6 extends AbstractUpgrade implements IUpgrader {

    private Dao<CacheApp, Long> cacheAppDao = null;
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<Article, Long> articleDao = null;
    private Dao<HomePageArticle, Long> hpDao = null;

    @Override
    protected void doUpdate(Context context) {
        // The eight ALTERs run strictly in order in one try. If, say, the third fails, the
        // micro-app, article and home-page columns are never added, and the catch only logs the
        // message.
        try {
            cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN isBuilding smallint");
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN forenotice VARCHAR");

            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN isBuilding smallint");
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN forenotice VARCHAR");

            articleDao = DBHelper.getInstance(context).getArticleDao();
            articleDao.executeRaw("alter table t_m_article add COLUMN commentNeedConfirm INTEGER");
            articleDao.executeRaw("alter table t_m_article add COLUMN commentState INTEGER");
            // The home-page article table gets the same two comment columns as the article table,
            // with the same INTEGER type.
            hpDao = DBHelper.getInstance(context).getHomePageArticleDao();
            hpDao.executeRaw("alter table t_m_hparticle add COLUMN commentNeedConfirm INTEGER");
            hpDao.executeRaw("alter table t_m_hparticle add COLUMN commentState INTEGER");

            Log.e("Upgrade18_6", "Upgrade18_6");
        } catch (Exception e) {
            Log.e("Upgrade18_6", "Upgrade18_6" + e.getMessage());
        }
    }

}
