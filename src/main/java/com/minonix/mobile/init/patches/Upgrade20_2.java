/*
 * Makes sure the conversation table has lastMessageId and the chat table has preMessageId, adding
 * each only when it is absent. For each table it runs a SELECT with an always-false WHERE clause,
 * reads the returned column names, and issues an ALTER TABLE only if no name matches. Running it
 * on a database that already has both columns therefore changes nothing.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_2 extends AbstractUpgrade implements IUpgrader {

    private Dao<Chat, String> chatDao;
    private Dao<Conversation, Long> convDao;

    @Override
    protected void doUpdate(Context applicationContext) {
        try {
            boolean isExit = false;
            chatDao = DBHelper.getInstance(applicationContext).getChatDao();
            convDao = DBHelper.getInstance(applicationContext).getConversationDao();

            // where 1=2 returns no rows, but the result still carries the table's column names,
            // which is all the check needs.
            String chatsql = "select * from t_m_conversation where 1=2";
            GenericRawResults<String[]> convresults = convDao.queryRaw(chatsql);
            String[] names = convresults.getColumnNames();
            for (String name : names) {
                // The match ignores case, so a column reported as LASTMESSAGEID also counts as
                // present.
                if (name.equalsIgnoreCase("lastMessageId")) {
                    isExit = true;
                    break;
                }
            }
            if (!isExit) {
                convDao.executeRaw("alter table t_m_conversation add COLUMN lastMessageId VARCHAR");
                Log.e("Upgrade20_2", "Upgrade20_2convDao");
            }

            // The flag must be reset here; otherwise a hit on the conversation table would skip
            // the chat table's ALTER.
            isExit = false;
            String coversql = "select * from t_m_chat where 1=2";
            GenericRawResults<String[]> chatresults = chatDao.queryRaw(coversql);
            String[] chatnames = chatresults.getColumnNames();
            for (String name : chatnames) {
                if (name.equalsIgnoreCase("preMessageId")) {
                    isExit = true;
                    break;
                }
            }
            if (!isExit) {
                chatDao.executeRaw("alter table t_m_chat add COLUMN preMessageId VARCHAR");
                Log.e("Upgrade20_2", "Upgrade20_2chatDao");
            }

        } catch (Exception e) {
            Log.e("Upgrade20_2", "Upgrade20_2" + e.getMessage());
        }

    }
}
