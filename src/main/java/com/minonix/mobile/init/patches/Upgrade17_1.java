/*
 * Points the micro app with id 1 at ArticleSiteSelectActivity by rewriting its mainUrl, which here
 * holds a fully qualified activity class name rather than a web address. A missing row is skipped,
 * and update writes the whole loaded row back. Any exception is logged with its message.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 修改文章发布功能选择站点前修改页面activity
 *
 */
public class Upgrade17_1 extends AbstractUpgrade implements IUpgrader {

    private Dao<MicroApp, Long> microAppDao = null;

    @Override
    protected void doUpdate(Context ctx) {
        try {
            microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();

            MicroApp app = microAppDao.queryForId(1L);
            if (app != null) {
                app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
                this.microAppDao.update(app);
            }
            Log.e("Upgrade17_1", "Upgrade17_1");
        } catch (Exception e) {
            Log.e("Upgrade17_1", "Upgrade17_1" + e.getMessage());
        }
    }
}
