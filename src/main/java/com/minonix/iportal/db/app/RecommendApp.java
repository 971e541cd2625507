/*
 * Maps a banner entry to t_m_recommendapp through ORMLite; it keeps only the name, push URL,
 * category and state, not the full set of app columns.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A recommended app shown as a banner on top of the app list (isGlobalTop) or of a category
 * (t_m_appcategory_app type 2).
 */
@DatabaseTable(tableName = "t_m_recommendapp")
public class RecommendApp implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key set by the code; ORMLite does not generate it.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String pushShowUrl;
	@DatabaseField
	private long appCategoryId;
	/**
	 * state is an int kept as given; nothing here interprets it.
	 */
	@DatabaseField
	private int state;
	/**
	 * The column is named isGlobalTop after the field, while the setter drops the prefix as
	 * setGlobalTop.
	 */
	@DatabaseField
	private boolean isGlobalTop;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPushShowUrl() {
		return pushShowUrl;
	}

	public void setPushShowUrl(String pushShowUrl) {
		this.pushShowUrl = pushShowUrl;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isGlobalTop() {
		return isGlobalTop;
	}

	public void setGlobalTop(boolean isGlobalTop) {
		this.isGlobalTop = isGlobalTop;
	}
}
