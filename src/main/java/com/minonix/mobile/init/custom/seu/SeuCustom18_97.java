/*
 * Removes the micro app with id 1 by loading it first and then deleting the loaded object, so a
 * missing row is skipped. An SQLException is only logged.
 */
package com.minonix.mobile.init.custom.seu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;

/**
 * 删除 id 为 1 的应用
 */
public class SeuCustom18_97 implements ICustomUpgrader {

	
	private Dao<MicroApp, Long> microAppDao = null;
	
	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			// The query must succeed before the delete runs, and the delete then acts on the id of
			// the returned object.
			MicroApp microApp = microAppDao.queryForId(1l);
			if(microApp != null){
				microAppDao.delete(microApp);
			}
			
			Log.e("SeuCustom18_97", "SeuCustom18_97");
		} catch (SQLException e) {
			Log.e("SeuCustom18_97", "SeuCustom18_97"+e.getMessage());
		}
	}
}
