/*
 * Adds a packageName VARCHAR column to the micro-app, cache-app and update-app tables, plus
 * urlExtra to update-app and appPackageName to the message-component table. Each column is added
 * by a raw ALTER TABLE run through that table's DAO from DBHelper.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

// 为app与消息插件表添加包名字段
public class Upgrade17_5 extends AbstractUpgrade implements IUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<CacheApp, Long> cacheAppDao = null;
	private Dao<UpdateApp, Long> updateAppDao = null;
	private Dao<MessageComponent, Long> msgComDao = null;

	@Override
	protected void doUpdate(Context context) {
		// The five ALTERs run in order inside one try; if one throws, for example because the
		// column already exists, the later ones are skipped and only the message is logged.
		try {

			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			// No default is given, so rows already in the table get NULL in the new column.
			microAppDao.executeRaw("alter table t_m_microapp add COLUMN packageName VARCHAR");

			cacheAppDao = DBHelper.getInstance(context).getCacheAppDao();
			cacheAppDao.executeRaw("alter table t_m_cacheapp add COLUMN packageName VARCHAR");

			updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN packageName VARCHAR");
			// SQLite's ALTER TABLE adds one column per statement, so urlExtra needs a second call
			// on the same DAO.
			updateAppDao.executeRaw("alter table t_m_updateapp add COLUMN urlExtra VARCHAR");

			msgComDao = DBHelper.getInstance(context).getMsgComponentDao();
			msgComDao.executeRaw("alter table t_m_msgcomponent add COLUMN appPackageName VARCHAR");

			Log.e("Upgrade17_5", "Upgrade17_5");
		} catch (Exception e) {
			Log.e("Upgrade17_5", "Upgrade17_5" + e.getMessage());
		}
	}

}
