/*
 * Holds the columns shared by every app table and the helpers that read two of its JSON text
 * columns. Subclasses add only the table name and a few fields, and ORMLite maps the fields
 * declared here into each subclass's table. permissions is read by joinPermissions, which both
 * getPermNames and getPermDisplayNames call, and urlExtra by getUrlExtra, which backs
 * getOrientation, getTitle and the hide getters. Nothing is parsed or cached when a row is loaded:
 * each helper parses the text again on every call, and a malformed value falls back to a default
 * instead of throwing.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app tables share: an app of the store, as the store describes it and as it is
 * installed on this device.
 */
public abstract class IportalApp implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize; each subclass
	 * declares its own.
	 */
	private static final long serialVersionUID = 1L;

	/** Values of type, as in UpdateApp. */
	public static final int AppType_PreApk = 1;
	/**
	 * These equal the Component_ type constants of the home page cards, 2, 3 and 4.
	 */
	public static final int AppType_LocalHtml = 2;
	public static final int AppType_NativeApk = 3;
	public static final int AppType_URL = 4;

	/** Values of installMode for native apps. */
	public static final String Install_Mode_Download = "download";
	public static final String Install_Mode_Register = "register";
	public static final String Install_Mode_External = "external";

	/** Values of the "orientation" key in urlExtra. */
	public static final String Screen_Orientation_Sensor = "sensor";
	public static final String Screen_Orientation_Landscape = "landscape";
	public static final String Screen_Orientation_Portrait = "portrait";

	/**
	 * The fields hold the columns shared by the app tables (t_m_microapp, t_m_cacheapp,
	 * t_m_rankapp, t_m_recoapp). Not stored: json, the component JSON that came with the app, and
	 * the flags that only lay out a list.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private long orginAppId;
	/**
	 * Expected to hold one of the Install_Mode_ values; nothing here checks it.
	 */
	@DatabaseField
	private String installMode;
	/**
	 * Starts at 1, AppType_PreApk, so a new object that is never given a type counts as that kind.
	 */
	@DatabaseField
	private int type = 1;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String installUrl;
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private String externalUrl;
	@DatabaseField
	private String pushShowUrl;
	@DatabaseField
	private int state;
	/**
	 * publishTime is a long, while updateTime beside it is kept as text.
	 */
	@DatabaseField
	private long publishTime;
	@DatabaseField
	private String updateTime;
	@DatabaseField
	private String version;
	@DatabaseField
	private String testVersion;
	/**
	 * ORMLite takes column names from field names, so this column is isTest even though the setter
	 * is setTest; the same holds for the other is-prefixed booleans.
	 */
	@DatabaseField
	private boolean isTest;
	@DatabaseField
	private String description;
	@DatabaseField
	private String keywords;
	@DatabaseField
	private String screenshots;
	@DatabaseField
	private String downloadUrl;
	@DatabaseField
	private int installCount;
	@DatabaseField
	private int clickCount;
	/**
	 * rankAmount, rankCount and the five per-rating counters are stored as given; no average or
	 * total is computed from them here.
	 */
	@DatabaseField
	private int rankAmount;
	@DatabaseField
	private int rankCount;
	@DatabaseField
	private int oneRank;
	@DatabaseField
	private int twoRank;
	@DatabaseField
	private int threeRank;
	@DatabaseField
	private int fourRank;
	@DatabaseField
	private int fiveRank;
	@DatabaseField
	private long appCategoryId;
	@DatabaseField
	private String author;
	@DatabaseField
	private String appSize;
	@DatabaseField
	private String developer;
	@DatabaseField
	private String compatibility;
	@DatabaseField
	private String newFunction;
	@DatabaseField
	private int authType;
	/**
	 * isIndexApp is an int, unlike the boolean isDownload beside it, so callers compare it to a
	 * number.
	 */
	@DatabaseField
	private int isIndexApp;
	@DatabaseField
	private boolean isDownload;
	@DatabaseField
	private String jsPermission;
	@DatabaseField
	private String urlScope;
	@DatabaseField
	private String proxyUrl;
	@DatabaseField
	private String proxyEncoding;
	/**
	 * The field keeps this spelling; renaming it would rename the column as well and no longer
	 * match existing tables.
	 */
	@DatabaseField
	private String proxyMothod;
	@DatabaseField
	private String proxyPassword;
	@DatabaseField
	private String proxyUserName;
	@DatabaseField
	private String preLoginUrl;
	/**
	 * hideActionbar is a column of its own, while the status bar, close and back button flags are
	 * read from urlExtra on each call.
	 */
	@DatabaseField
	private int hideActionbar;
	/**
	 * JSON object text read key by key through getUrlExtra, for example
	 * {"orientation":"landscape","hideStatusBar":"1"}.
	 */
	@DatabaseField
	private String urlExtra;
	@DatabaseField
	private String packageName;
	/**
	 * Kept as raw text; names are only pulled out on demand by getPermNames and
	 * getPermDisplayNames.
	 */
	@DatabaseField
	private String permissions;
	@DatabaseField
	private boolean isBuilding;
	@DatabaseField
	private String forenotice;
	@DatabaseField
	private boolean isRecommend;
	@DatabaseField
	private boolean top;
	@DatabaseField
	private boolean categoryTop;
	@DatabaseField
	private int sort;
	/**
	 * sort and indexSort are two separate orders stored side by side; this class applies neither.
	 */
	@DatabaseField
	private int indexSort;
	@DatabaseField
	private String transactionCountUrl;
	@DatabaseField
	private String certSHA1;
	/**
	 * These fields are not transient, so Java serialization still carries them with the object,
	 * but after a row is loaded from the database json is null and every flag is false until set
	 * again.
	 */
	private String json;
	private boolean showNewFunction;
	private boolean needUpdate;
	private boolean isLast;
	private boolean isNull;
	private boolean showTopSpec;
	private boolean showBottomSpec;
	private boolean showLeftSpec;
	private boolean showRightSpec;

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

	public long getOrginAppId() {
		return orginAppId;
	}

	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
	}

	public String getInstallMode() {
		return installMode;
	}

	public void setInstallMode(String installMode) {
		this.installMode = installMode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getInstallUrl() {
		return installUrl;
	}

	public void setInstallUrl(String installUrl) {
		this.installUrl = installUrl;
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

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTestVersion() {
		return testVersion;
	}

	public void setTestVersion(String testVersion) {
		this.testVersion = testVersion;
	}

	public boolean isTest() {
		return isTest;
	}

	public void setTest(boolean isTest) {
		this.isTest = isTest;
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

	public String getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(String screenshots) {
		this.screenshots = screenshots;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getInstallCount() {
		return installCount;
	}

	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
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

	public int getOneRank() {
		return oneRank;
	}

	public void setOneRank(int oneRank) {
		this.oneRank = oneRank;
	}

	public int getTwoRank() {
		return twoRank;
	}

	public void setTwoRank(int twoRank) {
		this.twoRank = twoRank;
	}

	public int getThreeRank() {
		return threeRank;
	}

	public void setThreeRank(int threeRank) {
		this.threeRank = threeRank;
	}

	public int getFourRank() {
		return fourRank;
	}

	public void setFourRank(int fourRank) {
		this.fourRank = fourRank;
	}

	public int getFiveRank() {
		return fiveRank;
	}

	public void setFiveRank(int fiveRank) {
		this.fiveRank = fiveRank;
	}

	public long getAppCategoryId() {
		return appCategoryId;
	}

	public void setAppCategoryId(long appCategoryId) {
		this.appCategoryId = appCategoryId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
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

	public String getNewFunction() {
		return newFunction;
	}

	public void setNewFunction(String newFunction) {
		this.newFunction = newFunction;
	}

	public int getAuthType() {
		return authType;
	}

	public void setAuthType(int authType) {
		this.authType = authType;
	}

	public int getIsIndexApp() {
		return isIndexApp;
	}

	public void setIsIndexApp(int isIndexApp) {
		this.isIndexApp = isIndexApp;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public String getJsPermission() {
		return jsPermission;
	}

	public void setJsPermission(String jsPermission) {
		this.jsPermission = jsPermission;
	}

	public String getUrlScope() {
		return urlScope;
	}

	public void setUrlScope(String urlScope) {
		this.urlScope = urlScope;
	}

	public String getProxyUrl() {
		return proxyUrl;
	}

	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	public String getProxyEncoding() {
		return proxyEncoding;
	}

	public void setProxyEncoding(String proxyEncoding) {
		this.proxyEncoding = proxyEncoding;
	}

	public String getProxyMothod() {
		return proxyMothod;
	}

	public void setProxyMothod(String proxyMothod) {
		this.proxyMothod = proxyMothod;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getPreLoginUrl() {
		return preLoginUrl;
	}

	public void setPreLoginUrl(String preLoginUrl) {
		this.preLoginUrl = preLoginUrl;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	public String getUrlExtra() {
		return urlExtra;
	}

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

	public boolean isBuilding() {
		return isBuilding;
	}

	public void setBuilding(boolean isBuilding) {
		this.isBuilding = isBuilding;
	}

	public String getForenotice() {
		return forenotice;
	}

	public void setForenotice(String forenotice) {
		this.forenotice = forenotice;
	}

	public boolean isRecommend() {
		return isRecommend;
	}

	public void setRecommend(boolean isRecommend) {
		this.isRecommend = isRecommend;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public boolean isCategoryTop() {
		return categoryTop;
	}

	public void setCategoryTop(boolean categoryTop) {
		this.categoryTop = categoryTop;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getIndexSort() {
		return indexSort;
	}

	public void setIndexSort(int indexSort) {
		this.indexSort = indexSort;
	}

	public String getTransactionCountUrl() {
		return transactionCountUrl;
	}

	public void setTransactionCountUrl(String transactionCountUrl) {
		this.transactionCountUrl = transactionCountUrl;
	}

	public String getCertSHA1() {
		return certSHA1;
	}

	public void setCertSHA1(String certSHA1) {
		this.certSHA1 = certSHA1;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public boolean isShowNewFunction() {
		return showNewFunction;
	}

	public void setShowNewFunction(boolean showNewFunction) {
		this.showNewFunction = showNewFunction;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	public boolean isShowTopSpec() {
		return showTopSpec;
	}

	public void setShowTopSpec(boolean showTopSpec) {
		this.showTopSpec = showTopSpec;
	}

	public boolean isShowBottomSpec() {
		return showBottomSpec;
	}

	public void setShowBottomSpec(boolean showBottomSpec) {
		this.showBottomSpec = showBottomSpec;
	}

	public boolean isShowLeftSpec() {
		return showLeftSpec;
	}

	public void setShowLeftSpec(boolean showLeftSpec) {
		this.showLeftSpec = showLeftSpec;
	}

	public boolean isShowRightSpec() {
		return showRightSpec;
	}

	public void setShowRightSpec(boolean showRightSpec) {
		this.showRightSpec = showRightSpec;
	}

	/** Names of the identities or groups in permissions that may install the app, comma separated. */
	public String getPermNames() {
		// Reads the name of each entry; for example [{"name":"a","displayName":"A"},"b"] gives
		// "a,b".
		return joinPermissions("name", ",");
	}

	/** Display names of the identities or groups in permissions, for messages to the user. */
	public String getPermDisplayNames() {
		// Prefers displayName and falls back to name for objects lacking it, so
		// [{"name":"a"},{"name":"c","displayName":"C"}] gives "a、C". When permissions is not an
		// array the raw text comes back unchanged, with its own separators rather than 、.
		return joinPermissions("displayName", "、");
	}

	/**
	 * permissions is a JSON array of {"name", "displayName"} objects (or of plain names); text that
	 * is not such an array is taken as the comma separated names themselves.
	 */
	private String joinPermissions(String key, String separator) {
		// Null and empty both give an empty string without any parsing.
		if (permissions == null || permissions.length() == 0) {
			return "";
		}
		try {
			// Throws JSONException for text that is not an array, such as a,b, which lands in the
			// catch below.
			JSONArray array = new JSONArray(permissions);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length(); i++) {
				// An object gives its key, else its name, else empty; any other item, such as a
				// plain name string, is turned into text with String.valueOf.
				Object item = array.get(i);
				String value = item instanceof JSONObject ? ((JSONObject) item).optString(key,
						((JSONObject) item).optString("name", "")) : String.valueOf(item);
				// Skipping empty values keeps out doubled or leading separators, so ["a",{},"b"]
				// gives "a,b".
				if (value.length() == 0) {
					continue;
				}
				// The separator goes only between values, never before the first or after the
				// last.
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(value);
			}
			return sb.toString();
		} catch (JSONException e) {
			// Non-array text is returned as it stands, so a stored "a,b" comes back as "a,b" from
			// both getters.
			return permissions;
		}
	}

	/** The "orientation" key of urlExtra; portrait when it is missing. */
	public String getOrientation() {
		// Any string stored under the key is returned unchecked; it need not be one of the
		// Screen_Orientation_ values.
		return getUrlExtra("orientation", Screen_Orientation_Portrait);
	}

	public int getHideStatusBar() {
		// A missing key or malformed urlExtra gives the default "0", so 0; {"hideStatusBar":"1"}
		// gives 1, and a non-number such as "yes" gives 0 through parseInt.
		return parseInt(getUrlExtra("hideStatusBar", "0"));
	}

	public int getHideCloseButton() {
		// Same reading as getHideStatusBar, under the hideCloseButton key.
		return parseInt(getUrlExtra("hideCloseButton", "0"));
	}

	public int getHideBackButton() {
		// Same reading, under the hideBackButton key.
		return parseInt(getUrlExtra("hideBackButton", "0"));
	}

	/** The "title" key of urlExtra, or the app name when it is missing or empty. */
	public String getTitle() {
		String title = getUrlExtra("title", "");
		// An empty title counts as missing, so {"title":""} yields the name; name itself may be
		// null, and then so is the result.
		return title.length() > 0 ? title : name;
	}

	private String getUrlExtra(String key, String def) {
		// No parse is tried for null or empty text, so an app without extras gets every default.
		if (urlExtra == null || urlExtra.length() == 0) {
			return def;
		}
		try {
			// Parsed anew on each call and never cached, so every getter above costs one parse.
			JSONObject json = new JSONObject(urlExtra);
			// has guards the lookup, so a missing key gives the default rather than a
			// JSONException.
			return json.has(key) ? json.getString(key) : def;
		} catch (JSONException e) {
			// Malformed JSON, or a failing getString, falls back to the default, so a bad urlExtra
			// reads as if it were empty.
			return def;
		}
	}

	private static int parseInt(String value) {
		try {
			// trim lets a value such as " 1 " parse as 1.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			// Text that is not an integer, such as "true" or "1.5", counts as 0, the same as a
			// missing key.
			return 0;
		}
	}
}
