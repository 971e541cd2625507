/*
 * Reuses every CacheApp column in a separate table, so ranking rows never mix with cached ones.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An app of a category ranking (t_m_appcategory_app type 1).
 */
@DatabaseTable(tableName = "t_m_rankapp")
public class RankApp extends CacheApp {

	private static final long serialVersionUID = 1L;
}
