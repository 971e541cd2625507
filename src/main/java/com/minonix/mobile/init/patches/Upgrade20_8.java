/*
 * Performs the same rename as Upgrade20_6: the Component with id 1 is loaded, given the same fixed
 * name and saved with createOrUpdate, which updates the existing row by its id.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_8 extends AbstractUpgrade implements IUpgrader {
    private Dao<Component, Long> componmentDao;
    @Override
    protected void doUpdate(Context context) {

        try {
            componmentDao = DBHelper.getInstance(context).getComponentDao();
            Component com= componmentDao.queryForId(1l);
            // If the row is missing, this step does nothing; if it already holds the name, the
            // update rewrites the same value.
            if (com!=null){
                com.setName("首页大图");
                componmentDao.createOrUpdate(com);
                Log.e("Upgrade20_8", "Upgrade20_8");
            }

        } catch (Exception e) {
            Log.e("Upgrade20_8", "Upgrade20_8"+e.getMessage());
        }
    }

}
