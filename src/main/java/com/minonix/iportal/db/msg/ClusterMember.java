/*
 * Maps one membership of a user in a chat group to t_m_cluster_member through ORMLite, with the
 * member's name, pinyin and role.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A member of a chat group, with the role. boxName and count are filled by searches, from the group table.
 */
@DatabaseTable(tableName = "t_m_cluster_member")
public class ClusterMember implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * generatedId lets the database assign the key on insert, so the same boxId and userId pair
	 * can be stored twice; no unique constraint is declared here.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	/**
	 * Refers to Cluster.boxId; no foreign key is declared, so the group row need not exist.
	 */
	@DatabaseField
	private String boxId;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String pinyin;
	/** 1 管理员，2 群主，其他成员 0 */
	@DatabaseField
	private int role;
	private String boxName;
	private int count;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public String getBoxName() {
		return boxName;
	}

	public void setBoxName(String boxName) {
		this.boxName = boxName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
