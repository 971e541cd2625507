/*
 * Same columns as CacheApp in a table of its own, kept apart from the ranking rows.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An app recommended in a category (t_m_appcategory_app type 0).
 */
@DatabaseTable(tableName = "t_m_recoapp")
public class RecoApp extends CacheApp {

	private static final long serialVersionUID = 1L;
}
