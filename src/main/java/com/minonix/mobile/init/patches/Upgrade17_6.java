/*
 * Adds a sort smallint column to the micro-app, cache-app and update-app tables, one raw ALTER
 * TABLE per table through its DAO.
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

//更新 app 表
public class Upgrade17_6 extends AbstractUpgrade implements IUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;

	@Override
	protected void doUpdate(Context context) {
		// Order matters on failure: an exception from an earlier ALTER skips the later ones and is
		// only logged, so a later table can end up without the column.
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			microAppDao.executeRaw("alter table t_m_microapp add COLUMN sort smallint");

			cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
			cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN sort smallint");

			updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN sort smallint");

			// The log tag uses a dot, so a log search for the underscore class name will not match
			// it.
			Log.e("Upgrade17.6", "Upgrade17.6");
		} catch (Exception e) {
			Log.e("Upgrade17.6", "Upgrade17.6" + e.getMessage());
		}
	}

}
