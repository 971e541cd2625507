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
import java.util.List;
import java.util.Map;

public class PortalData {

	/** Newest client version; a client reporting an older one is offered the update. */
	public static final String CLIENT_VERSION = "1.0";
	public static final String CLIENT_VERSION_NOTE = "修复已知问题";

	/** Home cards (ids of the app's own components) shown after the default apps: id, sort. */
	public static final int[][] HOME_WIDGETS = { { 1, 1 }, { 3, 2 } };

	public static class User {
		public final long id;
		public final String loginName, password, name, uxid, sex;
		public final boolean hasPhoto;
		/** 0 in use, 4 no longer at school, 5 disabled. */
		public final int state;
		public final String receivePush, voiceAlert, onlyFriendMsg;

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
		/** null: the stand-in's page of the app; built-in apps name their screen (iportal://app?id=N), local html apps a page of their zip. */
		public String mainUrl;
		/** Native apps: download (the apk is in the zip), register (the package is installed by other means) or external (apk at externalUrl); installUrl is the package. */
		public String installMode, installUrl;
		/** Has a to-do count (per user, see todos); shown in the store's banner; the name of its home card (a web card) or null. */
		public boolean todo, top;
		public String card;
		/** Listed in the store; an app the admin takes back (or has not yet published) is not. */
		public boolean published = true;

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

	public static class Category {
		public final long id;
		public final String name;

		Category(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** A user's rating (1 to 5) and review of an app. */
	public static class Comment {
		public final long id, appId, userId, time;
		public final int rank;
		public final String title, content;

		Comment(long id, long appId, long userId, int rank, String title, String content, long time) {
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
	public final List<Category> categories = new ArrayList<Category>();
	public final List<Comment> comments = new ArrayList<Comment>();
	/** user id -> the items waiting for the user in the to-do apps */
	public final Map<Long, Integer> todos = new HashMap<Long, Integer>();
	public final long siteId = 1;
	public final String siteName = "校园新闻网";

	public PortalData() {
		users.add(new User(10001, "teacher01", "Pass1234", "王老师", "T2015001", "1", true, 0, "1", "1", "0"));
		users.add(new User(10002, "teacher02", "Abc-5678", "李老师", "T2016017", "2", false, 0, "1", "0", "0"));
		users.add(new User(10003, "student01", "Stu-2468", "陈同学", "S2021103", "1", false, 0, "0", "1", "1"));
		users.add(new User(10004, "locked01", "Lock-1357", "赵老师", "T2009004", "2", false, 5, "1", "1", "0"));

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
		apps.add(app);
		app = new App(111, "校园导航", "校园地图与导航", 3, 5, 2, false);
		app.installMode = "download";
		app.installUrl = "cn.example.campusmap";
		apps.add(app);
		app = new App(112, "校园电视", "直播与点播", 3, 5, 2, false);
		app.installMode = "external";
		app.installUrl = "cn.example.campustv";
		apps.add(app);
		app = new App(113, "校历", "本学年校历", 4, 5, 2, false);
		app.orginAppId = 103;
		app.version = "1.1";
		app.newFunction = "新增2025学年校历";
		app.published = false;
		apps.add(app);
		app(102).top = true;

		categories.add(new Category(1, "教学教务"));
		categories.add(new Category(2, "学习生活"));
		categories.add(new Category(3, "校园服务"));
		comments.add(new Comment(1, 102, 10002, 5, "很方便", "借书续借都能在手机上办。", 1727848800000L));
		comments.add(new Comment(2, 102, 10003, 4, "", "希望增加座位预约。", 1727935200000L));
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
		return null;
	}
}
