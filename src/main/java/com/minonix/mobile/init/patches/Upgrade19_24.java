/*
 * Adds a smallint readType column to the chat message table through raw SQL on the chat DAO.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 添加一个字段记录已发消息的已读/未读状态
 */

public class Upgrade19_24 extends AbstractUpgrade implements IUpgrader {
    private Dao<Chat, String> chatDao;

    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            chatDao = DBHelper.getInstance(applicationContext).getChatDao();
            // If the column already exists, the ALTER throws. The catch logs the message, and the
            // step ends without rethrowing.
            chatDao.executeRawNoArgs("alter table t_m_chat add COLUMN readType smallint");
            Log.e("Upgrade19_24", "Upgrade19_24");

        } catch (Exception e) {
            Log.e("Upgrade19_24", "Upgrade19_24" + e.getMessage());
        }

    }
}
