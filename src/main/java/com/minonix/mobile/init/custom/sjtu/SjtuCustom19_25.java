/*
 * Renames micro app rows in t_m_microapp whose name is '资讯头条' to '交大头条' with one raw SQL update.
 * Rows with any other name are untouched, and with no matching row the update changes nothing. Any
 * exception is logged rather than rethrown.
 */
package com.minonix.mobile.init.custom.sjtu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.mobile.init.core.ICustomUpgrader;

/**
 * 修改头条应用名称
 *
 */
public class SjtuCustom19_25 implements ICustomUpgrader {

    private Dao<MicroApp, Long> microAppDao = null;

    @Override
    public void doUpdate(Context ctx) {
        try {
            microAppDao = DBHelper.getInstance(ctx).getMicroAppDao();
            microAppDao.executeRaw("update t_m_microapp set name='交大头条' where name='资讯头条'");
            Log.e("SjtuCustom19_25", "SjtuCustom19_25");
        } catch (Exception e) {
            Log.e("SjtuCustom19_25", "SjtuCustom19_25" + e.getMessage());
        }
    }

}
