/*
 * Renames the Component row with id 1 to a fixed display name. It looks the row up through the
 * Component DAO and saves it back with createOrUpdate, which updates the existing row by its id.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_6 extends AbstractUpgrade implements IUpgrader {
    private Dao<Component, Long> componmentDao;
    @Override
    protected void doUpdate(Context context) {

        try {
            componmentDao = DBHelper.getInstance(context).getComponentDao();
            Component com= componmentDao.queryForId(1l);
            // queryForId returns null when no row has id 1; in that case nothing is written and no
            // success line is logged.
            if (com!=null){
                com.setName("首页大图");
                componmentDao.createOrUpdate(com);
                Log.e("Upgrade20_6", "Upgrade20_6");
            }

        } catch (Exception e) {
            Log.e("Upgrade20_6", "Upgrade20_6"+e.getMessage());
        }
    }

}
