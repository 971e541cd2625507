/*
 * Removes fixed seed rows from the local database as a custom upgrade step: the component with id
 * 2 and the micro apps with ids 1 and 3. Each lookup is checked for null, so a row that is already
 * gone is skipped. An SQLException is logged instead of thrown.
 */
package com.minonix.mobile.init.custom.shvtc;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;

public class ShvtcCustom18 implements ICustomUpgrader {

    private Dao<Component, Long> comDao = null;
    private Dao<MicroApp, Long> microAppDao = null;

    @Override
    public void doUpdate(Context ctx) {
        try {
            // Both DAOs come from the DBHelper singleton and are fetched again on each call.
            comDao = DBHelper.getInstance(ctx).getComponentDao();
            microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();

            Component com = this.comDao.queryForId(2L);
            if (com != null) {
                this.comDao.delete(com);
            }
            MicroApp app = this.microAppDao.queryForId(1L);
            if (app != null) {
                this.microAppDao.delete(app);
            }
            // The app variable is reused, so id 3 is deleted whether or not id 1 existed.
            app = this.microAppDao.queryForId(3L);
            if (app != null) {
                this.microAppDao.delete(app);
            }
            Log.e("ShvtcCustom18", "ShvtcCustom18");
        } catch (SQLException e) {
            Log.e("ShvtcCustom18", "ShvtcCustom18" + e.getMessage());
        }
    }
}
