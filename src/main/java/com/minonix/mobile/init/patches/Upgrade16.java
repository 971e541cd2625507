/*
 * Renumbers two component rows by name in t_m_component: '新闻展示' gets id 1 and '消息提醒' gets id 2.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade16 extends AbstractUpgrade implements IUpgrader {

    private Dao<Component, Long> componentDao = null;

    @Override
    protected void doUpdate(Context ctx) {
        try {

            componentDao = DBHelper.getInstance(ctx).getComponentDao();

            // '消息提醒' is first moved to the temporary id 999999, so if it held id 1, giving id 1 to
            // '新闻展示' does not clash with it; only then does it take id 2.
            componentDao.executeRaw("update t_m_component set id=999999 where name='消息提醒'");

            componentDao.executeRaw("update t_m_component set id=1 where name='新闻展示'");

            componentDao.executeRaw("update t_m_component set id=2 where name='消息提醒'");

        } catch (Exception err) {
            Log.e("updateTo16", "updateTo16");
        }

    }

}
