/*
 * Deletes the micro app with id 1 directly by primary key through the DAO from DBHelper. The null
 * check skips the delete when no DAO is returned, and any exception is only logged.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.mobile.init.core.ICustomUpgrader;

/* 
 * 删除 id 为 1 的应用
 */
public class DhuCustom18_94 implements ICustomUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			if(microAppDao != null){
				// deleteById needs no prior query, and when no row has id 1 nothing is removed.
				microAppDao.deleteById(1l);
			}
			Log.e("DhuCustom18_94", "DhuCustom18_94");
		} catch (Exception e) {
			Log.e("DhuCustom18_94", "DhuCustom18_94" + e.getMessage());
		}

	}

}
