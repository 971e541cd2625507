/*
 * Maps one home page card to a t_m_component row through ORMLite, linking it to an app by id and
 * name and to a main URL.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A card of the home page. state 1 shows it, sort orders the cards, height is in dp (0 lets
 * the card size itself).
 */
@DatabaseTable(tableName = "t_m_component")
public class Component implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Values of type besides 1, the cards of the app itself; they match the app types. */
	public static final int Component_LocalHtmlType = 2;
	public static final int Component_nativeType = 3;
	public static final int Component_UrlType = 4;


	/**
	 * Primary key set by the code, not generated by the database.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	/**
	 * type is a plain int; nothing here restricts it to 1 or the constants above.
	 */
	@DatabaseField
	private int type;
	@DatabaseField
	private int state;
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private int sort;
	@DatabaseField
	private int height;
	/**
	 * appId and appName are both stored, so the card keeps the app name it was saved with even if
	 * the app row changes.
	 */
	@DatabaseField
	private long appId;
	@DatabaseField
	private String appName;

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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
