/*
 * Holds one row of the t_m_updateapp table through ORMLite: each @DatabaseField member becomes a
 * column, with id as the primary key. Most members are plain getter and setter pairs. Orientation,
 * hideStatusBar, hideCloseButton, hideBackButton and title have no columns of their own; they live
 * as keys inside the JSON string urlExtra. Their getters parse urlExtra on every call and fall
 * back to a default on any failure. Their setters parse, merge one key and write the whole string
 * back, so keys set earlier survive later calls.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable(tableName = "t_m_updateapp")
public class UpdateApp implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Primary key declared with id = true and no generatedId, so ORMLite does not assign it; the
	 * value set through setId is what gets stored and looked up.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long oldAppId;
	@DatabaseField
	private long orginAppId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String packageName;// 包名
	@DatabaseField
	private String iconUrl;
	/**
	 * <p>
	 * 应用方式
	 * </p>
	 * 取值见 AppType_ 常量
	 */
	@DatabaseField
	private int type = 1;
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private String externalUrl;
	@DatabaseField
	private String installUrl;
	@DatabaseField
	private String pushShowUrl;
	/**
	 * <p>
	 * 应用状态
	 * </p>
	 */
	@DatabaseField
	private int state;
	/**
	 * <p>
	 * 应用版本信息
	 * </p>
	 */
	@DatabaseField
	private long publishTime;
	@DatabaseField
	private String version;
	@DatabaseField
	private int rankAmount;
	@DatabaseField
	private int rankCount;
	@DatabaseField
	private int installCount;
	@DatabaseField
	private int clickCount;
	@DatabaseField
	private String description;
	@DatabaseField
	private String installMode;
	@DatabaseField
	private String keywords;
	@DatabaseField
	private String screenshots;
	@DatabaseField
	private String transactionCountUrl;
	@DatabaseField
	private String downloadUrl;
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private String newFunction;
	@DatabaseField
	private String author;
	@DatabaseField
	private String developer;
	@DatabaseField
	private String compatibility;
	@DatabaseField
	private String appSize;
	private boolean showNewFunction=false;
	@DatabaseField
	private int hideActionbar;
	@DatabaseField
	private int authType;
	/**
	 * JSON object text carrying the display options handled by the orientation, hide and title
	 * accessors below; the typed setters add keys to it one at a time.
	 */
	@DatabaseField
	private String urlExtra;
	@DatabaseField
	private String permissions;
	@DatabaseField
	private String certSHA1;
	
	/**
	 * Values getOrientation can return, with portrait as its default; the getter returns whatever
	 * string is stored under orientation without checking it against these three.
	 */
	public static final String Screen_Orientation_Sensor = "sensor";
	public static final String Screen_Orientation_Landscape = "landscape";
	public static final String Screen_Orientation_Portrait = "portrait";
	
	/**
	 * Codes for the type field, whose initial value 1 matches AppType_PreApk; the numbers do not
	 * follow declaration order, so compare by name.
	 */
	public static int AppType_PreApk=1;
	public static int AppType_URL=4;
	public static int AppType_NativeApk=3;
	public static int AppType_LocalHtml=2;
	
	
	public String getCertSHA1() {
		return certSHA1;
	}

	public void setCertSHA1(String certSHA1) {
		this.certSHA1 = certSHA1;
	}

	public String getTransactionCountUrl() {
		return transactionCountUrl;
	}

	public void setTransactionCountUrl(String transactionCountUrl) {
		this.transactionCountUrl = transactionCountUrl;
	}

	/**
	 * Builds a fresh JSONObject from urlExtra on each call. Example: {"orientation":"landscape"}
	 * gives landscape, {} gives portrait, and null or unparsable text throws inside the try, is
	 * caught, and still gives portrait.
	 */
	public String getOrientation(){
		String ori =Screen_Orientation_Portrait;
		try {
			JSONObject json = new JSONObject(urlExtra);
			if(json.has("orientation")){
				ori = json.getString("orientation");
			}else{
				ori = Screen_Orientation_Portrait;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ori;
	}
	
	/**
	 * Keeps other keys already in urlExtra: null or empty text starts from an empty object,
	 * otherwise the existing text is parsed and orientation is added or overwritten. Example:
	 * {"title":"A"} with landscape becomes an object holding both title A and orientation
	 * landscape. Passing null removes the key, since org.json put treats a null value as removal.
	 */
	public void setOrientation(String orientation){
		JSONObject json = null;
		try {
			if(urlExtra!=null&&!urlExtra.equals("")){
				json = new JSONObject(urlExtra);
			}else{
				json = new JSONObject();
			}
			json.put("orientation", orientation);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		urlExtra = json.toString();
	}
	
	/**
	 * Returns 0 when the key is missing or urlExtra cannot be parsed, otherwise the stored value
	 * read as an int, so {"hideStatusBar":1} gives 1. getHideCloseButton and getHideBackButton
	 * follow the same pattern with their own keys.
	 */
	public int getHideStatusBar(){
		int hide = 0;
		try {
			JSONObject json = new JSONObject(urlExtra);
			if(json.has("hideStatusBar")){
				 hide = json.getInt("hideStatusBar");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hide;
	}
	
	/**
	 * Merges one key into urlExtra and rewrites the whole string, as setOrientation does;
	 * setHideCloseButton and setHideBackButton do the same for their keys.
	 */
	public void setHideStatusBar(int hideStatusBar){
		JSONObject json = null;
		try {
			if(urlExtra!=null&&!urlExtra.equals("")){
				json = new JSONObject(urlExtra);
			}else{
				json = new JSONObject();
			}
			json.put("hideStatusBar", hideStatusBar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		urlExtra = json.toString();
	}
	
	public int getHideCloseButton(){
		int hide = 0;
		try {
			JSONObject json = new JSONObject(urlExtra);
			if(json.has("hideCloseButton")){
				 hide = json.getInt("hideCloseButton");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hide;
	}
	
	public void setHideCloseButton(int hideCloseButton){
		JSONObject json = null;
		try {
			if(urlExtra!=null&&!urlExtra.equals("")){
				json = new JSONObject(urlExtra);
			}else{
				json = new JSONObject();
			}
			json.put("hideCloseButton", hideCloseButton);
		} catch (Exception e) {
			e.printStackTrace();
		}
		urlExtra = json.toString();
	}
	
	public int getHideBackButton(){
		int hide = 0;
		try {
			JSONObject json = new JSONObject(urlExtra);
			if(json.has("hideBackButton")){
				 hide = json.getInt("hideBackButton");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hide;
	}
	
	public void setHideBackButton(int hideBackButton){
		JSONObject json = null;
		try {
			if(urlExtra!=null&&!urlExtra.equals("")){
				json = new JSONObject(urlExtra);
			}else{
				json = new JSONObject();
			}
			json.put("hideBackButton", hideBackButton);
		} catch (Exception e) {
			e.printStackTrace();
		}
		urlExtra = json.toString();
	}
	
	/**
	 * Falls back to name when the stored title is missing or empty, for example {"title":""} gives
	 * name. If urlExtra is null, empty or fails to parse, the result is name as well.
	 */
	public String getTitle(){
		String title=name;
		try {
			JSONObject json = new JSONObject(urlExtra);
			// has is tested first because getString throws on a missing key; that exception would
			// also end in name, but only after a printed stack trace.
			if(json.has("title")&&!json.getString("title").equals("")){
				 title = json.getString("title");
			}else{
				title=name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}
	
	/**
	 * Writes title into urlExtra, not into name, so getName keeps its value while getTitle prefers
	 * this one whenever it is not empty.
	 */
	public void setTitle(String title){
		JSONObject json = null;
		try {
			if(urlExtra!=null&&!urlExtra.equals("")){
				json = new JSONObject(urlExtra);
			}else{
				json = new JSONObject();
			}
			json.put("title", title);
		} catch (Exception e) {
			e.printStackTrace();
		}
		urlExtra = json.toString();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOldAppId() {
		return oldAppId;
	}

	public void setOldAppId(long oldAppId) {
		this.oldAppId = oldAppId;
	}

	public long getOrginAppId() {
		return orginAppId;
	}

	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
	}

	public String getPushShowUrl() {
		return pushShowUrl;
	}

	public void setPushShowUrl(String pushShowUrl) {
		this.pushShowUrl = pushShowUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getRankAmount() {
		return rankAmount;
	}

	public void setRankAmount(int rankAmount) {
		this.rankAmount = rankAmount;
	}

	public int getRankCount() {
		return rankCount;
	}

	public void setRankCount(int rankCount) {
		this.rankCount = rankCount;
	}

	public int getInstallCount() {
		return installCount;
	}

	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public String getScreenshots() {
		return screenshots;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setScreenshots(String screenshots) {
		this.screenshots = screenshots;
	}

	public String getNewFunction() {
		return newFunction;
	}

	public void setNewFunction(String newFunction) {
		this.newFunction = newFunction;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public String getCompatibility() {
		return compatibility;
	}

	public void setCompatibility(String compatibility) {
		this.compatibility = compatibility;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public boolean isShowNewFunction() {
		return showNewFunction;
	}

	public void setShowNewFunction(boolean showNewFunction) {
		this.showNewFunction = showNewFunction;
	}

	public String getInstallMode() {
		return installMode;
	}

	public void setInstallMode(String installMode) {
		this.installMode = installMode;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	/**
	 * Returns the raw JSON text, including every key the typed setters merged in.
	 */
	public String getUrlExtra() {
		return urlExtra;
	}

	/**
	 * Replaces every display option at once; orientation, title or hide values set earlier are
	 * lost unless the new text contains them.
	 */
	public void setUrlExtra(String urlExtra) {
		this.urlExtra = urlExtra;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }
}
