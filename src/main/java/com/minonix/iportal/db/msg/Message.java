/*
 * Converts a chat message between a JSON string and a plain object: fromJson reads every known key
 * into the fields, and toJson writes them back under the same names. Missing string keys become
 * null and missing numbers become 0, and toJson leaves out keys whose value is null, so a message
 * written and read again keeps its nulls. Attachments can only be added one at a time, and
 * attributes start as an empty object, so neither is null after construction or fromJson.
 */
package com.minonix.iportal.db.msg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message as the IM server sends and takes it, a JSON object whose keys are the names of the
 * fields. xmppType (0 for a chat message, another value for a command) and pushed tell how it
 * arrived and are not part of the JSON.
 */
public class Message {

	private String id;
	private String from;
	private String fromName;
	private String to;
	private String toName;
	private int messageType;
	private int businessType;
	private String businessTypeName;
	private int contentType;
	private String content;
	private int contentVersion;
	private long timeStamp;
	/**
	 * Starts empty; fromJson appends to it, and afterwards only addAttachment changes it, as there
	 * is no getter or setter.
	 */
	private List<String> attachments = new ArrayList<String>();
	private JSONObject attributes = new JSONObject();
	private int xmppType;
	private boolean pushed;

	/**
	 * Throws JSONException when json is not an object, or when attributes is non-empty text that
	 * is not a JSON object; xmppType and pushed are not read and stay 0 and false.
	 */
	public static Message fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		Message msg = new Message();
		msg.id = obj.optString("id", null);
		msg.from = obj.optString("from", null);
		msg.fromName = obj.optString("fromName", null);
		msg.to = obj.optString("to", null);
		msg.toName = obj.optString("toName", null);
		// optInt gives 0 for a missing key, so a 0 cannot be told apart from an absent value.
		msg.messageType = obj.optInt("messageType");
		msg.businessType = obj.optInt("businessType");
		msg.businessTypeName = obj.optString("businessTypeName", null);
		msg.contentType = obj.optInt("contentType");
		msg.content = obj.optString("content", null);
		msg.contentVersion = obj.optInt("contentVersion");
		msg.timeStamp = obj.optLong("timeStamp");
		JSONArray array = obj.optJSONArray("attachments");
		// The null check in the loop condition makes a missing or non-array attachments key give
		// an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			msg.attachments.add(array.getString(i));
		}
		// attributes may come as an object or as its JSON text
		Object attrs = obj.opt("attributes");
		if (attrs instanceof JSONObject) {
			msg.attributes = (JSONObject) attrs;
		} else if (attrs instanceof String && ((String) attrs).length() > 0) {
			msg.attributes = new JSONObject((String) attrs);
		}
		return msg;
	}

	/**
	 * Writes the same keys fromJson reads, without xmppType and pushed; put drops a key whose
	 * value is null, so a null id or content is left out rather than written as null.
	 */
	public String toJson() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", id);
			obj.put("from", from);
			obj.put("fromName", fromName);
			obj.put("to", to);
			obj.put("toName", toName);
			obj.put("messageType", messageType);
			obj.put("businessType", businessType);
			obj.put("businessTypeName", businessTypeName);
			obj.put("contentType", contentType);
			obj.put("content", content);
			obj.put("contentVersion", contentVersion);
			obj.put("timeStamp", timeStamp);
			// Wrapped in a JSONArray so the list is written as an array of strings.
			obj.put("attachments", new JSONArray(attachments));
			obj.put("attributes", attributes);
		} catch (JSONException e) {
			// put only fails on a NaN or infinite number, which no field holds
			throw new IllegalStateException(e);
		}
		return obj.toString();
	}

	/** Adds the server resource id of a file that the message carries. */
	public void addAttachment(String resId) {
		attachments.add(resId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getToName() {
		return toName;
	}

	public void setToName(String toName) {
		this.toName = toName;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public String getBusinessTypeName() {
		return businessTypeName;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContentVersion() {
		return contentVersion;
	}

	public void setContentVersion(int contentVersion) {
		this.contentVersion = contentVersion;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public JSONObject getAttributes() {
		return attributes;
	}

	public void setAttributes(JSONObject attributes) {
		this.attributes = attributes;
	}

	public int getXmppType() {
		return xmppType;
	}

	public void setXmppType(int xmppType) {
		this.xmppType = xmppType;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}
}
