/*
 * Extends the shared app columns with an in-memory install progress, stored in t_m_cacheapp.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An app of the store list as last fetched. installState is the progress of a default install
 * (1 started, 2 done, 3 failed).
 */
@DatabaseTable(tableName = "t_m_cacheapp")
public class CacheApp extends IportalApp {

	private static final long serialVersionUID = 1L;

	private int installState;

	public int getInstallState() {
		return installState;
	}

	public void setInstallState(int installState) {
		this.installState = installState;
	}
}
