/*
 * Renames the micro app stored under id 3, then sets state 0 on each component the query returns
 * whose id is neither 1 nor 3. Both steps use the ORMLite DAOs obtained from DBHelper. Any
 * SQLException stops the remaining steps and is only logged.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;
import java.util.List;

/* 
 * 门户设置中 常用应用更改名称，并停用除 1、3 以外的组件
 */
public class DhuCustom17_3 implements ICustomUpgrader {

	/**
	 * Both DAO fields are assigned again at the start of each doUpdate call.
	 */
	private Dao<MicroApp, Long> microAppDao = null;
	private Dao<Component, Long> comDao = null;

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			comDao = DBHelper.getInstance(context).getComponentDao();
			// 常用应用更改名称
			MicroApp microApp = microAppDao.queryForId(3l);
			if (microApp != null) {
				microApp.setName("学校网站");
				microAppDao.update(microApp);
			}
			
			// The two ne conditions joined by and() exclude ids 1 and 3. For example, with ids 1
			// to 5 the list holds 2, 4 and 5.
			List<Component> list = comDao.queryBuilder().where().ne("id",1).and().ne("id", 3).query();
			for (Component component : list) {
				if(component != null ){
					component.setState(0);
					// Each component is written back on its own, so a failure partway leaves the
					// earlier rows already changed.
					comDao.update(component);
				}
			}
			// This log call uses error level even on success.
			Log.e("DhuCustom17_3", "DhuCustom17_3");
		} catch (SQLException e) {
			Log.e("DhuCustom17_3", "DhuCustom17_3" + e.getMessage());
		}

	}

}
