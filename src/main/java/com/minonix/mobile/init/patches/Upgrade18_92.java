/*
 * Creates the table for the ErrorLog entity with ORMLite's TableUtils, using the connection source
 * held by DBHelper.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//添加错误日志数据表
public class Upgrade18_92 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        try {
            ConnectionSource connectionSource = DBHelper.getInstance(context).getConnectionSource();
            // createTable, unlike createTableIfNotExists, throws when the table already exists;
            // that exception is caught and only logged.
            TableUtils.createTable(connectionSource,ErrorLog.class);

            Log.e("Upgrade18_92", "Upgrade18_92");
        } catch (Exception e) {
            Log.e("Upgrade18_92", "Upgrade18_92" + e.getMessage());
        }
    }

}
