/*
 * ORMLite row for a message sent to a group, with recipients kept as a JSON array string of
 * "prefix:account" address entries. getNamesFromAddress parses that array, formats each entry with
 * getNameFromAddress(String, boolean) and joins the results with commas. The no-argument
 * getNameFromAddress formats sendAuthor the same way, but only when its prefix is uc_o; otherwise
 * it returns "个人".
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName="t_m_groupsendmessage")
public class GroupSendMessage implements Serializable{

	private static final long serialVersionUID = 1L;

	@DatabaseField(id=true)
	private String id;

	@DatabaseField
	private String content;

	@DatabaseField
	private String channels;

	@DatabaseField
	private String recipients;

	@DatabaseField
	private String sendAuthor;

	@DatabaseField
	private String fromUserId;

	@DatabaseField
	private String fromUserName;

	@DatabaseField
	private long timeStamp = 0;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getChannels() {
		return channels;
	}

	public void setChannels(String channels) {
		this.channels = channels;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSendAuthor() {
		return sendAuthor;
	}

	public void setSendAuthor(String sendAuthor) {
		this.sendAuthor = sendAuthor;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * 获取全部收件人姓名
	 */
	public String getNamesFromAddress() {
		String result = "";
		try {
			// If recipients is null or not a valid JSON array, the error is logged and "" is
			// returned.
			JSONArray array = new JSONArray(recipients);
			for(int i=0; i<array.length(); i++){
				String id = array.get(i).toString();
				String name = getNameFromAddress(id, true);
				result = result + name + ",";
			}
			// Drops the trailing comma added after the last name.
			if(result.length() > 1){
				result = result.substring(0,result.length() - 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getNameFromAddress(String str,boolean cascade){
		String result = "";
		int index = str.indexOf(":");
		// An entry with no colon has no prefix to read and gives "".
		if (index ==-1) {
			result = "";
		}else {
			String rs = str.substring(0, index);
			// Each known prefix maps to a label; any other prefix, such as uc_o, adds no label and
			// only the account text is shown.
			if (rs.equals("uc_g")) {
				result = "组:";
			}else if (rs.equals("uc_c")) {
				result = "联系人:";
			}else if (rs.equals("uc_b")) {
				result = "消息盒:";
			}else if (rs.equals("uc_a")) {
				result = "地址簿:";
			}
			String endStr="";
			// A trailing ":r" marks a cascaded address and is cut off, so "uc_g:dev(Dev Team):r"
			// gives endStr "dev(Dev Team)".
			if(str.endsWith(":r")){
				endStr=str.substring(index+1, str.length()-2);
			}else{
				endStr=str.substring(index+1, str.length());
			}
			if(endStr.endsWith("null")){
				// replace removes every "null" in endStr, not just the one at the end.
				endStr=endStr.replace("null", "");
			}
			// The greedy pattern removes everything from the first "(" to the last ")": "dev(Dev
			// Team)" becomes "dev", giving "组:dev(级联)" with cascade on. If only the bracketed part
			// was present, the full endStr is used instead.
			String accountStr=endStr.replaceAll("\\(.*\\)", "");
			if(accountStr.length()>0){
				result += accountStr;
			}else{
				result += endStr;
			}
			if (cascade) {
				if(str.endsWith(":r")){
					result+= "(级联)";
				}
			}
		}
		return result;
	}

	/**
	 * 从sendAuthor获取姓名
	 */
	public String getNameFromAddress(){
		String result = "个人";
		// sendAuthor must not be null. "uc_o:abc" splits to ["uc_o","abc"] and is formatted with
		// cascade off, so a ":r" is cut without adding "(级联)".
		String[] list = sendAuthor.split(":");
		if(list.length>0){
			String name = list[0];
			if(name != null && name.equals("uc_o")){
				result = getNameFromAddress(sendAuthor, false);
			}
		}
		return result;
	}
}
