/*
 * Renames the micro app with id 3 when that row exists, reading and writing through the ORMLite
 * DAO from DBHelper. A null DAO or a missing row turns the call into a no-op, and an SQLException
 * is only logged.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;

/* 
 * 修改 id 为 3 的应用名称
 */
public class DhuCustom18_95 implements ICustomUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			if(microAppDao != null){
				// The full row is loaded first so that update writes it back with only the name
				// changed.
				MicroApp microApp = microAppDao.queryForId(3l);
				if(microApp != null){
					microApp.setName("网站群");
					microAppDao.update(microApp);
				}
			}
			Log.e("DhuCustom18_95", "DhuCustom18_95");
		} catch (SQLException e) {
			Log.e("DhuCustom18_95", "DhuCustom18_95" + e.getMessage());
		}

	}

}
