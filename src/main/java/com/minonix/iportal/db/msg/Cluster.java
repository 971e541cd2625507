/*
 * Maps one chat group to t_m_cluster through ORMLite, with its name and notice switch.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A chat group; msgToggle 1 when its notices are on.
 */
@DatabaseTable(tableName = "t_m_cluster")
public class Cluster implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * boxId, a String, is the primary key set by the code; ClusterMember rows refer to it through
	 * their own boxId.
	 */
	@DatabaseField(id = true)
	private String boxId;
	@DatabaseField
	private String groupName;
	/**
	 * An int, not a boolean, so values other than 0 and 1 are stored as given.
	 */
	@DatabaseField
	private int msgToggle;

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getMsgToggle() {
		return msgToggle;
	}

	public void setMsgToggle(int msgToggle) {
		this.msgToggle = msgToggle;
	}
}
