/*
 * Deletes the Component row with id 2 if it exists, then adds a VARCHAR column dateFormat to
 * t_m_article. Both steps run in one try block.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.news.Article;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_9 extends AbstractUpgrade implements IUpgrader {

    private Dao<Component, Long> componmentDao;
    private Dao<Article, Long> articleDao = null;

    @Override
    protected void doUpdate(Context context) {

        try {
            componmentDao = DBHelper.getInstance(context).getComponentDao();
            Component com= componmentDao.queryForId(2l);
            if (com!=null){
                // The null check keeps the delete from running when no row has id 2, so a missing
                // row is not treated as an error.
                componmentDao.delete(com);
            }
            articleDao=DBHelper.getInstance(context).getArticleDao();
            // This runs only after the delete has succeeded or been skipped; an exception from the
            // lookup or the delete leaves the article table unaltered.
            articleDao.executeRaw("alter table t_m_article add COLUMN dateFormat VARCHAR");
            Log.e("Upgrade20_9", "Upgrade20_9");

        } catch (Exception e) {
            Log.e("Upgrade20_9", "Upgrade20_9"+e.getMessage());
        }
    }
}
