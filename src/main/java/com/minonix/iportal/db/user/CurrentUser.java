/*
 * Inherits every User column but maps to its own table, which keeps this row apart from t_m_user.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The logged-in user, stored as a row of its own.
 */
@DatabaseTable(tableName = "t_m_currentuser")
public class CurrentUser extends User {

	private static final long serialVersionUID = 1L;
}
