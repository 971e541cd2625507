/*
 * Maps one chat message to a row of the t_m_chat table through ORMLite, with id as primary key and
 * as the sole basis of equals. Two string columns carry structured data. attributes is a flat JSON
 * object whose keys the getIm and setIm wrappers read and write through getImAttrbutes and
 * setImAttrbutes, each with a fixed key and default. content holds the payload, turned into and
 * out of typed objects such as ChatPhoto via ReflectUtil JSON conversion, or via Dom for ChatMix.
 * Attribute reads reparse the JSON on every call; writes merge one key and store the whole object
 * back.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatLink;
import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.ChatNews;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.xml.Dom;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "t_m_chat")
public class Chat implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int               MESSAGETYPE_SYSTEM   = 0;
    public static final int               MESSAGETYPE_NORMAL   = 1;
    public static final int               MESSAGETYPE_EXTURL   = 3;
    public static final int               CONTENT_TYPE_PLAIN_TEXT = 0;
	public static final int               CONTENT_TYPE_PHOTO = 1;
	public static final int               CONTENT_TYPE_LONG_TEXT = 2;
	public static final int               CONTENT_TYPE_RICH_TEXT = 3;
	public static final int               CONTENT_TYPE_SOUND = 4;
	/**
	 * deliverStatus codes; a new instance holds 0, which none of these names.
	 */
	public static final int               SENDING=1;
	public static final int               SENT=2;
	public static final int               SEND_FAIL = 3;
	public static final int               RECEIVED = 4;
	public static final int               FAIL_SENDING = 5;
	public static final int               FAIL_SENDING_REFUSED = 6;
	public static final int               FAIL_NOT_FOUND = 7;
	/**
	 * This contentType code shares the value 7 with the deliverStatus code FAIL_NOT_FOUND, so a
	 * number only has meaning next to the field it came from.
	 */
	public static final int               CONTENT_TYPE_SYSTEM = 7;
	public static final int               CONTENT_TYPE_IM_PHOTO = 10;
	public static final int               CONTENT_TYPE_IM_SOUND = 11;
	public static final int               CONTENT_TYPE_IM_FILE = 12;
	public static final int               CONTENT_TYPE_IM_POSITION = 13;
	public static final int               CONTENT_TYPE_IM_LINK = 14;
	public static final int               CONTENT_TYPE_IM_VIDEO = 15;
	public static final int               CONTENT_TYPE_IM_NEWS = 16;
	public static final int               CONTENT_TYPE_IM_MIX = 20;
	
	
    public static final String            IMSYSSUBTYPE_FRIENDVERIFY   = "im_friendVerify";
    
    /**
     * Stored under sys_myProp_friendVerify_status; getImFriendVerifyState returns UNDO when that
     * key is absent.
     */
    public static final String            IMFRIENDVERIFYSTATE_AGREE   = "1";//同意
    public static final String            IMFRIENDVERIFYSTATE_DISAGREE = "2"; //拒绝
    public static final String            IMFRIENDVERIFYSTATE_UNDO   = "0"; //未处理
    
    public static final String            IMFRIENDVERIFYCOMMAND_AGREE   = "agree"; //同意
    public static final String            IMFRIENDVERIFYCOMMAND_DISAGREE   = "disagree"; //拒绝
    public static final String            IMFRIENDVERIFYCOMMAND_APPLY   = "apply"; //申请
    
    /**
     * Values for the im_readType attribute; getImReadtype returns IMREADTYPE_0 when it is unset.
     */
    public static final String              IMREADTYPE_0 = "0";
    public static final String              IMREADTYPE_1 = "1";
    
    public static final String            IMUNREADSTYLE   = "app"; //app客户端
    
    /**
     * Values for inOut; a new instance counts as IN because the int field starts at 0.
     */
    public static final int            IN   = 0;
    public static final int            OUT = 1;
  
    public static final int            UPLOAD_FAILURE   =0;
    public static final int            UPLOAD_SUCCESS = 1;
				

    
    /**
     * Primary key supplied by the caller, since ORMLite is not told to generate it.
     */
    @DatabaseField(id = true)
    private String                        id;
    @DatabaseField
    private String                        chatterId;
    @DatabaseField
    private String                        chatterName;
    @DatabaseField
    private String                        myId;
    @DatabaseField
    private int                           messageType;
    @DatabaseField
    private int                           contentType;
    @DatabaseField
    private String                        content;
    @DatabaseField
    private int                           inOut;
    @DatabaseField
    private long                          timeStamp = 0;
    @DatabaseField
    private int                           deliverStatus;
    @DatabaseField
    private int                           businessType;
    @DatabaseField
    private String                        businessTypeName;
    @DatabaseField
    private boolean                       isDeal = false;
    
    @DatabaseField
    private String                        preMessageId;
    @DatabaseField
    private int                           appHandle;
    /**
     * Starts as empty text rather than null, so getVersion returns "" until a version is set.
     */
    @DatabaseField
    private String                        version="";
    /**
     * JSON object text keyed by names such as im_readType or sys_groupMsg_speakerId; while it is
     * null every getIm call returns its default without parsing.
     */
    @DatabaseField
    private String                        attributes;
    @DatabaseField
    private int                           uploadState;
    
    /**
     * A column of its own, separate from the im_readType key inside attributes that getImReadtype
     * and setImReadtype use.
     */
    @DatabaseField
    private int 						readType;
    /**
     * A column of its own, separate from the im_linkUrl key inside attributes that getImLinkUrl
     * and setImLinkUrl use.
     */
    @DatabaseField
    private String 						linkUrl;
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChatterId() {
        return chatterId;
    }

    public void setChatterId(String chatterId) {
        this.chatterId = chatterId;
    }

    public String getChatterName() {
        return chatterName;
    }

    public void setChatterName(String chatterName) {
        this.chatterName = chatterName;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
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

    public int getInOut() {
        return inOut;
    }

    public void setInOut(int inOut) {
        this.inOut = inOut;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    
    /**
     * Two messages are equal when their ids match, whatever their other fields, so an edited copy
     * still matches the stored one.
     */
    @Override
    public boolean equals(Object o){
        if (!(o instanceof Chat))
            return false;
        return ((Chat) o).getId().equals(id);
    }

    public int getDeliverStatus() {
        return deliverStatus;
    }

    public void setDeliverStatus(int deliverStatus) {
        this.deliverStatus = deliverStatus;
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

    public boolean isDeal() {
        return isDeal;
    }

    public void setDeal(boolean isDeal) {
        this.isDeal = isDeal;
    }
    public String getPreMessageId() {
        return preMessageId;
    }

    public void setPreMessageId(String preMessageId) {
        this.preMessageId = preMessageId;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }
    
    public String getImReadtype() {
    	String data =getImAttrbutes("im_readType", IMREADTYPE_0);
        return data;
    }

    public void setImReadtype(String readType) {
    	setImAttrbutes("im_readType", readType);
    }
    
    public void setImUnReadStyle(String unReadStyle) {
    	setImAttrbutes("im_unReadStyle", unReadStyle);
    }
    
    
    public String getImLinkUrl() {
    	String data =getImAttrbutes("im_linkUrl");
        return data;
    }

    public void setImLinkUrl(String linkUrl) {
    	setImAttrbutes("im_linkUrl", linkUrl);
    }
    
    
    public String getImSysSubtype() {
    	String data =getImAttrbutes("im_sys_subType");
        return data;
    }
    
    public String getImFriendVerifyCommand() {
    	String data =getImAttrbutes("im_friendVerify_command");
        return data;
    }
    
    public String getImFriendVerifyState() {
    	String data =getImAttrbutes("sys_myProp_friendVerify_status",IMFRIENDVERIFYSTATE_UNDO);
        return data;
    }
    
    public void setImFriendVerifyState(String state) {
    	setImAttrbutes("sys_myProp_friendVerify_status", state);
    }
    
    
    /**
     * The friendVerify keys read here have getters only and change through setAttributes or
     * setImAttrbutes; of that group only the status key has a typed setter.
     */
    public String getImFromUserId() {
    	String data =getImAttrbutes("im_friendVerify_fromUserId");
        return data;
    }
    
    public String getImFromUserName() {
    	String data =getImAttrbutes("im_friendVerify_fromUserName");
        return data;
    }
    
    public String getImMyReason() {
    	String data =getImAttrbutes("im_friendVerify_myReason");
        return data;
    }
    
    public String getImNoteName() {
    	String data =getImAttrbutes("im_friendVerify_noteName");
        return data;
    }
    
    public String getImCategoryId() {
    	String data =getImAttrbutes("im_friendVerify_categoryId");
        return data;
    }
    
    
    public String getImSpeakerId() {
    	String data =getImAttrbutes("sys_groupMsg_speakerId");
        return data;
    }
    
    
    public String getImSpeakerName() {
    	String data =getImAttrbutes("sys_groupMsg_speakerName");
        return data;
    }
    
    public void setImSpeakerId(String speakerId) {
    	setImAttrbutes("sys_groupMsg_speakerId", speakerId);
    }
    
    public void setImSpeakerName(String speakerName) {
    	setImAttrbutes("sys_groupMsg_speakerName", speakerName);
    }
    /**
     * The user id list goes in as a single string under im_at, without splitting or checks.
     */
    public void setImAt(String userIds) {
    	setImAttrbutes("im_at", userIds);
    }
    
    public String getImUnReadStyle() {
    	String data =getImAttrbutes("im_unReadStyle");
        return data;
    }
    
    /**
     * Reads im_mute as text and parses it: the default "0" gives 0, and a stored number 1 comes
     * back as "1" through toString and parses to 1. Text that is not a whole number makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public int  getImMute() {
    	String data =getImAttrbutes("im_mute","0");
        return Integer.parseInt(data);
    }
    public String getImFileId(){
    	return getImAttrbutes("sys_file_id","");
    }
    public String getImFileResId(){
    	return getImAttrbutes("sys_file_resid","");
    }
    
    
    
    
    
    /**
     * Uses "" as the default, so the wrappers built on it return empty text rather than null for a
     * missing key.
     */
    public String getImAttrbutes(String key) {
    	String data=getImAttrbutes(key,"");
        return data;
    }
    
    /**
     * Null attributes returns def without parsing. Otherwise the text is parsed, and a present key
     * returns obj.get(key).toString(), so numbers and booleans come back as text and a JSON null
     * as "null". A missing key or unparsable text returns def. Example: {"im_mute":1} with key
     * im_mute gives "1", with key im_at gives def.
     */
    public String getImAttrbutes(String key, String def) {
    	String data =def;
    	if (attributes == null) {
    		return data;
    	}
    	try {
			JSONObject obj =new JSONObject(attributes);
			if(obj.has(key)){
    		 data=obj.get(key).toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return data;
    }
    
    /**
     * Parses the current attributes, or starts empty when null or zero length, puts value as a
     * string and writes the whole object back, so other keys survive. A null value removes the
     * key, as org.json put does. If attributes is not valid JSON the exception is caught before
     * the assignment, so attributes stays unchanged and the key is not saved.
     */
    public void setImAttrbutes(String key,String value) {
    	try {
    		JSONObject obj;
    		if (attributes!=null&& attributes.length()>0){
    			obj =new JSONObject(attributes);
    		}else{
    			obj =new JSONObject();
    		}
    		obj.put(key, value);
        	attributes=obj.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Decodes content as JSON into a ChatPhoto, so content must hold a payload of that shape; the
     * sound, document, news and position getters follow the same pattern with their own classes.
     */
    public ChatPhoto getChatPhoto() {
        ChatPhoto chatPhoto = (ChatPhoto) ReflectUtil.fromJsonString(content,
        		ChatPhoto.class);
        return chatPhoto;
    }

    /**
     * Replaces content with the JSON of the given object, dropping any earlier payload;
     * contentType is not changed here and is set on its own.
     */
    public void setChatPhoto(ChatPhoto chatPhoto) {
        content = ReflectUtil.toJsonString(chatPhoto);
    }
    
    public ChatLink getChatLink() {
    	ChatLink chatLink = (ChatLink) ReflectUtil.fromJsonString(content,
        		ChatLink.class);
        return chatLink;
    }

    /**
     * Builds the payload from url through HtmlUtil.grabLink and stores its JSON form in content,
     * as setChatLink(ChatLink) does for a given link.
     */
    public void setChatLink(Context ctx,String url) {
    	HtmlUtil htmlUtil = new HtmlUtil(url);
    	content = ReflectUtil.toJsonString(htmlUtil.grabLink());
    }
    
    public void setChatLink(ChatLink chatLink) {
    	content = ReflectUtil.toJsonString(chatLink);
    }
    
    public ChatSound getChatSound() {
    	ChatSound chatSound = (ChatSound) ReflectUtil.fromJsonString(content,
    			ChatSound.class);
        return chatSound;
    }

    public void setChatSound(ChatSound chatSound) {
        content = ReflectUtil.toJsonString(chatSound);
    }
    public ChatDocument getChatDocument() {
        ChatDocument chatDocument = (ChatDocument) ReflectUtil.fromJsonString(content,
        		ChatDocument.class);
        return chatDocument;
    }

    public void setChatDocument(ChatDocument chatDocument) {
        content = ReflectUtil.toJsonString(chatDocument);
    }
    
    
    public ChatNews getChatNews() {
        ChatNews chatNews = (ChatNews) ReflectUtil.fromJsonString(content,
        		ChatNews.class);
        return chatNews;
    }

    public void setChatNews(ChatNews chatNews) {
        content = ReflectUtil.toJsonString(chatNews);
    }
    
    /**
     * Unlike the other payload getters, this one hands content to Dom.domParser instead of
     * ReflectUtil.
     */
    public ChatMix getChatMix() {
    	Dom dom = new Dom();
    	ChatMix chatMix = dom.domParser(content);
    	return chatMix;
    }

    public void setChatMix(ChatMix chatMix) {
    }
    
    public ChatPosition getChatPosition() {
    	ChatPosition chatPosition = (ChatPosition) ReflectUtil.fromJsonString(content,ChatPosition.class);
    	return chatPosition;
    }
    
    public void setChatPosition(ChatPosition chatPosition) {
		content = ReflectUtil.toJsonString(chatPosition);
	}
}
