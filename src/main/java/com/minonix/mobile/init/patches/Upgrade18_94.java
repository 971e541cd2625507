/*
 * Sets sort to -1000 on the component row with id 1 and adds top and categoryTop smallint columns
 * to the micro-app and cache-app tables. It then stores 0 under the getDefaultDiteFromNet key in
 * PreferenceUtil's persisted system store. All steps run in one try whose catch only logs.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//app置顶字段
public class Upgrade18_94 extends AbstractUpgrade implements IUpgrader {

    private Dao<Component, Long> componmentDao = null;
    private Dao<MicroApp, Long> microAppDao = null;
    private Dao<CacheApp, Long> cacheAppDao = null;

    @Override
    protected void doUpdate(Context context) {
        try {
            componmentDao = DBHelper.getInstance(context).getComponentDao();
            // The component update runs first, through executeRawNoArgs, and is not undone if a
            // later ALTER throws.
            if (componmentDao != null) {
                componmentDao.executeRawNoArgs("update t_m_component set sort=-1000 where id=1"); //更新首页推荐条目的sort为-1000
            }
            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN top smallint");
            // Fetching the DAO again from DBHelper does not change the target; the table name in
            // the SQL string decides which table is altered.
            microAppDao = DBHelper.getInstance(context).getMicroAppDao();
            microAppDao.executeRaw("alter table t_m_microapp add COLUMN categoryTop smallint");

            cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN top smallint");
            cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
            cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN categoryTop smallint");
            // The preference write runs last, so any failed ALTER above skips it and the key keeps
            // its previous value.
            PreferenceUtil.getInstance(context).savePersistSys("getDefaultDiteFromNet", 0L);
            Log.e("Upgrade18_94", "Upgrade18_94");
        } catch (Exception e) {
            Log.e("Upgrade18_94", "Upgrade18_94" + e.getMessage());
        }
    }

}
