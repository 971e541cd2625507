/*
 * Adds a rowId column to t_m_article and a topArticles column to both t_m_navigationrss and
 * t_m_column, each by raw ALTER TABLE through the matching DAO. The statements run in order inside
 * one try block. If one fails, for example because its column already exists, the later ones are
 * skipped and the error message is logged.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 修改顶部文章升级脚本
 *
 */
public class Upgrade17 extends AbstractUpgrade implements IUpgrader {

    private Dao<Article, Long> articleDao = null;
    private Dao<NavigationRss, Long> rssDao = null;
    private Dao<Column, Long> columnDao = null;

    @Override
    protected void doUpdate(Context ctx) {
        try {

            articleDao = DBHelper.getInstance(ctx).getArticleDao();
            rssDao = DBHelper.getInstance(ctx).getNavRssDao();
            columnDao = DBHelper.getInstance(ctx).getColumnDao();

            articleDao.executeRaw("alter table t_m_article add COLUMN rowId BIGINT");

            rssDao.executeRaw("alter table t_m_navigationrss add COLUMN topArticles VARCHAR");

            columnDao.executeRaw("alter table t_m_column add COLUMN topArticles VARCHAR");

        } catch (Exception err) {
            Log.e("updateTo17", "updateTo17" + err.getMessage());
        }

    }

}
