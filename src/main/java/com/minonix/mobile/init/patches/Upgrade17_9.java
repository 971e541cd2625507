/*
 * Adds an orientation VARCHAR column to the message-component table only when it is not already
 * there. On a database that already has the column, the patch does nothing.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//更新 msgcomponent 表
public class Upgrade17_9 extends AbstractUpgrade implements IUpgrader {

    private Dao<MessageComponent, Long> msgComDao = null;

    @Override
    protected void doUpdate(Context context) {
        try {
            msgComDao = DBHelper.getInstance(context).getMsgComponentDao();
            // orientation字段不存在时更新字段
            GenericRawResults<String[]> result = msgComDao.queryRaw("select * from t_m_msgcomponent where 1=2");
            // The query above matches no rows because 1=2 is false, but its result still carries
            // the table's column names, which are scanned case-insensitively.
            boolean isColExist = false;
            for (String column : result.getColumnNames()) {
                if (column.equalsIgnoreCase("orientation")) {
                    isColExist = true;
                    break;
                }
            }
            // The success line is logged only when the column was actually added; an existing
            // column leaves no log at all.
            if (!isColExist) {
                msgComDao.executeRaw("alter table t_m_msgcomponent add COLUMN orientation VARCHAR");
                Log.e("Upgrade17_9", "Upgrade17_9");
            }
        } catch (Exception e) {
            Log.e("Upgrade17_9", "Upgrade17_9" + e.getMessage());
        }
    }

}
