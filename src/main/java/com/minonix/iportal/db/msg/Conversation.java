/*
 * Persists, through ORMLite, one row per conversation in table t_m_conversation, keyed by a
 * database id. Each row holds the owner, the other party, a preview of the last message, and
 * counters and flags for that conversation. No annotated field sets columnName, so each maps to a
 * column of the same name, and renaming a field renames its column. The class is Serializable, so
 * a whole conversation can also be handed between components.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The conversation of userId with targetId (addresses such as "u:12" or "b:0"), with its last
 * message. An id set before the first save is kept.
 */
@DatabaseTable(tableName = "t_m_conversation")
public class Conversation implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With allowGeneratedIdInsert, an id of 0 lets the database assign one on insert, while a
	 * non-zero id such as 42 is inserted as given.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private long id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String targetId;
	@DatabaseField
	private String targetName;
	@DatabaseField
	private String msgContent;
	@DatabaseField
	private long msgTimeStamp;
	@DatabaseField
	private long timeStamp;
	/**
	 * Kept only as set: nothing here increments, clears or bounds it.
	 */
	@DatabaseField
	private int unReadCount;
	@DatabaseField
	private int isGroupBox;
	@DatabaseField
	private int isTroubleFree;
	@DatabaseField
	private String atMessageId;
	@DatabaseField
	private String lastMessageId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public long getMsgTimeStamp() {
		return msgTimeStamp;
	}

	public void setMsgTimeStamp(long msgTimeStamp) {
		this.msgTimeStamp = msgTimeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public int getIsGroupBox() {
		return isGroupBox;
	}

	public void setIsGroupBox(int isGroupBox) {
		this.isGroupBox = isGroupBox;
	}

	public int getIsTroubleFree() {
		return isTroubleFree;
	}

	public void setIsTroubleFree(int isTroubleFree) {
		this.isTroubleFree = isTroubleFree;
	}

	public String getAtMessageId() {
		return atMessageId;
	}

	public void setAtMessageId(String atMessageId) {
		this.atMessageId = atMessageId;
	}

	public String getLastMessageId() {
		return lastMessageId;
	}

	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}
}
