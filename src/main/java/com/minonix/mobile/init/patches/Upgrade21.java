/*
 * doUpdate opens the connection source and creates seven tables when they are absent. It then adds
 * four columns through addColumn, which checks the table's current column names first. Both steps
 * skip work already done, so running the patch twice changes nothing. The first exception ends the
 * remaining steps and is only logged, so doUpdate never throws.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

import java.sql.SQLException;

/**
 * Creates the tables that Initializer makes and no earlier patch does (chat groups and their
 * members, albums and photos, the file list, file states, group sending) where they are missing,
 * adds the group columns of t_m_conversation, and adds to t_m_updateapp the transactionCountUrl
 * column that Upgrade20_4 gave the other app tables.
 */
public class Upgrade21 extends AbstractUpgrade implements IUpgrader {

    /**
     * Set inside doUpdate and used only there.
     */
    private Dao<Conversation, Long> convDao;
    private Dao<UpdateApp, Long> updateAppDao;

    @Override
    protected void doUpdate(Context context) {
        try {
            ConnectionSource cs = DBHelper.getInstance(context).getConnectionSource();
            // createTableIfNotExists leaves an existing table and its rows as they are.
            TableUtils.createTableIfNotExists(cs, Cluster.class);
            TableUtils.createTableIfNotExists(cs, ClusterMember.class);
            TableUtils.createTableIfNotExists(cs, GroupAlbum.class);
            TableUtils.createTableIfNotExists(cs, AlbumPicture.class);
            TableUtils.createTableIfNotExists(cs, FileItem.class);
            TableUtils.createTableIfNotExists(cs, FileState.class);
            TableUtils.createTableIfNotExists(cs, GroupSendMessage.class);

            convDao = DBHelper.getInstance(context).getConversationDao();
            // Each column is checked on its own, so a run cut short earlier resumes with the
            // columns still missing.
            addColumn(convDao, "t_m_conversation", "isGroupBox", "INTEGER");
            addColumn(convDao, "t_m_conversation", "isTroubleFree", "INTEGER");
            addColumn(convDao, "t_m_conversation", "atMessageId", "VARCHAR");
            updateAppDao = DBHelper.getInstance(context).getUpdateAppDao();
            addColumn(updateAppDao, "t_m_updateapp", "transactionCountUrl", "VARCHAR");
            Log.e("Upgrade21", "Upgrade21");
        } catch (Exception e) {
            // Nothing is rethrown; steps after the failure are skipped for this run.
            Log.e("Upgrade21", "Upgrade21" + e.getMessage());
        }
    }

    /**
     * Adds the column only when the table lacks it, so a column that is already there never stops
     * the rest. The query with 1=2 gives the column names without rows.
     */
    private void addColumn(Dao<?, ?> dao, String table, String column, String type) throws SQLException {
        GenericRawResults<String[]> results = dao.queryRaw("select * from " + table + " where 1=2");
        String[] names = results.getColumnNames();
        // Closed before the ALTER so the query's cursor is not held open while the table changes.
        results.close();
        for (String name : names) {
            // Compared without case, since SQLite treats column names that way.
            if (name.equalsIgnoreCase(column)) {
                return;
            }
        }
        // Names are joined into the SQL unquoted; every caller passes fixed literals. Existing
        // rows get NULL in the new column.
        dao.executeRaw("alter table " + table + " add COLUMN " + column + " " + type);
    }
}
