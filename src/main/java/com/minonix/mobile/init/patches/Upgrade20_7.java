/*
 * Adds an INTEGER column sort to the t_m_dept_user table through a raw ALTER TABLE run on the
 * DepartmentUser DAO.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_7 extends AbstractUpgrade implements IUpgrader {
    @Override
    protected void doUpdate(Context context) {

        // add sort
        try {
            Dao<DepartmentUser, Long> deptUserDao = DBHelper.getInstance(context).getDepartmentUserDao();
            // Existing rows hold NULL in the new column. If the column already exists, the
            // statement throws and the catch below only logs the message.
            deptUserDao.executeRaw("alter table t_m_dept_user add COLUMN sort INTEGER");
            Log.e("Upgrade20_7", "Upgrade20_7");
        } catch (Exception e) {
            Log.e("Upgrade20_7", "Upgrade20_7"+e.getMessage());
        }
    }
}
