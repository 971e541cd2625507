/*
 * Stand-in data for the campus portal's servers (see PortalServer and standin.xmpp.XmppServer):
 * the users, apps, news site, home articles and chat groups that the portal would hold. Only the
 * stand-ins read it.
 */
package standin.portal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortalData {

	/** The latest client release (a run can publish another); a client reporting an older version is offered it. */
	public volatile String clientVersion = "1.0", clientNote = "修复已知问题";
	public volatile boolean clientForceUpdate;
	/** The release's installer package; null: bytes that name the version. */
	public volatile byte[] clientPackage;
	/** The init config's popup advert (popupBox: id, title, url, disappearType, showTime, showCount), or null; and its loginType. */
	public volatile Map<String, Object> popupBox;
	public volatile String loginType = "normal";
	/** The longest attribute value (characters) that the portal keeps. */
	public volatile int attributeLength = 255;

	/** Home cards (ids of the app's own components) shown after the default apps: id, sort. */
	public static final int[][] HOME_WIDGETS = { { 1, 1 }, { 3, 2 } };

	public static class User {
		public final long id;
		public final String loginName, name, uxid, sex;
		/** What the user (or the portal's staff) can change. */
		public volatile String password;
		public volatile boolean hasPhoto;
		/** 0 in use, 3 must complete the info of a first login, 4 no longer at school, 5 disabled. */
		public volatile int state;
		public volatile String receivePush, voiceAlert, onlyFriendMsg;
		/** "1": new messages are also sent to the user's e-mail. */
		public volatile String emailWarn = "0";

		User(long id, String loginName, String password, String name, String uxid, String sex,
				boolean hasPhoto, int state, String receivePush, String voiceAlert, String onlyFriendMsg) {
			this.id = id;
			this.loginName = loginName;
			this.password = password;
			this.name = name;
			this.uxid = uxid;
			this.sex = sex;
			this.hasPhoto = hasPhoto;
			this.state = state;
			this.receivePush = receivePush;
			this.voiceAlert = voiceAlert;
			this.onlyFriendMsg = onlyFriendMsg;
		}
	}

	public static class App {
		public final long id;
		public final String name, description;
		/** 1 built-in screen, 2 local html, 3 native apk, 4 url. */
		public final int type;
		/** 0 user identity, 2 anonymous, 5 open without login. */
		public final int authType;
		public final long categoryId;
		public boolean isDefault;
		/** The app this one is a version of (itself for a first version), its version and what it brings. */
		public long orginAppId;
		public String version = "1.0", newFunction = "";
		/** null: the stand-in's page of the app; built-in apps name their screen (iportal://app?id=N), local html apps a page of their zip, native apps their activity. */
		public String mainUrl;
		/** Native apps: download (the apk is in the zip), register (the package is installed by other means) or external (apk at externalUrl); installUrl is the package. */
		public String installMode, installUrl;
		/** Has a to-do count (per user, see todos); the name of its home card (a web card) or null. */
		public boolean todo;
		public String card;
		/** Listed in the store; an app the admin takes back (or has not yet published) is not. */
		public boolean published = true;
		/** Sent without its "component" (no home cards, no message components). */
		public boolean noComponent;
		/** Sent with a "component" that has no "widget" list. */
		public boolean noWidgetList;

		App(long id, String name, String description, int type, int authType, long categoryId, boolean isDefault) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.type = type;
			this.authType = authType;
			this.categoryId = categoryId;
			this.isDefault = isDefault;
			this.orginAppId = id;
		}
	}

	/** A user's rating (1 to 5) and review of an app. */
	public static class AppComment {
		public final long id, appId, userId, time;
		public final int rank;
		public final String title, content;

		AppComment(long id, long appId, long userId, int rank, String title, String content, long time) {
			this.id = id;
			this.appId = appId;
			this.userId = userId;
			this.rank = rank;
			this.title = title;
			this.content = content;
			this.time = time;
		}
	}

	public static class Article {
		public final long id, articleId, siteId;
		public final String title, column, content;
		public final long publishTime;

		Article(long id, long articleId, long siteId, String title, String column, String content, long publishTime) {
			this.id = id;
			this.articleId = articleId;
			this.siteId = siteId;
			this.title = title;
			this.column = column;
			this.content = content;
			this.publishTime = publishTime;
		}
	}

	public static class Group {
		public final String id, name;
		public final List<Long> members;
		/** Members who switched the group's notices off. */
		public final List<Long> muted;
		/** member -> role: 2 the owner, 1 a manager (others 0) */
		public final Map<Long, Integer> roles = new HashMap<Long, Integer>();

		Group(String id, String name, Long[] members, Long[] muted) {
			this.id = id;
			this.name = name;
			this.members = Arrays.asList(members);
			this.muted = Arrays.asList(muted);
		}
	}

	public final List<User> users = new ArrayList<User>();
	public final List<App> apps = new ArrayList<App>();
	public final List<Article> articles = new ArrayList<Article>();
	public final List<Group> groups = new ArrayList<Group>();
	public final List<AppComment> appComments = new ArrayList<AppComment>();
	/** user id -> the items waiting for the user in the to-do apps */
	public final Map<Long, Integer> todos = new HashMap<Long, Integer>();
	public final long siteId = 1;
	public final String siteName = "校园新闻网";

	// ---------------------------------------------------------------- comments, sites, subscriptions, publishing, Wi-Fi

	/** A comment on an article (articleId); userId 0 = anonymous. It shows once approved. */
	public static class Comment {
		public final long id, articleId, userId, time;
		public final String userName, content;
		public final boolean approved;

		Comment(long id, long articleId, long userId, String userName, String content, long time, boolean approved) {
			this.id = id;
			this.articleId = articleId;
			this.userId = userId;
			this.userName = userName;
			this.content = content;
			this.time = time;
			this.approved = approved;
		}
	}

	/** Comments per article: articleId, who may comment (0 nobody, 1 logged-in users, 2 anyone), needs confirmation. */
	public static final long[][] COMMENT_RULES = { { 5001, 2, 0 }, { 5002, 1, 1 }, { 5003, 0, 0 }, { 5004, 2, 0 } };

	/** A news site (category = it only groups the sites under it); publishers = users who may publish on it. */
	public static class Site {
		public final long id, parentId;
		public final String name;
		public final boolean category;
		public final List<Long> publishers;

		Site(long id, long parentId, String name, boolean category, Long... publishers) {
			this.id = id;
			this.parentId = parentId;
			this.name = name;
			this.category = category;
			this.publishers = Arrays.asList(publishers);
		}
	}

	/** Columns offered for subscription: siteId, columnId, name. */
	public static final String[][] RSS_COLUMNS = { { "1", "11", "学校要闻" }, { "1", "12", "通知公告" },
			{ "1", "13", "校园生活" }, { "1", "131", "社团活动" } };

	/** A user's subscription of a column; inNav = it is in the user's news navigation. */
	public static class Subscription {
		public final long id, userId, siteId, columnId;
		public final String name;
		public boolean inNav;
		public int sort;

		Subscription(long id, long userId, long siteId, long columnId, String name, boolean inNav, int sort) {
			this.id = id;
			this.userId = userId;
			this.siteId = siteId;
			this.columnId = columnId;
			this.name = name;
			this.inNav = inNav;
			this.sort = sort;
		}
	}

	/** A folder of a site's publishing, with what its publishers may do in it. */
	public static class Folder {
		public final long id, siteId, parentId;
		public final String name;
		public final boolean canDelete, canFinalize, canPublish, canEdit;

		Folder(long id, long siteId, long parentId, String name, boolean canDelete, boolean canFinalize,
				boolean canPublish, boolean canEdit) {
			this.id = id;
			this.siteId = siteId;
			this.parentId = parentId;
			this.name = name;
			this.canDelete = canDelete;
			this.canFinalize = canFinalize;
			this.canPublish = canPublish;
			this.canEdit = canEdit;
		}
	}

	/** An article in a publishing folder: state 1 draft, 2 finalized (waits for review), 3 published. */
	public static class PubArticle {
		public final long id, siteId, folderId;
		public String title, content;
		public long time;
		public int state;
		public final boolean clientCreate;
		/** picture ids (see pictures) */
		public final List<Long> images = new ArrayList<Long>();

		PubArticle(long id, long siteId, long folderId, String title, String content, long time, int state,
				boolean clientCreate) {
			this.id = id;
			this.siteId = siteId;
			this.folderId = folderId;
			this.title = title;
			this.content = content;
			this.time = time;
			this.state = state;
			this.clientCreate = clientCreate;
		}
	}

	public static final String[] ARTICLE_STATES = { "", "草稿", "已定稿", "已发布" };

	/** A user's campus Wi-Fi account; onlineSince = start of the current session (ms), 0 = offline; lastLogin (ms). */
	public static class WifiAccount {
		public final long userId;
		public double balance;
		public int loginsToday;
		public long onlineSince, lastLogin;

		WifiAccount(long userId, double balance, int loginsToday) {
			this.userId = userId;
			this.balance = balance;
			this.loginsToday = loginsToday;
		}
	}

	/** Logins a Wi-Fi account may make a day. */
	public static final int WIFI_DAILY_LOGINS = 10;
	public static final String WIFI_AREA = "图书馆三楼";

	/** A Wi-Fi record: a recharge (kind "recharge", amount), a bill ("bill", amount) or a session ("acct", start and stop in ms). */
	public static class WifiRecord {
		public final long userId, time, stop;
		public final String kind, area;
		public final double amount;

		WifiRecord(long userId, String kind, long time, long stop, double amount, String area) {
			this.userId = userId;
			this.kind = kind;
			this.time = time;
			this.stop = stop;
			this.amount = amount;
			this.area = area;
		}
	}

	public final List<Comment> comments = new ArrayList<Comment>();
	public final List<Site> sites = new ArrayList<Site>();
	public final List<Subscription> subscriptions = new ArrayList<Subscription>();
	public final List<Folder> folders = new ArrayList<Folder>();
	public final List<PubArticle> pubArticles = new ArrayList<PubArticle>();
	/** uploaded pictures by id (JPEG bytes) */
	public final java.util.Map<Long, byte[]> pictures = new java.util.HashMap<Long, byte[]>();
	public final List<WifiAccount> wifiAccounts = new ArrayList<WifiAccount>();
	public final List<WifiRecord> wifiRecords = new ArrayList<WifiRecord>();

	{
		long hour = 3600L * 1000, t = 1727740800000L; // 2024-10-01 08:00 +08:00
		comments.add(new Comment(70001, 5001, 10002, "李老师", "欢迎新同学！", t + 2 * hour, true));
		comments.add(new Comment(70002, 5001, 10003, "陈同学", "典礼很隆重", t + 3 * hour, true));
		comments.add(new Comment(70003, 5002, 10003, "陈同学", "国庆也能去自习了", t + 26 * hour, true));
		for (int i = 1; i <= 12; i++) {
			comments.add(new Comment(70003 + i, 5004, 10003, "陈同学", "第" + i + "楼：祝贺！", t - 48 * hour + i * hour, true));
		}

		sites.add(new Site(100, 0, "校内站点", true));
		sites.add(new Site(1, 100, siteName, false, 10001L, 10002L));
		sites.add(new Site(2, 100, "教务处", false, 10001L));
		sites.add(new Site(3, 0, "图书馆", false));

		subscriptions.add(new Subscription(90001, 10001, 1, 131, "社团活动", false, 1));

		folders.add(new Folder(21, 1, 0, "学校要闻", true, true, true, true));
		folders.add(new Folder(211, 1, 21, "图片新闻", true, true, true, true));
		folders.add(new Folder(22, 1, 0, "通知公告", true, true, false, true));
		folders.add(new Folder(31, 2, 0, "教学通知", true, true, true, true));
		pubArticles.add(new PubArticle(6001, 1, 21, "校运会志愿者招募", "欢迎报名。\n报名截止10月10日。", t - 48 * hour, 3, true));
		pubArticles.add(new PubArticle(6002, 1, 21, "教学楼电梯检修安排", "10月8日上午检修。", t - 24 * hour, 1, false));
		pubArticles.add(new PubArticle(6003, 1, 22, "关于秋季学期选课的通知", "选课时间为第三周。", t - 12 * hour, 3, true));
		pubArticles.add(new PubArticle(6004, 2, 31, "期中考试安排", "第九周进行期中考试。", t - 6 * hour, 1, true));
		for (int i = 1; i <= 12; i++) {
			pubArticles.add(new PubArticle(6004 + i, 1, 211, "图片新闻" + i, "图片新闻第" + i + "期。", t - 100 * hour + i * hour, 3, true));
		}

		wifiAccounts.add(new WifiAccount(10001, 35.5, 0));
		wifiAccounts.add(new WifiAccount(10002, 20, WIFI_DAILY_LOGINS));
		wifiAccounts.add(new WifiAccount(10003, 0, 0));
		long day = 24 * hour;
		wifiRecords.add(new WifiRecord(10001, "recharge", t - 30 * day, 0, 50, ""));
		wifiRecords.add(new WifiRecord(10001, "recharge", t - 5 * day, 0, 20, ""));
		wifiRecords.add(new WifiRecord(10001, "bill", t - 1 * day, 0, 34.5, ""));
		wifiRecords.add(new WifiRecord(10001, "acct", t - 2 * day, t - 2 * day + 2 * hour, 0, "第一教学楼"));
	}

	public PortalData() {
		users.add(new User(10001, "teacher01", "Pass1234", "王老师", "T2015001", "1", true, 0, "1", "1", "0"));
		users.add(new User(10002, "teacher02", "Abc-5678", "李老师", "T2016017", "2", false, 0, "1", "0", "0"));
		users.add(new User(10003, "student01", "Stu-2468", "陈同学", "S2021103", "1", false, 0, "0", "1", "1"));
		users.add(new User(10004, "locked01", "Lock-1357", "赵老师", "T2009004", "2", false, 5, "1", "1", "0"));
		users.add(new User(10005, "zhangxz", "Head-2468", "张校长", "T2001005", "1", false, 0, "1", "1", "0"));
		users.add(new User(10008, "fresh01", "New-2024", "周同学", "S2024001", "1", false, 3, "1", "1", "0"));

		apps.add(new App(101, "课表查询", "查看本学期的课表", 4, 0, 1, true));
		apps.add(new App(102, "图书馆", "馆藏检索与借阅", 4, 2, 2, true));
		apps.add(new App(103, "校历", "本学年校历", 4, 5, 2, true));
		apps.add(new App(104, "成绩查询", "历年课程成绩", 4, 0, 1, true));
		apps.add(new App(105, "失物招领", "发布与查找失物", 4, 2, 3, false));
		App app = new App(106, "迎新指南", "新生报到流程与校园介绍", 2, 5, 3, false);
		app.mainUrl = "index.html";
		apps.add(app);
		app = new App(107, "发布文章", "向新闻网投稿", 1, 0, 3, false);
		app.mainUrl = "iportal://app?id=1";
		apps.add(app);
		app = new App(108, "通讯录", "全校教职工通讯录", 1, 0, 3, false);
		app.mainUrl = "iportal://app?id=2";
		apps.add(app);
		app = new App(109, "办事大厅", "网上办理审批与申请", 4, 0, 3, false);
		app.todo = true;
		app.card = "我的待办";
		apps.add(app);
		app = new App(110, "移动办公", "公文流转（需另行安装客户端）", 3, 0, 3, false);
		app.installMode = "register";
		app.installUrl = "cn.example.oa";
		app.mainUrl = "cn.example.oa.MainActivity";
		apps.add(app);
		app = new App(111, "校园导航", "校园地图与导航", 3, 5, 2, false);
		app.installMode = "download";
		app.installUrl = "cn.example.campusmap";
		app.mainUrl = "cn.example.campusmap.MainActivity";
		apps.add(app);
		app = new App(112, "校园电视", "直播与点播", 3, 5, 2, false);
		app.installMode = "external";
		app.installUrl = "cn.example.campustv";
		app.mainUrl = "cn.example.campustv.MainActivity";
		apps.add(app);
		app = new App(113, "校历", "本学年校历", 4, 5, 2, false);
		app.orginAppId = 103;
		app.version = "1.1";
		app.newFunction = "新增2025学年校历";
		app.published = false;
		apps.add(app);
		app = new App(114, "新闻站点", "选择要看的新闻网站", 1, 2, 3, false);
		app.mainUrl = "iportal://app?id=3";
		apps.add(app);
		appComments.add(new AppComment(1, 102, 10002, 5, "很方便", "借书续借都能在手机上办。", 1727848800000L));
		appComments.add(new AppComment(2, 102, 10003, 4, "", "希望增加座位预约。", 1727935200000L));
		todos.put(10001L, 3);
		todos.put(10002L, 0);

		long day = 24L * 3600 * 1000;
		long t = 1727740800000L; // 2024-10-01 08:00 +08:00
		articles.add(new Article(1, 5001, siteId, "我校举行2024级新生开学典礼", "学校要闻",
				"开学典礼在体育馆举行，校长致辞欢迎新同学。", t));
		articles.add(new Article(2, 5002, siteId, "图书馆延长国庆期间开放时间", "通知公告",
				"国庆期间图书馆每天8:00至22:00开放。", t + day));
		articles.add(new Article(3, 5003, siteId, "秋季运动会报名开始", "校园生活",
				"各学院请于10月15日前提交报名表。", t + 2 * day));

		groups.add(new Group("2001", "数学教研室", new Long[] { 10001L, 10002L }, new Long[] { 10002L }));
		groups.add(new Group("2002", "2021级1班", new Long[] { 10001L, 10003L }, new Long[0]));
		groups.get(0).roles.put(10002L, 2);
		groups.get(0).roles.put(10001L, 1);
		groups.get(1).roles.put(10001L, 2);
	}

	public User user(long id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	/**
	 * The password (userPwd) that a login from the device with this serial number gets: the
	 * device id (the "device" of loginedUser, MD5 of the serial number), a dot and a digest of it
	 * with the user's password. The device logs in again with it, and to the IM server.
	 */
	public static String token(User u, String serialNo) {
		return deviceToken(u, digest("MD5", serialNo));
	}

	/** Whether the text is a token that a login of the user from some device got. */
	public static boolean isToken(User u, String token) {
		int dot = token == null ? -1 : token.indexOf('.');
		return dot > 0 && token.equals(deviceToken(u, token.substring(0, dot)));
	}

	private static String deviceToken(User u, String device) {
		return device + "." + digest("SHA-256", "standin-portal:" + u.loginName + ":" + device + ":" + u.password);
	}

	public static String digest(String algorithm, String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public User userByLoginName(String loginName) {
		for (User u : users) {
			if (u.loginName.equals(loginName)) {
				return u;
			}
		}
		return null;
	}

	public App app(long id) {
		for (App a : apps) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	public Article article(long id) {
		for (Article a : articles) {
			if (a.id == id) {
				return a;
			}
		}
		for (Article a : columnArticles) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- news columns, app categories, IM history (friends: ContactData)

	public static class Column {
		public final long id, siteId, parentId;
		public final String name;

		Column(long id, long siteId, long parentId, String name) {
			this.id = id;
			this.siteId = siteId;
			this.parentId = parentId;
			this.name = name;
		}
	}

	/** A text message the IM server keeps; read = its receiver has read it. */
	public static class Message {
		public final long id, from, to, time;
		public final String content;
		public boolean read;

		Message(long id, long from, long to, String content, long time, boolean read) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.content = content;
			this.time = time;
			this.read = read;
		}
	}

	/** The site's columns; an article's column is named by its "column". */
	public final List<Column> columns = new ArrayList<Column>();
	/** Column articles that are not on the home page. */
	public final List<Article> columnArticles = new ArrayList<Article>();
	/** App categories: id, name. */
	public final String[][] categories = { { "1", "教学教务" }, { "2", "学习生活" }, { "3", "校园服务" } };
	public final List<Message> messages = new ArrayList<Message>();

	{
		columns.add(new Column(11, siteId, 0, "学校要闻"));
		columns.add(new Column(12, siteId, 0, "通知公告"));
		columns.add(new Column(13, siteId, 0, "校园生活"));
		columns.add(new Column(131, siteId, 13, "社团活动"));
		columns.add(new Column(21, 2, 0, "教学通知"));
		columns.add(new Column(22, 2, 0, "考试安排"));
		String[][] news = { { "学校要闻", "我校教师在全国教学竞赛中获一等奖" }, { "学校要闻", "学校召开秋季学期工作会议" },
				{ "社团活动", "学生社团招新活动周开幕" }, { "社团活动", "校合唱团获市中学生合唱比赛金奖" },
				{ "通知公告", "关于2024年国庆节放假安排的通知" }, { "通知公告", "关于开展秋季学期教学检查的通知" },
				{ "通知公告", "关于做好新生体检工作的通知" }, { "通知公告", "关于举办教职工运动会的通知" },
				{ "通知公告", "关于图书馆系统升级暂停服务的通知" }, { "通知公告", "关于开展消防安全演练的通知" },
				{ "通知公告", "关于申报2025年教改项目的通知" }, { "通知公告", "关于校园网络维护的通知" },
				{ "通知公告", "关于评选优秀班主任的通知" }, { "通知公告", "关于食堂窗口调整的通知" },
				{ "通知公告", "关于开展心理健康月活动的通知" } };
		long day = 24L * 3600 * 1000;
		for (int i = 0; i < news.length; i++) {
			columnArticles.add(new Article(4 + i, 5004 + i, siteId, news[i][1], news[i][0], news[i][1] + "，详见学校网站。",
					1727740800000L - (i + 1) * day));
		}

		// 赵老师 wrote to 李老师 before the account was disabled; 李老师 has not read the last two
		long t = 1728349200000L; // 2024-10-08 09:00 +08:00
		long minute = 60 * 1000;
		messages.add(new Message(800001, 10004, 10002, "李老师，期中考试的命题分工表发到您邮箱了", t, true));
		messages.add(new Message(800002, 10002, 10004, "收到，我周三前交初稿", t + 10 * minute, true));
		messages.add(new Message(800003, 10004, 10002, "好的，辛苦了", t + 15 * minute, false));
		messages.add(new Message(800004, 10004, 10002, "另外附上去年的样卷供参考", t + 16 * minute, false));
	}

	public Column column(long id) {
		for (Column c : columns) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- profiles (the my page's data)

	/** Attribute ids of the profile fields every user has; the others are ones a user added. */
	public static final List<String> BUILTIN_ATTRIBUTES = Arrays.asList("mobilePhone", "Email", "ContactTel", "Field4",
			"selfIntro", "Gender", "dormitory", "dormitoryTel");
	/** The kinds that an added attribute of each type (phone, mail, im) can be. */
	public static final String[][] ATTRIBUTE_KINDS = { { "phone", "手机", "办公电话", "家庭电话" },
			{ "mail", "工作邮箱", "个人邮箱" }, { "im", "QQ", "微信" } };
	/** Scopes an attribute can be shared with (key, name); "" is not shared. */
	public static final String[][] SHARE_SCOPES = { { "a", "完全公开" }, { "dept", "本部门" }, { "friend", "我的好友" } };
	/** A test build that only the hidden update check offers. */
	public static final String TEST_VERSION = "1.1.0";

	/** user id -> attribute id -> the attribute (id, name, value, type, isExtra, shares) */
	public final Map<Long, Map<String, Map<String, Object>>> attributes = new HashMap<Long, Map<String, Map<String, Object>>>();

	{
		attribute(10001, "mobilePhone", "手机", "13800001111", "phone", "a");
		attribute(10001, "Email", "邮箱", "wang@school-o.example", "mail", "dept");
		attribute(10001, "ContactTel", "办公电话", "025-83790001", "phone", "a");
		attribute(10001, "Field4", "短号", "6001", "phone", "dept");
		attribute(10002, "mobilePhone", "手机", "13900002222", "phone", "");
	}

	/** Sets (or adds) an attribute of the user with one share scope and returns it. */
	public Map<String, Object> attribute(long userId, String id, String name, String value, String type, String share) {
		Map<String, Map<String, Object>> attrs = attributes.get(userId);
		if (attrs == null) {
			attrs = new LinkedHashMap<String, Map<String, Object>>();
			attributes.put(userId, attrs);
		}
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		a.put("id", id);
		a.put("name", name);
		a.put("value", value);
		a.put("type", type);
		a.put("isExtra", BUILTIN_ATTRIBUTES.contains(id) ? "0" : "1");
		a.put("shares", new ArrayList<String>(Arrays.asList(share)));
		attrs.put(id, a);
		return a;
	}

	/** The bridge permissions (t_m_microapp.jsPermission) that each app's pages get; "" for none. */
	public String jsPermission(long appId) {
		if (appId == 101) {
			return "iapp.perm.Open_IM,iapp.perm.Access_Location";
		}
		if (appId == 102) {
			return "iapp.perm.Call_Phone,iapp.perm.Send_SMS,iapp.perm.Take_Photo";
		}
		return "";
	}
}
