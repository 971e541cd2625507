/*
 * Renames three micro apps found by partial name match, then resets the persisted
 * getDefaultDiteFromNet value to 0. doUpdate must assign microAppDao before any call to
 * updateMicroApp, because that helper reads the field.
 */
package com.minonix.mobile.init.custom.seu;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

import java.sql.SQLException;
import java.util.List;

public class SeuCustom19_1 implements ICustomUpgrader {

	private Dao<MicroApp, Long> microAppDao = null;

	@Override
	public void doUpdate(Context context) {
		try {
			microAppDao = DBHelper.getInstance(context).getMicroAppDao();
			
			// Each rename catches its own SQLException, so a failed rename does not stop the later
			// renames or the preference reset.
			updateMicroApp("东大地图", "校园地图");
			updateMicroApp("校园一卡通", "一卡通");
			updateMicroApp("班车时刻表", "接驳车");
			PreferenceUtil.getInstance(context).savePersistSys("getDefaultDiteFromNet", 0l);
			
			Log.e("SeuCustom19_1", "SeuCustom19_1");
		} catch (SQLException e) {
			Log.e("SeuCustom19_1", "SeuCustom19_1" + e.getMessage());
		}
	}

	// 将名称包含 sourceName 的第一个应用改名为 targetName
	private void updateMicroApp(String sourceName, String targetName) {
		try {
			// The % wildcards on both sides let sourceName match anywhere in the name. When
			// several rows match, only the first row in the returned list is renamed; when none
			// match, nothing changes.
			List<MicroApp> microAppList = microAppDao.queryBuilder().where().like("name", "%" + sourceName + "%").query();
			if (microAppList != null && microAppList.size() > 0) {
				MicroApp microApp = microAppList.get(0);
				
				if (microApp != null) {
					microApp.setName(targetName);
				}
				microAppDao.update(microApp);
			}
			
		} catch (SQLException e) {
			Log.e("SeuCustom19", "SeuCustom19" + e.getMessage());
		}
	}

}
