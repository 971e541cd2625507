/*
 * Adds a preMessageId VARCHAR column to the chat table and a lastMessageId VARCHAR column to the
 * conversation table, each by a raw ALTER TABLE.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * 为消息表和会话表添加前一条/最后一条消息ID字段
 */

public class Upgrade19_31 extends AbstractUpgrade implements IUpgrader {
    private Dao<Chat, String> chatDao;
    private Dao<Conversation, Long> convDao;

    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            chatDao = DBHelper.getInstance(applicationContext).getChatDao();
            convDao = DBHelper.getInstance(applicationContext).getConversationDao();
            // If this ALTER throws, the conversation ALTER never runs. Upgrade20_2 later checks
            // both tables and adds whichever column is still missing.
            chatDao.executeRawNoArgs("alter table t_m_chat add COLUMN preMessageId VARCHAR");
            convDao.executeRawNoArgs("alter table t_m_conversation add COLUMN lastMessageId VARCHAR");

            Log.e("Upgrade19_31", "Upgrade19_31");

        } catch (Exception e) {
            Log.e("Upgrade19_31", "Upgrade19_31" + e.getMessage());
        }

    }
}
