/*
 * Database patch that renames the micro-app row with id 1 to the literal name below and sets state
 * 0 on the component row with id 2. Both DAOs come from the DBHelper singleton, and a missing row
 * is skipped, not created.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//信息发布名称修改
public class Upgrade17_3 extends AbstractUpgrade implements IUpgrader {

    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<Component, Long> comDao = null;

    @Override
    protected void doUpdate(Context context) {
        try {
            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            comDao = DBHelper.getInstance(context).getComponentDao();

            // 修改数据库中的名称
            MicroApp app = microAppDao.queryForId(1L);
            // queryForId returns null when no row has that id, so update only runs on a row that
            // already exists; the same guard protects the component step.
            if (app != null) {
                app.setName("信息发布");
                microAppDao.update(app);
            }
            Component com = comDao.queryForId(2L);
            if (com != null) {
                com.setState(0);
                comDao.update(com);
            }

            Log.e("Upgrade17_3", "Upgrade17_3");
        } catch (Exception e) {
            // An exception from either lookup or update ends the patch here and is only logged, so
            // doUpdate returns normally.
            Log.e("Upgrade17_3", "Upgrade17_3" + e.getMessage());
        }
    }

}
