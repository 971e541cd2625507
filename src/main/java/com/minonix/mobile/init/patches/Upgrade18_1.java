/*
 * Adds a permissions VARCHAR column to the micro-app, cache-app and update-app tables using raw
 * ALTER TABLE statements through the matching DAOs.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

// app权限字段
public class Upgrade18_1 extends AbstractUpgrade implements IUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;

	@Override
	protected void doUpdate(Context context) {
		try {
			// All three ALTERs share one try, so the first failure skips the rest and is only
			// logged. Existing rows get NULL permissions because no default is given.
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			microAppDao.executeRaw("alter table t_m_microapp add COLUMN permissions VARCHAR");

			cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
			cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN permissions VARCHAR");

			updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN permissions VARCHAR");

			Log.e("Upgrade18_1", "Upgrade18_1");
		} catch (Exception e) {
			Log.e("Upgrade18_1", "Upgrade18_1" + e.getMessage());
		}
	}

}
