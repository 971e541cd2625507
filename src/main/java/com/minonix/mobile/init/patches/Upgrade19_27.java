/*
 * Adds a dormitoryAddr VARCHAR column to the user table, then calls
 * SeuMobileAppliaction.loadUserConfig with the same context.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.SeuMobileAppliaction;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade19_27 extends AbstractUpgrade implements IUpgrader {
    private Dao<User, Long> userDao;

    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            userDao = DBHelper.getInstance(applicationContext).getUserDao();
            userDao.executeRawNoArgs("alter table t_m_user add COLUMN dormitoryAddr VARCHAR");
            // Runs only after the ALTER succeeds. If the column already exists, the exception
            // jumps to the catch and this call is skipped.
            SeuMobileAppliaction.loadUserConfig(applicationContext);

            Log.e("Upgrade19_27", "Upgrade19_27");

        } catch (Exception e) {
            Log.e("Upgrade19_27", "Upgrade19_27" + e.getMessage());
        }

    }
}
